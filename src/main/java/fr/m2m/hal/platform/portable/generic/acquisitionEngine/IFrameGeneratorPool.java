package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;

/**
 * Pool of reusable frame buffers of one size.
 */
public interface IFrameGeneratorPool {

	/** Sets the buffer size; a new size empties the pool. */
	void initializeFrameSize(int frameSize);

	/** A free buffer, allocated when the pool is empty and memory allows. */
	ByteBuffer getNewFrame() throws HALOutOfMemoryException;

	/** Gives a buffer back to the pool. */
	void setFrameAsAvailable(ByteBuffer frame);

	/** Releases every pooled buffer. */
	void clear();

	/**
	 * Byte size of every buffer handed out by getNewFrame, as set by initializeFrameSize.
	 */
	int getFrameSize();
}
