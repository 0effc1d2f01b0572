/*
 * Fixes the standard-firmware settings buffer writer to the PA_64 type for the Gekko normal
 * variant. The caller supplies the platform properties and the buffer mapper, and this class adds
 * no writing methods of its own.
 */
package fr.m2m.hal.platform.portable.gekko.fw.standard.settings;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter;

public class GekkoNormalFwStandardSettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter {
    public GekkoNormalFwStandardSettingsBufferWriter(final IPlatformProperties platformProperties,
                                                     final IBufferMapperSupport bufferMapperSupport) {
        // PA_64 is the only value that differs from the parent's inputs.
        super(platformProperties, bufferMapperSupport, Tools.EPAType.PA_64);
    }
}
