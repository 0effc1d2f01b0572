/*
 * Holds an area's TOF and pixel counts per axis together with the TOF limit they are checked
 * against; all values are fixed at construction.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;

public class TFMAreaProperties implements ITFMAreaProperties {

    private final int tofX;
    private final int tofZ;

    private final int pixelX;
    private final int pixelZ;

    /**
     * Protected so the subclass's own validity check can read the limit.
     */
    protected final int countOfTofMax;

    public TFMAreaProperties(final int tofX, final int tofZ, final int pixelX, final int pixelZ,
            final int countOfTofMax) {
        this.tofX = tofX;
        this.tofZ = tofZ;

        this.pixelX = pixelX;
        this.pixelZ = pixelZ;
        this.countOfTofMax = countOfTofMax;
    }

    @Override
    public int getTofX() {
        return this.tofX;
    }

    public int getTofZ() {
        return this.tofZ;
    }

    @Override
    public int getPixelX() {
        return this.pixelX;
    }

    @Override
    public int getPixelZ() {
        return this.pixelZ;
    }

    /**
     * Valid when both axes have at least 2 TOF and tofX * tofZ fits within countOfTofMax.
     */
    public boolean isValid() {
        final int tofCount = getTofX() * getTofZ();

        return (this.tofX >= 2) && (this.tofZ >= 2) && (tofCount <= this.countOfTofMax);

    }

}
