package fr.m2m.hal.access;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Read access to a recorded data file: frames placed back to back, all of the layout of the first one.
 */
public interface IFrameAccess extends AutoCloseable {

	/** @return the frame version read from the first frame */
	int getFrameVersion();

	/** @return the addresses and sizes of the items of a frame */
	IFrameInfo getFrameInfo();

	/** @return a new extractor decoding the items of a frame */
	IFrameExtractor createFrameExtractor();

	/**
	 * Indexes and ids differ. readFrame and isFrameAvailable take an id, and getAvailableFrameId
	 * maps an index to it.
	 */
	int getAvailableFrameCount();

	/** @return the id of the frame at this index in the file */
	int getAvailableFrameId(int frameIndex);

	boolean isFrameAvailable(int frameId);

	/** @return a direct buffer in native byte order */
	ByteBuffer allocateBuffer(int size);

	/** Reads the whole frame into the buffer (from position 0). */
	void readFrame(int frameId, ByteBuffer buffer) throws IOException;

	/** Reads dataSize bytes of the frame, from dataOffset, into the buffer (from position 0). */
	void readFramePart(int frameId, long dataOffset, int dataSize, ByteBuffer buffer) throws IOException;

	/**
	 * Narrows AutoCloseable.close so it throws no checked exception, and try-with-resources needs
	 * no catch for it.
	 */
	@Override
	void close();
}
