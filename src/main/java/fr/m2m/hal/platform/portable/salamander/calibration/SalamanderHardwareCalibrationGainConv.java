/*
 * Supplies the EEPROM storage for the conventional-channel gain calibration of a Salamander unit
 * by overriding the inherited per-group block factory. Each supported group index maps to its own
 * fixed 256-byte region, read through the shared data provider.
 */
package fr.m2m.hal.platform.portable.salamander.calibration;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainConvLegacy;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortASCII;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class SalamanderHardwareCalibrationGainConv extends HardwareCalibrationGainConvLegacy {

    /**
     * Source the EEPROM blocks read from; it is handed to every block this class creates.
     */
    private final IDataProvider dataProvider;

    public SalamanderHardwareCalibrationGainConv(final IDataProvider dataProvider, final int groupCount, final File calibrationFileRoot) {
            super(groupCount, calibrationFileRoot);
            this.dataProvider = dataProvider;
    }

    @Override
    protected IEepromData createEpromBlock(final int groupIdx) {

            // Only two groups have a region, so the groupCount given to the constructor must not
            // exceed 2.
            switch(groupIdx) {
                    case 0:
                            // EEPROM block of conv group 0: offset 768, size 256
                            return new EepromBlockShortASCII(dataProvider, 1, 0b0000_0011_0000_0000, 256);

                    case 1:
                            // EEPROM block of conv group 1: offset 1280, size 256
                            return new EepromBlockShortASCII(dataProvider, 1, 0b0000_0101_0000_0000, 256);

                    // Any other index, for example 2 or -1, fails here and the message carries the
                    // bad value.
                    default:
                            throw new HALInternalException("Invalid group conv " + groupIdx);
            }
    }

}
