/*
 * Holds the geometry and processing options of one imaged zone in public mutable fields, each
 * returned unchanged by its IZoneATFM getter. Nothing is checked or derived, so callers fill the
 * fields directly after construction.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.IZoneATFM;

/**
 * An imaged zone of an ATFM acquisition.
 */
public class ZoneATFM implements IZoneATFM {

    public double sizeX;
    public double sizeZ;
    /**
     * Raw steps and interpolation factors start at 1 and speed at 1480, so an untouched zone has
     * nonzero steps while its sizes and centers stay 0.
     */
    public double rawStepX = 1.;
    public double rawStepZ = 1.;
    public double centerX;
    public double centerZ;
    /** Sound speed (m/s). */
    public double speed = 1480.;
    public int interpolationX = 1;
    public int interpolationZ = 1;
    public boolean isEnvelopEnabled;

    @Override
    public double getSizeX() {
        return sizeX;
    }

    @Override
    public double getSizeZ() {
        return sizeZ;
    }

    @Override
    public double getRawStepX() {
        return rawStepX;
    }

    @Override
    public double getRawStepZ() {
        return rawStepZ;
    }

    @Override
    public double getCenterX() {
        return centerX;
    }

    @Override
    public double getCenterZ() {
        return centerZ;
    }

    @Override
    public double getSpeed() {
        return speed;
    }

    @Override
    public int getInterpolationX() {
        return interpolationX;
    }

    @Override
    public int getInterpolationZ() {
        return interpolationZ;
    }

    @Override
    public boolean isEnvelopEnabled() {
        return isEnvelopEnabled;
    }
}
