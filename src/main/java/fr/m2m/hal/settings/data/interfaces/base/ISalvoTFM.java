package fr.m2m.hal.settings.data.interfaces.base;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * TFM salvo.
 */
public interface ISalvoTFM extends ISalvoBase {

    /**
     * Narrowed to the TFM timeslot, which adds the TOF grid indexes into getTof.
     */
    @Override
    ITimeslotTFM getTimeslot(int timeslotIdx);

    boolean isEnabled();

    /** @return true if the emission is decimated (1 emission out of 4) with a +12 dB compensation. */
    boolean isBoostEnabled();

    boolean isFMCEnabled();

    boolean isPCIEnabled();

    /** @return true if the emission and reception TOF are the same grids. */
    boolean isTofERIdentical();

    boolean isEchoDynXEnabled();

    boolean isEchoDynZEnabled();

    boolean isPixelDataEnabled();

    /**
     * Number of TOF points along X in one grid; sets the grid size with getTofYCount.
     */
    int getTofXCount();

    int getTofYCount();

    /**
     * Image width in pixels; with getPixelYCount, gives the number of int16 pixels in one image.
     */
    int getPixelXCount();

    int getPixelYCount();

    /** @return the CIVA TOF: doubles (us), grid after grid, {@code getTofXCount() * getTofYCount()} per grid. */
    ByteBuffer getTof();

    ETfmEnvelopeMode getEnvelopeMode();

    /**
     * Envelope filter coefficients, paired with getEnvelopeMode.
     */
    float[] getEnvelopeFilterCoef();

    /** @return the first image column the TCG applies to. */
    int getTCGFirstColumn();

    /** @return the TCG curves (possibly empty, never null). */
    List<ITCGCurve> getTCGCurves();

    EFilterMode getFilterMode();

    /**
     * Column high-pass filter coefficients, paired with getFilterMode.
     */
    float[] getColummHighPassFilterCoeff();

    /** @return the time step (us) of the TCG curves along the image depth. */
    double getDt();
}
