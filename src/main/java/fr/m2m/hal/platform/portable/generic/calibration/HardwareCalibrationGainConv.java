/*
 * Holds one table of short values per channel group, read only from CSV files under a root
 * directory, and copies those tables into a firmware settings setter. initialize must run before
 * configureLinearizationSettings, which pads each group up to the setter's capacity with that
 * group's last value.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;

import java.io.File;

public class HardwareCalibrationGainConv implements IHardwareCalibrationConv {
    /**
     * Joined with a channel-pair suffix, so group 0 reads "convGain_db2lin_1-2.csv".
     */
    private static String DEFAULT_CALIB_FILE_NAME = "convGain_db2lin_";

    private final short[][] data;
    private final File calibrationFileRoot;
    private boolean initialized = false;
    /**
     * Only ever set to false here, so toString labels every group DEFAULT.
     */
    private boolean fromCalibration;

    public HardwareCalibrationGainConv(int groupCount, File calibrationFileRoot) {
        this.calibrationFileRoot = calibrationFileRoot;
        data = new short[groupCount][];
    }

    @Override
    public boolean initialize() {
        for (int groupIdx = 0; groupIdx < data.length; groupIdx++) {
            final DefaultCalibrationValuesShort dataCalib = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + convertGroupToCh(groupIdx) + ".csv"));
            data[groupIdx] = dataCalib.getData();
        }
        fromCalibration = false;

        initialized = true;
        return initialized;
    }

    @Override
    public boolean hasBeenInitialized() { return initialized; }

    private String convertGroupToCh(int groupIdx) {
        // Each group covers a consecutive channel pair: group 1 gives channels 3 and 4, written
        // "3-4".
        final int chMin = groupIdx * 2 + 1;
        final int chMax = chMin + 1;

        return "" + chMin + '-' + chMax;
    }

    @Override
    public void configureLinearizationSettings(IChunkCalibrationConvSetter setter) {
        for (int groupIdx = 0; groupIdx < data.length; groupIdx++) {
            int idx = 0;
            final short[] grpData = data[groupIdx];
            // Every loaded value is written, even past the setter's count.
            final int max = grpData.length;
            for (; idx < max; idx++) {
                setter.set_staticParam_conv_gain_value(groupIdx, idx, grpData[idx]);
            }

            final int maxPaGainValues = setter.count_staticParam_conv_gain_values(groupIdx);
            // Pads the trailing slots: with 3 values and a count of 5, indices 3 and 4 both
            // receive grpData[2].
            for (; idx < maxPaGainValues; idx++) {
                setter.set_staticParam_conv_gain_value(groupIdx, idx, grpData[max - 1]);
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int groupIdx = 0; groupIdx < data.length; groupIdx++) {
            sb.append("conv gain (db2lin) #").append(groupIdx).append((fromCalibration ? " [CALIB]" : " [DEFAULT]")).append(" = {");
            // Groups stay null until initialize, so they print as empty braces.
            if (data[groupIdx] != null) {
                for (short s : data[groupIdx]) {
                    sb.append(" ").append(s);
                }
            }
            sb.append(" }\n");
        }
        return sb.toString();
    }
}
