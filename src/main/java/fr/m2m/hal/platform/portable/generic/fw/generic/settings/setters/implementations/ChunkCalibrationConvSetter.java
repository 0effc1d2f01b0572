/*
 * Counts and writes per-channel converter gain calibration entries in the IBufferMapper, one field
 * per entry, named from the channel and the entry index.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;

/**
 * Implementation of {@link IChunkCalibrationConvSetter}.
 *
 */
public class ChunkCalibrationConvSetter implements IChunkCalibrationConvSetter {

    private final IBufferMapper bufferMapper;

    public ChunkCalibrationConvSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    /**
     * Channels are zero-based here but one-based in field names: channel 0 uses the regular
     * expression conv1_gain_value_\d*, so the count covers every numbered entry of that channel.
     */
    @Override
    public int count_staticParam_conv_gain_values(int numchannel) {
        return bufferMapper.countParam(String.format("conv%d_gain_value_\\d*", numchannel + 1));
    }

    /**
     * The entry index is used unchanged, so index 3 on channel 0 writes conv1_gain_value_3 at
     * position 0.
     */
    @Override
    public void set_staticParam_conv_gain_value(int numchannel, int index, int value) {
        bufferMapper.setUnsignedValue(String.format("conv%d_gain_value_%d", numchannel + 1, index), 0, value);
    }

}
