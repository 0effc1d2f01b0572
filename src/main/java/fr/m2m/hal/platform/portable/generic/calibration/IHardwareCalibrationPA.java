package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Gain calibration table of the PA channels, written into the settings.
 */
public interface IHardwareCalibrationPA {

	/**
	 * Loads the PA table; false on failure, leaving hasBeenInitialized false.
	 */
	boolean initialize();

	boolean hasBeenInitialized();

	void configureLinearizationSettings(IChunkCalibrationPASetter setter);
}
