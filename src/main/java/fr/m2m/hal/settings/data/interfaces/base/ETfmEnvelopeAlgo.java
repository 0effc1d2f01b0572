package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Algorithm of the TFM envelope computation. The ordinal is passed to the processing engine.
 */
public enum ETfmEnvelopeAlgo {
    /** Hilbert transform by a FIR filter with the salvo's envelope coefficients (ordinal 0). */
    FIR
}
