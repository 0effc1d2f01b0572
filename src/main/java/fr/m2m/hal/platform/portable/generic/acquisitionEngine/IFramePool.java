package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;

/**
 * FIFO of frame buffers.
 */
public interface IFramePool {

	/** Empties the FIFO, releasing the buffers. */
	void clear();

	/**
	 * Count of queued frames; popFrame and peekLastFrame return null when it is 0.
	 */
	int size();

	/** Removes and returns the oldest frame, or null. */
	ByteBuffer popFrame();

	/** The newest frame (not removed), or null. */
	ByteBuffer peekLastFrame();

	/** Appends a frame (newest). */
	void addFrame(ByteBuffer frame);

	/** Puts a popped frame back in front (oldest). */
	void unpopFrame(ByteBuffer frame);
}
