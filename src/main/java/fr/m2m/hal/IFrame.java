package fr.m2m.hal;

import java.nio.ByteBuffer;

/**
 * A locked frame (read-only).
 */
public interface IFrame {

	/** The whole frame, read-only, with the byte order of the acquisition. */
	ByteBuffer getBuffer();

	/** A view of {@code size} bytes starting at byte {@code address} of the frame. */
	ByteBuffer getBufferView(long address, int size);
}
