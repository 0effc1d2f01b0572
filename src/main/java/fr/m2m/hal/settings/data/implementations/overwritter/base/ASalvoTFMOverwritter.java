/*
 * Extends the base salvo wrapper to TFM salvos, forwarding the enable flags, TOF and pixel counts,
 * the TOF buffer, envelope and TCG settings and the column filter to the source kept by the base
 * class. As with the other wrappers, a subclass overrides only what it changes, and every other
 * call reads the source at the time of the call.
 */
package fr.m2m.hal.settings.data.implementations.overwritter.base;

import fr.m2m.hal.settings.data.interfaces.base.EFilterMode;
import fr.m2m.hal.settings.data.interfaces.base.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Delegating wrapper of a TFM salvo: subclasses override the getters they change.
 */
public abstract class ASalvoTFMOverwritter extends ASalvoBaseOverwritter<ISalvoTFM> implements ISalvoTFM {

    /**
     * @param source the wrapped salvo.
     */
    protected ASalvoTFMOverwritter(ISalvoTFM source) {
        super(source);
    }

    /**
     * Covariant override: calls the source's ISalvoTFM getTimeslot so the result is an
     * ITimeslotTFM, with the same index passed through unchanged.
     */
    @Override
    public ITimeslotTFM getTimeslot(int timeslotIdx) {
        return getSource().getTimeslot(timeslotIdx);
    }

    @Override
    public boolean isEnabled() {
        return getSource().isEnabled();
    }

    @Override
    public boolean isBoostEnabled() {
        return getSource().isBoostEnabled();
    }

    @Override
    public boolean isFMCEnabled() {
        return getSource().isFMCEnabled();
    }

    @Override
    public boolean isPCIEnabled() {
        return getSource().isPCIEnabled();
    }

    @Override
    public boolean isTofERIdentical() {
        return getSource().isTofERIdentical();
    }

    @Override
    public boolean isEchoDynXEnabled() {
        return getSource().isEchoDynXEnabled();
    }

    @Override
    public boolean isEchoDynZEnabled() {
        return getSource().isEchoDynZEnabled();
    }

    @Override
    public boolean isPixelDataEnabled() {
        return getSource().isPixelDataEnabled();
    }

    /**
     * Each count is forwarded on its own, so overriding a count does not change the buffer
     * returned by getTof.
     */
    @Override
    public int getTofXCount() {
        return getSource().getTofXCount();
    }

    @Override
    public int getTofYCount() {
        return getSource().getTofYCount();
    }

    @Override
    public int getPixelXCount() {
        return getSource().getPixelXCount();
    }

    @Override
    public int getPixelYCount() {
        return getSource().getPixelYCount();
    }

    @Override
    public ByteBuffer getTof() {
        // Returns whatever buffer the source returns, without duplicating it. If the source hands
        // out one shared buffer, a reader that moves its position or limit changes what the next
        // reader sees.
        return getSource().getTof();
    }

    @Override
    public ETfmEnvelopeMode getEnvelopeMode() {
        return getSource().getEnvelopeMode();
    }

    @Override
    public float[] getEnvelopeFilterCoef() {
        // This array and the one from getColummHighPassFilterCoeff pass through without a copy.
        return getSource().getEnvelopeFilterCoef();
    }

    @Override
    public int getTCGFirstColumn() {
        return getSource().getTCGFirstColumn();
    }

    @Override
    public List<ITCGCurve> getTCGCurves() {
        return getSource().getTCGCurves();
    }

    @Override
    public EFilterMode getFilterMode() {
        return getSource().getFilterMode();
    }

    @Override
    public float[] getColummHighPassFilterCoeff() {
        return getSource().getColummHighPassFilterCoeff();
    }

    @Override
    public double getDt() {
        return getSource().getDt();
    }
}
