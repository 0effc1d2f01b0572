package fr.m2m.hal.access.frame;

/**
 * Byte offsets, from the frame start, of the frame header fields that are rewritten when a frame is rebuilt
 * (frame size, slot and footer addresses and sizes). A getter returns -1 when the header of this frame
 * version has no such field.
 */
public interface IHeaderAddresses {

	/**
	 * Test for -1 before writing at any of these offsets, because -1 means the field does not
	 * exist.
	 */
	int getAddrFrameSize();

	int getAddrSlotShotAddr();

	int getAddrSlotShotSize();

	int getAddrSlotFmcAddr();

	int getAddrSlotFmcSize();

	int getAddrSlotSwAddr();

	int getAddrSlotSwSize();

	int getAddrFooterAddr();

	int getAddrFooterSize();
}
