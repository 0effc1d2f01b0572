package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Gains per timeslot, dB.
 */
public interface IChunkGainSetter {

    /** Analog gain. */
    void set_dynamicParam_daca_offset(int numtimeslot, double daca_offset);

    /** First digital gain. */
    void set_dynamicParam_dg_gain_value(int numtimeslot, double db);

    /** Second (adjustment) digital gain. */
    void set_dynamicParam_dg_gain_ajust_value(int numtimeslot, double db);
}
