package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Hardware calibration of a platform (from the EEPROM, else the default Calibration CSV files):
 * gains and high-voltage linearizations of the conventional and PA channels.
 */
public interface IHardwareCalibrationManager {

	/** Reads the calibration; false on failure. */
	boolean initialize();

	/** Reads the calibration again; false on failure. */
	boolean refresh();

	/**
	 * True once initialize or refresh has succeeded.
	 */
	boolean hasBeenInitialized();

	/** Checks the calibration against the setting limits of the generator (throws when inconsistent). */
	void checkCalibration(ISettingsGeneratorPortable settingsGenerator);

	/**
	 * channelIdx indexes the conventional channels; returns the calibrated gain for the requested
	 * one.
	 */
	double linearizeConvAnalogicGain(int channelIdx, double analogicGain);

	double linearizeConvHT(int channelIdx, double voltage);

	double linearizePaHT(int channelIdx, double voltage);

	/**
	 * Two overloads: the setter type picks whether the PA or the conventional tables are written.
	 */
	void configureLinearizationSettings(IChunkCalibrationPASetter setter);

	void configureLinearizationSettings(IChunkCalibrationConvSetter setter);
}
