package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;

/**
 * A TFM area as the firmware splits it along Z: an upper zone A and a lower zone B,
 * each with its own TOF rows and pixel rows.
 */
public interface ITFMAreaPropertiesInternal extends ITFMAreaProperties {

    /** @return the count of TOF rows of zone A. */
    int getTofZa();

    /** @return the count of TOF rows of zone B. */
    int getTofZb();

    /** @return the count of pixel rows of zone A. */
    int getPixelZa();

    /** @return the count of pixel rows of zone B. */
    int getPixelZb();
}
