/*
 * Supplies the EEPROM storage for the phased-array gain calibration by overriding the inherited
 * block factory. It returns one 1024-byte block read through the shared data provider.
 */
package fr.m2m.hal.platform.portable.salamander.calibration;

import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainPA;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortRaw;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class SalamanderHardwareCalibrationGainPA extends HardwareCalibrationGainPA {

    /**
     * Source the EEPROM block reads from, kept for the factory below.
     */
    private final IDataProvider dataProvider;

    public SalamanderHardwareCalibrationGainPA(final IDataProvider dataProvider, final File calibrationFileRoot) {
            super(calibrationFileRoot);
            this.dataProvider = dataProvider;
    }

    /**
     * Unlike the conventional groups, this block is read as raw shorts rather than ASCII.
     */
    @Override
    protected IEepromData createEpromBlock() {
            // PA gain EEPROM block: offset 1536, size 1024
            return new EepromBlockShortRaw(dataProvider, 1, 0b0000_0110_0000_0000, 1024);
    }

}
