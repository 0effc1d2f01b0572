package fr.m2m.hal.exceptions;

/** The settings describe a frame larger than the firmware can produce. */
public class HALTooManyData extends HALSettingsGeneratorDataInvalidException {

    private static final long serialVersionUID = 1L;

    private final int frameSize;
    private final int frameSizeMax;

    public HALTooManyData(int frameSize, int frameSizeMax) {
        super("Too many data: frame size " + frameSize + " B, maximum " + frameSizeMax + " B");
        this.frameSize = frameSize;
        this.frameSizeMax = frameSizeMax;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public int getFrameSizeMax() {
        return frameSizeMax;
    }
}
