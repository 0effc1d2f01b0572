/*
 * Binds the standard firmware tools base to the Gekko platform by passing the firmware properties
 * and platform tools unchanged to the parent constructor.
 */
package fr.m2m.hal.platform.portable.gekko.fw.standard.tools;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.AGekkoGenericFwStandardTools;

public class GekkoFwStandardTools extends AGekkoGenericFwStandardTools {
    public GekkoFwStandardTools(final IGekkoGenericFwStandardProperties fwProperties, final IPlatformTools tools) {
        super(fwProperties, tools);
    }
}
