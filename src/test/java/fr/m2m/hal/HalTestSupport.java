package fr.m2m.hal;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.base.Gate;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.implementations.base.Timeslot;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.base.Trigger;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Shared test support: platforms created through the builder on {@code hal/}, a minimal STANDARD
 * settings graph, and frame locks with a timeout. The device is the stand-in {@code libDispatcher}
 * (found through {@code java.library.path}, set by the build).
 */
public final class HalTestSupport {

	/** The HAL root: {@code $HAL_DEVICE_ROOT}, else {@code hal} in the working directory (the project's). */
	public static final File HAL_ROOT = new File(Optional.ofNullable(System.getenv("HAL_DEVICE_ROOT")).orElse("hal"));

	/** Gate acquiring the signal (decimation 1) in {@link #standardSettings}. */
	public static final int SIGNAL_GATE_ID = 1;
	/** Gate detecting a peak in {@link #standardSettings}. */
	public static final int PEAK_GATE_ID = 2;

	/**
	 * Upper bound for each frame lock and file wait, in milliseconds.
	 */
	public static final long TIMEOUT_MS = 5000;

	private HalTestSupport() {
	}

	/** The MUX each real platform accepts (Salamander also takes MUX_64x64 and MUX_32x128). */
	public static EnumMuxUS defaultMux(EnumPlatform platform) {
		// Emulated platforms take the same MUX as their real counterpart; any other platform gets
		// MUX_AUTO.
		switch (platform) {
			case GEKKO: case GEKKO_EMU: return EnumMuxUS.MUX_64x64;
			case MANTIS: case MANTIS_EMU: return EnumMuxUS.MUX_16x64;
			case SALAMANDER: case SALAMANDER_EMU: return EnumMuxUS.MUX_64x128;
			default: return EnumMuxUS.MUX_AUTO;
		}
	}

	/** A platform through the builder on {@code halRoot}, its temporary roots {@code real/} and {@code emu/} under {@code tmp}. */
	public static IPlatform createPlatform(File halRoot, EnumPlatform platform, EnumMuxUS mux, Path tmp) {
		File real = tmp.resolve("real").toFile();
		File emu = tmp.resolve("emu").toFile();
		// Both roots are created before the builder is called, under the per-test temporary
		// directory.
		real.mkdirs();
		emu.mkdirs();
		return new CaptureHALPlatformPortableBuilder().createPlatform(halRoot, real, emu, platform, mux, Optional.empty());
	}

	/** {@link #createPlatform(File, EnumPlatform, EnumMuxUS, Path)} on {@link #HAL_ROOT}. */
	public static IPlatform createPlatform(EnumPlatform platform, EnumMuxUS mux, Path tmp) {
		return createPlatform(HAL_ROOT, platform, mux, tmp);
	}

	public static IPlatform createPlatform(EnumPlatform platform, Path tmp) {
		return createPlatform(platform, defaultMux(platform), tmp);
	}

