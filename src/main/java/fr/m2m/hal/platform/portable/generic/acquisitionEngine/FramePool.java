/*
 * FIFO queue of native frame buffers: addFrame appends at the tail and popFrame takes from the
 * head, returning null when the queue is empty, while unpopFrame puts a frame back at the head so
 * it is taken next. clear releases each buffer's native memory.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;

public class FramePool extends ConcurrentLinkedDeque<ByteBuffer> implements IFramePool
{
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
    public ByteBuffer popFrame()
    {
        return this.poll();
    }

    @Override
    public ByteBuffer peekLastFrame()
    {
        return this.peekLast();
    }

    @Override
    public void addFrame(ByteBuffer frame)
    {
        this.add(frame);
    }

    @Override
    public void unpopFrame(ByteBuffer frame)
    {
        this.addFirst(frame);
    }

}
