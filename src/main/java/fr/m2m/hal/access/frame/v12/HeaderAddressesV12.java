/*
 * Header byte offsets for this layout, with no -1 entries. The shot, FMC, SW and footer
 * address/size pairs follow one another four bytes apart, from 44 up to the footer size at 72.
 * That last field ends the 76-byte header.
 */
package fr.m2m.hal.access.frame.v12;

import fr.m2m.hal.access.frame.IHeaderAddresses;

/** Header field offsets of frame version 12 (76-byte header). */
public class HeaderAddressesV12 implements IHeaderAddresses {

	@Override
	public int getAddrFrameSize() { return 4; }

	@Override
	public int getAddrSlotShotAddr() { return 44; }

	@Override
	public int getAddrSlotShotSize() { return 48; }

	/**
	 * FMC fields follow the shot size directly (48 + 4 = 52), unlike the 60 used by version 11.
	 */
	@Override
	public int getAddrSlotFmcAddr() { return 52; }

	@Override
	public int getAddrSlotFmcSize() { return 56; }

	@Override
	public int getAddrSlotSwAddr() { return 60; }

	@Override
	public int getAddrSlotSwSize() { return 64; }

	@Override
	public int getAddrFooterAddr() { return 68; }

	@Override
	public int getAddrFooterSize() { return 72; }
}
