package fr.m2m.hal.settings.data.interfaces.base;

import java.util.List;

/**
 * TCG (time corrected gain) curve.
 */
public interface ITCGCurve {

    /** @return the points, ordered by time (at least 2 to be applied). */
    List<ITCGPoint> getPoints();

    /** @return the gain offset (dB). */
    double getGainOffset();

    /** @return true if the curve is synchronized on the synchro gate. */
    boolean isSynchronized();
}
