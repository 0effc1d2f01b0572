package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;

/** Native memory and timer helpers of the HAL, in plain Java. */
public final class NativeMethods {

    /**
     * No instances: only static helpers.
     */
    private NativeMethods() {
    }

    /**
     * A direct buffer of exactly {@code capacity} bytes (position 0, limit = capacity, big-endian as
     * every new buffer: callers set the byte order). {@code pinned} asked the native side for memory
     * that the device may write by DMA; a direct buffer serves both cases here.
     */
    public static ByteBuffer BufferAllocate(int capacity, boolean pinned) {
        // The new bytes are all zero, and a negative capacity throws IllegalArgumentException;
        // pinned changes nothing.
        return ByteBuffer.allocateDirect(capacity);
    }

    /** Releases a buffer from {@link #BufferAllocate}: left to the garbage collector. */
    public static void BufferRelease(ByteBuffer buffer) {
        // nothing to do: a direct buffer's memory is freed when the buffer is collected
    }

    // PeriodBegin/PeriodEnd ask Windows for a timer resolution of `periodMs` (timeBeginPeriod /
    // timeEndPeriod) while a firmware is open; this JVM has no such setting, so they do nothing.
    public static void PeriodBegin(int periodMs) {
    }

    /**
     * Does nothing here, so calls need not be paired with PeriodBegin.
     */
    public static void PeriodEnd(int periodMs) {
    }
}
