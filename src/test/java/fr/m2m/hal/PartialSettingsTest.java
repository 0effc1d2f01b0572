/*
 * Applies each kind of partial settings update to a Gekko acquiring with lossless, and checks that
 * the device's settings follow. The apply helper reads the named register before and after the
 * update, checks that it changed, and checks that the exported settings_id packs the expected
 * major and minor ids. It then locks lossless frames until one carries those ids in its header.
 * Registers are read by exporting the settings to a fresh numbered directory and parsing
 * HAL_settings_old.txt. A second test applies a UT partial on ATFM firmware without acquiring and
 * reads back its pulse width and PRF registers.
 */
package fr.m2m.hal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.base.Coder;
import fr.m2m.hal.settings.data.implementations.base.FIR;
import fr.m2m.hal.settings.data.implementations.base.Gate;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.Trigger;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataATFM;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.implementations.partial.PartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.implementations.partial.PartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.implementations.partial.PartialSettingsGain;
import fr.m2m.hal.settings.data.implementations.partial.PartialSettingsGates;
import fr.m2m.hal.settings.data.implementations.partial.PartialSettingsPRF;
import fr.m2m.hal.settings.data.implementations.partial.PartialSettingsSampling;
import fr.m2m.hal.settings.data.implementations.partial.PartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.implementations.partial.PartialSettingsUT;
import fr.m2m.hal.settings.data.interfaces.base.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Partial updates on Gekko STANDARD while acquiring with lossless: each partial type changes its
 * registers in the settings buffer given to the device (read back through {@code exportSettings}), the settings
 * id advances (major for gates and data stream, else minor), and lossless frames then carry the new id.
 */
class PartialSettingsTest {

	@TempDir
	Path tmp;

	private IPlatform platform;
	/**
	 * Each read exports into export0, export1 and so on, so a read never finds the file left by an
	 * earlier export.
	 */
	private int export;

	/** Register {@code name} of timeslot 0, from the old-format export of the current settings buffer. */
	private long register(String name) throws IOException {
		File dir = tmp.resolve("export" + export++).toFile();
		dir.mkdirs();
		platform.getSettingsGenerator().exportSettings(dir);
		for (String line : Files.readAllLines(new File(dir, "HAL_settings_old.txt").toPath())) {
			// A line such as "name (…) = 150" gives 150: the value after the last '=', trimmed.
			if (line.startsWith(name + " (")) {
				return Long.parseLong(line.substring(line.lastIndexOf('=') + 1).trim());
			}
		}
		throw new AssertionError("no register " + name);
	}

	/** Lock lossless frames until one carries settings {@code major.minor}. */
	private void assertFrameWithIds(int major, int minor) {
		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		long end = System.currentTimeMillis() + HalTestSupport.TIMEOUT_MS;
		String seen = "none";
		while (System.currentTimeMillis() < end) {
			IFrame frame = HalTestSupport.lockLossless(engine);
			// lockLossless already waited up to 5 s; a null result just loops back to the overall
			// deadline.
			if (frame == null) {
				continue;
			}
			// The first 76 bytes are read as a version-12 header.
			IHeaderCharacteristics h = FrameCharacterizer.characterizeHeader(frame.getBufferView(0, 76), 12);
			// The frame is unlocked right after reading its header, so no frame stays locked when
			// the loop goes on or returns.
			engine.unlockLosslessFrame();
			seen = h.getSettingsMajorId() + "." + h.getSettingsMinorId();
			// Frames made under the earlier settings may still be queued, so locking goes on until
			// the ids match or time runs out.
			if (h.getSettingsMajorId() == major && h.getSettingsMinorId() == minor) {
				return;
			}
		}
		fail("no frame with settings " + major + "." + minor + ", last seen " + seen);
	}

	/** Apply {@code partial}; check the register moved and the frames follow the expected ids. */
	private long apply(Object partial, String register, int major, int minor) throws IOException {
		long before = register(register);
		// A list goes to the list overload, which advances the id once for the whole list.
		if (partial instanceof List) {
			@SuppressWarnings("unchecked")
			List<IPartialSettingsGeneratorData> list = (List<IPartialSettingsGeneratorData>) partial;
			platform.getSettingsGenerator().configurePartial(list);
		} else {
			platform.getSettingsGenerator().configurePartial((IPartialSettingsGeneratorData) partial);
		}
		long after = register(register);
		assertNotEquals(before, after, register);
		// The minor id sits in the high 16 bits and the major id in the low bits. For example, 0.3
		// gives 3 << 16 = 196608, and 3.0 gives 3.
		assertEquals((minor << 16) | major, register("settings_id"));
		assertFrameWithIds(major, minor);
		return after;
	}

