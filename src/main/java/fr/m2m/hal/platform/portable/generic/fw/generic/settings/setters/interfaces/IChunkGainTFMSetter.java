package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Gains per timeslot of the TFM firmware, dB.
 */
public interface IChunkGainTFMSetter extends IChunkGainSetter {

    /** Scale factor applied to the TFM data, dB. */
    void set_dynamicParam_tfm_data_scale_factor(int numtimeslot, double db);
}
