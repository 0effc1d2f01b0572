package fr.m2m.hal.access.frame.v9;

import fr.m2m.hal.access.frame.IHeaderAddresses;

/** Header field offsets of frame version 9 (no FMC slot, SW slot or footer field). */
public class HeaderAddressesV9 implements IHeaderAddresses {

	@Override
	public int getAddrFrameSize() { return 4; }

	@Override
	public int getAddrSlotShotAddr() { return 72; }

	@Override
	public int getAddrSlotShotSize() { return 76; }

	@Override
	public int getAddrSlotFmcAddr() { return -1; }

	@Override
	public int getAddrSlotFmcSize() { return -1; }

	@Override
	public int getAddrSlotSwAddr() { return -1; }

	@Override
	public int getAddrSlotSwSize() { return -1; }

	@Override
	public int getAddrFooterAddr() { return -1; }

	@Override
	public int getAddrFooterSize() { return -1; }
}
