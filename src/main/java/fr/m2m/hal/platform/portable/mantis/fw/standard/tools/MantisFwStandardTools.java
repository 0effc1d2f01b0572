package fr.m2m.hal.platform.portable.mantis.fw.standard.tools;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.AGekkoGenericFwStandardTools;

/**
 * Firmware tools implementation for Mantis FW Standard.
 */
public class MantisFwStandardTools extends AGekkoGenericFwStandardTools
{
    /**
     * Constructor.
     * @param fwProperties Properties of FW concerning Standard mode.
     * @param tools Generic tools object used to manage conversion
     */
    public MantisFwStandardTools(IGekkoGenericFwStandardProperties fwProperties, IPlatformTools tools)
    {
        // No Mantis-specific behaviour: both arguments go unchanged to the generic
        // standard-firmware tools.
        super(fwProperties, tools);
    }
}
