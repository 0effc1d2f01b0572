package fr.m2m.hal.platform.portable.salamander.fw.tfm.properties;

import fr.m2m.hal.platform.portable.generic.fw.tfm.properties.GekkoGenericFwTFMProperties;

/**
 * Properties of the Salamander TFM firmware (<code>fw.properties</code> of <code>FWTFM</code> or <code>FWTFM_HR</code>).
 * The firmware produces frames of version 12.
 */
public class SalamanderFwTFMProperties extends GekkoGenericFwTFMProperties {

    /** Frame version produced by this firmware. */
    public static final int FRAME_VERSION = 12;

    /**
     * The generic TFM properties receive the frame version this Salamander firmware writes.
     */
    public SalamanderFwTFMProperties() {
        super(FRAME_VERSION);
    }
}
