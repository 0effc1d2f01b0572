/*
 * Runs one Gekko platform, built on a temporary copy of the HAL tree, through STANDARD firmware
 * opening and configuration with the standard test settings. It then exports the settings files,
 * queries setting ranges, and reloads the register mapping after rewriting the copied
 * settings.csv. Finally it checks that visualization acquisition still yields a frame on the new
 * mapping. The platform is closed in a finally block whatever assertion fails.
 */
package fr.m2m.hal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings export, setting ranges, and the mapping reload on Gekko STANDARD, from a copy of {@code hal/}
 * whose {@code settings.csv} is changed before {@code updateSettingsMapping}.
 */
class SettingsExportTest {

	@TempDir
	Path tmp;

	@Test
	void exportRangesAndMappingReload() throws IOException {
		Path halRoot = tmp.resolve("hal");
		// The copy keeps the settings.csv rewrite below from touching the shared HAL tree used by
		// other tests.
		HalTestSupport.copyTree(HalTestSupport.HAL_ROOT.toPath(), halRoot);
		IPlatform platform = HalTestSupport.createPlatform(halRoot.toFile(), EnumPlatform.GEKKO,
				HalTestSupport.defaultMux(EnumPlatform.GEKKO), tmp);
		try {
			platform.selectFirmware(EnumFirmwareCategory.STANDARD);
			platform.openFirmware();
			ISettingsGeneratorPortable generator = platform.getSettingsGenerator();
			generator.configure(HalTestSupport.standardSettings());

			// Export: the buffer, the CSV, the old format, and their lite forms (without DAC_CURVE and FIR_SET).
			File dir = tmp.resolve("export").toFile();
			dir.mkdirs();
			generator.exportSettings(dir);
			File bin = new File(dir, "HAL_settings.bin");
			assertTrue(bin.length() > 0);
			// Each pair is a full file and its lite form: the lite form must be shorter and hold
			// no dac_curve line, while the full one holds one.
			for (String[] full : new String[][] {{"HAL_settings.txt", "HAL_settings_lite.txt"}, {"HAL_settings_old.txt", "HAL_settings_oldLite.txt"}}) {
				List<String> all = Files.readAllLines(new File(dir, full[0]).toPath());
				List<String> lite = Files.readAllLines(new File(dir, full[1]).toPath());
				assertTrue(lite.size() < all.size(), full[1]);
				assertTrue(all.stream().anyMatch(l -> l.contains("dac_curve")), full[0]);
				assertFalse(lite.stream().anyMatch(l -> l.contains("dac_curve")), full[1]);
			}
			// The line is matched only by its name prefix and its size suffix plus value, so the
			// text between them may vary.
			assertTrue(Files.readAllLines(new File(dir, "HAL_settings_old.txt").toPath()).stream()
					.anyMatch(l -> l.startsWith("c_timer_soft (") && l.endsWith("taille=32bits) = 9")), "100 Hz timer: 10 ms, written less one");
			// A target directory that does not exist is refused with HALExportSettingsException;
			// it is not created.
			assertThrows(HALExportSettingsException.class, () -> generator.exportSettings(new File(dir, "missing")));

			// Ranges read from the mapping.
			assertTrue(generator.settingExists("c_timer_soft"));
			// The _hi name is absent here and present after the reload, which is what shows that
			// the mapping was reread.
			assertFalse(generator.settingExists("c_timer_soft_hi"));
			// A 32-bit unsigned register spans 0 to 2^32 - 1 = 4294967295; the signed one below
			// spans -2^31 to 2^31 - 1.
			assertEquals(Math.pow(2, 32) - 1, generator.getSettingMaxValue("c_timer_soft"));
			assertEquals(0, generator.getSettingMinValue("c_timer_soft"));
			assertEquals(Math.pow(2, 31) - 1, generator.getSettingMaxValue("hg_gate1_threshold_low"));
			assertEquals(-Math.pow(2, 31), generator.getSettingMinValue("hg_gate1_threshold_low"));

			// A register narrowed to 16 bits and a new one in its upper half: same layout, new mapping.
			Path csv = halRoot.resolve("PlatformPortable/Gen1/Gekko/FWSTANDARD/settings.csv");
			// The 32-bit register becomes bits 0-15 plus a new register at bits 16-31, so the
			// layout still covers the same 32 bits; if the CSV line differs from this text,
			// replace changes nothing and the checks after the reload fail.
			String text = Files.readString(csv).replace("c_timer_soft;32;0;setting_static;unsigned;0",
					"c_timer_soft;16;0;setting_static;unsigned;0\nc_timer_soft_hi;16;16;setting_static;unsigned;0");
			Files.writeString(csv, text);
			generator.updateSettingsMapping();
			assertTrue(generator.settingExists("c_timer_soft_hi"));
			// After narrowing, the maximum drops to 2^16 - 1 = 65535.
			assertEquals(Math.pow(2, 16) - 1, generator.getSettingMaxValue("c_timer_soft"));

			// Reconfigured on the new mapping: the device still acquires.
			platform.getAcquisitionEngine().start(EAcquisitionMode.VISUALIZATION);
			assertNotNull(HalTestSupport.lockVisualization(platform.getAcquisitionEngine()));
			platform.getAcquisitionEngine().unlockVisualizationData();
		} finally {
			HalTestSupport.closeQuietly(platform);
		}
	}
}
