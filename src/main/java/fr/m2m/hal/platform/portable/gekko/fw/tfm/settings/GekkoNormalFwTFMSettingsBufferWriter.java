/*
 * Fixes the TFM settings buffer writer to the PA_64 type for the Gekko normal variant. It passes
 * the caller's mapper, TFM properties and platform properties to the parent and adds no methods.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsBufferWriter;

public class GekkoNormalFwTFMSettingsBufferWriter extends GekkoGenericFwTFMSettingsBufferWriter {
    public GekkoNormalFwTFMSettingsBufferWriter(final IBufferMapperSupport bufferMapperSupport, final IGekkoFwTFMProperties properties,
                                                final IPlatformProperties platformProperties) {
        // The parent takes the mapper first and the platform properties last, an order that
        // differs from the standard writer's parent.
        super(bufferMapperSupport, properties, Tools.EPAType.PA_64, platformProperties);
    }
}
