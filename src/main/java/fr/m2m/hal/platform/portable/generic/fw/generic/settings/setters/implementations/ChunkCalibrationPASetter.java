/*
 * Counts and writes the numbered pa_gain_value calibration entries held in the IBufferMapper, one
 * field per entry.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Implementation of {@link IChunkCalibrationPASetter}.
 *
 */
public class ChunkCalibrationPASetter implements IChunkCalibrationPASetter {

    private final IBufferMapper bufferMapper;

    public ChunkCalibrationPASetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    /**
     * The pattern pa_gain_value_\d* accepts any run of digits as suffix, so the result is the
     * number of such fields the mapper reports.
     */
    @Override
    public int count_staticParam_pa_gain_values() {
        return bufferMapper.countParam("pa_gain_value_\\d*");
    }

    /**
     * The index is not shifted: index 0 writes pa_gain_value_0 at position 0.
     */
    @Override
    public void set_staticParam_pa_gain_value(int index, int value) {
        bufferMapper.setUnsignedValue(String.format("pa_gain_value_%d", index), 0, value);
    }

}
