package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;

/**
 * Gain calibration tables of the conventional channels, written into the settings.
 */
public interface IHardwareCalibrationConv {

	/**
	 * False on failure; check hasBeenInitialized before writing the tables into the settings.
	 */
	boolean initialize();

	boolean hasBeenInitialized();

	void configureLinearizationSettings(IChunkCalibrationConvSetter setter);
}
