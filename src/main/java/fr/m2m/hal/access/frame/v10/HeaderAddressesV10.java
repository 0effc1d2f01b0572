package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.IHeaderAddresses;

/** Header field offsets of frame version 10 (no SW slot or footer field). */
public class HeaderAddressesV10 implements IHeaderAddresses {

	@Override
	public int getAddrFrameSize() { return 4; }

	@Override
	public int getAddrSlotShotAddr() { return 72; }

	@Override
	public int getAddrSlotShotSize() { return 76; }

	@Override
	public int getAddrSlotFmcAddr() { return 88; }

	@Override
	public int getAddrSlotFmcSize() { return 92; }

	@Override
	public int getAddrSlotSwAddr() { return -1; }

	@Override
	public int getAddrSlotSwSize() { return -1; }

	@Override
	public int getAddrFooterAddr() { return -1; }

	@Override
	public int getAddrFooterSize() { return -1; }
}
