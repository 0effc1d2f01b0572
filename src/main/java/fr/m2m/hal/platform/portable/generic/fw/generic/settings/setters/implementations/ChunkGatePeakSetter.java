/*
 * Writes measurement gate settings for a timeslot into fields named hg_gateN_..., where N is the
 * zero-based gate number plus one. Most values pass through unchanged. The mode is packed into one
 * bit field from flags and the codings of the detection and threshold types, and the two
 * thresholds are written as signed values.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;

public class ChunkGatePeakSetter implements IChunkGatePeakSetter {
    private final IBufferMapper bufferMapper;

    public ChunkGatePeakSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_dynamicParam_hg_gate_id(int numtimeslot, int numportemesure, int idsoft) {
        // Gate 0 maps to field hg_gate1_id.
        this.bufferMapper.setUnsignedValue("hg_gate" + (numportemesure + 1) + "_id", numtimeslot, idsoft);
    }

    @Override
    public void set_dynamicParam_hg_gate_mode(int numtimeslot, int numportemesure, boolean synchroactive, boolean filtrageactif, TypeSeuil typeseuil, TypeDetection typedetection,
            boolean porteactive) {
        // An inactive gate yields 0, which drops every other option.
        int value = 0;
        if (porteactive) {
            value = 1;
            // Detection coding starts at bit 1, threshold coding at bit 6, filtering sits at bit 8
            // and sync at bit 9. For example, active with detection coding 2, threshold coding 1,
            // filtering on and sync off gives 1 + 4 + 64 + 256 = 325.
            value += (typedetection.getcodage()) << 1;
            value += (typeseuil.getcodage()) << 6;
            value += (filtrageactif ? 1 : 0) << 8;
            value += (synchroactive ? 1 : 0) << 9;
        }
        this.bufferMapper.setUnsignedValue("hg_gate" + (numportemesure + 1) + "_mode", numtimeslot, value);
    }

    @Override
    public void set_dynamicParam_hg_gate_sync_src(int numtimeslot, int numportemesure, int numportesrc) {
        // The field suffix is _synch_src. The source gate number is stored as given, without the
        // +1 applied to the target gate.
        this.bufferMapper.setUnsignedValue("hg_gate" + (numportemesure + 1) + "_synch_src", numtimeslot, numportesrc);
    }

    @Override
    public void set_dynamicParam_hg_gate_start_depth(int numtimeslot, int numportemesure, int numechstart) {
        // Start depth is stored as given.
        this.bufferMapper.setUnsignedValue("hg_gate" + (numportemesure + 1) + "_start_depth", numtimeslot, numechstart);
    }

    @Override
    public void set_dynamicParam_hg_gate_width(int numtimeslot, int numportemesure, int profacq) {
        this.bufferMapper.setUnsignedValue("hg_gate" + (numportemesure + 1) + "_width", numtimeslot, profacq);
    }

    @Override
    public void set_dynamicParam_hg_gate_threshold_low(int numtimeslot, int numportemesure, int threshold) {
        // Thresholds go through the signed setter; every other gate field here uses the unsigned
        // one.
        this.bufferMapper.setSignedValue("hg_gate" + (numportemesure + 1) + "_threshold_low", numtimeslot, threshold);
    }

    @Override
    public void set_dynamicParam_hg_gate_threshold_high(int numtimeslot, int numportemesure, int threshold) {
        this.bufferMapper.setSignedValue("hg_gate" + (numportemesure + 1) + "_threshold_high", numtimeslot, threshold);
    }

    @Override
    public void set_dynamicParam_hg_gate_dt_filtrage(int numtimeslot, int numportemesure, int numechdt) {
        // Filtering value is stored unchanged; it is independent of the filtering bit in the mode
        // field.
        this.bufferMapper.setUnsignedValue("hg_gate" + (numportemesure + 1) + "_dt_filtrage", numtimeslot, numechdt);
    }

}
