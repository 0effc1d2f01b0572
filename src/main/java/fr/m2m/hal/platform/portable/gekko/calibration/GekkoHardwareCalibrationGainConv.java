/*
 * Legacy gain converter calibration for Gekko, whose EEPROM data is read and written through the
 * data provider. The superclass asks for one block per group, and this class answers for groups 0
 * and 1 only. These two match the group count of 2 that the calibration manager passes in.
 */
package fr.m2m.hal.platform.portable.gekko.calibration;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainConvLegacy;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortASCII;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

/**
 * Lecture et ecriture des fichiers binaires de calibration Gain Conv pour Gekko
 *
 */
public class GekkoHardwareCalibrationGainConv extends HardwareCalibrationGainConvLegacy {

	private final IDataProvider dataProvider;

	public GekkoHardwareCalibrationGainConv(IDataProvider dataProvider, int groupCount, File calibrationFileRoot) {
		super(groupCount, calibrationFileRoot);
		this.dataProvider = dataProvider;
	}

	@Override
	protected IEepromData createEpromBlock(int groupIdx) {
		// The two groups differ only in the first block argument (1 or 2) and share the other two
		// values; any index other than 0 or 1 throws HALInternalException.
		switch (groupIdx) {
		case 0:
			return new EepromBlockShortASCII(dataProvider, 1, 768, 256);

		case 1:
			return new EepromBlockShortASCII(dataProvider, 2, 768, 256);

		default :
			throw new HALInternalException("Invalid group conv " + groupIdx);
		}
	}

}
