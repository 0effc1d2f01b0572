/*
 * Writes recorded data files with the TestFrames helper into a temporary directory, opens them
 * through frame services built for review only, and checks what comes back. Most tests follow one
 * path: open the file, ask IFrameInfo where an item sits in a frame, slice those bytes out of the
 * frame, and decode them with IFrameExtractor. Other tests build characteristics straight from
 * frame bytes, merge files and check how frames are renumbered, recover from a dropped stream, and
 * refuse malformed files.
 */
package fr.m2m.hal.access;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.CaptureHALPlatformPortableBuilder;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPlatformFrameServices;
import fr.m2m.hal.access.TestFrames.Kind;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALInvalidDataException;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Review of recorded data files through the frame services that the builder gives for review only. */
class CaptureFrameAccessTest {

	/**
	 * JUnit injects a fresh directory for each test, so every file written here is private to that
	 * test.
	 */
	@TempDir
	Path dir;

	/**
	 * Frame services for the GEKKO platform. Every file-based test reads or merges through this
	 * one field.
	 */
	private final IPlatformFrameServices services = new CaptureHALPlatformPortableBuilder().createPlatformForReviewOnly(EnumPlatform.GEKKO);

	/**
	 * Names the file after the kind. A test that opens two files of the same kind in one directory
	 * would overwrite the first. The caller owns the returned access and closes it with
	 * try-with-resources.
	 */
	private IFrameAccess open(Kind kind, int frameCount) throws IOException {
		Path file = TestFrames.writeFile(dir.resolve(kind + ".bin"), kind, frameCount);
		return services.openDataFile(file.toFile());
	}

	/**
	 * 1024 bytes is larger than every frame size asserted here (160, 176, 192), so one buffer
	 * always holds a whole frame.
	 */
	private static ByteBuffer read(IFrameAccess access, int frameId) throws IOException {
		ByteBuffer frame = access.allocateBuffer(1024);
		access.readFrame(frameId, frame);
		return frame;
	}

	/** A frame characterized straight from its bytes, as the acquisition engine does. */
	private static IFrameCharacteristics characterize(byte[] frame) {
		// Native byte order matches how v12SynchronizedSignalGateAndFrameInsideALargerBuffer
		// writes its header change, so fields patched that way are read back as written.
		return FrameCharacterizer.characterizeFrame(ByteBuffer.wrap(frame).order(ByteOrder.nativeOrder()));
	}

	@Test
	void v12FileListsEachFrameAndReadsItsExactBytes() throws IOException {
		try (IFrameAccess access = open(Kind.V12, 3)) {
			assertEquals(12, access.getFrameVersion());
			assertEquals(3, access.getAvailableFrameCount());
			for (int i = 0; i < 3; i++) {
				assertEquals(i, access.getAvailableFrameId(i));
				assertTrue(access.isFrameAvailable(i));
			}
			assertFalse(access.isFrameAvailable(3));
			assertEquals(160, access.getFrameInfo().getFrameSize(1));

			ByteBuffer frame = read(access, 1); // a buffer larger than the frame receives the frame only
			assertEquals(160, frame.remaining());
			byte[] bytes = new byte[frame.remaining()];
			frame.get(bytes);
			assertArrayEquals(TestFrames.frame(Kind.V12, 1), bytes);

			// Offset 116 and length 8 are the peak data location asserted in the next test. Only
			// those 8 bytes land in the buffer, and the absolute getShort calls read its first and
			// last shorts.
			ByteBuffer part = access.allocateBuffer(64);
			access.readFramePart(2, 116, 8, part);
			assertEquals(8, part.remaining());
			assertEquals(10, part.getShort(0));
			assertEquals(1234, part.getShort(6));
		}
	}

	@Test
	void v12FrameInfoLocatesEachItem() throws IOException {
		try (IFrameAccess access = open(Kind.V12, 2)) {
			IFrameInfo info = access.getFrameInfo();
			assertEquals(Set.of(0), info.getSalvoIds());
			assertEquals(1, info.getShotCount(0));
			assertEquals(Set.of(1, 2), info.getDataIds(0));
			assertTrue(info.hasPeakData(0, 1));
			assertFalse(info.hasPeakData(0, 2));
			assertTrue(info.hasSignalData(0, 2));
			assertEquals(Set.of(1), info.getSignalCompressionFactors(0, 2));
			assertTrue(info.hasGain(0));
			assertTrue(info.hasShotStatistics(0, 1));
			assertTrue(info.hasFrameStatistics());

			// In the V12 layout, the trigger starts at 20 and the gain at 88. Peak data is at 116,
			// signal data at 132, shot statistics at 148 and frame statistics at 150, each with
			// the size asserted beside it.
			assertEquals(116, info.getPeakDataAddress(1, 0, 1, 0));
			assertEquals(8, info.getPeakDataSize(1, 0, 1, 0));
			assertEquals(132, info.getSignalDataAddress(1, 0, 2, 1, 0));
			assertEquals(16, info.getSignalDataSize(1, 0, 2, 1, 0));
			assertEquals(88, info.getGainAddress(1, 0));
			assertEquals(12, info.getGainSize(1, 0));
			assertEquals(20, info.getTriggerAddress(1));
			assertEquals(24, info.getTriggerSize(1));
			assertEquals(148, info.getShotStatisticsDataAddress(1, 0, 1, 0));
			assertEquals(2, info.getShotStatisticsDataSize(1, 0, 1, 0));
			assertEquals(150, info.getFrameStatisticsDataAddress(1));
			assertEquals(4, info.getFrameStatisticsDataSize(1));
		}
	}

