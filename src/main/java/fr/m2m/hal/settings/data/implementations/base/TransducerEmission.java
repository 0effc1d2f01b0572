package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;

/**
 * Transducer emission settings.
 */
public class TransducerEmission extends ATransducer implements ITransducerEmission {

    /** Pulse voltage (V). */
    public double pulseTension;

    /** Pulse width (ns). */
    public double pulseWidth;

    /** Central frequency of the transducer (MHz), informative. */
    public double centralFrequency;

    /**
     * All values stay at 0 and the transducer is not a phased array.
     */
    public TransducerEmission() {
    }

    /**
     * @param isPhasedArray true for a phased array transducer.
     * @param pulseTension  pulse voltage (V).
     * @param pulseWidth    pulse width (ns).
     */
    public TransducerEmission(boolean isPhasedArray, double pulseTension, double pulseWidth) {
        // Channels and central frequency keep their defaults, and are set afterwards through the
        // fields or addChannels.
        this.isPhasedArray = isPhasedArray;
        this.pulseTension = pulseTension;
        this.pulseWidth = pulseWidth;
    }

    @Override
    public double getPulseWidth() {
        return pulseWidth;
    }

    @Override
    public double getPulseTension() {
        return pulseTension;
    }
}
