/*
 * Salamander platform properties: the platform value by emulation mode, the receive/transmit
 * channel pairs that hasConvCrossTalk flags, and a temperature value per sensor revision.
 */
package fr.m2m.hal.platform.portable.salamander;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;

public class PlatformSalamanderProperties extends PlatformGekkoGenericProperties {
	public PlatformSalamanderProperties(EnumMuxUS enumMuxUS, boolean useEmulation) {
		super(useEmulation, enumMuxUS);
	}

	public boolean hasConvCrossTalk(int rxCh, int txCh) {
		// True only for the symmetric pairs 1–2 and 3–4; equal channels and all other pairs give
		// false.
		return (rxCh == 1 && txCh == 2)
				|| (rxCh == 2 && txCh == 1)
				|| (rxCh == 3 && txCh == 4)
				|| (rxCh == 4 && txCh == 3);
	}

	@Override
	public EnumPlatform getPlatform() {
		return useEmulation() ? EnumPlatform.SALAMANDER_EMU : EnumPlatform.SALAMANDER;
	}

	@Override
	protected double convertTemperatureCutSensorRevision(int revision) {
		// Revision 0 gives 60.0 and revision 1 gives 80.0; any other revision throws.
		switch (revision) {
			case 0:
				return 60.0;

			case 1:
				return 80.0;

			default:
				throw new HALUnsupportedOperationException();
		}
	}
}
