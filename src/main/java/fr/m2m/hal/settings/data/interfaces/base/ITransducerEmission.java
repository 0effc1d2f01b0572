package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Transducer emission settings.
 */
public interface ITransducerEmission extends ITransducer {

    /** @return the pulse width (ns). */
    double getPulseWidth();

    /** @return the pulse voltage (V). */
    double getPulseTension();
}
