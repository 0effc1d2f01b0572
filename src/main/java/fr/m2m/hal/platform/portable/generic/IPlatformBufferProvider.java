package fr.m2m.hal.platform.portable.generic;

import java.nio.ByteBuffer;

/**
 * Native (direct) buffers of the platform.
 */
public interface IPlatformBufferProvider {

	/** A direct buffer of exactly {@code capacity} bytes. */
	ByteBuffer allocateBuffer(int capacity);

	/**
	 * Gives back a buffer obtained from allocateBuffer; it must not be used afterwards.
	 */
	void releaseBuffer(ByteBuffer buffer);
}
