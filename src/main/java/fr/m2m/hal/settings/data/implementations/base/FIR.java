/*
 * Stores a reception FIR filter setting as a mode plus a low and high cut frequency in MHz; each
 * getter returns its field as it stands at call time.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.base.IFIR;

/**
 * Reception FIR filter settings.
 */
public class FIR implements IFIR {

    public EFIRMode mode;

    /** Low cut frequency (MHz). */
    public double minFrequency;

    /** High cut frequency (MHz). */
    public double maxFrequency;

    /**
     * The fields are public and not final, so holders of this object can change them later and the
     * getters report the new values.
     */
    public FIR(EFIRMode mode, double minFrequency, double maxFrequency) {
        this.mode = mode;
        this.minFrequency = minFrequency;
        this.maxFrequency = maxFrequency;
    }

    @Override
    public EFIRMode getFIRMode() {
        return mode;
    }

    @Override
    public double getMinFrequency() {
        return minFrequency;
    }

    @Override
    public double getMaxFrequency() {
        return maxFrequency;
    }
}
