/*
 * Writes per-timeslot acquisition gate settings into fields named wN_..., N being the zero-based
 * gate number plus one. Values pass through unchanged except the mode, which packs the active and
 * sync flags into two bits.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;

public class ChunkGateSignalSetter implements IChunkGateSignalSetter {
    private final IBufferMapper bufferMapper;

    public ChunkGateSignalSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_dynamicParam_w_id(int numtimeslot, int numporteacq, int idsoft) {
        // Gate 0 maps to field w1_id.
        this.bufferMapper.setUnsignedValue("w" + (numporteacq + 1) + "_id", numtimeslot, idsoft);
    }

    @Override
    public void set_dynamicParam_w_mode(int numtimeslot, int numporteacq, boolean porteactive, boolean synchroactive) {
        // Bit 0 holds active and bit 1 holds sync: active alone gives 1, sync alone 2, both 3.
        // Unlike the peak gates, sync is kept even when the gate is inactive.
        int value = ((synchroactive ? 1 : 0) << 1) + (porteactive ? 1 : 0);
        this.bufferMapper.setUnsignedValue("w" + (numporteacq + 1) + "_mode", numtimeslot, value);
    }

    @Override
    public void set_dynamicParam_w_dec_factor(int numtimeslot, int numporteacq, int facteurdecimation) {
        // The decimation factor is stored as given, with no check for zero.
        this.bufferMapper.setUnsignedValue("w" + (numporteacq + 1) + "_dec_factor", numtimeslot, facteurdecimation);
    }

    @Override
    public void set_dynamicParam_w_start_depth(int numtimeslot, int numporteacq, int numechstart) {
        this.bufferMapper.setUnsignedValue("w" + (numporteacq + 1) + "_start_depth", numtimeslot, numechstart);
    }

    @Override
    public void set_dynamicParam_w_width(int numtimeslot, int numporteacq, int profacq) {
        this.bufferMapper.setUnsignedValue("w" + (numporteacq + 1) + "_width", numtimeslot, profacq);
    }

    @Override
    public void set_dynamicParam_w_result_width(int numtimeslot, int numporteacq, int profacqdec) {
        // Result width is set separately from the raw width; nothing ties it to the width and
        // decimation factor.
        this.bufferMapper.setUnsignedValue("w" + (numporteacq + 1) + "_result_width", numtimeslot, profacqdec);
    }

}
