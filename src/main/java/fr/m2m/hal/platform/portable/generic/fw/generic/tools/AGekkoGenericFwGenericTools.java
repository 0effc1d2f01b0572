/*
 * Abstract base for firmware tool implementations: it keeps the platform tools object received at
 * construction and returns it unchanged to subclasses and callers, but implements none of the
 * firmware tools interface operations itself.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.tools;

import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.IPlatformTools;

public abstract class AGekkoGenericFwGenericTools
    implements IHALFirmwareTools
{

    // *****************************************************************
    // Attributes
    // *****************************************************************
    private final IPlatformTools                   platformTools;

    // *****************************************************************
    // Constructors
    // *****************************************************************
    protected AGekkoGenericFwGenericTools(final IPlatformTools platformTools)
    {
        // The reference is stored as given without a null check, so a null argument only shows up
        // when a caller uses the getter's result.
        this.platformTools = platformTools;
    }

    // *****************************************************************
    // Getters/Setters
    // *****************************************************************
    public IPlatformTools getPlatformTools()
    {
        return platformTools;
    }

}
