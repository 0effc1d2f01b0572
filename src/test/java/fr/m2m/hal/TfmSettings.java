package fr.m2m.hal;

import fr.m2m.hal.settings.data.implementations.base.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.base.TCGCurve;
import fr.m2m.hal.settings.data.implementations.base.TCGPoint;
import fr.m2m.hal.settings.data.implementations.base.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.base.TransducerCalibration;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.base.Trigger;
import fr.m2m.hal.settings.data.implementations.base.ZoneATFM;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataATFM;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * TFM and ATFM settings graphs for the tests: small phased-array salvoes that every platform accepts.
 */
final class TfmSettings {

	/** TOF grid size (points along X and Z) of {@link #salvo}: 2 x 3 gives a 9 x 17 pixel image. */
	static final int TOF_X = 2;
	static final int TOF_Z = 3;
	/**
	 * With TOF_X = 2 this gives 9 columns.
	 */
	static final int PIXEL_X = pixelCount(TOF_X);
	static final int PIXEL_Z = 2 * pixelCount((TOF_Z + 1) / 2) - 1; // odd TOF_Z: both half-zones hold (TOF_Z + 1) / 2 points

	/** Every CIVA TOF value of {@link #salvo} (us); the firmware TOF is round(TOF * 100 MHz) samples. */
	static final double TOF_US = 5.;

	private TfmSettings() {
	}

	/** Pixels along one axis for {@code tofCount} TOF points: 8 pixels between two TOF points. */
	static int pixelCount(int tofCount) {
		// 2 TOF points give 9 pixels and 1 point gives 1; 0 points would give -7.
		return 8 * (tofCount - 1) + 1;
	}

	/**
	 * A TFM salvo on {@code channels} phased-array channels starting at {@code firstChannel} (mapped to themselves):
	 * one timeslot per channel, which emits and all receive (full matrix); TOF grids of {@link #TOF_X} x
	 * {@link #TOF_Z} points, one per channel, all {@link #TOF_US}; {@link #PIXEL_X} x {@link #PIXEL_Z} pixels with
	 * pixel data on, echo-dynamic off, no TCG, no envelope, no filter; 100 MHz, 20 us from 0, PRF 1 kHz.
	 */
	static SalvoTFM salvo(int firstChannel, int channels) {
		TransducerEmission emission = new TransducerEmission(true, 50., 100.);
		emission.addChannels(firstChannel, channels, 0);
		TransducerReception reception = new TransducerReception(true, 100.);
		reception.addChannels(firstChannel, channels, 0);

		// The timeslot array has one slot per channel, and the loop below fills every slot.
		SalvoTFM salvo = new SalvoTFM(channels);
		for (int i = 0; i < channels; ++i) {
			TimeslotTFM timeslot = new TimeslotTFM();
			timeslot.emissionActiveChannels.add(firstChannel + i);
			// Every timeslot receives on all channels, so the salvo covers the full matrix.
			timeslot.receptionActiveChannels.addAll(reception.activeChannels);
			// Grid indices count from 0 within the salvo, whatever firstChannel is.
			timeslot.emissionTofGridIndex = i;
			for (int ch = 0; ch < channels; ++ch) {
				timeslot.receptionTofGridIndices.put(firstChannel + ch, ch);
			}
			salvo.timeslots[i] = timeslot;
		}
		salvo.transducerEmission = emission;
		salvo.transducerReception = reception;
		salvo.prf = 0.001;
		salvo.samplingDelay = 0.;
		salvo.samplingDepth = 20.;
		salvo.tofXCount = TOF_X;
		salvo.tofYCount = TOF_Z;
		salvo.pixelXCount = PIXEL_X;
		salvo.pixelYCount = PIXEL_Z;
		// One double per TOF point per channel: for 4 channels, 4 x 2 x 3 x 8 = 192 bytes.
		salvo.tof = ByteBuffer.allocate(channels * TOF_X * TOF_Z * Double.BYTES).order(ByteOrder.nativeOrder());
		while (salvo.tof.hasRemaining()) {
			salvo.tof.putDouble(TOF_US);
		}
		// This rewinds to position 0; otherwise the buffer would be left with nothing remaining to
		// read.
		salvo.tof.clear();
		return salvo;
	}

	/** A TCG curve of two points {@code (t0, g0)}, {@code (t1, g1)} (us, dB) with a gain offset (dB). */
	static TCGCurve tcg(double gainOffset, double t0, double g0, double t1, double g1) {
		TCGCurve curve = new TCGCurve();
		curve.gainOffset = gainOffset;
		curve.points.add(new TCGPoint(t0, g0));
		curve.points.add(new TCGPoint(t1, g1));
		return curve;
	}

	/** TFM settings holding {@code salvoes}, timer trigger at 100 Hz. */
	static FullSettingsDataGeneric settings(SalvoTFM... salvoes) {
		FullSettingsDataGeneric settings = new FullSettingsDataGeneric();
		settings.trigger = new Trigger(ETriggerType.TIMER, 100.);
		for (SalvoTFM salvo : salvoes) {
			settings.salvoes.add(salvo);
		}
		return settings;
	}

	/**
	 * ATFM settings on {@code channels} phased-array channels (each emits in turn, all receive): 100 MHz, 20 us from
	 * 0, PRF 1 kHz, calibrated at 0 dB on every channel, water (profile) and material zones of 10 x 10 mm at 1 mm steps, timer trigger at 100 Hz.
	 */
	static FullSettingsDataATFM atfm(int channels) {
		FullSettingsDataATFM settings = new FullSettingsDataATFM();
		TransducerEmission emission = new TransducerEmission(true, 50., 100.);
		emission.addChannels(0, channels, 0);
		TransducerReception reception = new TransducerReception(true, 100.);
		reception.addChannels(0, channels, 0);
		settings.transducerEmission = emission;
		settings.transducerReception = reception;
		TransducerCalibration calibration = new TransducerCalibration();
		calibration.isPhasedArray = true;
		calibration.addChannels(0, channels, 0);
		settings.transducerCalibration = calibration;
		settings.samplingDelay = 0.;
		settings.samplingDepth = 20.;
		settings.prf = 0.001;
		settings.trigger = new Trigger(ETriggerType.TIMER, 100.);
		// With 10 mm sizes, the water zone centred at 5 mm and the material zone at 15 mm meet at
		// 10 mm without overlapping.
		settings.waterZone = zone(5.);
		settings.materialZone = zone(15.);
		return settings;
	}

	private static ZoneATFM zone(double centerZ) {
		ZoneATFM zone = new ZoneATFM();
		zone.sizeX = 10.;
		zone.sizeZ = 10.;
		zone.centerZ = centerZ;
		return zone;
	}
}
