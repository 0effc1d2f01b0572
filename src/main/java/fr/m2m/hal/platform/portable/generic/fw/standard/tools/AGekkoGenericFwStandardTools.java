/*
 * Abstract base for standard-firmware tool classes. It passes the platform tools up to the
 * generic-firmware base and keeps the standard firmware properties, which subclasses read through
 * the protected getter.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.tools;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.fw.tools.standard.IFwStandardTools;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.tools.AGekkoGenericFwGenericTools;

public abstract class AGekkoGenericFwStandardTools extends AGekkoGenericFwGenericTools implements
        IFwStandardTools {

    /**
     * Assigned once in the constructor and never reassigned. No null check is made on it here.
     */
    private final IGekkoGenericFwStandardProperties fwProperties;

    protected AGekkoGenericFwStandardTools(IGekkoGenericFwStandardProperties fwProperties,
            IPlatformTools platformTools) {
        super(platformTools);
        this.fwProperties = fwProperties;
    }

    protected IGekkoGenericFwStandardProperties getFwProperties() {
        return this.fwProperties;
    }
}
