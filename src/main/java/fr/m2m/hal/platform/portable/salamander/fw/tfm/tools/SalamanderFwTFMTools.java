package fr.m2m.hal.platform.portable.salamander.fw.tfm.tools;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;

/**
 * This is the Salamander firmware tools access implementation for TFM.
 * It is based on the Gekko generic TFM firmware tools.
 * 
 *
 */
public class SalamanderFwTFMTools extends AGekkoGenericFwTFMTools {

    /**
     * Default constructor.
     * 
     * @param fwProperties - A reference onto the Gekko TFM properties holding interface.
     * @param tools - A reference onto the platform tools, such as register access, etc...
     */
    public SalamanderFwTFMTools(IGekkoFwTFMProperties fwProperties, IPlatformTools tools) {
        // Nothing is overridden here; all behaviour comes from the generic Gekko TFM tools.
        super(fwProperties, tools);
    }

}
