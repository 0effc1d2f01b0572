package fr.m2m.hal.exceptions;

/** Failure while exporting the settings (the message names the export file). */
public class HALExportSettingsException extends HALException {

    /**
     * Always wraps a cause. There is no message-only constructor.
     */
    public HALExportSettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
