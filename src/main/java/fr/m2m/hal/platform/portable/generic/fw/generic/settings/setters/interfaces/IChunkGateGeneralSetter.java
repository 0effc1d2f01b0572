package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Gates streamed per timeslot.
 */
public interface IChunkGateGeneralSetter {

    /**
     * Count of gates streamed in timeslot numtimeslot.
     */
    void set_dynamicParam_gate_number_stream(int numtimeslot, int nbGates);

    /** Mask of the gates written into the lossless frame. */
    void set_dynamicParam_fb_lossless_gate_select(int numtimeslot, int value);
}