	@Test
	void v12ExtractorDecodesEachItem() throws IOException {
		try (IFrameAccess access = open(Kind.V12, 2)) {
			IFrameInfo info = access.getFrameInfo();
			IFrameExtractor extractor = access.createFrameExtractor();
			ByteBuffer frame = read(access, 1);

			// The extractor sees only the slice, so the address and size from info must cover
			// exactly the item's bytes.
			IFrameExtractor.ITrigger trigger = extractor.extractTrigger(
					TestFrames.slice(frame, info.getTriggerAddress(1), info.getTriggerSize(1)));
			assertEquals(5.0f, trigger.getTime());
			assertEquals(6, trigger.getCoderCount());
			assertEquals(5000, trigger.getCoderValue(3));

			IFrameExtractor.IGain gain = extractor.extractGain(
					TestFrames.slice(frame, info.getGainAddress(1, 0), info.getGainSize(1, 0)), 0);
			assertEquals(10f, gain.getGainAna());
			assertEquals(2.5f, gain.getGainNum1());
			assertEquals(0f, gain.getGainNum2());

			IFrameExtractor.IPeakData peak = extractor.extractPeakData(
					TestFrames.slice(frame, info.getPeakDataAddress(1, 0, 1, 0), info.getPeakDataSize(1, 0, 1, 0)), 0, 1, 0);
			assertTrue(peak.isValid());
			assertFalse(peak.isNotDetected());
			assertEquals(32, peak.getSampleIndex()); // 42 - gate start 10
			assertEquals(1234f, peak.getValue());

			IFrameExtractor.ICurveData signal = extractor.extractSignalData(
					TestFrames.slice(frame, info.getSignalDataAddress(1, 0, 2, 1, 0), info.getSignalDataSize(1, 0, 2, 1, 0)),
					0, 2, 1, 0);
			assertEquals(4, signal.getSampleCount());
			for (int i = 0; i < 4; i++) assertEquals(TestFrames.SAMPLES[i], signal.getValue(i));

			IFrameExtractor.IShotStatistics shot = extractor.extractShotStatisticsData(
					TestFrames.slice(frame, info.getShotStatisticsDataAddress(1, 0, 1, 0), 2), 0, 1, 0);
			assertEquals(1e-4f, shot.getDuration());
			assertTrue(shot.getHVStatus());
			assertEquals(0.0025f, extractor.extractFrameStatisticsData(
					TestFrames.slice(frame, info.getFrameStatisticsDataAddress(1), 4)).getDuration());
		}
	}

	@Test
	void v12PeakNotDetectedAndSaturation() {
		byte[] bytes = TestFrames.frame(Kind.V12, 0);
		// Bytes 120 and 121 are bytes 4 and 5 of the peak item at 116. With that index the peak
		// reads as not detected and not valid.
		bytes[120] = bytes[121] = (byte) 0xFF; // sample index 0xFFFF
		IFrameCharacteristics fc = characterize(bytes);
		ByteBuffer peakData = TestFrames.slice(ByteBuffer.wrap(bytes), 116, 8);
		IFrameExtractor.IPeakData peak = new CaptureFrameExtractorFactory(fc).create().extractPeakData(peakData, 0, 1, 0);
		assertTrue(peak.isNotDetected());
		assertFalse(peak.isValid());

		ByteBuffer frame = ByteBuffer.wrap(TestFrames.frame(Kind.V12_SATURATION, 0));
		fc = characterize(frame.array());
		IFrameInfo info = new CaptureFrameInfo(fc);
		IFrameExtractor extractor = new CaptureFrameExtractorFactory(fc).create();
		// The saturation kind carries data id 32. Channel saturation sits at 148 and sample
		// saturation at 156, which pushes shot statistics to 158, where plain V12 has them at 148.
		assertTrue(info.hasChannelSaturationData(0, 32));
		assertEquals(148, info.getChannelSaturationDataAddress(0, 0, 32, 0));
		assertEquals(156, info.getSampleSaturationDataAddress(0, 0, 32, 0));
		IFrameExtractor.IChannelSaturationData channels = extractor.extractChannelSaturationData(
				TestFrames.slice(frame, 148, info.getChannelSaturationDataSize(0, 0, 32, 0)), 0, 32, 0);
		// Expected channel pattern: saturated, not saturated, saturated.
		assertTrue(channels.getSaturation(0) && !channels.getSaturation(1) && channels.getSaturation(2));
		IFrameExtractor.ISampleSaturationData samples = extractor.extractSampleSaturationData(
				TestFrames.slice(frame, 156, info.getSampleSaturationDataSize(0, 0, 32, 0)), 0, 32, 0);
		assertEquals(4, samples.getSampleCount());
		assertTrue(!samples.getSaturation(0) && samples.getSaturation(1));
		assertEquals(158, info.getShotStatisticsDataAddress(0, 0, 32, 0));
	}

