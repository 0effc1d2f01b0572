package fr.m2m.hal.exceptions;

/** An operation that this platform or firmware does not support. */
public class HALUnsupportedOperationException extends HALException {

    /**
     * Generic message for when the caller gives none.
     */
    public HALUnsupportedOperationException() {
        super("Unsupported operation");
    }

    public HALUnsupportedOperationException(String message) {
        super(message);
    }
}
