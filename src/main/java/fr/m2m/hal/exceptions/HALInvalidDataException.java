package fr.m2m.hal.exceptions;

import java.io.File;

/** A data file that cannot be read as frames. */
public class HALInvalidDataException extends HALException {

    private static final long serialVersionUID = 1L;

    private final File dataFile;

    public HALInvalidDataException(File dataFile) {
        super("Invalid data file <" + dataFile + ">");
        this.dataFile = dataFile;
    }

    public HALInvalidDataException(File dataFile, Throwable cause) {
        super("Invalid data file <" + dataFile + ">", cause);
        this.dataFile = dataFile;
    }

    public File getDataFile() {
        return dataFile;
    }
}
