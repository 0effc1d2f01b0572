package fr.m2m.hal.exceptions;

/** The device's flash / EEPROM could not be read (calibration initialization failed). */
public class HALFlashAccessException extends HALException {

    /**
     * Fixed message, and no cause is kept.
     */
    public HALFlashAccessException() {
        super("Fail to access the device flash !");
    }
}
