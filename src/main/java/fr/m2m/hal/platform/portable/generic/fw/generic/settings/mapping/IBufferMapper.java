package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Maps named settings (described by <code>settings.csv</code> and <code>groups.csv</code>)
 * onto the settings buffer sent to the firmware.
 * <p>
 * A parameter is addressed by its (lower-case) name and by its iteration: iteration 0 for
 * the static groups, the timeslot index for <code>setting_dynamic</code>, the repetition
 * index for the other repeated groups.
 */
public interface IBufferMapper {

    /** Resets the whole buffer to the default values given by the mapping file. */
    void initializeWithDefaultValues();

    /** @return the size in bits of the given parameter. */
    int getParamSizeInBit(String paramName);

    /** @return the type of the given parameter. */
    SettingType getParamType(String paramName);

    /** @return the count of parameters whose name matches the given regular expression. */
    int countParam(String pattern);

    /**
     * numIteration is 0 in static groups, the timeslot index in setting_dynamic and the repetition
     * index elsewhere; the same rule holds for every accessor below.
     */
    void setSignedValue(String paramName, int numIteration, int value);

    /**
     * Reads a signed parameter back; a 4-bit one spans -8 to 7.
     */
    int getSignedParam(String paramName, int numIteration);

    /**
     * The value is stored in getParamSizeInBit(paramName) bits; an 8-bit unsigned parameter holds
     * 0 to 255.
     */
    void setUnsignedValue(String paramName, int numIteration, int value);

    int getUnsignedParam(String paramName, int numIteration);

    /**
     * Takes a float, so a double from the caller loses precision before it reaches the buffer.
     */
    void setFloatValue(String paramName, int numIteration, float value);

    /**
     * Boolean parameter, addressed by name and iteration like the numeric ones.
     */
    void setBoolean(String key, int numIteration, boolean value);

    /** Writes <code>values[i]</code> into the float parameter <code>key + "_" + i</code> (iteration 0). */
    void setFloatArray(String key, double[] values);

    /** Writes <code>values[i]</code> into the unsigned parameter <code>key + "_" + i</code> (iteration 0). */
    void setUnsignedArray(String key, int[] values);

    /** Writes <code>values[i]</code> into the signed parameter <code>key + "_" + i</code> (iteration 0). */
    void setSignedArray(String key, int[] values);

    /** Exports the settings as a CSV text file, skipping the given groups. */
    void exportSettingsInTxtFormat(File file, String... excludedParamsGroups) throws IOException;

    /** Exports the settings in the former text format, skipping the given groups. */
    void exportSettingsInTxtFormatOld(File file, String... excludedParamsGroups) throws IOException;

    /** Writes the raw settings buffer into the given file. */
    void exportSettingsInBinaryFile(File file) throws IOException;

    /** @return the settings buffer (native order). */
    ByteBuffer getBuffer();

    /** @return the size, in bytes, of the mapped groups. */
    int getSettingsSize();

    /** @return the size, in bytes, of the extra (unmapped) settings area. */
    int getExtraSettingsSize();

    /** @return the offset, in bytes, of the extra (unmapped) settings area. */
    int getExtraSettingsOffset();

    /** @return the count of timeslots (iterations of <code>setting_dynamic</code>) the buffer was built for. */
    int getTimeslotCount();

    /** @return <code>value</code> divided by <code>granularity</code>, rounded half up, as an int. */
    int round(double value, double granularity);
}
