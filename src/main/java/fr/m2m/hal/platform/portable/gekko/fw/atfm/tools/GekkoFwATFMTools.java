/*
 * Binds the ATFM firmware tools base to the Gekko platform by passing the firmware properties and
 * platform tools unchanged to the parent constructor.
 */
package fr.m2m.hal.platform.portable.gekko.fw.atfm.tools;

import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.atfm.tools.AGekkoGenericFwATFMTools;

public class GekkoFwATFMTools extends AGekkoGenericFwATFMTools {
    public GekkoFwATFMTools(IGenericFwATFMProperties fwProperties, IPlatformTools tools) {
        super(fwProperties, tools);
    }
}
