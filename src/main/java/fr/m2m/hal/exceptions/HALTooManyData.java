package fr.m2m.hal.exceptions;

/** The settings describe a frame larger than the firmware can produce. */
public class HALTooManyData extends HALSettingsGeneratorDataInvalidException {

    /**
     * Both sizes are in bytes, for example "frame size 70000 B, maximum 65536 B".
     */
    public HALTooManyData(int frameSize, int frameSizeMax) {
        super("Too many data: frame size " + frameSize + " B, maximum " + frameSizeMax + " B");
    }
}
