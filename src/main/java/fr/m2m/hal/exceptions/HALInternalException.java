package fr.m2m.hal.exceptions;

/** Internal failure of the HAL (bad file, failed native call, broken invariant). */
public class HALInternalException extends HALException {

    public HALInternalException(String message) {
        super(message);
    }

    public HALInternalException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString, as with RuntimeException(Throwable).
     */
    public HALInternalException(Throwable cause) {
        super(cause);
    }
}
