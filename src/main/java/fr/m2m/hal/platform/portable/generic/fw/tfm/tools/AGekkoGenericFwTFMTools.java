/*
 * Sizes TFM areas on a grid where a row of n TOF points spans 8*(n-1)+1 pixels. It converts
 * per-grid TOF tables from double buffers into short sample indices laid out for firmware, splits
 * a requested digital gain between a scale adjustment and a post-processing gain, and writes both
 * buffer formats to semicolon-separated files. The area methods all end in
 * computeTFMAreaPropertiesInternal, which splits the Z rows into halves A and B that share one
 * row. The conversion methods reuse that split to copy each grid's A rows into the first half of a
 * firmware slot and its B rows into the second half. Limits and gain constants come from the
 * firmware properties given at construction.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.cea.impact.core.utils.SecondDegreResolver;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.tools.AGekkoGenericFwGenericTools;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

public abstract class AGekkoGenericFwTFMTools extends AGekkoGenericFwGenericTools implements IFwTFMTools {

    /**
     * Number of TOF points that a resolution factor of 1.0 stands for; factors scale it, so 0.25
     * asks for 256 points.
     */
    protected static final int REFERENCE_TOF_COUNT = 1024;

    /**
     * Source of the TOF count limit, resolution factors and gain constants; set once in the
     * constructor.
     */
    private final IGekkoFwTFMProperties fwProperties;

    protected AGekkoGenericFwTFMTools(final IGekkoFwTFMProperties fwProperties, final IPlatformTools platformTools) {
        super(platformTools);
        this.fwProperties = fwProperties;

    }

    /**
     * Takes the smallest resolution factor, turns it into a square grid side of floor(sqrt(factor
     * * 1024)) TOF points, and returns the pixel count of that square: 0.25 gives 16 TOF per side,
     * 8*15+1 = 121 pixels per side and 14641 pixels.
     */
    protected int computeTFMPixelCountMin() {

        double tfmResolutionFactorMin = Double.MAX_VALUE;

        for (final Double d : this.fwProperties.getTFMResolutionFactorList()) {
            if (d < tfmResolutionFactorMin) {
                tfmResolutionFactorMin = d;
            }
        }

        final int tofMin = (int) Math.sqrt(tfmResolutionFactorMin * REFERENCE_TOF_COUNT);

        final int pixelMin = getCountOfPixel(tofMin);

        return pixelMin * pixelMin;

    }

    protected IGekkoFwTFMProperties getFwProperties() {
        return this.fwProperties;
    }

    /**
     * Solves x^2 - (width/height) * expectedTofCount = 0, so the larger root sqrt(width/height *
     * expectedTofCount) is the column count that keeps the aspect ratio for that many points:
     * height 10, width 40 and 64 points give sqrt(256) = 16. The result is then capped at
     * expectedTofCount/2 and raised to at least 2, with the cap tested first, so a count of 3
     * returns 1.
     */
    protected static int computeTofXMax(final double height, final double width, final int expectedTofCount) {

        final SecondDegreResolver sdr = new SecondDegreResolver(1.0, 0.0, -(width / height) * expectedTofCount);

        int tofXCount;

        if (sdr.getCountOfRealSolution() == 1) {
            tofXCount = (int) sdr.getX1();
        } else if (sdr.getCountOfRealSolution() == 2) {
            tofXCount = (int) (sdr.getX1() > sdr.getX2() ? sdr.getX1() : sdr.getX2());
        } else {
            // Reached when the equation has no real root, that is when width/height times the
            // count is negative.
            throw new HALInternalException("Can not find count of TOF X !");
        }

        if (tofXCount > (expectedTofCount / 2)) {
            return expectedTofCount / 2;
        }

        if (tofXCount < 2) {
            return 2;
        }

        return tofXCount;
    }

    /**
     * Sizes an area from a resolution factor. The requested count round(factor*1024), capped at
     * the firmware maximum, is halved and laid over half the height, so columns follow the aspect
     * ratio of one half and A rows use the rest of that budget. With factor 0.5, maximum 1024,
     * height 20 and width 40: 512 points, half 256, half height 10, columns sqrt(4*256) = 32, A
     * rows 256/32 = 8, total 16 rows, which the split turns into A = 8 and B = 9.
     */
    public ITFMAreaProperties computeTFMAreaProperties(final double height, final double width,
            final double resolutionFactor) {

        final int tofCountMax = this.getFwProperties().getTFMTofCountMax();

        int expectedTofCount = (int) Math.round(resolutionFactor * REFERENCE_TOF_COUNT);

        if (expectedTofCount > tofCountMax) {
            expectedTofCount = tofCountMax;
        }

        int halfExpectedTofCount = expectedTofCount / 2;

        final double halfHeight = height / 2.0;

        final int tofXCount = computeTofXMax(halfHeight, width, halfExpectedTofCount);

        int tofZaCount = halfExpectedTofCount / tofXCount;

        // An even row count gives B one row more than A, so A must leave room for one more row of
        // columns: tofZa*tofX <= max/2 - tofX is the same as (tofZa+1)*tofX <= max/2. With 8 rows
        // of 32 and max 1024, 256 <= 480 holds and nothing changes; only one row is ever taken
        // off.
        if ((tofZaCount * tofXCount) > ((this.getFwProperties().getTFMTofCountMax() / 2) - tofXCount)) {

            tofZaCount--;
        }

        final int tofZCount = 2 * tofZaCount; // Only an approximate evaluation

        return computeTFMAreaPropertiesInternal(tofXCount, tofZCount, this.getFwProperties().getTFMTofCountMax());

    }

    /**
     * Sizes an area from a pixel step. width/step and height/step pixels become TOF counts rounded
     * up by inverting pixels = 8*(tof-1)+1, so width 40 with step 0.5 gives 80 pixels and
     * ceil(79/8 + 1) = 11 TOF, hence 81 pixels. If the resulting image has fewer pixels than
     * computeTFMPixelCountMin, the minimum pixel count is split by aspect ratio instead.
     */
    public ITFMAreaProperties computeTFMAreaOptimizedProperties(final double height, final double width,
            final double step) {

        final int tfmPixelCountMin = computeTFMPixelCountMin();

        double pixelXCountExpected = width / step;
        double pixelZCountExpected = height / step;

        int tofXCount = (int) Math.ceil(((pixelXCountExpected - 1) / 8) + 1);
        int tofZCount = (int) Math.ceil(((pixelZCountExpected - 1) / 8) + 1);

        ITFMAreaProperties area = computeTFMAreaPropertiesInternal(tofXCount, tofZCount,
                this.getFwProperties().getTFMTofCountMax());

        if ((area.getPixelX() * area.getPixelZ()) < tfmPixelCountMin) {

            // Area too small: recompute from the minimal pixel count
            double pixelXMin = computeTofXMax(height, width, tfmPixelCountMin);
            // computeTofXMax is applied to pixel counts here: it gives the aspect-ratio column
            // count for that many pixels, clamped to [2, count/2], and the rows take the rest of
            // the minimum.
            double pixelZMin = tfmPixelCountMin / pixelXMin;

            // Adding 1.5 before truncation rounds (pixels-1)/8 + 1 to the nearest integer rather
            // than up as in the first pass.
            tofXCount = (int) (((pixelXMin - 1) / 8) + 1.5);
            tofZCount = (int) (((pixelZMin - 1) / 8) + 1.5);

            area = computeTFMAreaPropertiesInternal(tofXCount, tofZCount, this.getFwProperties().getTFMTofCountMax());
        }

        return area;
    }

    /**
     * Neighbouring TOF points are 8 pixels apart and both ends are pixels, so 11 TOF give 81
     * pixels.
     */
    protected static int getCountOfPixel(final int countOfTof) {
        return (8 * (countOfTof - 1)) + 1;
    }

    /**
     * Inverse of getCountOfPixel, rounding down by integer division: 81 and 88 pixels both give 11
     * TOF.
     */
    protected static int getCountOfTof(final int countOfPixel) {
        return ((countOfPixel - 1) / 8) + 1;
    }

    /**
     * Treats countOfTof as a square grid of floor(sqrt) points per side: 100 gives 10, then 73
     * pixels per side and 5329 pixels, and 120 also rounds down to 10 per side.
     */
    public int getCountOfPixelForImage(final int countOfTof) {

        final int tofX = (int) Math.sqrt(countOfTof);

        final int pixelX = (8 * (tofX - 1)) + 1;

        return pixelX * pixelX;

    }

    /**
     * Splits countOfTofZ rows into halves A and B that overlap by one row, so tofZa + tofZb - 1 =
     * countOfTofZ and pixelZ equals getCountOfPixel(countOfTofZ). Odd 7 gives 4 and 4 (25 + 25 - 1
     * = 49 pixels); even 8 gives 4 and 5 (25 + 33 - 1 = 57 pixels).
     */
    public static ITFMAreaPropertiesInternal computeTFMAreaPropertiesInternal(final int countOfTofX,
            final int countOfTofZ, final int countOfTofMax) {

        int tofZa;
        int tofZb;

        if ((countOfTofZ % 2) != 0) {
            tofZb = tofZa = (countOfTofZ + 1) / 2;
        } else {
            tofZa = countOfTofZ / 2;
            tofZb = tofZa + 1;
        }

        final int pixelZa = getCountOfPixel(tofZa);
        final int pixelZb = getCountOfPixel(tofZb);

        final int pixelX = getCountOfPixel(countOfTofX);
        // One pixel row is subtracted because the shared TOF row puts a pixel row into both
        // halves.
        final int pixelZ = (pixelZa + pixelZb) - 1;

        return new TFMAreaPropertiesInternal(countOfTofX, countOfTofZ, pixelX, pixelZ, tofZa, tofZb, pixelZa, pixelZb,
                countOfTofMax);
    }

    /**
     * The output holds one region of tofGridCountMax slots of tofPerGridCountMax shorts, or two
     * regions (E first, then R) when emission and reception TOF differ; each slot keeps A in its
     * first half and B in its second. The input is read as doubles from index 0 in its own byte
     * order, and the result is in native order with position 0 and limit at capacity.
     */
    @Override
    public ByteBuffer convertCivaTofToFWTof(final ByteBuffer civaTof, final int tofGridCountMax,
            final int tofPerGridCountMax, final ISalvoTFM salvo) {

        // clear() resets position to 0 and limit to capacity, so the double view covers the whole
        // input whatever was read before.
        civaTof.clear();
        final DoubleBuffer civaDoubleTof = civaTof.asDoubleBuffer();

        // Size in bytes of one region, at two bytes per short.
        final int fwTofSize = (tofGridCountMax * tofPerGridCountMax) * 2;

        // Allocate twice the size when E and R TOF differ
        final ByteBuffer fwTof = ByteBuffer.allocate(salvo.isTofERIdentical() ? fwTofSize : (2 * fwTofSize));
        // Order must be set before asShortBuffer, since each view takes the order in force when it
        // is created.
        fwTof.order(ByteOrder.nativeOrder());
        while (fwTof.hasRemaining())
            fwTof.put((byte) 0);

        // The fill loop left the position at the end; limit and position now frame the first
        // region, so the view made next starts at byte 0 and spans exactly one region.
        fwTof.limit(fwTofSize);
        fwTof.position(0);
        ShortBuffer fwShortTof = fwTof.asShortBuffer();

        //
        // Fill FW TOF memory for E
        if (!salvo.isTofERIdentical()) {
            convertCivaTofToFWTofE(fwShortTof, civaDoubleTof, tofPerGridCountMax, salvo);
            // Move the frame to the second region before making the R view, whose index 0 is then
            // byte fwTofSize.
            fwTof.limit(2 * fwTofSize);
            fwTof.position(fwTofSize);
            fwShortTof = fwTof.asShortBuffer();
        }

        //
        // Fill FW TOF memory for R
        convertCivaTofToFWTofR(fwShortTof, civaDoubleTof, tofPerGridCountMax, salvo);

        // Do a rewind for future read
        fwTof.clear();

        return fwTof;
    }

    /**
     * Writes emission TOF once per emission grid index, the first timeslot using it deciding;
     * later timeslots with that index are skipped. With 32 columns, 16 rows and 1024 shorts per
     * slot, grid 2 gets 8*32 = 256 A values from double 1024 at short 2048, then 9*32 = 288 B
     * values from double 1024 + 7*32 = 1248 at short 2560.
     */
    protected void convertCivaTofToFWTofE(final ShortBuffer fwShortTof, final DoubleBuffer civaDoubleTof,
            final int tofPerGridCountMax, final ISalvoTFM salvo) {

        // Each slot is halved into A and B, so its size must be even.
        if ((tofPerGridCountMax % 2) != 0) {
            throw new HALInternalException("Invalid TOF count max (must be %2)");
        }

        final double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();

        final int tofXCount = salvo.getTofXCount();

        // The salvo's Y count serves as the Z row count of the area.
        final int tofZCount = salvo.getTofYCount();

        final int tofPerGridCount = tofXCount * tofZCount;

        final Set<Integer> processedGridIndices = new HashSet<>();

        final int timeslotCount = salvo.getTimeslotCount();

        for (int timeslotIndex = 0; timeslotIndex < timeslotCount; timeslotIndex++) {

            final ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIndex);

            final int gridIndex = timeslot.getEmissionTofGridIndex();

            if (!processedGridIndices.contains(gridIndex)) {

                final ITFMAreaPropertiesInternal areaPropertiesInternal = computeTFMAreaPropertiesInternal(tofXCount,
                        tofZCount, this.getFwProperties().getTFMTofCountMax());

                // A & B for E

                fwShortTof.position(gridIndex * tofPerGridCountMax);
                civaDoubleTof.position(gridIndex * tofPerGridCount);

                putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, areaPropertiesInternal.getTofZa() * areaPropertiesInternal.getTofX());

                fwShortTof.position((gridIndex * tofPerGridCountMax) + (tofPerGridCountMax / 2));
                // B starts on the last A row (tofZa - 1), which both halves share, so that row is
                // copied twice.
                civaDoubleTof.position((gridIndex * tofPerGridCount) + ((areaPropertiesInternal.getTofZa() - 1) * areaPropertiesInternal.getTofX()));

                putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, areaPropertiesInternal.getTofZb() * areaPropertiesInternal.getTofX());

                processedGridIndices.add(gridIndex);

            }

        }

    }

    /**
     * Writes reception TOF once per distinct reception channel in timeslot order; the first
     * timeslot listing a channel fixes its grid index and reception delay. The firmware slot comes
     * from the transducer's channel mapping, not the grid index, and the delay is added to each
     * positive TOF before conversion. A, B and the shared row are laid out as in
     * convertCivaTofToFWTofE.
     */
    protected void convertCivaTofToFWTofR(final ShortBuffer fwShortTof, final DoubleBuffer civaDoubleTof,
            final int tofPerGridCountMax, final ISalvoTFM salvo) {

        if ((tofPerGridCountMax % 2) != 0) {
            throw new HALInternalException("Invalid TOF count max (must be %2)");
        }

        final double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();

        final int tofXCount = salvo.getTofXCount();

        final int tofZCount = salvo.getTofYCount();

        final int tofPerGridCount = tofXCount * tofZCount;

        final Set<Integer> processedChannels = new HashSet<>();

        for (int timeslotIndex = 0; timeslotIndex < salvo.getTimeslotCount(); timeslotIndex++) {

            final ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIndex);

            for (final Integer activeChannel : timeslot.getReceptionActiveChannels()) {

                final int channel = activeChannel;

                if (!processedChannels.contains(channel)) {

                    final ITFMAreaPropertiesInternal areaPropertiesInternal = computeTFMAreaPropertiesInternal(tofXCount,
                            tofZCount, this.getFwProperties().getTFMTofCountMax());

                    // A & B for R

                    fwShortTof.position(salvo.getTransducerReception().getChannelMapping(channel) * tofPerGridCountMax);

                    // Reuse reception grid index (may be different from timeslot index)
                    civaDoubleTof.position(timeslot.getReceptionTofGridIndex(channel) * tofPerGridCount);

                    putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, areaPropertiesInternal.getTofZa() * areaPropertiesInternal.getTofX(),
                            timeslot.getReceptionDelay(channel));

                    fwShortTof.position((salvo.getTransducerReception().getChannelMapping(channel) * tofPerGridCountMax) + (tofPerGridCountMax / 2));

                    // Reuse reception grid index (may be different from timeslot index)
                    civaDoubleTof.position(
                            (timeslot.getReceptionTofGridIndex(channel) * tofPerGridCount) + ((areaPropertiesInternal.getTofZa() - 1) * areaPropertiesInternal.getTofX()));

                    putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, areaPropertiesInternal.getTofZb() * areaPropertiesInternal.getTofX(),
                            timeslot.getReceptionDelay(channel));

                    processedChannels.add(channel);
                }

            }

        }

    }

    /**
     * Variant with no offset, used for emission.
     */
    protected static void putFwTof(final double samplingFrequency, final ShortBuffer fwShortTof,
            final DoubleBuffer civaDoubleTof, final int tofCount) {
        putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, tofCount, 0);

    }

    /**
     * Reads tofCount doubles and writes tofCount shorts from both buffers' current positions,
     * advancing them, so callers set positions first. A positive TOF becomes (tof + tofOffset) *
     * samplingFrequency rounded half up: at 100e6 Hz, tof 1.237e-6 gives 123.7 + 0.5, truncated to
     * 124. Zero or negative TOF becomes -1, and the offset never turns it positive because the
     * sign test uses the raw value.
     */
    protected static void putFwTof(final double samplingFrequency, final ShortBuffer fwShortTof,
            final DoubleBuffer civaDoubleTof, final int tofCount, final double tofOffset) {

        for (int tofIndex = 0; tofIndex < tofCount; tofIndex++) {
            final double tof = civaDoubleTof.get();

            final short echoNumber;

            if (tof > 0.0) {
                echoNumber = (short) (((tof + tofOffset) * samplingFrequency) + 0.5);
            } else {
                echoNumber = -1;
            }

            fwShortTof.put(echoNumber);

        }

    }

    /**
     * Total consign is gain1 + gain2 + firmware offset, plus 12 when boost is on. Scale adjustment
     * can absorb up to 20*log10(maxScale/0dBScale) dB and post-processing takes the rest: with a
     * ratio of 10 (20 dB), consign 15 gives scale 15 and post 0, consign 30 gives scale 20 and
     * post 10, and a consign of 0 or less stays in post with scale 0. In PCI mode scale sits 2 dB
     * under its maximum and post holds only the boost.
     */
    @Override
    public TFMDigitalGains computeTFMDigitalGains(final double digitalGain1, final double digitalGain2,
            final boolean boostEnabled, final boolean isPCI) {

        final double digitalGainOffset = this.getFwProperties().getTFMGainNum1Offset();
        final double digitalBoostGain = boostEnabled ? 12.0 : 0;

        final double digitalGainConsign = digitalGain1 + digitalGain2 + digitalGainOffset + digitalBoostGain;

        double scaleAdjustdB = 0;
        double postProcessingGain = digitalGainConsign;

        // The cast makes the division floating point even if the properties return integers.
        final double scaleAdjustMaxdB = 20.0 * Math.log10(
                (double) this.getFwProperties().getTFMDataScaleFactorMaxValue() / this.getFwProperties().getTFMDataScaleFactor0dBValue());

        if (isPCI) {
            scaleAdjustdB = scaleAdjustMaxdB - 2.0;
            postProcessingGain = boostEnabled ? 12.0 : 0;

        } else {
            if (digitalGainConsign > 0.0) {
                if (digitalGainConsign <= scaleAdjustMaxdB) {
                    scaleAdjustdB += digitalGainConsign;
                    postProcessingGain = 0.0;
                } else {
                    scaleAdjustdB += scaleAdjustMaxdB;
                    postProcessingGain = digitalGainConsign - scaleAdjustMaxdB;
                }
            }

        }
        return new TFMDigitalGains(postProcessingGain, scaleAdjustdB);

    }

    /**
     * Writes one block per grid while doubles remain: a grid header, then tofX*tofZ values with at
     * most two fraction digits, a line break after every tofX values, and a blank line. Reading
     * starts at index 0 after the rewind; the remaining doubles must make whole grids, or get()
     * throws BufferUnderflowException. IOException is rethrown wrapped in RuntimeException.
     */
    @Override
    public void exportCivaTofToCSV(final File csvFile, final ByteBuffer civaTof, final ISalvoTFM salvo) {

        final DecimalFormat fmt = new DecimalFormat("0.##");

        try (FileWriter fw = new FileWriter(csvFile)) {

            final int tofXCount = salvo.getTofXCount();
            final int tofZCount = salvo.getTofYCount();

            final int tofPerGridCount = tofXCount * tofZCount;

            civaTof.rewind();
            final DoubleBuffer dBuff = civaTof.asDoubleBuffer();
            int x;
            int tofGridIndex = 0;

            while (dBuff.hasRemaining()) {

                fw.write("Grid #:;" + (tofGridIndex++) + "\n");

                x = 0;

                for (int tofIndex = 0; tofIndex < tofPerGridCount; tofIndex++) {

                    final double tof = dBuff.get();

                    fw.write("" + fmt.format(tof) + ";");

                    if (++x >= tofXCount) {
                        x = 0;
                        fw.write("\n");
                    }

                }
                fw.write("\n");
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads shorts from fwTof's current position, which is 0 for a buffer returned by
     * convertCivaTofToFWTof, and writes tofGridCountMax blocks per region (one region, or E then
     * R): each slot's A half, then its B half, each wrapped every tofX values, including entries
     * the conversion left at 0.
     */
    @Override
    public void exportFwTofToCSV(final File csvFile, final ByteBuffer fwTof, final int tofGridCountMax,
            final int tofPerGridCountMax, final ISalvoTFM salvo) {

        try (FileWriter fw = new FileWriter(csvFile)) {

            final int tofXCount = salvo.getTofXCount();

            final ShortBuffer shortBuff = fwTof.asShortBuffer();
            int x;
            int val;

            final int tofSetCount = (salvo.isTofERIdentical() ? 1 : 2);

            for (int tofSet = 0; tofSet < tofSetCount; tofSet++) {

                for (int gridIndex = 0; gridIndex < tofGridCountMax; gridIndex++) {

                    fw.write("Channel #:;" + gridIndex + "\n");

                    x = 0;

                    for (int tofIndex = 0; tofIndex < (tofPerGridCountMax / 2); tofIndex++) {

                        // The short is sign-extended to int and the mask clears only bit 31, so
                        // the -1 marker prints as 2147483647 and non-negative values print
                        // unchanged.
                        val = shortBuff.get() & 0x7FFFFFFF;

                        fw.write("" + val + ";");

                        if (++x >= tofXCount) {
                            x = 0;
                            fw.write("\n");
                        }

                    }
                    fw.write("\n");

                    int tofIndex = tofPerGridCountMax / 2;
                    int xSecond = 0;
                    for (; tofIndex < tofPerGridCountMax; tofIndex++) {

                        val = shortBuff.get() & 0x7FFFFFFF;

                        fw.write("" + val + ";");

                        if (++xSecond >= tofXCount) {
                            xSecond = 0;
                            fw.write("\n");
                        }

                    }
                    fw.write("\n");

                }

            }

        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

    }

}
