/*
 * Fixes four HT PA groups, named grp_1 to grp_4.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import java.io.File;

public class HardwareCalibrationHTPAGroup16 extends HardwareCalibrationHTPA {
    public HardwareCalibrationHTPAGroup16(File calibrationFileRoot) {
        super(new String[] { "grp_1", "grp_2", "grp_3", "grp_4" }, calibrationFileRoot);
    }

    /**
     * Reduces the channel modulo 16 first, so channel 17 looks up index 1.
     */
    @Override
    public double linearizeValue(int channelIdx, double value) { return super.linearizeValue(channelIdx % 16, value); }
}
