/*
 * Holds one TCG curve as an ordered, initially empty list of points, a gain offset in dB and a
 * synchronized flag; getPoints returns the live list, so callers build the curve by adding points
 * to it.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITCGPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * TCG curve.
 */
public class TCGCurve implements ITCGCurve {

    public final List<ITCGPoint> points = new ArrayList<>();

    /** Gain offset (dB). */
    public double gainOffset;

    public boolean isSynchronized;

    @Override
    public List<ITCGPoint> getPoints() {
        return points;
    }

    @Override
    public double getGainOffset() {
        return gainOffset;
    }

    @Override
    public boolean isSynchronized() {
        return isSynchronized;
    }
}
