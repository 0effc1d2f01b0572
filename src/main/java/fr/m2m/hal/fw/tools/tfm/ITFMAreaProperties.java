package fr.m2m.hal.fw.tools.tfm;

/**
 * Dimensions of a TFM area: TOF grid and image (pixel) sizes.
 */
public interface ITFMAreaProperties {

    /** @return the count of TOF along X. */
    int getTofX();

    /** @return the count of TOF along Z. */
    int getTofZ();

    /** @return the count of pixels along X. */
    int getPixelX();

    /** @return the count of pixels along Z. */
    int getPixelZ();

    /** @return true if the firmware can image this area. */
    boolean isValid();
}
