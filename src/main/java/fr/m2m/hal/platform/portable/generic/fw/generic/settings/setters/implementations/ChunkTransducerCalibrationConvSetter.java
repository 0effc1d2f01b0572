/*
 * Refuses calibration gains for conventional channels: a gain of exactly zero is accepted and
 * writes nothing, and any other gain throws.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;

public class ChunkTransducerCalibrationConvSetter implements IChunkTransducerCalibrationConvSetter {
    private final IBufferMapper bufferMapper;

    public ChunkTransducerCalibrationConvSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_staticParam_cg_gain_channel_conv(int numchannel, double gain) {
        // The comparison with 0 is exact, so even tiny nonzero gains throw; the channel number
        // plays no part.
        if (gain != 0) {
            throw new HALUnsupportedOperationException("Conventionnal channel can not calibrated!");
        }
    }
}
