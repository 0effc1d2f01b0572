/*
 * Supplies the Mantis conventional gain calibration with its EEPROM source. The inherited legacy
 * logic is built with a group count and a calibration file root, and it asks for one block per
 * group index; this subclass answers with a block read through the stored data provider.
 */
package fr.m2m.hal.platform.portable.mantis.calibration;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainConvLegacy;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortASCII;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class MantisHardwareCalibrationGainConv extends HardwareCalibrationGainConvLegacy {
	private final IDataProvider dataProvider;

	public MantisHardwareCalibrationGainConv(IDataProvider dataProvider, int groupCount, File calibrationFileRoot)
	{
		super(groupCount, calibrationFileRoot);
		this.dataProvider = dataProvider;
	}
	
	@Override
	protected IEepromData createEpromBlock(int groupIdx) {
		switch (groupIdx) {
		case 0: // 1 group from addr 0x300 to 0x400
			return new EepromBlockShortASCII(dataProvider, 1, 0x300, 0x100);
		default:
			// Only group 0 exists here, so any other index throws.
			throw new HALInternalException("Invalid group conv " + groupIdx);
		}
	}
	
}
