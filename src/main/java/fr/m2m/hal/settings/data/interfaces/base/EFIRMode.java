package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Mode of the reception FIR filter.
 */
public enum EFIRMode {
    /** High pass: cut below the min frequency. */
    FIR_HIGHPASS,
    /** Low pass: cut above the max frequency. */
    FIR_LOWPASS,
    /** Band pass between the min and max frequencies. */
    FIR_BANDPASS,
    /** No filter. */
    FIR_OFF
}
