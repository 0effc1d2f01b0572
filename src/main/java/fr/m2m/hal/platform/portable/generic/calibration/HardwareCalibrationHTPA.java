/*
 * Builds one linearization table per named group from CSV files, where each group name both
 * completes the file name and serves as the channel name. Channel indices map one to one onto
 * groups after a bounds check, and linearizeValue converts a value through that group's table,
 * throwing when the table flags the input as out of range. Subclasses fix the group names, and
 * initialize must run before any lookup.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.File;

public abstract class HardwareCalibrationHTPA implements IHardwareCalibrationChannel {
    private static String DEFAULT_CALIB_FILE_NAME = "paHT";

    private final LinearizationTool[] linearizationTool;
    final File calibrationFileRoot;
    private double[] cacheResult;
    private boolean initialized = false;
    private final boolean fromCalibration;
    /**
     * Its length sets both the number of tables and the channel count.
     */
    private final String[] groupName;

    private final double TABLE_STEP = 1;
    private final double TABLE_PRECISION = 1;

    public HardwareCalibrationHTPA(String[] groupName, File calibrationFileRoot) {
        this.calibrationFileRoot = calibrationFileRoot;
        linearizationTool = new LinearizationTool[groupName.length];
        fromCalibration = false;
        this.groupName = groupName;
    }

    @Override
    public boolean initialize() {
        for (int groupIdx = 0; groupIdx < linearizationTool.length; groupIdx++) {
            // Group name "grp_1" selects "paHTgrp_1.csv", and "+" selects "paHT+.csv".
            final DefaultCalibrationValuesShort data = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + this.groupName[groupIdx] + ".csv"));
            linearizationTool[groupIdx] = new LinearizationTool(data.getData(), TABLE_STEP, TABLE_PRECISION);
        }

        initialized = true;
        return true;
    }

    @Override
    public boolean hasBeenInitialized() { return initialized; }

    @Override
    public int getChannelCount() { return groupName.length; }

    @Override
    public String getChannelName(int channelIdx) { return groupName[channelIdx]; }

    private int getTableIdx(int channelIdx) {
        // Valid indices run from 0 to groupName.length - 1; anything else, negatives included,
        // throws.
        if (channelIdx >= 0 && channelIdx < groupName.length) {
            return channelIdx;
        }
        throw new HALInternalException("Invalid HT group \"" + channelIdx + "\"");
    }

    @Override
    public double linearizeValue(int channelIdx, double value) {
        final int tableIdx = getTableIdx(channelIdx);
        // cacheResult is passed back in and replaced by the returned array, so it is shared by
        // every call on this instance.
        cacheResult = linearizationTool[tableIdx].getValueLinearized(value, cacheResult);
        if (cacheResult[1] > 0) {
            throw new HALInternalException("PA HT value out of calibration table! <channelIdx=" + channelIdx + ",value=" + value + ">");
        }
        return cacheResult[0];
    }

    @Override
    public double getMinValue(int channelIdx) { return 0; }

    @Override
    public double getMaxValue(int channelIdx) {
        final int tableIdx = getTableIdx(channelIdx);
        // With 21 entries and a step of 1, the maximum input is 20.
        final int lastValueIdx = linearizationTool[tableIdx].getCalibrationTable().length - 1;
        return lastValueIdx * TABLE_STEP;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < linearizationTool.length; idx++) {
            // Groups are labelled by their name rather than their index.
            sb.append("pa HT #").append(this.groupName[idx]).append((fromCalibration ? " [CALIB]" : " [DEFAULT]")).append(" = {");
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
