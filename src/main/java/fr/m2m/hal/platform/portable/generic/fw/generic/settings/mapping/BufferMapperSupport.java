/*
 * Wraps a BufferMapper that it rebuilds whenever the group definitions or the timeslot count
 * change, and passes every settings call on to it. Group definitions come from the group generator
 * when this object is built and again on each updateGroups call. A new mapper allocates a new
 * buffer, so a ByteBuffer obtained earlier from getBuffer stops reflecting later writes after a
 * rebuild. Calling the no-argument reset is refused, because a timeslot count is needed to decide
 * whether to rebuild.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Supports updates of the mapping within the settings buffer.
 * Forwards calls to an internal IBufferMapper, which is rebuilt when the
 * groups or the timeslot count change.
 */
public class BufferMapperSupport implements IBufferMapperSupport {

    /**
     * Always non-null after construction, because the constructor builds it with a timeslot count
     * of 1.
     */
    private IBufferMapper bufferMapper;
    private final IGroupGenerator groupGenerator;
    private List<MappingGroup> mappingGroups;
    private SettingsGroup[] settingsGroups;
    private final int settingsBuffPaddingInBytes;
    private final int extraSettingsOffsetInBytes;
    private final int extraSettingsSizeInBytes;

    public BufferMapperSupport(IGroupGenerator groupGenerator, int settingsBuffPaddingInBytes) {
        this(groupGenerator, settingsBuffPaddingInBytes, 0, 0);
    }

    public BufferMapperSupport(IGroupGenerator groupGenerator, int settingsBuffPaddingInBytes, int extraSettingsOffsetInBytes, int extraSettingsSizeInBytes) {
        this.groupGenerator = groupGenerator;
        this.mappingGroups = groupGenerator.getMappingGroups();
        this.settingsGroups = groupGenerator.getSettingsGroups();

        this.settingsBuffPaddingInBytes = settingsBuffPaddingInBytes;
        this.extraSettingsOffsetInBytes = extraSettingsOffsetInBytes;
        this.extraSettingsSizeInBytes = extraSettingsSizeInBytes;
        // Starts with one timeslot, so the "setting_dynamic" group gets one iteration until a
        // count is given.
        initializeWithDefaultValues(1);
    }

    @Override
    public void updateGroups() {
        this.mappingGroups = groupGenerator.getMappingGroups();
        this.settingsGroups = groupGenerator.getSettingsGroups();
        // Clearing the mapper forces initializeWithDefaultValues to rebuild with the new groups,
        // even when the timeslot count is unchanged. The count goes back to 1.
        this.bufferMapper = null;
        initializeWithDefaultValues(1);
    }

    @Override
    public final void initializeWithDefaultValues(int timeslotCount) {
        if (bufferMapper == null || (bufferMapper.getTimeslotCount() != timeslotCount)) {
            this.bufferMapper = new BufferMapper(mappingGroups, settingsGroups, timeslotCount, settingsBuffPaddingInBytes, extraSettingsOffsetInBytes, extraSettingsSizeInBytes);
        } else {
            this.bufferMapper.initializeWithDefaultValues();
        }
    }

    @Override
    public void initializeWithDefaultValues() {
        // Always throws, because a reset without a timeslot count cannot tell whether the layout
        // must change.
        throw new HALInternalException("Call of this method is forbidden; use initializeWithDefaultValues(int) instead.");
    }

    @Override
    public int getSettingsSize() {
        return bufferMapper.getSettingsSize();
    }

    @Override
    public int getExtraSettingsSize() {
        return bufferMapper.getExtraSettingsSize();
    }

    @Override
    public int getExtraSettingsOffset() {
        return bufferMapper.getExtraSettingsOffset();
    }

    @Override
    public int getTimeslotCount() {
        return bufferMapper.getTimeslotCount();
    }

    @Override
    public int countParam(String pattern) {
        return bufferMapper.countParam(pattern);
    }

    @Override
    public int getParamSizeInBit(String paramName) {
        return bufferMapper.getParamSizeInBit(paramName);
    }

    @Override
    public SettingType getParamType(String paramName) {
        return bufferMapper.getParamType(paramName);
    }

    @Override
    public void setSignedValue(String paramName, int numIteration, int value) {
        bufferMapper.setSignedValue(paramName, numIteration, value);
    }

    @Override
    public int getSignedParam(String paramName, int numIteration) {
        return bufferMapper.getSignedParam(paramName, numIteration);
    }

    @Override
    public void setUnsignedValue(String paramName, int numIteration, int value) {
        bufferMapper.setUnsignedValue(paramName, numIteration, value);
    }

    @Override
    public int getUnsignedParam(String paramName, int numIteration) {
        return bufferMapper.getUnsignedParam(paramName, numIteration);
    }

    @Override
    public void setFloatValue(String paramName, int numIteration, float value) {
        bufferMapper.setFloatValue(paramName, numIteration, value);
    }

    @Override
    public void setBoolean(String key, int numIteration, boolean value) {
        bufferMapper.setBoolean(key, numIteration, value);
    }

    @Override
    public void setFloatArray(String key, double[] values) {
        bufferMapper.setFloatArray(key, values);

    }

    @Override
    public void setUnsignedArray(String key, int[] values) {
        bufferMapper.setUnsignedArray(key, values);
    }

    @Override
    public void setSignedArray(String key, int[] values) {
        bufferMapper.setSignedArray(key, values);
    }

    @Override
    public void exportSettingsInTxtFormat(File file, String... excludedParamsGroups) throws IOException {
        bufferMapper.exportSettingsInTxtFormat(file, excludedParamsGroups);
    }

    @Override
    public void exportSettingsInTxtFormatOld(File file, String... excludedParamsGroups) throws IOException {
        bufferMapper.exportSettingsInTxtFormatOld(file, excludedParamsGroups);

    }

    @Override
    public void exportSettingsInBinaryFile(File file) throws IOException {
        bufferMapper.exportSettingsInBinaryFile(file);
    }

    @Override
    public ByteBuffer getBuffer() {
        // Returns the current mapper's buffer; after a rebuild a new call is needed to see the new
        // one.
        return bufferMapper.getBuffer();
    }

    @Override
    public int round(double value, double granularity) {
        return bufferMapper.round(value, granularity);
    }
}
