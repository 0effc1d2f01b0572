/*
 * Drives a platform through its whole life: build it, open the firmware, configure it, acquire and
 * release, then close. It first locks one visualization frame and reads a peak from it. Next it
 * records five frames, saves them to a file and reads the same peak region back from the file. The
 * steps keep a strict pairing: each lock is followed by its unlock before the engine stops, each
 * mode is stopped before the next starts, and the firmware is closed, unselected and the platform
 * disposed at the end.
 */
package fr.m2m.hal.example;

import fr.m2m.hal.CaptureHALPlatformPortableBuilder;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.access.IFrameAccess;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The host's part in one short program: a Gekko platform through the builder, the STANDARD firmware, one salvo
 * with a signal gate and a peak gate, a visualization frame, a short recording saved and read back.
 * <p>
 * Usage: {@code CaptureHALExample <halRoot>} (default {@code hal}); the device library {@code Dispatcher} is
 * found through {@code java.library.path}. The HAL logs as it goes; the example's own lines start with "==".
 */
public final class CaptureHALExample {

	/**
	 * Index of the only salvo in the settings; it is used as the salvo argument in every data
	 * lookup.
	 */
	private static final int SALVO = 0;
	/**
	 * Gate ids written into the Gate objects in settings(), so the peak lookups in main find the
	 * gate that has peak detection enabled.
	 */
	private static final int SIGNAL_GATE = 1;
	private static final int PEAK_GATE = 2;

	public static void main(String[] args) throws Exception {
		File halRoot = new File(args.length > 0 ? args[0] : "hal");
		// The temporary folder holds the builder's two working folders and the saved acquisition
		// file.
		File tmp = Files.createTempDirectory("capture-hal-example").toFile();

		IPlatform platform = new CaptureHALPlatformPortableBuilder().createPlatform(halRoot, new File(tmp, "real"),
				new File(tmp, "emu"), EnumPlatform.GEKKO, EnumMuxUS.MUX_64x64, Optional.empty());
		say("platform " + platform.getPlatform() + ", MUX " + platform.getMuxUS() + ", serial " + platform.getSN());

		// The firmware is selected before it is opened; the reverse steps run at the end of main.
		platform.selectFirmware(EnumFirmwareCategory.STANDARD);
		platform.openFirmware();
		say("firmware " + platform.getFirmwareCategory() + " opened: version 0x"
				+ Integer.toHexString(platform.getFirmwareProperties().getFwVersion()) + ", frame version "
				+ platform.getFirmwareProperties().getFrameVersion());

		// The settings are applied before the engine starts, so the frame size and PRF printed
		// here describe the frames that follow.
		platform.getSettingsGenerator().configure(settings());
		say("configured: frame of " + platform.getSettingsGenerator().getAcquisitionInformation().getFrameFwSize()
				+ " bytes, PRF optimum " + platform.getSettingsGenerator().getAcquisitionInformation().getPRFOptimum());

		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.VISUALIZATION);
		// lock returns null only after five seconds without a frame, which is turned into an
		// exception here.
		IFrame frame = lock(engine::lockVisualizationData);
		if (frame == null) {
			throw new IllegalStateException("no visualization frame");
		}
		int frameId = engine.getVisualizationLockedFrameId();
		IFrameInfo info = engine.getVisualizationLockedFrameInfo();
		// The peak region is located inside the locked frame by its address and size for salvo 0,
		// gate 2 and trailing argument 0. The same three values are passed again to
		// extractPeakData.
		IFrameExtractor.IPeakData peak = engine.getVisualizationLockedFrameExtractor().extractPeakData(
				frame.getBufferView(info.getPeakDataAddress(frameId, SALVO, PEAK_GATE, 0),
						info.getPeakDataSize(frameId, SALVO, PEAK_GATE, 0)), SALVO, PEAK_GATE, 0);
		say("visualization frame " + frameId + ": data ids " + info.getDataIds(SALVO) + ", peak of gate " + PEAK_GATE
				+ " = " + peak.getValue() + " at sample " + peak.getSampleIndex());
		// The frame is unlocked before stop, keeping each lock paired with its unlock.
		engine.unlockVisualizationData();
		engine.stop();

		engine.start(EAcquisitionMode.RECORDING);
		int marked = 0;
		// Each pass locks one lossless frame, marks it for the recording and releases it. The loop
		// ends after five marks, or throws if a lock times out.
		while (marked < 5) {
			if (lock(engine::lockLosslessFrame) == null) {
				throw new IllegalStateException("no lossless frame");
			}
			engine.markLosslessLockedFrameIdToRecording();
			engine.unlockLosslessFrame();
			++marked;
		}
		engine.stop();
		File acquisition = new File(tmp, "acquisition.capture_acq");
		// The file is saved after stop, once the five marked frames are complete.
		engine.saveAcquisitionFile(acquisition);
		say("recorded " + marked + " frames, saved to " + acquisition);

