/*
 * Adds to an area the split of Z rows into halves A and B, as built by
 * computeTFMAreaPropertiesInternal, and replaces the validity check with per-half limits.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

public class TFMAreaPropertiesInternal extends TFMAreaProperties implements ITFMAreaPropertiesInternal {

    public TFMAreaPropertiesInternal(final int tofX, final int tofZ, final int pixelX, final int pixelZ,
            final int tofZa, final int tofZb, final int pixelZa, final int pixelZb, final int countOfTofMax) {

        super(tofX, tofZ, pixelX, pixelZ, countOfTofMax);

        this.tofZa = tofZa;
        this.tofZb = tofZb;

        this.pixelZa = pixelZa;
        this.pixelZb = pixelZb;

    }

    private final int tofZa;
    private final int tofZb;

    private final int pixelZa;
    private final int pixelZb;

    @Override
    public int getTofZa() {
        return this.tofZa;
    }

    @Override
    public int getTofZb() {
        return this.tofZb;
    }

    @Override
    public int getPixelZa() {
        return this.pixelZa;
    }

    @Override
    public int getPixelZb() {
        return this.pixelZb;
    }

    /**
     * The total counts tofX * (tofZa + tofZb), so the shared row is counted twice, and each half
     * must fit in half of countOfTofMax, as a firmware slot is split in two. pixelZa >= 1 needs
     * tofZa >= 1 and pixelZb >= 2 needs tofZb >= 2, since pixels = 8*(tof-1)+1. For tofX 32, Za 8,
     * Zb 9 and max 1024: 544 in total and 256 and 288 per half, all within limits.
     */
    @Override
    public boolean isValid() {

        final int tofCount = getTofX() * (getTofZa() + getTofZb());
        final int tofCountA = getTofX() * getTofZa();
        final int tofCountB = getTofX() * getTofZb();

        final int tofCountMaxAorB = this.countOfTofMax / 2;

        return (getTofX() >= 2) && (getPixelZa() >= 1) && (getPixelZb() >= 2)

                && (tofCount <= this.countOfTofMax)

                && (tofCountA <= tofCountMaxAorB) && (tofCountB <= tofCountMaxAorB);

    }

    /**
     * One-line dump that starts with a space and lists the counts plus derived A and B TOF totals
     * and the image pixel count.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        sb.append(" countOfTofMax=");
        sb.append(this.countOfTofMax);
        sb.append(" tofX=");
        sb.append(getTofX());
        sb.append(" tofZ=");
        sb.append(getTofZ());
        sb.append(" tofZa=");
        sb.append(this.tofZa);
        sb.append(" tofZb=");
        sb.append(this.tofZb);

        sb.append(" tofA=");
        sb.append(this.tofZa * getTofX());
        sb.append(" tofB=");
        sb.append(this.tofZb * getTofX());

        sb.append(" pixelX=");
        sb.append(getPixelX());
        sb.append(" pixelZ=");
        sb.append(getPixelZ());
        sb.append(" pixelZa=");
        sb.append(this.pixelZa);
        sb.append(" pixelZb=");
        sb.append(this.pixelZb);

        sb.append(" pixel=");
        sb.append(getPixelZ() * getPixelX());

        return sb.toString();
    }
}
