package fr.m2m.hal.platform.portable.salamander.fw.standard.tools;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.AGekkoGenericFwStandardTools;

/**
 * This is the Gekko firmware standard tools access implementation for Salamander.
 * It is based on the generic Gekko firmware tools.
 * 
 *
 */
public class SalamanderFwStandardTools extends AGekkoGenericFwStandardTools {

    /**
     * Default constructor.
     * 
     * @param fwProperties - A reference onto the Gekko standard properties holding interface.
     * @param tools - A reference onto the platform tools, such as register access, etc...
     */
    public SalamanderFwStandardTools(IGekkoGenericFwStandardProperties fwProperties, IPlatformTools tools) {
        // Nothing is overridden here, so all behaviour comes from the generic Gekko standard
        // tools, built on the given properties and platform tools.
        super(fwProperties, tools);
    }

}
