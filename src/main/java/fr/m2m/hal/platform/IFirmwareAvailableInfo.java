package fr.m2m.hal.platform;

/**
 * Firmware held in the flash slots of the device.
 */
public interface IFirmwareAvailableInfo {

	/** Index of the flash slot holding this firmware (0 in emulation); throws when no slot holds it. */
	int getSlot(int category, int version, int timestamp);
}
