package fr.m2m.hal.settings.data.interfaces.base;

/**
 * A point of a TCG (time corrected gain) curve.
 */
public interface ITCGPoint {

    /** @return the time (us). */
    double getTime();

    /** @return the gain (dB). */
    double getGain();
}
