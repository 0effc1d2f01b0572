/*
 * Holds the latest frame for readers: put stores a new frame and hands the frame it replaces back
 * to the generator pool, and get takes the held frame out. Used only through get and put, it holds
 * at most one frame, and both methods run under one lock so the check and the swap in put act as
 * one step.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FrameLocker extends ConcurrentLinkedDeque<ByteBuffer> implements IFrameLocker
{

    IFrameGeneratorPool frameGeneratorPool;
    final Lock lock = new ReentrantLock();

    public FrameLocker(IFrameGeneratorPool frameGeneratorPool)
    {
        this.frameGeneratorPool = frameGeneratorPool;
    }

    @Override
    public ByteBuffer get()
    {
        lock.lock();
        try
        {
            return this.pollFirst();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void put(ByteBuffer frame)
    {
        lock.lock();
        try
        {
            // return the previously locked frame to the pool
            if (this.size() > 0)
            {
                ByteBuffer removedFrame = this.pollLast();
                if (removedFrame != null)
                {
                    frameGeneratorPool.setFrameAsAvailable(removedFrame);
                }
            }

            this.addFirst(frame);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void clear()
    {
        // Method clear() don't release Native Buffer !
        ByteBuffer bb;
        // Frames held here are released to native memory, not returned to the generator pool.
        while ((bb = this.poll()) != null)
        {
            NativeMethods.BufferRelease(bb);
        }
    }

}
