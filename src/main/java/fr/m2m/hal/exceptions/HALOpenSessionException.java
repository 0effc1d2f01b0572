package fr.m2m.hal.exceptions;

/** The device session could not be opened. */
public class HALOpenSessionException extends HALException {

    /**
     * Fixed message, and no cause is kept.
     */
    public HALOpenSessionException() {
        super("Fail to open the device session !");
    }
}
