package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITCGPoint;

/**
 * A point of a TCG curve.
 */
public class TCGPoint implements ITCGPoint {

    /** Time (us). */
    public double time;

    /** Gain (dB). */
    public double gain;

    /**
     * Time and gain are stored as given, with no range check.
     */
    public TCGPoint(double time, double gain) {
        this.time = time;
        this.gain = gain;
    }

    @Override
    public double getTime() {
        return time;
    }

    @Override
    public double getGain() {
        return gain;
    }
}
