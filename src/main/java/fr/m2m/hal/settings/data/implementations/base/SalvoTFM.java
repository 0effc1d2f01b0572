/*
 * TFM salvo settings that extend the common ASalvoBase part with several additions: timeslots,
 * feature switches, TOF and pixel grid sizes, a raw TOF buffer, envelope and column filter
 * coefficients, and TCG curves. Callers fill the public fields, then readers pull them through the
 * getters, which hand out the same arrays, buffer and list that the fields hold.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.EFilterMode;
import fr.m2m.hal.settings.data.interfaces.base.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * TFM salvo.
 */
public class SalvoTFM extends ASalvoBase implements ISalvoTFM {

    /** Timeslots, to be filled. */
    public final ITimeslotTFM[] timeslots;

    /**
     * Enabled, TOF emission/reception identity and pixel data default to true; the other switches
     * default to false.
     */
    public boolean isEnabled = true;
    public boolean isBoostEnabled;
    public boolean isFMCEnabled;
    public boolean isPCIEnabled;
    public boolean isTOFERIdentical = true;
    public boolean isEchoDynXEnabled;
    public boolean isEchoDynZEnabled;
    public boolean isPixelDataEnabled = true;

    public int tofXCount;
    public int tofYCount;
    public int pixelXCount;
    public int pixelYCount;

    /** CIVA TOF: doubles (us), grid after grid. */
    public ByteBuffer tof;

    public ETfmEnvelopeMode envelopeMode = ETfmEnvelopeMode.OFF;
    /**
     * The coefficient arrays start empty rather than null, so readers can iterate them without a
     * null check; the same holds for columnHighPassFilterCoeff below.
     */
    public float[] envelopeFilterCoef = new float[0];
    public int tcgFirstColumn;
    /**
     * The list is final and starts empty; callers add curves to it, and getTCGCurves returns this
     * same list.
     */
    public final List<ITCGCurve> tcgCurves = new ArrayList<>();
    public EFilterMode filterMode = EFilterMode.OFF;
    public float[] columnHighPassFilterCoeff = new float[0];
    /** Time step (us) of the TCG along the image depth. */
    public double dt = 0.01;

    /**
     * @param timeslotCount count of timeslots.
     */
    public SalvoTFM(int timeslotCount) {
        // Each slot stays null until assigned, and this length is what getTimeslotCount reports.
        this.timeslots = new ITimeslotTFM[timeslotCount];
    }

    @Override
    public int getTimeslotCount() {
        return timeslots.length;
    }

    @Override
    public ITimeslotTFM getTimeslot(int timeslotIdx) {
        // An index outside 0..count-1 throws ArrayIndexOutOfBoundsException.
        return timeslots[timeslotIdx];
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public boolean isBoostEnabled() {
        return isBoostEnabled;
    }

    @Override
    public boolean isFMCEnabled() {
        return isFMCEnabled;
    }

    @Override
    public boolean isPCIEnabled() {
        return isPCIEnabled;
    }

    @Override
    public boolean isTofERIdentical() {
        return isTOFERIdentical;
    }

    @Override
    public boolean isEchoDynXEnabled() {
        return isEchoDynXEnabled;
    }

    @Override
    public boolean isEchoDynZEnabled() {
        return isEchoDynZEnabled;
    }

    @Override
    public boolean isPixelDataEnabled() {
        return isPixelDataEnabled;
    }

    @Override
    public int getTofXCount() {
        return tofXCount;
    }

    @Override
    public int getTofYCount() {
        return tofYCount;
    }

    @Override
    public int getPixelXCount() {
        return pixelXCount;
    }

    @Override
    public int getPixelYCount() {
        return pixelYCount;
    }

    @Override
    public ByteBuffer getTof() {
        // Returns the buffer itself, so its position and limit are shared with every reader; the
        // value is null until set.
        return tof;
    }

    @Override
    public ETfmEnvelopeMode getEnvelopeMode() {
        return envelopeMode;
    }

    @Override
    public float[] getEnvelopeFilterCoef() {
        // Returns the array itself, so writes to its elements change the stored settings.
        return envelopeFilterCoef;
    }

    @Override
    public int getTCGFirstColumn() {
        return tcgFirstColumn;
    }

    @Override
    public List<ITCGCurve> getTCGCurves() {
        return tcgCurves;
    }

    @Override
    public EFilterMode getFilterMode() {
        return filterMode;
    }

    @Override
    public float[] getColummHighPassFilterCoeff() {
        return columnHighPassFilterCoeff;
    }

    @Override
    public double getDt() {
        return dt;
    }
}
