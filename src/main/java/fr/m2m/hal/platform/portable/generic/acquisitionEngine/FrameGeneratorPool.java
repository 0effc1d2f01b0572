/*
 * Recycles native frame buffers of one configured size: getNewFrame reuses a returned buffer when
 * one is queued and otherwise allocates a new one, and setFrameAsAvailable hands buffers back for
 * reuse. initializeFrameSize must be called first, and changing the size releases every pooled
 * buffer.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedDeque;

public class FrameGeneratorPool extends ConcurrentLinkedDeque<ByteBuffer> implements
        IFrameGeneratorPool
{
    private int frameSize = -1;
    private final IHealthMonitor healthMonitor;

    public FrameGeneratorPool(IHealthMonitor healthMonitor)
    {
        this.healthMonitor = healthMonitor;
    }

    @Override
    public void initializeFrameSize(int frameSize)
    {
        if (this.frameSize != frameSize)
        {
            clear();
        }
        this.frameSize = frameSize;
    }

    @Override
    public ByteBuffer getNewFrame() throws HALOutOfMemoryException
    {
        if (frameSize == -1)
        {
            throw new HALInternalException("Call initializeFrameSize before request new frame !");
        }
        // push and poll both work at the head, so the most recently returned buffer is reused
        // first.
        ByteBuffer frame = poll();
        if (frame == null)
        {
            // When the health monitor refuses, the pooled buffers are released and garbage
            // collection is requested before the exception is thrown.
            if (!healthMonitor.canAllocateNativeBuffer(this.frameSize))
            {
                this.clear();
                System.gc();
                System.runFinalization();
                System.gc();
                throw new HALOutOfMemoryException();
            }
            frame = NativeMethods.BufferAllocate(this.frameSize, false);
            // New buffers use the platform's native byte order; recycled ones keep the order they
            // already had.
            frame.order(ByteOrder.nativeOrder());
        }
        else
        {
            // Only the position is reset; the limit and the old contents stay.
            frame.rewind();
        }
        return frame;
    }

    @Override
    public void setFrameAsAvailable(ByteBuffer frame)
    {
        push(frame);
    }

    @Override
    public void clear()
    {
        // release the native buffers, which super.clear() would not do
        ByteBuffer bb;
        while ((bb = this.poll()) != null)
        {
            NativeMethods.BufferRelease(bb);
        }
    }

    @Override
    public int size()
    {
        return super.size();
    }

    @Override
    public int getFrameSize()
    {
        if (frameSize == -1)
        {
            throw new HALInternalException("Call initializeFrameSize before request frame size !");
        }
        return frameSize;
    }
}
