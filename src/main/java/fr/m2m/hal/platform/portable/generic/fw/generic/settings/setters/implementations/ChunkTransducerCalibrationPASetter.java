/*
 * Converts a per-channel calibration gain in dB into a linear coefficient scaled by 1024 and
 * writes it to the static field cg_gain_channel_chN, N being the channel number plus one.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;

public class ChunkTransducerCalibrationPASetter implements IChunkTransducerCalibrationPASetter  {
    private final IBufferMapper bufferMapper;

    public ChunkTransducerCalibrationPASetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    /**
     * @param gain en dB
     */
    @Override
    public void set_staticParam_cg_gain_channel_ch(int numchannel, double gain) {
        // Rounds down rather than to nearest, and has no upper cap: 0 dB gives 1024, 6 dB gives
        // 2043, and -6 dB gives 513.
        int coeff = (int) Math.floor(1024.0 * Math.pow(10.0, gain / 20.0));        
        this.bufferMapper.setUnsignedValue("cg_gain_channel_ch" + (numchannel + 1), 0, coeff);
    }
}
