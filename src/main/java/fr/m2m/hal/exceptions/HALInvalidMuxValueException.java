package fr.m2m.hal.exceptions;

/** A MUX channel configuration that the hardware cannot take. */
public class HALInvalidMuxValueException extends HALException {

    private static final long serialVersionUID = 1L;

    public HALInvalidMuxValueException(String message) {
        super(message);
    }
}
