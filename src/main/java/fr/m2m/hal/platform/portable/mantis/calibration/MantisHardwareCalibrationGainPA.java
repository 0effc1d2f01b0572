/*
 * Gives the inherited PA gain calibration its EEPROM source: one block, read through the stored
 * data provider, starting at 0x400 with a span of 0x400, just after the conventional block's 0x300
 * to 0x400 range.
 */
package fr.m2m.hal.platform.portable.mantis.calibration;

import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainPA;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortRaw;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class MantisHardwareCalibrationGainPA extends HardwareCalibrationGainPA {
	private final IDataProvider dataProvider;

	public MantisHardwareCalibrationGainPA(IDataProvider dataProvider, File calibrationFileRoot)
	{
		super(calibrationFileRoot);
		this.dataProvider = dataProvider;
	}
	
	@Override
	protected IEepromData createEpromBlock() {
		return new EepromBlockShortRaw(dataProvider, 1, 0x400, 0x400);
	}
	
}