	/** A synchronized signal gate; the same frame inside a larger buffer, where the ring buffer holds it. */
	@Test
	void v12SynchronizedSignalGateAndFrameInsideALargerBuffer() {
		byte[] bytes = TestFrames.frame(Kind.V12, 0);
		// Offset 130 lies just before the signal data at 132. Native order keeps the short where
		// the characterizer reads it.
		ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).putShort(130, (short) 1); // gate 2's synchro flag
		IFrameCharacteristics alone = characterize(bytes);
		assertTrue(alone.isGateSynchronized(0, 2));

		// The frame is copied into the last third of a buffer three frames long.
		ByteBuffer ring = ByteBuffer.allocate(3 * bytes.length).order(ByteOrder.nativeOrder());
		ring.position(2 * bytes.length);
		// put advances the position past the frame, so the position is set back to the frame's
		// start. Characterization then starts there, and the matching padding shows it reads
		// relative to that position.
		ring.put(bytes).position(2 * bytes.length);
		assertEquals(4, alone.getFooterPaddingSize());
		assertEquals(4, FrameCharacterizer.characterizeFrame(ring).getFooterPaddingSize());
	}

	@Test
	void v12FmcChannelGivesItsSamples() {
		// The FMC kind carries channel data instead of signal data: one channel, 16 bytes at 190,
		// decoded to the same four SAMPLES.
		ByteBuffer frame = ByteBuffer.wrap(TestFrames.frame(Kind.V12_FMC, 0));
		IFrameCharacteristics fc = characterize(frame.array());
		IFrameInfo info = new CaptureFrameInfo(fc);
		assertTrue(info.hasChannelData(0, 0));
		assertEquals(1, info.getChannelCount(0, 0, 0));
		long address = info.getChannelDataAddress(0, 0, 0, 0, 0);
		int size = info.getChannelDataSize(0, 0, 0, 0, 0);
		assertEquals(190, address);
		assertEquals(16, size);
		IFrameExtractor.ICurveData channel = new CaptureFrameExtractorFactory(fc).create()
				.extractChannelData(TestFrames.slice(frame, address, size), 0, 0, 0, 0);
		assertEquals(4, channel.getSampleCount());
		for (int i = 0; i < 4; i++) assertEquals(TestFrames.SAMPLES[i], channel.getValue(i));
	}

	@Test
	void v6FileIsReadToo() throws IOException {
		try (IFrameAccess access = open(Kind.V6, 3)) {
			assertEquals(6, access.getFrameVersion());
			assertEquals(3, access.getAvailableFrameCount());
			assertEquals(2, access.getAvailableFrameId(2));
			IFrameInfo info = access.getFrameInfo();
			IFrameExtractor extractor = access.createFrameExtractor();
			assertEquals(Set.of(1, 2), info.getDataIds(0));
			assertFalse(info.hasGain(0));
			assertEquals(156, info.getPeakDataAddress(2, 0, 1, 0));
			assertEquals(172, info.getSignalDataAddress(2, 0, 2, 1, 0));
			assertEquals(14, info.getSignalDataSize(2, 0, 2, 1, 0));
			assertEquals(14, info.getTriggerAddress(2));

			ByteBuffer frame = read(access, 2);
			assertEquals(192, frame.remaining());
			assertEquals(5.0f, extractor.extractTrigger(TestFrames.slice(frame, 14, info.getTriggerSize(2))).getTime());
			// The literal offsets and lengths repeat the addresses asserted above for frame 2.
			IFrameExtractor.IPeakData peak = extractor.extractPeakData(TestFrames.slice(frame, 156, 8), 0, 1, 0);
			assertEquals(32, peak.getSampleIndex());
			assertEquals(1234f, peak.getValue());
			IFrameExtractor.ICurveData signal = extractor.extractSignalData(TestFrames.slice(frame, 172, 14), 0, 2, 1, 0);
			assertEquals(4, signal.getSampleCount());
			for (int i = 0; i < 4; i++) assertEquals(TestFrames.SAMPLES[i], signal.getValue(i));
		}
	}

	@Test
	void mergeRenumbersFrames() throws IOException {
		Path a = TestFrames.writeFile(dir.resolve("a/data.bin"), Kind.V12_SATURATION, 3); // 176-byte frames
		Path b = TestFrames.writeFile(dir.resolve("b/data.bin"), Kind.V12, 3);
		Path merged = dir.resolve("merged.bin");
		IHAL.IMergeResult result = services.mergeDataFiles(merged.toFile(), List.of(input(a, 0, 1, 2), input(b, 0, 2)));
		assertEquals(2, result.getLastFrameId(a.toFile()));
		assertEquals(3, result.getFirstFrameId(b.toFile()));
		assertEquals(3 * 176 + 2 * 160, Files.size(merged)); // each frame's own bytes only
		try (IFrameAccess access = services.openDataFile(merged.toFile())) {
			assertEquals(5, access.getAvailableFrameCount());
			assertEquals(5, access.getAvailableFrameId(4)); // frame 2 of b
		}
	}

	@Test
	void mergeKeepsTheVersionOfOlderFrames() throws IOException {
		Path a = TestFrames.writeFile(dir.resolve("a/data.bin"), Kind.V6, 2);
		Path b = TestFrames.writeFile(dir.resolve("b/data.bin"), Kind.V6, 2);
		Path merged = dir.resolve("merged.bin");
		services.mergeDataFiles(merged.toFile(), List.of(input(a, 0, 1), input(b, 0, 1)));
		try (IFrameAccess access = services.openDataFile(merged.toFile())) {
			assertEquals(6, access.getFrameVersion());
			assertEquals(4, access.getAvailableFrameCount());
			assertEquals(3, access.getAvailableFrameId(3)); // frame 1 of b
		}
	}

	/**
	 * Set.of throws on duplicate or null ids and gives no iteration order, so the merge must not
	 * rely on the order given here.
	 */
	private static IHAL.IMergeInput input(Path file, Integer... frameIds) {
		return new IHAL.IMergeInput() {
			@Override
			public File getFile() {
				return file.toFile();
			}

			@Override
			public Set<Integer> getFrameList() {
				return Set.of(frameIds);
			}
		};
	}

	@Test
	void aReadThatCannotReopenTheFileLeavesTheFileToTheNextRead() throws Exception {
		Path file = TestFrames.writeFile(dir.resolve("moved.bin"), Kind.V12, 2);
		try (IFrameAccess access = services.openDataFile(file.toFile())) {
			// What a read interrupted on its channel leaves: the stream closed and dropped.
			Field stream = CaptureFrameAccess.class.getDeclaredField("dataStream");
			stream.setAccessible(true);
			((FileInputStream) stream.get(access)).close();
			stream.set(access, null);
			Files.delete(file);
			assertThrows(FileNotFoundException.class, () -> read(access, 0));

			TestFrames.writeFile(file, Kind.V12, 2);
			ByteBuffer[] frame = new ByteBuffer[1];
			// A one-element array carries the result out of the lambda. The IOException is wrapped
			// because Runnable cannot throw checked exceptions.
			Thread reader = new Thread(() -> {
				try {
					frame[0] = read(access, 1);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			reader.start();
			// Waits at most five seconds, so a blocked reader fails the assertion instead of
			// hanging the test.
			reader.join(5000);
			reader.interrupt(); // a reader still waiting for the lock gives up
			assertNotNull(frame[0], "the next read waited for a lock that was never released");
			assertEquals(160, frame[0].remaining());
		}
	}

	@Test
	void badDataFilesAreRefused() throws IOException {
		byte[] bad = TestFrames.frame(Kind.V12, 1);
		bad[0] = 0;
		Path badFirst = TestFrames.writeFile(dir.resolve("first.bin"), bad);
		Path badSecond = TestFrames.writeFile(dir.resolve("second.bin"), TestFrames.frame(Kind.V12, 0), bad);
		byte[] small = TestFrames.frame(Kind.V12, 0);
		small[4] = 70; // frame size 70 < header size 76
		Path tooSmall = TestFrames.writeFile(dir.resolve("small.bin"), small);
		assertThrows(IllegalStateException.class, () -> services.openDataFile(badFirst.toFile())); // the magic, checked first
		for (Path file : new Path[] {badSecond, tooSmall})
			assertThrows(HALInvalidDataException.class, () -> services.openDataFile(file.toFile()), file.toString());
	}
}
