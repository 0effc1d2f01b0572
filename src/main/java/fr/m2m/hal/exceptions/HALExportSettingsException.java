package fr.m2m.hal.exceptions;

/** Failure while exporting the settings (the message names the export file). */
public class HALExportSettingsException extends HALException {

    private static final long serialVersionUID = 1L;

    public HALExportSettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
