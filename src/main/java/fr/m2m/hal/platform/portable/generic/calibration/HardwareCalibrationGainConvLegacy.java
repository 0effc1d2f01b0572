/*
 * Builds one linearization table per channel group, preferring values read from an EEPROM block
 * that a subclass supplies and falling back to a CSV file when that read fails. Each table serves
 * two channels, and linearizeValue maps a channel to its table, converts the value and rejects
 * results flagged as out of range. initialize must run before any lookup, and the result buffer is
 * shared across calls on one instance.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;

import java.io.File;

public abstract class HardwareCalibrationGainConvLegacy implements IHardwareCalibrationChannel {
    private static String DEFAULT_CALIB_FILE_NAME = "convGain_db2db_";

    private final LinearizationTool[] linearizationTool;
    private final File calibrationFileRoot;
    /**
     * Passed back into getValueLinearized as the output array on every call and replaced by what
     * it returns.
     */
    private double[] cacheResult;
    private boolean initialized = false;
    /**
     * Overwritten for each group, so after initialize it reflects only the last group's source.
     */
    private boolean fromCalibration;

    private final double TABLE_STEP = 1;
    private final double TABLE_PRECISION = 10;

    public HardwareCalibrationGainConvLegacy(int groupCount, File calibrationFileRoot) {
        this.calibrationFileRoot = calibrationFileRoot;
        linearizationTool = new LinearizationTool[groupCount];
    }

    /**
     * Called once per group during initialize; the block's read result chooses between EEPROM and
     * file data.
     */
    protected abstract IEepromData createEpromBlock(int groupIdx);

    @Override
    public boolean initialize() {
        for (int groupIdx = 0; groupIdx < linearizationTool.length; groupIdx++) {
            final IEepromData gainConvTables = createEpromBlock(groupIdx);
            final short[] data;
            if (gainConvTables.read()) {
                data = gainConvTables.getData();
                fromCalibration = true;
            } else {
                // The fallback file for group 0 is "convGain_db2db_1-2.csv".
                final DefaultCalibrationValuesShort dataCalib = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + convertGroupToCh(groupIdx) + ".csv"));
                data = dataCalib.getData();
                fromCalibration = false;
            }
            linearizationTool[groupIdx] = new LinearizationTool(data, TABLE_STEP, TABLE_PRECISION);
        }

        initialized = true;
        return initialized;
    }

    @Override
    public boolean hasBeenInitialized() { return initialized; }

    @Override
    public int getChannelCount() { return linearizationTool.length * 2; }

    @Override
    public String getChannelName(int channelIdx) { return "" + (channelIdx + 1); }

    private String convertGroupToCh(int groupIdx) {
        final int chMin = groupIdx * 2 + 1;
        final int chMax = chMin + 1;

        return "" + chMin + '-' + chMax;
    }

    private static int getTableIdx(int channelIdx) {
        // Only channels 0 to 3 are mapped, pairing 0 and 1 to table 0 and 2 and 3 to table 1; any
        // other index throws.
        final int tableIdx;
        switch (channelIdx) {
            case 0:
            case 1:
                tableIdx = 0;
                break;
            case 2:
            case 3:
                tableIdx = 1;
                break;
            default: {
                throw new HALInternalException("Invalid conventional channel \"" + channelIdx + "\"");
            }
        }
        return tableIdx;
    }

    @Override
    public double linearizeValue(int channelIdx, double value) {
        final int tableIdx = getTableIdx(channelIdx);
        cacheResult = linearizationTool[tableIdx].getValueLinearized(value, cacheResult);
        // A second element above zero marks an input outside the table.
        if (cacheResult[1] > 0) {
            throw new HALInternalException("Conv gain value out of calibration table! <channelIdx=" + channelIdx + ",value=" + value + ">");
        }
        return cacheResult[0];
    }

    @Override
    public double getMinValue(int channelIdx) { return 0; }

    @Override
    public double getMaxValue(int channelIdx) {
        final int tableIdx = getTableIdx(channelIdx);
        // With 41 entries and a step of 1, the maximum is 40.
        final int lastValueIdx = linearizationTool[tableIdx].getCalibrationTable().length - 1;
        return lastValueIdx * TABLE_STEP;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < linearizationTool.length; idx++) {
            sb.append("conv gain (db2db) #").append(idx).append((fromCalibration ? " [CALIB]" : " [DEFAULT]")).append(" = {");
            if (linearizationTool[idx].getCalibrationTable() != null) {
                for (short s : linearizationTool[idx].getCalibrationTable()) {
                    sb.append(" ").append(s);
                }
            }
            sb.append(" }\n");
        }
        return sb.toString();
    }
}
