package fr.m2m.hal.fw.tools.tfm;

/**
 * Split of a TFM digital gain between the firmware scale factor and the software post-processing.
 */
public interface ITFMDigitalGains {

    /** @return the gain (dB) applied by the firmware data scale factor. */
    double getScaleAdjustGain();

    /** @return the gain (dB) left to the software post-processing. */
    double getPostProcessingGain();
}
