package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;

/**
 * The device's lossless stream ring buffer, read frame by frame.
 */
public interface IRingBuffer {

	boolean isInitialized();

	/** Copies the oldest frame into {@code frameDst} (waits for one). */
	void extractFrame(ByteBuffer frameDst) throws InterruptedException;

	/** Copies the newest frame into {@code frameDst} and drops every frame up to it (waits for one). */
	void extractLastFrameAndDrop(ByteBuffer frameDst) throws InterruptedException;

	/** Skips the oldest frame. */
	void dropFrame();

	/**
	 * Frames waiting in the ring; when it is 0, extractFrame and extractLastFrameAndDrop wait for
	 * one.
	 */
	int getLosslessFrameCountAvailable();
}