	private static TransducerEmission emission(double pulseWidthNs) {
		TransducerEmission emission = new TransducerEmission(true, 50., pulseWidthNs);
		// Sixteen channels, as in standardSettings, so only the pulse width differs from the
		// configured emission.
		emission.addChannels(0, 16, 0);
		return emission;
	}

	@Test
	void partialUpdatesWhileAcquiring() throws IOException {
		platform = HalTestSupport.openStandard(EnumPlatform.GEKKO, tmp);
		try {
			FullSettingsDataGeneric settings = HalTestSupport.standardSettings();
			// The salvo is kept so its gates and reception can be reused in later partials.
			Salvo salvo = (Salvo) settings.salvoes.get(0);
			platform.getSettingsGenerator().configure(settings);
			IAcquisitionEngine engine = platform.getAcquisitionEngine();
			engine.start(EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
			assertFrameWithIds(0, 0);

			// Each update here is minor, so the minor id climbs from 1 to 6 while the major stays
			// 0.
			assertEquals(50000, apply(new PartialSettingsPRF(0, 0.002), "sq_prf_value", 0, 1), "500 us in 10 ns");
			apply(new PartialSettingsGain(0, 12., 3., 1.), "dg_gain_value", 0, 2);
			assertEquals(150, apply(new PartialSettingsSampling(0, 1., 0.5), "sq_digit_delay", 0, 3), "1.5 us in 10 ns");
			apply(new PartialSettingsTransducerEmission(0, emission(200.)), "pg_pulse_width_pa", 0, 4);
			apply(new PartialSettingsUT(0, emission(300.), salvo.transducerReception, new FIR(EFIRMode.FIR_LOWPASS, 0, 5.), 0.003),
					"fir_e", 0, 5);
			assertEquals(4, apply(new PartialSettingsAcquisitionTrigger(new Trigger(ETriggerType.TIMER, 200.), new Coder()),
					"c_timer_soft", 0, 6), "5 ms, less one");

			Gate moved = new Gate(1);
			moved.id = HalTestSupport.PEAK_GATE_ID;
			// The peak gate moves its start from 4 to 6 us; a gates partial is major, giving 1.0
			// with the minor reset to 0.
			moved.setStartAndLength(6., 10.);
			moved.threshold = 20.;
			moved.setPeakEnabled(true);
			apply(new PartialSettingsGates(0, List.of(salvo.gates.get(0), moved)), "hg_gate1_start_depth", 1, 0);
			// Disabling the data stream is also major (2.0), and settings_id itself is the
			// register that changes.
			apply(new PartialSettingsDataStreamEnabled(0, false), "settings_id", 2, 0);

			// Lists: one id step for the whole list, major when one member needs it.
			apply(List.of(new PartialSettingsPRF(0, 0.004), new PartialSettingsGain(0, 6., 0., 0.)), "sq_prf_value", 2, 1);
			apply(List.of(new PartialSettingsSampling(0, 2., 0.), new PartialSettingsGates(0, salvo.gates)), "sq_digit_delay", 3, 0);

			// Re-enabling the data stream through a partial is refused with
			// HALUnsupportedOperationException.
			assertThrows(HALUnsupportedOperationException.class,
					() -> platform.getSettingsGenerator().configurePartial(new PartialSettingsDataStreamEnabled(0, true)));
		} finally {
			HalTestSupport.closeQuietly(platform);
		}
	}

	@Test
	void utPartialOnAtfmWritesThePulseWidth() throws IOException {
		platform = HalTestSupport.createPlatform(EnumPlatform.GEKKO, tmp);
		try {
			platform.selectFirmware(EnumFirmwareCategory.ATFM);
			platform.openFirmware();
			// The eight channels given here match the eight emission channels of the UT partial
			// below.
			FullSettingsDataATFM settings = TfmSettings.atfm(8);
			platform.getSettingsGenerator().configure(settings);
			long before = register("pg_pulse_width_pa");
			TransducerEmission emission = new TransducerEmission(true, 50., 300.);
			emission.addChannels(0, 8, 0);
			platform.getSettingsGenerator().configurePartial(
					new PartialSettingsUT(0, emission, settings.transducerReception, null, 0.003));
			assertNotEquals(before, register("pg_pulse_width_pa"));
			// 1 / 0.003 is 333.33 us, which is 33333.3 units of 10 ns, read back as 33333.
			assertEquals(33333, register("sq_prf_value"), "333 us in 10 ns");
		} finally {
			HalTestSupport.closeQuietly(platform);
		}
	}
}
