package fr.m2m.hal.exceptions;

/** A value (setting, parameter, argument) that the HAL or the hardware cannot take. */
public class HALInvalidValueException extends HALException {

    /** The only one-argument constructor with a reference parameter (callers pass a literal null). */
    public HALInvalidValueException(String message) {
        super(message);
    }

    /**
     * These overloads all print "Invalid value for <name>: value". A null String value prints as
     * "null".
     */
    public HALInvalidValueException(String name, String value) {
        super("Invalid value for <" + name + ">: " + value);
    }

    public HALInvalidValueException(String name, int value) {
        super("Invalid value for <" + name + ">: " + value);
    }

    public HALInvalidValueException(String name, double value) {
        super("Invalid value for <" + name + ">: " + value);
    }

    /**
     * The cause's message is appended in brackets only when both the cause and its message are
     * non-null.
     */
    public HALInvalidValueException(String name, int value, Throwable cause) {
        super("Invalid value for <" + name + ">: " + value
                + (cause != null && cause.getMessage() != null ? " (" + cause.getMessage() + ")" : ""), cause);
    }
}
