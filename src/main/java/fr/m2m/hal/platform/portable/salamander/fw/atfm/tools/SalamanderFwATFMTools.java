/*
 * Binds the generic ATFM firmware tools to this platform, passing the firmware properties and
 * platform tools straight to the parent and adding no behaviour of its own.
 */
package fr.m2m.hal.platform.portable.salamander.fw.atfm.tools;

import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.atfm.tools.AGekkoGenericFwATFMTools;

public class SalamanderFwATFMTools
        extends AGekkoGenericFwATFMTools {
    public SalamanderFwATFMTools(final IGenericFwATFMProperties fwProperties,
                                 final IPlatformTools platformTools) {
        super(fwProperties,
                platformTools);
    }
}
