package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.v9.HeaderAddressesV9;

/** Header field offsets of frame version 10: those of version 9 and the FMC slot (no SW slot or footer field). */
public class HeaderAddressesV10 extends HeaderAddressesV9 {

	/**
	 * Version 9's data slot fields sit at 72 and 76. The FMC slot address and size follow at 88
	 * and 92.
	 */
	@Override
	public int getAddrSlotFmcAddr() { return 88; }

	@Override
	public int getAddrSlotFmcSize() { return 92; }
}
