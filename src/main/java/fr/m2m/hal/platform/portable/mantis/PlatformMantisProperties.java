/*
 * Mantis-specific platform properties built on the generic Gekko properties. The platform is
 * reported by the emulation flag, and conversational crosstalk is never reported. A cut-sensor
 * revision maps to a temperature. The per-group pulse tension limits return the global maximum and
 * minimum for every group index.
 */
package fr.m2m.hal.platform.portable.mantis;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;

public class PlatformMantisProperties extends PlatformGekkoGenericProperties {

	public PlatformMantisProperties(final boolean useEmulation, EnumMuxUS enumMuxUS) {
		super(useEmulation, enumMuxUS);
	}


	public boolean hasConvCrossTalk(int iRx, int iTx) {
		return false;
	}


	@Override
	public EnumPlatform getPlatform() {
		return (this.useEmulation() ? EnumPlatform.MANTIS_EMU : EnumPlatform.MANTIS);
	}

	@Override
	protected double convertTemperatureCutSensorRevision(final int hcmTemperatureCutSensorRevision) {
		// Revision 0 maps to 75 and revision 1 to 80 (float literals widened to double); any other
		// revision throws HALUnsupportedOperationException.
		switch (hcmTemperatureCutSensorRevision) {
		case 0:  return (75f);
		case 1:  return (80f);
		default: throw new HALUnsupportedOperationException();
		}
	}


	@Override
	public double getPaPulseTensionMaxPerGroup(final int groupIdx) {
		return (getPaPulseTensionMax());
	}


	@Override
	public double getPaPulseTensionMinPerGroup(final int groupIdx) {
		return (getPaPulseTensionMin());
	}
}
