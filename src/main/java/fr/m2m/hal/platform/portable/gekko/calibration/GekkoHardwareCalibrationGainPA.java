/*
 * PA gain calibration for Gekko, stored in a single raw block of short values that is reached
 * through the data provider. Unlike the gain converter, it takes no group index.
 */
package fr.m2m.hal.platform.portable.gekko.calibration;

import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainPA;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortRaw;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

/**
 * Lecture et ecriture des fichiers binaires de calibration PA pour GEKKO
 *
 */
public class GekkoHardwareCalibrationGainPA extends HardwareCalibrationGainPA {

	private final IDataProvider dataProvider;

	public GekkoHardwareCalibrationGainPA(IDataProvider dataProvider, File calibrationFileRoot) {
		super(calibrationFileRoot);
		this.dataProvider = dataProvider;
	}

	@Override
	protected IEepromData createEpromBlock() {
		// A new block object is returned on every call, built with the fixed arguments 1, 1024 and
		// 1024.
		return new EepromBlockShortRaw(dataProvider, 1, 1024, 1024);
	}

}
