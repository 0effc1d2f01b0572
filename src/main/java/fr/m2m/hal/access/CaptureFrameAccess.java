/*
 * Indexes a capture file of frames and serves reads of their bytes by frame id. The constructor
 * reads the frame version and the header at offset 0. It checks the declared frame size against
 * the file length and builds the frame info and extractor factory from the first frame. It then
 * walks the file header by header, recording each frame's id, address and size in a list (by
 * index) and a map (by id). Reads share one file stream under a lock, and close releases the
 * stream and empties both indexes.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALInvalidDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CaptureFrameAccess implements IFrameAccess {

	private final File dataFile;

	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Guarded by lock during reads; set to null after an interrupted read closes its channel, so
	 * the next read reopens the file.
	 */
	private FileInputStream dataStream;
	/**
	 * Set only by close, so a ClosedChannelException after close is reported as an interruption
	 * rather than an I/O error.
	 */
	private boolean closed = false;

	private final IFrameInfo frameInfo;
	private CaptureFrameExtractorFactory frameExtractorFactory;

	private final int frameVersion;
	private final List<Frame> frameList;
	/**
	 * Keyed by frame id, so a repeated id keeps only its last frame, while frameList keeps every
	 * frame in file order.
	 */
	private final Map<Integer, Frame> frameMap;

	public CaptureFrameAccess(File dataFile) throws IOException {

		this.dataFile = dataFile;
		this.dataStream = new FileInputStream(dataFile);

		try {

			int headerSize, frameSize;
			ByteBuffer headerBuffer, frameBuffer;
			IHeaderCharacteristics headerCharacteristics;
			IFrameCharacteristics frameCharacteristics;

			// Read frame version:

			frameVersion = FrameCharacterizer.getFrameVersion(dataStream, 0L);

			// Read file properties:

			headerSize = FrameCharacterizer.getHeaderSize(frameVersion);

			headerBuffer = ByteBuffer.allocate(headerSize);
			headerBuffer.order(ByteOrder.nativeOrder());
			dataStream.getChannel().read(headerBuffer, 0L);
			headerBuffer.rewind();

			try {
				headerCharacteristics = FrameCharacterizer.characterizeHeader(headerBuffer);
			} catch (Exception e) {
				throw new HALInvalidDataException(dataFile, e);
			}

			headerBuffer.clear();
			frameSize = headerCharacteristics.getFrameSize();
			// The first frame must hold at least a full header and fit inside the file, or the
			// file is rejected.
			if (frameSize < headerSize || frameSize > dataStream.getChannel().size())
				throw new HALInvalidDataException(dataFile);

			// Read frame info:

			frameBuffer = ByteBuffer.allocate(frameSize);
			frameBuffer.order(ByteOrder.nativeOrder());
			dataStream.getChannel().read(frameBuffer, 0L);
			frameBuffer.rewind();

			try {
				frameCharacteristics = FrameCharacterizer.characterizeFrame(frameBuffer);
				frameInfo = new CaptureFrameInfo(frameCharacteristics);
				frameExtractorFactory = new CaptureFrameExtractorFactory(
						frameCharacteristics);
			} catch (Exception e) {
				throw new HALInvalidDataException(dataFile, e);
			}

			frameBuffer.clear();

			// Generate frame offset map:

			long frameCount = dataStream.getChannel().size() / frameSize;

			// The count only sizes capacity; for example, a 10,000-byte file with a 4,000-byte
			// first frame gives 2, though the scan may find more or fewer frames.
			frameList = new ArrayList<Frame>((int) frameCount);
			frameMap = new HashMap<Integer, Frame>((int) frameCount);

			// Each step advances by the size of the frame just parsed, so frames may differ in
			// size; the loop ends once a read no longer fills the header, such as at end of file.
			for (long address = 0L;; address += frameSize) {

				int id;
				Frame frame;

				// Read the frame header:

				if (dataStream.getChannel().read(headerBuffer, address) !=
						headerSize) break;

				headerBuffer.rewind();
				// Every frame header starts with this magic number
				if (headerBuffer.getInt(0) != -3232534)
					throw new HALInvalidDataException(dataFile);

				// Unlike the first header, a failure here is not wrapped in
				// HALInvalidDataException; it reaches the outer catch unchanged.
				headerCharacteristics = FrameCharacterizer.characterizeHeader(headerBuffer);

				headerBuffer.clear();
				frameSize = headerCharacteristics.getFrameSize();
				// A size below headerSize, such as 0, would stop the address from advancing past
				// the header.
				if (frameSize < headerSize)
					throw new HALInvalidDataException(dataFile);
				id = headerCharacteristics.getFrameId();

				frame = new Frame(id, address, frameSize);
				frameList.add(frame);
				frameMap.put(id, frame);
			}

		} catch (Exception e) {
			// Closes the stream on any failure so a rejected file holds no open handle, then
			// rethrows the original exception.
			dataStream.close();
			throw e;
		}
	}

	@Override
	public int getFrameVersion() {
		return frameVersion;
	}

	@Override
	public IFrameInfo getFrameInfo() {
		return frameInfo;
	}

	@Override
	public IFrameExtractor createFrameExtractor() {
		return frameExtractorFactory.create();
	}

	@Override
	public int getAvailableFrameCount() {
		return frameList.size();
	}

	@Override
	public int getAvailableFrameId(int frameIndex) {
		return frameList.get(frameIndex).getId();
	}

	@Override
	public boolean isFrameAvailable(int frameId) {
		return frameMap.keySet().contains(frameId);
	}

	@Override
	public ByteBuffer allocateBuffer(int size) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}

	@Override
	public void readFrame(int frameId, ByteBuffer buffer) throws IOException {

		long frameSize = frameMap.get(frameId).getSize();

		// A single read takes an int length, so larger frames cannot be read whole.
		if (frameSize <= Integer.MAX_VALUE) {
			readFramePart(frameId, 0L, (int) frameSize, buffer);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void readFramePart(int frameId, long dataOffset, int dataSize,
							  ByteBuffer buffer) throws IOException {

		long address = frameMap.get(frameId).getAddress();

		try {

			// Acquire lock and read from stream:

			if (Thread.interrupted()) throw new InterruptedException();
			// Both the flag check and lockInterruptibly end in the InterruptedException handler at
			// the bottom.
			lock.lockInterruptibly();

			try {
				if (dataStream == null) {
					// A previous read was interrupted, which closed the channel;
					// reopen the file.
					dataStream = new FileInputStream(dataFile);
				}

				buffer.limit(buffer.position() + dataSize); // read dataSize bytes, not the whole buffer
				// Positional read at address + dataOffset; a frame at 8192 with offset 16 is read
				// from byte 8208.
				dataStream.getChannel().read(buffer, address + dataOffset);
				// Resets position to 0 but keeps the limit set above, so a buffer that started at
				// position 0 exposes exactly the bytes read.
				buffer.rewind();
			} catch (ClosedByInterruptException e) {
				// The interrupt closed the channel; drop the stream so that
				// the next read reopens it.
				dataStream = null;
				// The buffer is cleared, and the method returns normally instead of throwing.
				buffer.clear();
			} catch (ClosedChannelException e) {
				if (closed) {
					throw new InterruptedException();
				} else {
					throw e;
				}
			} finally {
				lock.unlock();
			}

		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.interrupted or lockInterruptibly consumed,
			// so callers can still see it; the cleared buffer carries no data.
			Thread.currentThread().interrupt();
			buffer.clear();
		}
	}

	@Override
	public void close() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (IOException ignored) {
			}
			// Emptying the indexes makes every later lookup see no frames.
			frameList.clear();
			frameMap.clear();
			closed = true;
		}
	}

	private class Frame {
		private final int id;
		private final long address;
		private final long size;

		public Frame(int id, long address, long size) {
			this.id = id;
			this.address = address;
			this.size = size;
		}

		public int getId() {
			return id;
		}

		public long getAddress() {
			return address;
		}

		public long getSize() {
			return size;
		}
	}
}
