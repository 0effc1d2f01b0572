package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Per-channel calibration gain of the conventional channels, dB.
 */
public interface IChunkTransducerCalibrationConvSetter {

    /**
     * Static: one calibration gain per conventional channel, shared by every timeslot.
     */
    void set_staticParam_cg_gain_channel_conv(int numchannel, double gain);
}
