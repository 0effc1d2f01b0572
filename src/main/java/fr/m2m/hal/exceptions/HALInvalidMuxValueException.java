package fr.m2m.hal.exceptions;

/** A MUX channel configuration that the hardware cannot take. */
public class HALInvalidMuxValueException extends HALException {

    /**
     * The message is passed through unchanged.
     */
    public HALInvalidMuxValueException(String message) {
        super(message);
    }
}
