/*
 * Hands Gekko firmware TFM properties and platform tools straight to the generic TFM tools base
 * class, adding no behaviour of its own.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm.tools;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;

public class GekkoFwTFMTools extends AGekkoGenericFwTFMTools {
	public GekkoFwTFMTools(final IGekkoFwTFMProperties fwProperties, final IPlatformTools tools) {
		super(fwProperties, tools);
	}
}
