/*
 * Unchecked base of the HAL exceptions; its constructors pass a message, a message with a cause,
 * or only a cause on to RuntimeException.
 */
package fr.m2m.hal.exceptions;

/** Base of the HAL's unchecked exceptions. */
public class HALException extends RuntimeException {

    public HALException(String message) {
        super(message);
    }

    public HALException(String message, Throwable cause) {
        super(message, cause);
    }

    public HALException(Throwable cause) {
        super(cause);
    }
}
