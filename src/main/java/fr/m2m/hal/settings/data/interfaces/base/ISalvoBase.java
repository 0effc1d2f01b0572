package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Common part of a salvo (a sequence of timeslots sharing the same UT settings).
 */
public interface ISalvoBase {

    ITransducerEmission getTransducerEmission();

    ITransducerReception getTransducerReception();

    int getTimeslotCount();

    /**
     * Subtypes narrow this to their own timeslot type, so callers of a typed salvo need no cast.
     */
    ITimeslotBase getTimeslot(int timeslotIdx);

    /** @return the PRF (MHz: its inverse is the shot period in us; 0.002 = 2 kHz). */
    double getPRF();

    /** @return the sampling depth (us). */
    double getSamplingDepth();

    /** @return the sampling delay (us). */
    double getSamplingDelay();

    /** @return the offset (us) added to the sampling delay. */
    double getSamplingDelayOffset();

    /**
     * True if the IIR filter is applied on reception.
     */
    boolean isIirFilterEnabled();

    /**
     * FIR filter settings; the cut frequencies used depend on its mode.
     */
    IFIR getFIR();

    /** @return the analog gain on each elementary channel (dB). */
    double getAnalogicGainOnElementaryChannel();

    /** @return the first numeric gain on the sum (dB). */
    double getFirstNumericGainOnSum();

    /** @return the second numeric gain on the sum (dB). */
    double getSecondNumericGainOnSum();

    /** @return the beam balancing gains (dB), one per timeslot, or null. */
    double[] getBeamBalancingGains();

    /** @return true if the gain is given to the analog stage first (up to its max), the rest to the numeric one. */
    boolean isAnaFirst();
}
