/*
 * Runs one thread that keeps copying the newest ring buffer frame into a pooled buffer and hands
 * it to the visualisation frame locker. Errors reported as HALException are logged and retried,
 * while an interrupt or an out-of-memory ends the thread. start and stop must alternate, and stop
 * waits for the thread to finish.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALException;

import java.nio.ByteBuffer;

public class RingBufferVisuExtractor
{
    private Thread thRingBufferVisuExtractor;
    private final IRingBuffer ringBuffer;
    private final IFrameLocker visuFrameLocker;
    private final IFrameGeneratorPool frameGeneratorPool;
    private boolean started;

    public RingBufferVisuExtractor(IFrameGeneratorPool frameGeneratorPool, IRingBuffer ringBuffer, IFrameLocker visuFrameLocker)
    {
        this.frameGeneratorPool = frameGeneratorPool;
        this.ringBuffer = ringBuffer;
        this.visuFrameLocker = visuFrameLocker;
    }

    private Runnable getThRingBufferVisuExtractor()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                while(true)
                {
                    ByteBuffer visualisationFrame = null;
                    try
                    {
                        // 1) get frame
                        visualisationFrame = frameGeneratorPool.getNewFrame();

                        // 2) get last frame
                        try {
                            // Consumes the skipped older frames as well, so they are gone for any
                            // other reader of the same ring buffer.
                            ringBuffer.extractLastFrameAndDrop(visualisationFrame);
                        }
                        catch (HALException t){
                            LogSettings.printLn(t.getMessage());
                            frameGeneratorPool.setFrameAsAvailable(visualisationFrame);
                            continue;
                        }
                        // On success the buffer is passed to the locker, and this thread no longer
                        // gives it back to the pool.
                        visuFrameLocker.put(visualisationFrame);
                    }
                    catch (InterruptedException e)
                    {
                        LogSettings.printLn("RingBufferVisualizationFrame extractor Thread interrupted.");

                        // Null only if the interrupt came while waiting for a new buffer from the
                        // pool.
                        if(visualisationFrame != null)
                            frameGeneratorPool.setFrameAsAvailable(visualisationFrame);

                        break;
                    }
                    catch (HALOutOfMemoryException e)
                    {
                        LogSettings.printLn("RingBufferVisualizationFrame extractor Thread interrupted.");
                        break;
                    }
                }
            }
        };
    }

    public void start()
    {
        if(!started)
        {
            thRingBufferVisuExtractor = new Thread(getThRingBufferVisuExtractor());
            thRingBufferVisuExtractor.setName("Capture HALPP - RingBufferVisualizationFrame extractor");
            thRingBufferVisuExtractor.start();
            started = true;
        }
        else
            throw new IllegalStateException();
    }

    /**
     * Blocks until the thread has given back its current buffer and exited, and throws if the
     * extractor was not started.
     */
    public void stop()
    {
        if(started)
        {
            thRingBufferVisuExtractor.interrupt();
            try
            {
                thRingBufferVisuExtractor.join();
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            thRingBufferVisuExtractor = null;
            started = false;
        }
        else
            throw new IllegalStateException();
    }

    public boolean isStarted() {
        return started;
    }
}
