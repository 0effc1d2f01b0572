/*
 * Drives the acquisition engine of a Gekko platform through lossless visualization, paused and
 * resumed recording, single-frame snapshot, auto-stop and external pause events, and then checks
 * the files it produces. Before each test the STANDARD firmware is opened and configured with the
 * default test settings, and afterwards everything is closed. Lossless frames are polled through
 * the shared helpers, which lock a frame, mark it for recording and unlock it. A recording only
 * counts the frames marked this way, which is why the saved file's length and its peak file's
 * header are both checked against the same frame total.
 */
package fr.m2m.hal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.IAcquisitionEngine.EAcquisitionEvent;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.lowlevel.DataProviderC;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lossless and recording modes and {@code exportAllBuffers} on Gekko STANDARD: the signal gate
 * and the peak gate of {@link HalTestSupport#standardSettings()}, frames at 100 Hz.
 */
class AcquisitionModesTest {

	/**
	 * Per-test directory that holds the platform's real and emulation roots, the exported buffers
	 * and the saved recordings.
	 */
	@TempDir
	Path tmp;

	private IPlatform platform;
	private IAcquisitionEngine engine;

	@BeforeEach
	void open() {
		// The firmware is selected and opened first, then configured, and only then is the engine
		// fetched for the test.
		platform = HalTestSupport.openStandard(EnumPlatform.GEKKO, tmp);
		platform.getSettingsGenerator().configure(HalTestSupport.standardSettings());
		engine = platform.getAcquisitionEngine();
	}

	@AfterEach
	void close() {
		// A test that fails while acquiring still has its engine stopped here, so it cannot leave
		// acquisition running into the next test.
		HalTestSupport.closeQuietly(platform);
	}

	/** The SSD writer fills the recording file on its own thread: wait for its first frame. */
	private boolean fileWritten() throws InterruptedException {
		// Polls every 10 ms for up to TIMEOUT_MS, which is 5000 ms; the last call re-reads the
		// state, so a file that appears on the final iteration still counts.
		long end = System.currentTimeMillis() + HalTestSupport.TIMEOUT_MS;
		while (!engine.acquisitionFileExists() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return engine.acquisitionFileExists();
	}

	/** Lock attempts for a short while, when none is expected to succeed. */
	private IFrame lockBriefly() {
		// A window of 300 ms keeps the tests that expect no frame short, instead of waiting the
		// full 5 s timeout.
		return HalTestSupport.lockWithin(engine::lockLosslessFrame, 300);
	}

	private static byte[] bytes(ByteBuffer buffer) {
		// The duplicate is cleared so the copy covers the whole buffer, from 0 to its capacity,
		// whatever the frame's own position and limit are, and the frame buffer itself is not
		// moved.
		ByteBuffer dup = buffer.duplicate();
		dup.clear();
		byte[] b = new byte[dup.remaining()];
		dup.get(b);
		return b;
	}

	@Test
	void visualizationWithLosslessAndExportAllBuffers() throws IOException {
		engine.start(EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
		assertEquals(EAcquisitionStatus.NO_ERROR, engine.checkAcquisitionStatus());
		IFrame lossless = HalTestSupport.lockLossless(engine);
		assertNotNull(lossless);
		// The lossless frame stays locked while the visualization stream keeps advancing, so the
		// visualization lock that follows must carry a strictly larger id.
		int first = engine.getLosslessLockedFrameId();
		IFrame visu = HalTestSupport.lockVisualization(engine);
		assertNotNull(visu);
		assertTrue(engine.getVisualizationLockedFrameId() > first, "visualization shows a newer frame");

		File dir = tmp.resolve("buffers").toFile();
		dir.mkdirs();
		platform.exportAllBuffers(dir);
		assertArrayEquals(bytes(visu.getBuffer()), Files.readAllBytes(new File(dir, "displayFrame#locked.bin").toPath()));
		assertArrayEquals(bytes(lossless.getBuffer()), Files.readAllBytes(new File(dir, "losslessFrame#locked.bin").toPath()));
		// The exported lossless file has the firmware frame size as its length, so the locked
		// lossless buffer's capacity equals getFrameFwSize.
		assertEquals(platform.getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(),
				new File(dir, "losslessFrame#locked.bin").length());
		engine.unlockVisualizationData();
		engine.unlockLosslessFrame();
		// Exporting again into the same directory with nothing locked leaves no
		// losslessFrame#locked.bin, although the first export wrote one.
		platform.exportAllBuffers(dir);
		assertFalse(new File(dir, "losslessFrame#locked.bin").exists());

		// The next lossless frame is a newer one (the frame-processor threads may hand frames on out of order).
		assertNotNull(HalTestSupport.lockLossless(engine));
		assertTrue(engine.getLosslessLockedFrameId() > first);
		engine.unlockLosslessFrame();
		engine.stop();
		// Once stopped, the engine reports LOSSLESS_STREAM_ERROR rather than NO_ERROR.
		assertEquals(EAcquisitionStatus.LOSSLESS_STREAM_ERROR, engine.checkAcquisitionStatus(), "stream closed");
	}

	@Test
	void recordingPausedResumeAndFile() throws Exception {
		// RECORDING_PAUSED starts the engine already paused, and resume switches the mode to plain
		// RECORDING.
		engine.start(EAcquisitionMode.RECORDING_PAUSED);
		assertTrue(engine.isStarted());
		assertTrue(engine.isPaused());
		assertNull(lockBriefly(), "nothing recorded while paused");
		engine.resume();
		assertEquals(EAcquisitionMode.RECORDING, engine.getCurrentMode());
		// Three frames are marked here and two more after the pause, five in all, which the file
		// length and the peak header check below.
		HalTestSupport.markLossless(engine, 3);

		engine.pause();
		assertTrue(engine.isPaused());
		assertThrows(HALException.class, engine::pause);
		engine.resume();
		HalTestSupport.markLossless(engine, 2);
		engine.stop();
		assertFalse(engine.isStarted());
		assertTrue(fileWritten());

		int frameSize = platform.getSettingsGenerator().getAcquisitionInformation().getFrameFwSize();
		File taken = tmp.resolve("taken.bin").toFile();
		Files.write(taken.toPath(), new byte[1]);
		// saveAcquisitionFile refuses a destination that already exists, even a one-byte file.
		assertThrows(HALException.class, () -> engine.saveAcquisitionFile(taken), "destination exists");
		File saved = tmp.resolve("rec/data.bin").toFile();
		saved.getParentFile().mkdirs();
		engine.saveAcquisitionFile(saved);
		// With five frames, a frame size of 4096 would give 20480 bytes.
		assertEquals(5L * frameSize, saved.length());
		// The peak file sits next to the saved file, named from its base name plus _peaks_0_ and
		// the peak gate id. It is read in native byte order: the int at offset 0 is the frame
		// count and the int at offset 4 is the shot count.
		ByteBuffer peaks = ByteBuffer.wrap(Files.readAllBytes(new File(saved.getParentFile(),
				"data_peaks_0_" + HalTestSupport.PEAK_GATE_ID + ".bin").toPath())).order(ByteOrder.nativeOrder());
		assertEquals(5, peaks.getInt(0), "frames in the peak file");
		assertEquals(1, peaks.getInt(4), "shots");
		// Saving moves the recording away, so the engine no longer reports an acquisition file.
		assertFalse(engine.acquisitionFileExists());
	}

	@Test
	void snapshotAutoStopAndDelete() throws InterruptedException {
		engine.start(EAcquisitionMode.RECORDING_SNAPSHOT);
		HalTestSupport.markLossless(engine, 1);
		assertNull(lockBriefly(), "snapshot stops after one frame");
		assertTrue(engine.isRecordStoppedAutomatically());
		assertFalse(engine.isStarted());
		assertTrue(fileWritten());
		engine.deleteAcquisitionFile();
		assertFalse(engine.acquisitionFileExists());

		AtomicInteger asked = new AtomicInteger();
		engine.start(EAcquisitionMode.RECORDING);
		// The condition increments the counter each time it is evaluated: incrementAndGet returns
		// 1 to 4, which are not above 4, then 5, which stops the record.
		engine.configureAutoStopCondition(() -> asked.incrementAndGet() > 4);
		HalTestSupport.markLossless(engine, 4);
		assertNull(lockBriefly(), "condition reached at the fifth lock");
		assertTrue(engine.isRecordStoppedAutomatically());
		assertFalse(engine.isStarted());
		engine.pause(); // ignored once stopped automatically
		assertFalse(engine.isPaused());
		engine.deleteAcquisitionFile();
		assertFalse(engine.acquisitionFileExists());
	}

	@Test
	void externalAcquisitionEvents() {
		// The instrument's coder input pausing and resuming acquisition: the device's own pause flag.
		DataProviderC instrument = new DataProviderC();
		engine.start(EAcquisitionMode.RECORDING);
		HalTestSupport.markLossless(engine, 1);
		// The device's pause flag is raised while events are still disabled, so nothing is
		// reported until enableExternalAcquisitionEvents(true).
		instrument.setAcquisitionPause(true);
		assertEquals(EAcquisitionEvent.NoEvent, engine.getExternalAcquisitionEvent(), "events disabled");
		engine.enableExternalAcquisitionEvents(true);
		// Reading the pause event also pauses the engine; the event is reported once, and the next
		// read gives NoEvent.
		assertEquals(EAcquisitionEvent.PauseEvent, engine.getExternalAcquisitionEvent());
		assertTrue(engine.isPaused());
		engine.pause(); // the host's pause after the event is absorbed
		assertEquals(EAcquisitionEvent.NoEvent, engine.getExternalAcquisitionEvent());
		instrument.setAcquisitionPause(false);
		// Clearing the device flag produces a single ResumeEvent and unpauses the engine.
		assertEquals(EAcquisitionEvent.ResumeEvent, engine.getExternalAcquisitionEvent());
		assertFalse(engine.isPaused());
		engine.resume();
		HalTestSupport.markLossless(engine, 1);
		engine.enableExternalAcquisitionEvents(false);
		engine.stop();
	}
}
