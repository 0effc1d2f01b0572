/*
 * Runs one thread that moves frames from the ring buffer into the unprocessed frame pool, copying
 * each into a buffer from the frame generator pool. While the health monitor reports a stream
 * overload, it drops the oldest ring buffer frame instead of copying, so the downstream pools stop
 * growing at the cost of lost frames. stop interrupts the thread, which keeps extracting until the
 * ring buffer reports nothing pending, and only then does join return. start and stop must
 * alternate, and calling either twice in a row throws.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;

import java.nio.ByteBuffer;

public class RingBufferLosslessExtractor
{
    private Thread thRingBufferLosslessExtractor;
    private final IRingBuffer ringBuffer;
    private final IFrameGeneratorPool frameGeneratorPool;
    private final IFramePool losslessStreamFrameUnprocessed;
    private boolean started;
    private final IHealthMonitor healthMonitor;

    public RingBufferLosslessExtractor(IFrameGeneratorPool frameGeneratorPool, RingBuffer ringBuffer,
                                       IFramePool losslessStreamFrameUnprocessed, IHealthMonitor healthMonitor)
    {
        this.healthMonitor = healthMonitor;
        this.frameGeneratorPool = frameGeneratorPool;
        this.ringBuffer = ringBuffer;

        this.losslessStreamFrameUnprocessed = losslessStreamFrameUnprocessed;
    }

    /**
     * A new Runnable is built on each start, so nothing carries over between runs.
     */
    private Runnable getThLossLessStreamConsumerRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                        extractFrame();
                }
                catch (InterruptedException e)
                {
                    LogSettings.printLn("RingBufferLosslessFrame extractor Thread interrupted.");
                    // After the interrupt the loop drains what the ring buffer still counts as
                    // pending. Once the ring buffer is stopped that count only falls, so the drain
                    // ends. A second interrupt or an out-of-memory here becomes an unchecked
                    // exception.
                    while (ringBuffer.getLosslessFrameCountAvailable() > 0)
                    {
                        try
                        {
                            extractFrame();
                        }
                        catch (InterruptedException e1)
                        {
                            throw new RuntimeException();
                        }
                        catch (HALOutOfMemoryException e1)
                        {
                            throw new IllegalStateException();
                        }
                    }
                }
                catch (HALOutOfMemoryException hale)
                {
                    LogSettings.printLn("RingBufferLosslessFrame extractor Thread interrupted.");
                }
            }
        };
    }

    private void extractFrame() throws InterruptedException, HALOutOfMemoryException
    {
        // Dropping frees ring buffer space without adding to the downstream pools. The 5 ms sleep
        // gives them time to empty and gives an interrupt a place to land.
        if(healthMonitor.streamOverloadDetected())
        {
            ringBuffer.dropFrame();
            Thread.sleep(5);
        }
        else
        {
            // 1) Get a free frame from the pool
            ByteBuffer lossLessFrame = frameGeneratorPool.getNewFrame();

            try
            {
                ringBuffer.extractFrame(lossLessFrame);
                losslessStreamFrameUnprocessed.addFrame(lossLessFrame);
            }
            catch (InterruptedException ie)
            {
                frameGeneratorPool.setFrameAsAvailable(lossLessFrame);
                throw ie;
            }
        }
    }

    public void start()
    {
        if(!started)
        {
            thRingBufferLosslessExtractor = new Thread(getThLossLessStreamConsumerRunnable());
            thRingBufferLosslessExtractor.setName("Capture HALPP - RingBufferLosslessFrame extractor");
            thRingBufferLosslessExtractor.start();
            started = true;
        }
        else
            throw new IllegalStateException();
    }

    public void stop()
    {
        if(started)
        {
            thRingBufferLosslessExtractor.interrupt();
            try
            {
                thRingBufferLosslessExtractor.join();
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            thRingBufferLosslessExtractor = null;
            started = false;
        }
        else
            throw new IllegalStateException();
    }
}
