package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;

/**
 * Holds the newest frame only.
 */
public interface IFrameLocker {

	/** Takes the held frame, or null. */
	ByteBuffer get();

	/** Holds {@code frame}, giving any older held frame back to its pool. */
	void put(ByteBuffer frame);
}
