/*
 * Holds a new sampling delay and its offset, both in microseconds, for one salvo, and returns them
 * as stored.
 */
package fr.m2m.hal.settings.data.implementations.partial;

import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;

/**
 * New sampling delay of a salvo.
 */
public class PartialSettingsSampling implements IPartialSettingsSampling {

    public int salvoIdx;

    /** Sampling delay (us). */
    public double samplingDelay;

    /** Offset (us) added to the sampling delay. */
    public double samplingDelayOffset;

    /**
     * The two values are kept apart and their sum is not computed here. For example, a 10 us delay
     * with a 2 us offset is held as 10 and 2, not as 12.
     */
    public PartialSettingsSampling(int salvoIdx, double samplingDelay, double samplingDelayOffset) {
        this.salvoIdx = salvoIdx;
        this.samplingDelay = samplingDelay;
        this.samplingDelayOffset = samplingDelayOffset;
    }

    @Override
    public int getSalvoIdx() {
        return salvoIdx;
    }

    @Override
    public double getSamplingDelay() {
        return samplingDelay;
    }

    @Override
    public double getSamplingDelayOffset() {
        return samplingDelayOffset;
    }
}
