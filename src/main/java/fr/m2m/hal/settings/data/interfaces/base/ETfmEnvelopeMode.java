package fr.m2m.hal.settings.data.interfaces.base;

/**
 * TFM image envelope (software post-processing). The ordinal is passed to the processing engine.
 */
public enum ETfmEnvelopeMode {
    /** Raw (signed) image, no envelope (ordinal 0). */
    OFF,
    /** Envelope of the image columns (ordinal 1). */
    ENVELOPE
}
