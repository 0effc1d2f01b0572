/*
 * Gekko properties on top of the generic Gekko ones: emulation decides the platform id, converter
 * crosstalk holds for two channel pairs, and the PA pulse tension has four groups that all share
 * the global minimum and maximum.
 */
package fr.m2m.hal.platform.portable.gekko;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;

/**
 * Common Gekko normal Properties 
 *
 */
public class PlatformGekkoNormalProperties extends PlatformGekkoGenericProperties {

	public PlatformGekkoNormalProperties(boolean useEmulation, EnumMuxUS enumMuxUS) {
		super(useEmulation, enumMuxUS);
	}
	
	/**
	 * Symmetric test on the pairs 1–2 and 3–4: (2,1) is true, while (1,3) and (2,3) are false.
	 */
	public boolean hasConvCrossTalk(int rxCh, int txCh) {
		
		return (rxCh == 1 && txCh == 2) || (rxCh == 2 && txCh == 1)
			|| (rxCh == 3 && txCh == 4) || (rxCh == 4 && txCh == 3);
	}
	
	@Override
	public EnumPlatform getPlatform() {
		return useEmulation()?EnumPlatform.GEKKO_EMU:EnumPlatform.GEKKO;
	}
	
	@Override
	protected double convertTemperatureCutSensorRevision(int revision) {
		// Revision 0 is the only supported revision and maps to 60; any other revision throws
		// HALUnsupportedOperationException.
		switch(revision) {
		case 0:
			return 60;
		default:
			throw new HALUnsupportedOperationException();
		}
	}

	@Override
	public int getPaPulseTensionGroupCount() {
		return 4;
	}
	
	@Override
	public double getPaPulseTensionMaxPerGroup(int groupIdx) {
		return getPaPulseTensionMax();
	}
	
	@Override
	public double getPaPulseTensionMinPerGroup(int groupIdx) {
		return getPaPulseTensionMin();
	}
}
