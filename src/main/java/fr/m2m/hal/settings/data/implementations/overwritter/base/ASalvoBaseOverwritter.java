/*
 * Forwards each ISalvoBase getter to a wrapped salvo, so a subclass overrides only the values it
 * changes. Calls that are not overridden read the source live and return its objects and arrays
 * without copying. The type parameter keeps the source at its concrete salvo interface, which lets
 * the standard and TFM subclasses reach their extra getters through getSource without a cast.
 */
package fr.m2m.hal.settings.data.implementations.overwritter.base;

import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

/**
 * Delegating wrapper of the common part of a salvo: subclasses override the getters they change.
 *
 * @param <S> the wrapped salvo type.
 */
public abstract class ASalvoBaseOverwritter<S extends ISalvoBase> implements ISalvoBase {

    /**
     * Final and set only by the constructor, so the wrapper stays bound to one salvo for its whole
     * life.
     */
    private final S source;

    /**
     * @param source the wrapped salvo.
     */
    protected ASalvoBaseOverwritter(S source) {
        this.source = source;
    }

    /** @return the wrapped salvo. */
    protected S getSource() {
        // Subclasses call this to delegate the getters of their richer salvo type, since the field
        // itself is private.
        return source;
    }

    @Override
    public ITransducerEmission getTransducerEmission() {
        return source.getTransducerEmission();
    }

    @Override
    public ITransducerReception getTransducerReception() {
        return source.getTransducerReception();
    }

    @Override
    public int getTimeslotCount() {
        return source.getTimeslotCount();
    }

    @Override
    public ITimeslotBase getTimeslot(int timeslotIdx) {
        // The index is passed through unchanged; the valid range and the result for a bad index
        // are whatever the source decides.
        return source.getTimeslot(timeslotIdx);
    }

    @Override
    public double getPRF() {
        return source.getPRF();
    }

    @Override
    public double getSamplingDepth() {
        return source.getSamplingDepth();
    }

    @Override
    public double getSamplingDelay() {
        return source.getSamplingDelay();
    }

    @Override
    public double getSamplingDelayOffset() {
        return source.getSamplingDelayOffset();
    }

    @Override
    public boolean isIirFilterEnabled() {
        return source.isIirFilterEnabled();
    }

    @Override
    public IFIR getFIR() {
        return source.getFIR();
    }

    @Override
    public double getAnalogicGainOnElementaryChannel() {
        return source.getAnalogicGainOnElementaryChannel();
    }

    @Override
    public double getFirstNumericGainOnSum() {
        return source.getFirstNumericGainOnSum();
    }

    @Override
    public double getSecondNumericGainOnSum() {
        return source.getSecondNumericGainOnSum();
    }

    @Override
    public double[] getBeamBalancingGains() {
        // Returns whatever array the source returns, without copying it, so writes into that array
        // act on the source's data.
        return source.getBeamBalancingGains();
    }

    @Override
    public boolean isAnaFirst() {
        return source.isAnaFirst();
    }
}
