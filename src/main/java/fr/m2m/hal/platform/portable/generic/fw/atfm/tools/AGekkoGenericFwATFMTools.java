/*
 * Adds ATFM firmware properties to the generic firmware tools base; the properties are stored at
 * construction, while the platform tools go to the parent.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.tools;

import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.fw.tools.atfm.IFwATFMTools;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.tools.AGekkoGenericFwGenericTools;

public abstract class AGekkoGenericFwATFMTools extends AGekkoGenericFwGenericTools implements IFwATFMTools{

	private final IGenericFwATFMProperties fwProperties;
	
	protected AGekkoGenericFwATFMTools(final IGenericFwATFMProperties fwProperties,final IPlatformTools platformTools) {
		super(platformTools);
		this.fwProperties = fwProperties;
	}

	/**
	 * Subclasses reach the ATFM properties only through this getter; the field is final and set
	 * once.
	 */
	protected IGenericFwATFMProperties getFwProperties() {
		return fwProperties;
	}
}
