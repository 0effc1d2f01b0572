package fr.m2m.hal.platform.portable.gekko.fw.standard.properties;

import fr.m2m.hal.platform.portable.generic.fw.standard.properties.GekkoGenericFwStandardProperties;

/**
 * Properties of the Gekko Standard firmware (<code>FWSTANDARD/fw.properties</code>).
 * The firmware produces frames of version 12.
 */
public class GekkoFwStandardProperties extends GekkoGenericFwStandardProperties {

    /** Frame version produced by this firmware. */
    public static final int FRAME_VERSION = 12;

    public GekkoFwStandardProperties() {
        // FRAME_VERSION must match the frames this firmware actually produces; the generic
        // Standard properties receive it here.
        super(FRAME_VERSION);
    }
}
