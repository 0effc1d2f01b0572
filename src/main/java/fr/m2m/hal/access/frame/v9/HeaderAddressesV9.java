package fr.m2m.hal.access.frame.v9;

import fr.m2m.hal.access.frame.v5.HeaderAddressesV5;

/** Header field offsets of frame version 9: those of version 5, the data slot further on. */
public class HeaderAddressesV9 extends HeaderAddressesV5 {

	/**
	 * Moves the data slot fields from 66/70 to 72/76. All other offsets stay version 5's.
	 */
	@Override
	public int getAddrSlotShotAddr() { return 72; }

	@Override
	public int getAddrSlotShotSize() { return 76; }
}
