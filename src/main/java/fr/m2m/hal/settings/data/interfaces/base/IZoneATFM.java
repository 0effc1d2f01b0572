package fr.m2m.hal.settings.data.interfaces.base;

/**
 * An imaged zone of an ATFM acquisition (water or material zone).
 */
public interface IZoneATFM {

    /** @return the zone width (mm). */
    double getSizeX();

    /** @return the zone depth (mm). */
    double getSizeZ();

    /** @return the raw pixel step along X (mm). */
    double getRawStepX();

    /** @return the raw pixel step along Z (mm). */
    double getRawStepZ();

    /** @return the X of the zone center (mm). */
    double getCenterX();

    /** @return the Z of the zone center (mm). */
    double getCenterZ();

    /** @return the sound speed in the zone (m/s). */
    double getSpeed();

    /** @return the interpolation factor along X: 1, 2, 4 or 8. */
    int getInterpolationX();

    /** @return the interpolation factor along Z: 1, 2, 4 or 8. */
    int getInterpolationZ();

    /** @return true if the envelope of the image is computed. */
    boolean isEnvelopEnabled();
}
