package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Reception FIR filter settings.
 */
public interface IFIR {

    /** @return the filter mode. */
    EFIRMode getFIRMode();

    /** @return the low cut frequency (MHz), used by high and band pass. */
    double getMinFrequency();

    /** @return the high cut frequency (MHz), used by low and band pass. */
    double getMaxFrequency();
}
