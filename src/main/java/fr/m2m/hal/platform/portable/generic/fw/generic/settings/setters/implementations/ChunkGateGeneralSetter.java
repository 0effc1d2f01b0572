/*
 * Writes two per-timeslot gate settings, the streamed gate count and the lossless gate selection,
 * unchanged into the buffer mapper.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;

public class ChunkGateGeneralSetter implements IChunkGateGeneralSetter {
    private final IBufferMapper bufferMapper;

    public ChunkGateGeneralSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_dynamicParam_gate_number_stream(int numtimeslot, int nbGates) {
        // No range check is made; the timeslot index selects the record.
        bufferMapper.setUnsignedValue("gate_number_stream", numtimeslot, nbGates);
    }

    @Override
    public void set_dynamicParam_fb_lossless_gate_select(int numtimeslot, int value) {
        // The selection value is stored as given, with no mapping between gate numbers and field
        // encoding.
        bufferMapper.setUnsignedValue("fb_lossless_gate_select", numtimeslot, value);
    }
}
