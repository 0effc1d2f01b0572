/*
 * Builds the Mantis calibration set. The generic manager receives the group counts, the file root
 * and the platform properties, and calls the three factory overrides to get the conventional gain,
 * PA gain and high-tension PA channels. Both gain objects share the manager's data provider and
 * file root, so their EEPROM blocks read from the same device.
 */
package fr.m2m.hal.platform.portable.mantis.calibration;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationHTPAPolarized;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationChannel;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationPA;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class MantisHardwareCalibrationManager extends HardwareCalibrationManager {

	private static final int GROUP_CONV_HT_COUNT = 1;
	/**
	 * Must stay 1, because it goes both to the parent and to the conventional gain object, whose
	 * block factory accepts only group 0.
	 */
	private static final int GROUP_CONV_GAIN_COUNT = 1;

	private final IDataProvider dataProvider;
	private final File calibrationFileRoot;

	public MantisHardwareCalibrationManager(IDataProvider dataProvider, IPlatformProperties platformProperties, File calibrationFileRoot) {
		super(GROUP_CONV_HT_COUNT, GROUP_CONV_GAIN_COUNT, calibrationFileRoot, platformProperties);
		this.dataProvider = dataProvider;
		this.calibrationFileRoot = calibrationFileRoot;
	}

	@Override
	protected IHardwareCalibrationChannel createHardwareCalibrationGainConvLegacy() {
		return new MantisHardwareCalibrationGainConv(dataProvider, GROUP_CONV_GAIN_COUNT, calibrationFileRoot);
	}

	@Override
	protected IHardwareCalibrationPA createHardwareCalibrationGainPA() {
		return new MantisHardwareCalibrationGainPA(dataProvider, calibrationFileRoot);
	}

	@Override
	protected IHardwareCalibrationChannel createHardwareCalibrationHTPA() {
		return new HardwareCalibrationHTPAPolarized(calibrationFileRoot);
	}

}
