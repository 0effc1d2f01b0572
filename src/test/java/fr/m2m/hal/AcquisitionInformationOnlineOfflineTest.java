/*
 * Checks, on three platforms and each firmware category, the acquisition information computed
 * offline from settings alone and, where the firmware is available, online after selecting,
 * opening and configuring it. One helper builds the settings for each category and another asserts
 * frame sizes, shot count and PRF limits against them. Online and offline results must also agree
 * on the minimum PRF and the process trigger duration.
 */
package fr.m2m.hal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.base.TransducerCalibration;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Acquisition information online (firmware open and configured) and offline (any category from
 * {@code hal/}, {@code TFM_HR} included) on each platform: frame sizes follow the layout the settings describe, PRF
 * limits follow the sampling window.
 */
class AcquisitionInformationOnlineOfflineTest {

	/**
	 * Byte sizes of the frame header and footer that every expected frame size adds around its
	 * payload.
	 */
	private static final int HEADER = 76;
	private static final int FOOTER = 6;
	private static final int CHANNELS = 16;

	@TempDir
	Path tmp;

	private static int align8(int size) {
		// Rounds up to a multiple of 8: the standard sum 2162 becomes 2168, and 2168 stays 2168.
		return (size + 7) / 8 * 8;
	}

	private static IFullSettingsData settings(EnumFirmwareCategory category) {
		switch (category) {
			case STANDARD: return HalTestSupport.standardSettings(CHANNELS, 100.);
			case ATFM: {
				FullSettingsDataATFM atfm = TfmSettings.atfm(CHANNELS);
				// The ATFM calibration is marked phased array and covers the same CHANNELS
				// channels as the settings.
				TransducerCalibration calibration = new TransducerCalibration();
				calibration.isPhasedArray = true;
				calibration.addChannels(0, CHANNELS, 0);
				atfm.transducerCalibration = calibration; // the generator reads it
				return atfm;
			}
			// Every other category, TFM_HR included, gets the TFM settings wrapping one salvo from
			// TfmSettings.salvo.
			default: return TfmSettings.settings(TfmSettings.salvo(0, CHANNELS));
		}
	}

	/** Sizes and limits against the settings of {@link #settings}: 20 us windows from 0. */
	private static void check(String what, EnumFirmwareCategory category, IAcquisitionInformation info, IPlatform platform) {
		// The frame size getters are only on the extended interface, so each info passed in must
		// implement it or the cast throws.
		IAcquisitionInformationEx ex = (IAcquisitionInformationEx) info;
		int pixels = 2 * TfmSettings.PIXEL_X * TfmSettings.PIXEL_Z;
		switch (category) {
			case STANDARD: // emission 22, timeslot 24, signal gate 16 + 1000 samples, peak gate 16, alignment 2
				assertEquals(align8(HEADER + 22 + 24 + 16 + 2 * 1000 + 16 + 2 + FOOTER), ex.getFrameFwSize(), what);
				assertEquals(ex.getFrameFwSize(), ex.getFrameSwSize(), what);
				assertEquals(1, info.getShotCount(), what);
				// Two 20 us windows per shot give 1e6 / 40 = 25000 as the maximum shot PRF.
				assertEquals(1e6 / (2 * 20.), info.getPRFShotUTMax(), 1e-9, what);
				assertEquals(100., ex.getSalvoAcquisitonInformation(0).getDigitFrequency(), what);
				assertNotNull(ex.getSalvoAcquisitonInformation(0).getGate(HalTestSupport.PEAK_GATE_ID), what);
				break;
			case ATFM: // one frame size; 64 shots; the window counted once
				assertEquals(ex.getFrameFwSize(), ex.getFrameSwSize(), what);
				assertEquals(64, info.getShotCount(), what);
				// One 20 us window gives 1e6 / 20 = 50000.
				assertEquals(1e6 / 20., info.getPRFShotUTMax(), 1e-9, what);
				break;
			default: // FW: 22 + salvo 26 + image + 2; SW: 10 + salvo 28 + image with its count + 2, not aligned
				assertEquals(align8(HEADER + 22 + 26 + pixels + 2 + FOOTER), ex.getFrameFwSize(), what);
				assertEquals(HEADER + 10 + 28 + 2 + pixels + 2 + FOOTER, ex.getFrameSwSize(), what);
				assertEquals(CHANNELS, info.getShotCount(), what);
				assertEquals(1e6 / (2 * 20.), info.getPRFShotUTMax(), 1e-9, what);
		}
		assertEquals(info.getFrameSize(), ex.getFrameSwSize(), what);
		assertEquals(1, info.getSalvoCount(), what);
		// These bounds hold for every category; the optimum PRF may exceed the shot maximum only
		// within the 1e-9 tolerance.
		assertTrue(info.getPRFMin() >= platform.getProperties().getPrfMin(), what);
		assertTrue(info.getPRFOptimum() <= info.getPRFShotUTMax() + 1e-9, what);
	}

	@Test
	void onlineAndOfflineOnEachPlatform() {
		for (EnumPlatform p : new EnumPlatform[] {EnumPlatform.GEKKO, EnumPlatform.MANTIS, EnumPlatform.SALAMANDER}) {
			// Mantis accepts only the standard and TFM categories offline; any other category must
			// be rejected with HALInvalidValueException.
			Set<EnumFirmwareCategory> offline = p == EnumPlatform.MANTIS
					? EnumSet.of(EnumFirmwareCategory.STANDARD, EnumFirmwareCategory.TFM)
					: EnumSet.allOf(EnumFirmwareCategory.class);
			IPlatform platform = HalTestSupport.createPlatform(p, tmp.resolve(p.name()));
			try {
				for (EnumFirmwareCategory category : EnumFirmwareCategory.values()) {
					String what = p + " " + category;
					IFullSettingsData data = settings(category);
					if (!offline.contains(category)) {
						assertThrows(HALInvalidValueException.class, () -> platform.getAcquisitionInformation(category, data), what);
						continue;
					}
					IAcquisitionInformation off = platform.getAcquisitionInformation(category, data);
					check(what + " offline", category, off, platform);
					// TFM_HR is checked offline only, as is any category whose firmware the
					// platform lacks.
					if (category == EnumFirmwareCategory.TFM_HR || !platform.isFirmwareAvailable(category)) {
						continue;
					}
					// With no firmware selected, asking the generator for its information without
					// settings must fail.
					assertThrows(HALException.class, () -> platform.getSettingsGenerator().getAcquisitionInformation(), "none selected");
					platform.selectFirmware(category);
					platform.openFirmware();
					platform.getSettingsGenerator().configure(data);
					IAcquisitionInformationEx on = platform.getSettingsGenerator().getAcquisitionInformation();
					check(what + " online", category, on, platform);
					check(what + " online(data)", category, platform.getSettingsGenerator().getAcquisitionInformation(data), platform);
					assertEquals(off.getPRFMin(), on.getPRFMin(), 1e-9, what);
					assertEquals(off.getProcessTriggerDuration(), on.getProcessTriggerDuration(), 1e-9, what);
					// Closing and unselecting restores the no-firmware state that the next
					// category's first online assertion expects.
					platform.closeFirmware();
					platform.unselectFirmware();
				}
			} finally {
				// Runs even when an assertion fails, so each platform is closed before the next
				// one is created.
				HalTestSupport.closeQuietly(platform);
			}
		}
	}
}