		IFrameAccess access = platform.openDataFile(acquisition);
		// The finally block closes the file access even when reading or extraction throws.
		try {
			int count = access.getAvailableFrameCount();
			int firstId = access.getAvailableFrameId(0);
			IFrameInfo fileInfo = access.getFrameInfo();
			// Allocates room for the whole first frame; the long frame size is cast to int.
			ByteBuffer whole = access.allocateBuffer((int) fileInfo.getFrameSize(firstId)).order(ByteOrder.nativeOrder());
			access.readFrame(firstId, whole);
			// duplicate and slice share the bytes but start in big-endian order, so native order
			// is set again on each. Moving position and limit on the duplicate leaves whole
			// unchanged. For example, address 100 and size 8 give position 100, limit 108 and an
			// 8-byte slice.
			ByteBuffer peakBytes = whole.duplicate().order(ByteOrder.nativeOrder());
			int address = (int) fileInfo.getPeakDataAddress(firstId, SALVO, PEAK_GATE, 0);
			peakBytes.position(address).limit(address + fileInfo.getPeakDataSize(firstId, SALVO, PEAK_GATE, 0));
			IFrameExtractor.IPeakData filePeak = access.createFrameExtractor().extractPeakData(
					peakBytes.slice().order(ByteOrder.nativeOrder()), SALVO, PEAK_GATE, 0);
			// The last id is looked up at index count - 1, so the printed range spans the first
			// and last stored frames.
			say("data file: " + count + " frames, ids " + firstId + ".." + access.getAvailableFrameId(count - 1)
					+ ", peak of gate " + PEAK_GATE + " in frame " + firstId + " = " + filePeak.getValue());
		} finally {
			access.close();
		}

		platform.closeFirmware();
		platform.unselectFirmware();
		platform.dispose();
		say("firmware closed, platform disposed");
	}

	/** One salvo, one timeslot: 16-channel phased array, a signal gate and a peak gate; timer trigger 100 Hz. */
	private static FullSettingsDataGeneric settings() {
		// Emission and reception are both set on channels 0 to 15. The timeslot copies these
		// active channel sets, so all three agree.
		TransducerEmission emission = new TransducerEmission(true, 50., 100.);
		emission.addChannels(0, 16, 0);
		TransducerReception reception = new TransducerReception(true, 100.);
		reception.addChannels(0, 16, 0);

		Timeslot timeslot = new Timeslot();
		timeslot.emissionActiveChannels.addAll(emission.activeChannels);
		timeslot.receptionActiveChannels.addAll(reception.activeChannels);

		Gate signal = new Gate(1);
		signal.id = SIGNAL_GATE;
		// The signal gate starts at 2 and the peak gate at 4, both 10 long. Only the peak gate
		// gets a threshold (20) and peak detection.
		signal.setStartAndLength(2., 10.);
		signal.setSignalEnabled(1, true);

		Gate peak = new Gate(1);
		peak.id = PEAK_GATE;
		peak.setStartAndLength(4., 10.);
		peak.threshold = 20.;
		peak.setPeakEnabled(true);

		// One timeslot, stored at index 0; both gates are added to this salvo.
		Salvo salvo = new Salvo(1);
		salvo.timeslots[0] = timeslot;
		salvo.transducerEmission = emission;
		salvo.transducerReception = reception;
		salvo.samplingDepth = 20.;
		salvo.gates.add(signal);
		salvo.gates.add(peak);

		FullSettingsDataGeneric settings = new FullSettingsDataGeneric();
		settings.trigger = new Trigger(ETriggerType.TIMER, 100.);
		settings.salvoes.add(salvo);
		return settings;
	}

	/** Retries a lock (null when no frame is there yet) for up to 5 s. */
	private static IFrame lock(Supplier<IFrame> lock) throws InterruptedException {
		// The supplier is called at least once, then retried every 5 ms until it gives a frame or
		// 5000 ms pass. The last result is returned, null when time ran out.
		long end = System.currentTimeMillis() + 5000;
		IFrame frame;
		while ((frame = lock.get()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		return frame;
	}

	private static void say(String line) {
		System.out.println("== " + line);
	}

	/**
	 * Only the static members are used, so no instance is created.
	 */
	private CaptureHALExample() {
	}
}
