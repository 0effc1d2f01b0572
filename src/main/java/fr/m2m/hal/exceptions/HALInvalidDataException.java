package fr.m2m.hal.exceptions;

import java.io.File;

/** A data file that cannot be read as frames. */
public class HALInvalidDataException extends HALException {

    /**
     * The file is shown through File.toString, so the path appears as it was given.
     */
    public HALInvalidDataException(File dataFile) {
        super("Invalid data file <" + dataFile + ">");
    }

    public HALInvalidDataException(File dataFile, Throwable cause) {
        super("Invalid data file <" + dataFile + ">", cause);
    }
}
