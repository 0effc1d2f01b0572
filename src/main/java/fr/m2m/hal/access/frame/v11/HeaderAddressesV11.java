/*
 * Fixed header byte offsets for this frame layout. Each slot's address field is followed four
 * bytes later by its size field. A value of -1 marks a field the header does not have.
 */
package fr.m2m.hal.access.frame.v11;

import fr.m2m.hal.access.frame.IHeaderAddresses;

/** Header field offsets of frame version 11 (no SW slot or footer field). */
public class HeaderAddressesV11 implements IHeaderAddresses {

	@Override
	public int getAddrFrameSize() { return 4; }

	@Override
	public int getAddrSlotShotAddr() { return 44; }

	@Override
	public int getAddrSlotShotSize() { return 48; }

	/**
	 * The FMC slot fields sit at 60 and 64, after a gap following the shot slot size at 48.
	 */
	@Override
	public int getAddrSlotFmcAddr() { return 60; }

	@Override
	public int getAddrSlotFmcSize() { return 64; }

	/**
	 * Returning -1 for these four getters reports that there is no SW slot and no footer.
	 */
	@Override
	public int getAddrSlotSwAddr() { return -1; }

	@Override
	public int getAddrSlotSwSize() { return -1; }

	@Override
	public int getAddrFooterAddr() { return -1; }

	@Override
	public int getAddrFooterSize() { return -1; }
}
