package fr.m2m.hal.platform.portable.mantis.fw.standard.properties;

import fr.m2m.hal.platform.portable.generic.fw.standard.properties.GekkoGenericFwStandardProperties;

/**
 * Properties of the Mantis Standard firmware (<code>FWSTANDARD/fw.properties</code>).
 * The firmware produces frames of version 12.
 */
public class MantisFwStandardProperties extends GekkoGenericFwStandardProperties {

    /** Frame version produced by this firmware. */
    public static final int FRAME_VERSION = 12;

    /**
     * The generic standard properties receive the frame version this Mantis firmware writes.
     */
    public MantisFwStandardProperties() {
        super(FRAME_VERSION);
    }
}
