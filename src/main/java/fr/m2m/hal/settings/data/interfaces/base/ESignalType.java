package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Type of the summed signal of a salvo.
 */
public enum ESignalType {
    /** Radio frequency signal. */
    RF,
    /** Envelope (rectified) signal. */
    ENVELOPE
}
