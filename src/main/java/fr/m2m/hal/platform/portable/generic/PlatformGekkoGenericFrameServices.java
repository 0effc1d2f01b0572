/*
 * Opens capture data files and rewrites them frame by frame. mergeDataFiles copies selected frames
 * from several sources into one file, shifts each frame ID so every source gets its own ID range,
 * and records those ranges in a MergeResult. generateNewDataFiles filters one file down to a frame
 * set through a temporary file that then replaces it. Both methods reuse one frame buffer and
 * replace it only when a larger frame arrives.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.capture.Pair;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPlatformFrameServices;
import fr.m2m.hal.access.CaptureFrameAccess;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PlatformGekkoGenericFrameServices implements IPlatformFrameServices {

	public IFrameAccess openDataFile(final File dataFile) throws IOException {
		return new CaptureFrameAccess(dataFile);
	}

	/**
	 * Maps each source file to the first and last IDs its frames received in the merged file.
	 * Looking up a file that was never added unboxes a null Pair and throws NullPointerException.
	 */
	private static class MergeResult implements IHAL.IMergeResult {
		private final Map<File, Pair<Integer, Integer>> frameIdMap;

		public MergeResult() {
			this.frameIdMap = new HashMap<>();
		}

		public void addSrcDataFile(final File srcDataFile, final int frirstFrameId, final int lastFrameId)
				throws IOException {
			this.frameIdMap.put(srcDataFile, Pair.of(frirstFrameId, lastFrameId));
		}

		public int getFirstFrameId(final File srcFile) {
			return this.frameIdMap.get(srcFile).getFirst();
		}

		public int getLastFrameId(final File srcFile) {
			return this.frameIdMap.get(srcFile).getSecond();
		}

		public boolean isMergeOk() {
			return true;
		}
	}

	@SuppressWarnings("resource")
	public IHAL.IMergeResult mergeDataFiles(final File dstDataFile, final Iterable<IHAL.IMergeInput> mergeInput)
			throws IOException {
		final MergeResult mergeResult = new MergeResult();
		ByteBuffer frameBuffer = null;
		// The old destination is deleted so that CREATE starts from an empty file instead of
		// overwriting it in place.
		Files.deleteIfExists(dstDataFile.toPath());
		try (final FileChannel dstDataFileChannel = FileChannel.open(dstDataFile.toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE, StandardOpenOption.SYNC)) {
			int frameIdOffset = 0;
			for (final IHAL.IMergeInput input : mergeInput) {
				final File srcDataFile = input.getFile();
				final Set<Integer> frameIds = input.getFrameList();
				try (final CaptureFrameAccess frameAccess = new CaptureFrameAccess(srcDataFile)) {
					// Starts at zero, so a source that contributes no frames still reserves one ID
					// in the merged numbering.
					int maxFrameId = 0;
					for (int i = 0; i < frameAccess.getAvailableFrameCount(); i++) {
						final int frameId = frameAccess.getAvailableFrameId(i);
						if (frameIds.contains(frameId)) {
							maxFrameId = Math.max(maxFrameId, frameId);
							final int frameSize = (int) frameAccess.getFrameInfo().getFrameSize(frameId);
							// The buffer comes from frameAccess when missing or too small.
							// Otherwise it is cleared and reused.
							if ((frameBuffer == null) || (frameBuffer.capacity() < frameSize))
								frameBuffer = frameAccess.allocateBuffer(frameSize);
							else
								frameBuffer.clear();
							frameAccess.readFrame(frameId, frameBuffer);/* Contains ID frame in head. */

							/* We rewrite the frame ID in the frame header. */
							final int position = FrameCharacterizer
									.positionFrameIdFromHeader(frameAccess.getFrameVersion());
							// Versions up to 8 hold a 16-bit ID. The short cast keeps only the low
							// 16 bits of the shifted ID.
							if (frameAccess.getFrameVersion() <= 8) // 16-bit frame id, followed by the version
								frameBuffer.putShort(position, (short) (frameIdOffset + frameId));
							else
								frameBuffer.putInt(position, frameIdOffset + frameId);

							dstDataFileChannel.write(frameBuffer);
						}
					}
					// For example, if the first source's highest selected ID is 4, it is recorded
					// as 0..4 and the offset becomes 5. Frame 2 of the next source is then written
					// as 7.
					mergeResult.addSrcDataFile(srcDataFile, frameIdOffset, frameIdOffset + maxFrameId);
					frameIdOffset += maxFrameId + 1;
				}
				// Flushes data and metadata to disk after each source is written.
				dstDataFileChannel.force(true);
			}
		}
		return mergeResult;
	}

	@SuppressWarnings("resource")
	public boolean generateNewDataFiles(final File dataFile, final Set<Integer> frameIds) throws IOException {
		// Null arguments return false before any file is touched.
		if (frameIds == null || dataFile == null)
			return false;

		ByteBuffer frameBuffer = null;
		// The temporary file sits beside the data file, so the final move stays within one
		// directory.
		final Path fileToCreatePath = dataFile.getParentFile().toPath().resolve("data_tmp.bin");
		Files.deleteIfExists(fileToCreatePath);
		try (final FileChannel dstDataFileChannel = FileChannel.open(fileToCreatePath, StandardOpenOption.CREATE,
				StandardOpenOption.WRITE, StandardOpenOption.SYNC)) {
			try (final CaptureFrameAccess frameAccess = new CaptureFrameAccess(dataFile)) {
				for (int i = 0; i < frameAccess.getAvailableFrameCount(); i++) {
					final int frameId = frameAccess.getAvailableFrameId(i);
					if (frameIds.contains(frameId)) {
						final int frameSize = (int) frameAccess.getFrameInfo().getFrameSize(frameId);
						if ((frameBuffer == null) || (frameBuffer.capacity() < frameSize)) {
							// Unlike the merge, this allocates a heap buffer directly and sets
							// native byte order on it.
							frameBuffer = ByteBuffer.allocate(frameSize);
							frameBuffer.order(ByteOrder.nativeOrder());
						} else {
							frameBuffer.clear();
						}
						frameAccess.readFrame(frameId, frameBuffer);

						dstDataFileChannel.write(frameBuffer);
					}
				}
			}
			dstDataFileChannel.force(true);
		}
		// The original file is replaced only after every selected frame has been written and
		// forced. An earlier exception leaves the original untouched.
		Files.move(fileToCreatePath, dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
}
