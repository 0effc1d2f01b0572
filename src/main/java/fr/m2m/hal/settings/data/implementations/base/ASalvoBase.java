package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

/**
 * Common part of a salvo.
 */
public abstract class ASalvoBase implements ISalvoBase {

    /**
     * Defaults to a FIROff filter, so getFIR() returns a usable filter until a caller assigns
     * another one.
     */
    public IFIR fir = new FIROff();

    /** PRF (MHz: 0.002 = 2 kHz). */
    public double prf = 0.001;

    /** Sampling delay (us). */
    public double samplingDelay;

    /** Offset (us) added to the sampling delay. */
    public double samplingDelayOffset;

    /** Sampling depth (us). */
    public double samplingDepth;

    public boolean isIirFilterEnabled;

    /** Analog gain on each elementary channel (dB). */
    public double analogicGainOnElementaryChannel;

    /** First numeric gain on sum (dB). */
    public double firstNumericGainOnSum;

    /** Second numeric gain on sum (dB). */
    public double secondNumericGainOnSum;

    /** Beam balancing gains (dB), one per timeslot, or null. */
    public double[] beamBalancingGains;

    public boolean isAnaFirst;

    /**
     * Null until a caller assigns it. The getter hands it back unchanged.
     */
    public ITransducerEmission transducerEmission;

    /**
     * Null until a caller assigns it. The getter hands it back unchanged.
     */
    public ITransducerReception transducerReception;

    @Override
    public ITransducerEmission getTransducerEmission() {
        return transducerEmission;
    }

    @Override
    public ITransducerReception getTransducerReception() {
        return transducerReception;
    }

    @Override
    public double getPRF() {
        return prf;
    }

    @Override
    public double getSamplingDepth() {
        return samplingDepth;
    }

    @Override
    public double getSamplingDelay() {
        return samplingDelay;
    }

    @Override
    public double getSamplingDelayOffset() {
        return samplingDelayOffset;
    }

    @Override
    public boolean isIirFilterEnabled() {
        return isIirFilterEnabled;
    }

    @Override
    public IFIR getFIR() {
        return fir;
    }

    @Override
    public double getAnalogicGainOnElementaryChannel() {
        return analogicGainOnElementaryChannel;
    }

    @Override
    public double getFirstNumericGainOnSum() {
        return firstNumericGainOnSum;
    }

    @Override
    public double getSecondNumericGainOnSum() {
        return secondNumericGainOnSum;
    }

    /**
     * Returns the stored array itself, which may be null. A caller writing into it changes this
     * salvo's gains.
     */
    @Override
    public double[] getBeamBalancingGains() {
        return beamBalancingGains;
    }

    @Override
    public boolean isAnaFirst() {
        return isAnaFirst;
    }
}
