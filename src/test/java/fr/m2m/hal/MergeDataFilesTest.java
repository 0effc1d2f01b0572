package fr.m2m.hal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Merge and subset of two recordings made on Gekko STANDARD through the builder, read back frame by frame
 * through the platform's {@code openDataFile}.
 */
class MergeDataFilesTest {

	/** Offset of the v12 frame id in the header. */
	private static final int FRAME_ID_OFFSET = 16;

	@TempDir
	Path tmp;

	/** Record {@code count} lossless frames into {@code dir/data.bin}. */
	private static File record(IPlatform platform, int count, Path dir) {
		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.RECORDING);
		HalTestSupport.markLossless(engine, count);
		engine.stop();
		File file = dir.resolve("data.bin").toFile();
		file.getParentFile().mkdirs();
		engine.saveAcquisitionFile(file);
		return file;
	}

	/** Frames of a data file by id, in file order, each as its bytes with the frame id zeroed. */
	private static Map<Integer, ByteBuffer> frames(IPlatform platform, File file) throws IOException {
		// Insertion order keeps file order, which the id-order comparison relies on.
		Map<Integer, ByteBuffer> frames = new LinkedHashMap<>();
		try (IFrameAccess access = platform.openDataFile(file)) {
			assertEquals(12, access.getFrameVersion());
			for (int i = 0; i < access.getAvailableFrameCount(); i++) {
				int id = access.getAvailableFrameId(i);
				// Each buffer is sized to its own frame.
				ByteBuffer frame = access.allocateBuffer((int) access.getFrameInfo().getFrameSize(id));
				access.readFrame(id, frame);
				// Check the id before zeroing it; zeroed ids let frames compare equal after a
				// merge renumbers them.
				assertEquals(id, frame.getInt(FRAME_ID_OFFSET));
				// clear() resets the position, so equals compares the whole frame and not an empty
				// remainder.
				frame.putInt(FRAME_ID_OFFSET, 0).clear();
				frames.put(id, frame);
			}
		}
		return frames;
	}

	private static IHAL.IMergeInput input(File file, Set<Integer> ids) {
		return new IHAL.IMergeInput() {
			@Override
			public File getFile() {
				return file;
			}

			@Override
			public Set<Integer> getFrameList() {
				return ids;
			}
		};
	}

	@Test
	void mergeTwoRecordingsAndRewriteASubset() throws IOException {
		IPlatform platform = HalTestSupport.openStandard(EnumPlatform.GEKKO, tmp);
		try {
			platform.getSettingsGenerator().configure(HalTestSupport.standardSettings());
			File first = record(platform, 4, tmp.resolve("rec1"));
			File second = record(platform, 3, tmp.resolve("rec2"));
			Map<Integer, ByteBuffer> a = frames(platform, first);
			Map<Integer, ByteBuffer> b = frames(platform, second);
			assertEquals(4, a.size());
			assertEquals(3, b.size());
			List<Integer> bIds = new ArrayList<>(b.keySet());

			// All of the first, the first and last of the second; ids of the second shifted past the first's.
			File merged = tmp.resolve("merged.bin").toFile();
			// Indexes 0 and 2 are the first and last of the three frames.
			Set<Integer> bKept = new TreeSet<>(List.of(bIds.get(0), bIds.get(2)));
			IHAL.IMergeResult result = platform.mergeDataFiles(merged,
					List.of(input(first, a.keySet()), input(second, bKept)));
			assertTrue(result.isMergeOk());
			int maxA = a.keySet().stream().max(Integer::compare).get();
			int maxB = bKept.stream().max(Integer::compare).get();
			// With first ids 0..3, maxA is 3. A kept id x of the second becomes 4 + x, so kept ids
			// 0 and 2 become 4 and 6.
			assertEquals(0, result.getFirstFrameId(first));
			assertEquals(maxA, result.getLastFrameId(first));
			assertEquals(maxA + 1, result.getFirstFrameId(second));
			assertEquals(maxA + 1 + maxB, result.getLastFrameId(second));

			Map<Integer, ByteBuffer> m = frames(platform, merged);
			Map<Integer, ByteBuffer> expected = new LinkedHashMap<>(a);
			// Kept frames of the second keep their order and their spacing after the shift.
			bIds.stream().filter(bKept::contains).forEach(id -> expected.put(maxA + 1 + id, b.get(id)));
			assertEquals(new ArrayList<>(expected.keySet()), new ArrayList<>(m.keySet()));
			expected.forEach((id, frame) -> assertEquals(frame, m.get(id), "frame " + id));

			// The first recording rewritten with two of its frames.
			List<Integer> aIds = new ArrayList<>(a.keySet());
			Set<Integer> subset = new TreeSet<>(List.of(aIds.get(1), aIds.get(3)));
			// The file is rewritten in place with only the listed frames.
			assertTrue(platform.generateNewDataFiles(first, subset));
			Map<Integer, ByteBuffer> s = frames(platform, first);
			assertEquals(subset, s.keySet());
			subset.forEach(id -> assertEquals(a.get(id), s.get(id), "frame " + id));
			// All frames here have one size, so the rewritten file holds exactly two frames and
			// nothing else.
			assertEquals(2L * a.get(aIds.get(0)).capacity(), Files.size(first.toPath()));
		} finally {
			HalTestSupport.closeQuietly(platform);
		}
	}
}