	/** Copy the tree {@code src} to {@code dst} (a copy of {@code hal/} that a test may change). */
	public static void copyTree(Path src, Path dst) throws IOException {
		// Files.walk visits a directory before its contents, so each directory is copied (created
		// empty) before the files inside it.
		try (Stream<Path> paths = Files.walk(src)) {
			for (Path p : paths.collect(Collectors.toList())) {
				// Going through toString lets src and dst lie on different file systems.
				Files.copy(p, dst.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Create the platform, select and open its STANDARD firmware. */
	public static IPlatform openStandard(EnumPlatform platform, Path tmp) {
		IPlatform p = createPlatform(platform, tmp);
		p.selectFirmware(EnumFirmwareCategory.STANDARD);
		p.openFirmware();
		return p;
	}

	/** Stop (if started), close (if open), unselect (if selected) and dispose. */
	public static void closeQuietly(IPlatform p) {
		// Accepting null lets callers use this in finally even when creation failed.
		if (p == null) {
			return;
		}
		// Teardown runs in the reverse order of setup. Stop is only asked of an engine whose
		// firmware is still open.
		if (p.getAcquisitionEngine() != null && p.isFirmwareOpened() && p.getAcquisitionEngine().isStarted()) {
			p.getAcquisitionEngine().stop();
		}
		if (p.isFirmwareOpened()) {
			p.closeFirmware();
		}
		if (p.isFirmwareSelected()) {
			p.unselectFirmware();
		}
		p.dispose();
	}

	/**
	 * One STANDARD salvo, one timeslot: a phased-array transducer of {@code channels} channels (all emitting and
	 * receiving, mapped to themselves), 100 MHz, sampling from 0 for 20 us, PRF 1 kHz; gate
	 * {@link #SIGNAL_GATE_ID} acquires the signal (2..12 us, decimation 1), gate {@link #PEAK_GATE_ID} detects the
	 * maximum (4..14 us, 20 %, absolute); timer trigger at {@code timerHz}.
	 */
	public static FullSettingsDataGeneric standardSettings(int channels, double timerHz) {
		// The third argument is the pulse width in ns (100 here), as emission() in
		// PartialSettingsTest uses it.
		TransducerEmission emission = new TransducerEmission(true, 50., 100.);
		emission.addChannels(0, channels, 0);
		TransducerReception reception = new TransducerReception(true, 100.);
		reception.addChannels(0, channels, 0);

		Timeslot timeslot = new Timeslot();
		// Every transducer channel is active in the single timeslot.
		timeslot.emissionActiveChannels.addAll(emission.activeChannels);
		timeslot.receptionActiveChannels.addAll(reception.activeChannels);

		Gate signal = new Gate(1);
		signal.id = SIGNAL_GATE_ID;
		// Start 2 us, length 10 us, so the gate covers 2..12 us.
		signal.setStartAndLength(2., 10.);
		signal.setSignalEnabled(1, true);

		Gate peak = new Gate(1);
		peak.id = PEAK_GATE_ID;
		peak.setStartAndLength(4., 10.);
		// 20 % peak threshold.
		peak.threshold = 20.;
		peak.setPeakEnabled(true);

		Salvo salvo = new Salvo(1);
		salvo.timeslots[0] = timeslot;
		salvo.transducerEmission = emission;
		salvo.transducerReception = reception;
		// PRF is in MHz: 0.001 is 1 kHz, a 1000 us period.
		salvo.prf = 0.001;
		salvo.samplingDelay = 0.;
		// The depth of 20 us from delay 0 covers both gates, whose ends are 12 and 14 us.
		salvo.samplingDepth = 20.;
		salvo.gates.add(signal);
		salvo.gates.add(peak);

		FullSettingsDataGeneric settings = new FullSettingsDataGeneric();
		settings.trigger = new Trigger(ETriggerType.TIMER, timerHz);
		settings.salvoes.add(salvo);
		return settings;
	}

	/** {@link #standardSettings(int, double)} with 16 channels and a 100 Hz timer. */
	public static FullSettingsDataGeneric standardSettings() {
		return standardSettings(16, 100.);
	}

	/** Retry {@code lock} (which returns null when no frame is there) until it gives a frame or the timeout. */
	public static IFrame lockWithin(Supplier<IFrame> lock, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// do-while tries the lock at least once, even with a zero timeout, and waits 5 ms between
		// attempts.
		do {
			IFrame frame = lock.get();
			if (frame != null) {
				return frame;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Lock the newest visualization frame (null after the timeout). Unlock with {@code unlockVisualizationData}. */
	public static IFrame lockVisualization(IAcquisitionEngine engine) {
		return lockWithin(engine::lockVisualizationData, TIMEOUT_MS);
	}

	/** Lock the next lossless frame (null after the timeout). Unlock with {@code unlockLosslessFrame}. */
	public static IFrame lockLossless(IAcquisitionEngine engine) {
		return lockWithin(engine::lockLosslessFrame, TIMEOUT_MS);
	}

	/** Lock, mark for recording and unlock {@code count} lossless frames; their ids. */
	public static List<Integer> markLossless(IAcquisitionEngine engine, int count) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// A timeout fails the test. The id is read before unlocking because it refers to the
			// locked frame.
			assertNotNull(lockLossless(engine), "lossless frame " + i);
			ids.add(engine.getLosslessLockedFrameId());
			engine.markLosslessLockedFrameIdToRecording();
			engine.unlockLosslessFrame();
		}
		return ids;
	}

	/** The bytes {@code [address, address + size)} of a frame buffer, as a native-order slice. */
	public static ByteBuffer slice(ByteBuffer frame, long address, int size) {
		ByteBuffer dup = frame.duplicate();
		dup.clear();
		// For example, address 64 and size 16 give bytes 64..79, with index 0 of the slice at byte
		// 64.
		dup.position((int) address).limit((int) address + size);
		// slice() comes back big-endian, so native order is set again on the slice itself.
		return dup.slice().order(ByteOrder.nativeOrder());
	}

	/** The peak of {@code dataId} in {@code shotIndex} of {@code salvoId} of a locked frame. */
	public static IFrameExtractor.IPeakData peak(IFrame frame, int frameId, IFrameInfo info, IFrameExtractor extractor,
			int salvoId, int dataId, int shotIndex) {
		// A view into the locked frame, valid only while that frame stays locked.
		ByteBuffer data = frame.getBufferView(info.getPeakDataAddress(frameId, salvoId, dataId, shotIndex),
				info.getPeakDataSize(frameId, salvoId, dataId, shotIndex));
		return extractor.extractPeakData(data, salvoId, dataId, shotIndex);
	}

	/** The same from a whole frame read from a data file (buffer from position 0). */
	public static IFrameExtractor.IPeakData peak(ByteBuffer frame, int frameId, IFrameInfo info, IFrameExtractor extractor,
			int salvoId, int dataId, int shotIndex) {
		ByteBuffer data = slice(frame, info.getPeakDataAddress(frameId, salvoId, dataId, shotIndex),
				info.getPeakDataSize(frameId, salvoId, dataId, shotIndex));
		return extractor.extractPeakData(data, salvoId, dataId, shotIndex);
	}
}
