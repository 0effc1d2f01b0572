/*
 * Runs a worker thread that repeatedly takes frames from the unprocessed pool, passes each through
 * the inherited processFrame, and pushes the result to the processed pool. Buffers that are not
 * passed on go back through setFrameAsAvailable, so each frame ends up in exactly one place. start
 * must come before stop. stop interrupts the worker, which then drains whatever is still queued as
 * unprocessed before the thread ends and join returns.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;

import java.nio.ByteBuffer;

public class FrameProcessorThread extends FrameProcessor
{
    /**
     * Counter shared by all instances. Each constructor increments it and takes the new value, so
     * ids start at 1 and appear in the thread name.
     */
    private static Integer instanceCount = 0;
    private final int instanceId;

    private final IFramePool frameProcessed;
    private final IFramePool frameUnprocessed;
    private Thread thExecutor;
    private Runnable runnable;
    /**
     * Set by start and cleared by stop; isStarted only reports this flag.
     */
    private boolean started = false;


    public FrameProcessorThread(IFrameGeneratorPool frameAvailable, IFramePool frameUnprocessed, IFramePool frameProcessed)
    {
        super(frameAvailable);

        this.frameUnprocessed = frameUnprocessed;
        this.frameProcessed  = frameProcessed;

        synchronized (instanceCount)
        {
            instanceCount++;
            instanceId = instanceCount;
        }
    }

    public void start()
    {
        started = true;

        // Ensure the thread is started only once
        if (thExecutor != null)
            throw new RuntimeException();

        // thExecutor is cleared only by stop, so a second start without a stop hits the check
        // above and throws.
        thExecutor = new Thread(getRunnable());
        thExecutor.setName("Capture HALPP - FrameProcessor #" + instanceId);
        thExecutor.start();
    }

    public boolean isStarted()
    {
        return started;
    }

    /**
     * Does nothing if never started. Otherwise it blocks until the worker has drained the
     * unprocessed pool, so it can take as long as the remaining frames need.
     */
    public void stop()
    {
        if (thExecutor == null)
            return;

        thExecutor.interrupt();
        try
        {
            thExecutor.join();
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
        thExecutor = null;

        started = false;
    }

    private void setFrameAsProcessed(ByteBuffer frame)
    {
        frameProcessed.addFrame(frame);
    }

    /**
     * One step of the worker loop, moving at most one frame. An empty pool costs a 10 ms sleep
     * instead of a busy spin, and that sleep throws InterruptedException once the thread is
     * interrupted.
     */
    private void process_internal() throws HALOutOfMemoryException, InterruptedException
    {
        ByteBuffer frameFW = null;
        ByteBuffer frameSW = null;

        try
        {
            // 1) Take the next unprocessed frame
            frameFW = frameUnprocessed.popFrame();

            if (frameFW != null)
            {
                // 2) Process data from frame
                frameSW = processFrame(frameFW);

                // Whatever reaches setFrameAsProcessed is nulled so the finally block gives back
                // only buffers that were not passed on. With a new output buffer, the input
                // frameFW stays set and returns to the pool. With in-place processing both are
                // nulled. If processFrame throws, frameFW is still set and is returned.
                if(frameSW != frameFW)
                { // Release input
                    setFrameAsProcessed(frameSW);
                    frameSW = null; // Memory already released
                }
                else
                {
                    setFrameAsProcessed(frameFW);
                    frameFW = null; // Memory already released
                    frameSW = null;
                }
            }
            else
                Thread.sleep(10);
        }
        finally
        { // Give remaining frames back to the pool
            if (frameFW != null) setFrameAsAvailable(frameFW);
            if (frameSW != null) setFrameAsAvailable(frameSW);
        }
    }

    private Runnable getRunnable()
    {
        if(runnable == null)
        {
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try{
                        while (true)
                            process_internal();
                    }
                    catch (InterruptedException ie)
                    {
                        LogSettings.printLn("FrameProcessThread interrupted.");
                        // After an interrupt the loop keeps processing until the unprocessed pool
                        // is empty, so frames already queued are not lost. A second interrupt or
                        // an out-of-memory here becomes an unchecked exception that ends the
                        // thread.
                        while (frameUnprocessed.size() > 0)
                        {
                            try
                            {
                                process_internal();
                            }
                            catch (InterruptedException e)
                            {
                                throw new RuntimeException();
                            }
                            catch (HALOutOfMemoryException e)
                            {
                                throw new IllegalStateException();
                            }
                        }
                    }
                    catch (HALOutOfMemoryException hale)
                    {
                        LogSettings.printLn("FrameProcessThread interrupted.");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException();
                    }
                }
            };
        }

        return runnable;
    }
}
