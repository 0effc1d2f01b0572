package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Per-channel calibration gain of the phased-array channels, dB.
 */
public interface IChunkTransducerCalibrationPASetter {

    /**
     * Static: one calibration gain per phased-array channel, shared by every timeslot.
     */
    void set_staticParam_cg_gain_channel_ch(int numchannel, double gain);
}
