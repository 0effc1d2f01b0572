/*
 * Maps requested gains and pulse voltages through per-channel linearizations, and writes
 * calibration tables into the PA and conventional settings chunks.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Hardware calibration applied by the settings generators: linearizations and calibration tables.
 */
public interface ISettingsAjuster {

	/**
	 * Returns the value to program for a requested analog gain on conventional channel convRChIdx.
	 */
	double linearizeConvAnalogicGain(int convRChIdx, double analogicGain);

	double linearizeConvHT(int channelIdx, double voltage);

	/**
	 * Pulse-voltage linearization for the PA channels, indexed by channelIdx.
	 */
	double linearizePaHT(int channelIdx, double voltage);

	void configureLinearizationPASettings(IChunkCalibrationPASetter setter);

	void configureLinearizationConvSettings(IChunkCalibrationConvSetter setterConv);
}
