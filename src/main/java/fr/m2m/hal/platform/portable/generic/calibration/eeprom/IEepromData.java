package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

/**
 * A block of calibration data read from a device EEPROM.
 */
public interface IEepromData {

	/** Reads the block; false when the EEPROM holds none. */
	boolean read();

	/**
	 * True after a successful read; before that, getData has nothing read.
	 */
	boolean hasBeenRead();

	/** The values read. */
	short[] getData();
}
