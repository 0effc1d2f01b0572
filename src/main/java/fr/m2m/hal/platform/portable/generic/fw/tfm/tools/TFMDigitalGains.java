package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;

/**
 * Split of a TFM digital gain (dB) between the firmware data scale factor and the
 * software post-processing.
 */
public class TFMDigitalGains implements ITFMDigitalGains {

    /**
     * Both parts are stored as given: the constructor does no splitting of its own.
     */
    private final double postProcessingGain;
    private final double scaleAdjustGain;

    /**
     * @param postProcessingGain Gain (dB) left to the post-processing.
     * @param scaleAdjustdB      Gain (dB) applied through the firmware data scale factor.
     */
    public TFMDigitalGains(final double postProcessingGain, final double scaleAdjustdB) {
        // Argument order is post-processing gain first, then the scale factor gain; both are
        // doubles, so swapping them still compiles.
        this.postProcessingGain = postProcessingGain;
        this.scaleAdjustGain = scaleAdjustdB;
    }

    @Override
    public double getScaleAdjustGain() {
        return this.scaleAdjustGain;
    }

    @Override
    public double getPostProcessingGain() {
        return this.postProcessingGain;
    }
}
