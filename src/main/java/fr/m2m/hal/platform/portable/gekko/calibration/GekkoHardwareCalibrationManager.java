/*
 * Calibration manager for Gekko: it declares one HT converter group and two gain converter groups
 * to the generic manager. It then supplies the three concrete calibrations through factory
 * overrides. The gain converter and PA calibrations reach EEPROM through the data provider, while
 * the HTPA calibration uses only the calibration file root.
 */
package fr.m2m.hal.platform.portable.gekko.calibration;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationHTPAGroup16;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationChannel;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationPA;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

/**
 * Manager des fichiers de calibration pour GEKKO.
 * 
 */
public class GekkoHardwareCalibrationManager extends HardwareCalibrationManager {

	private static final int GROUP_CONV_HT_COUNT = 1;
	/**
	 * Passed both to the superclass and to the gain converter calibration, which must accept the
	 * same number of groups; it throws for any index above 1.
	 */
	private static final int GROUP_CONV_GAIN_COUNT = 2;

	/**
	 * Kept here because the factory overrides need the provider and the file root to build each
	 * calibration.
	 */
	private final IDataProvider dataProvider;
	private final File calibrationFileRoot;

	public GekkoHardwareCalibrationManager(IDataProvider dataProvider, IPlatformProperties platformProperties, File calibrationFileRoot) {
		super(GROUP_CONV_HT_COUNT, GROUP_CONV_GAIN_COUNT, calibrationFileRoot, platformProperties);
		this.dataProvider = dataProvider;
		this.calibrationFileRoot = calibrationFileRoot;
	}

	@Override
	protected IHardwareCalibrationChannel createHardwareCalibrationGainConvLegacy() {
		return new GekkoHardwareCalibrationGainConv(dataProvider, GROUP_CONV_GAIN_COUNT, calibrationFileRoot);
	}

	@Override
	protected IHardwareCalibrationPA createHardwareCalibrationGainPA() {
		return new GekkoHardwareCalibrationGainPA(dataProvider, calibrationFileRoot);
	}

	@Override
	protected IHardwareCalibrationChannel createHardwareCalibrationHTPA() {
		// The HTPA calibration is the generic group-16 class and gets no data provider, unlike the
		// other two calibrations.
		return new HardwareCalibrationHTPAGroup16(calibrationFileRoot);
	}

}
