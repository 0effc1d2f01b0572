package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

/**
 * Transducer reception settings.
 */
public class TransducerReception extends ATransducer implements ITransducerReception {

    /** Averaging mode. */
    public EAverageMode averageMode = EAverageMode.DISABLED;

    /** Sampling frequency (MHz). */
    public double samplingFrequency = 100.;

    /** True for a TOFD conventional reception. */
    public boolean tofd;

    /**
     * Defaults are 100 MHz sampling, averaging disabled, and not TOFD.
     */
    public TransducerReception() {
    }

    /**
     * @param isPhasedArray     true for a phased array transducer.
     * @param samplingFrequency sampling frequency (MHz).
     */
    public TransducerReception(boolean isPhasedArray, double samplingFrequency) {
        // averageMode and tofd keep their defaults of DISABLED and false.
        this.isPhasedArray = isPhasedArray;
        this.samplingFrequency = samplingFrequency;
    }

    @Override
    public double getSamplingFrequency() {
        return samplingFrequency;
    }

    @Override
    public EAverageMode getAverageMode() {
        return averageMode;
    }

    @Override
    public boolean isTofd() {
        return tofd;
    }
}
