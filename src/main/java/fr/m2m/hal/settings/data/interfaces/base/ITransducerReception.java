package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Transducer reception settings.
 */
public interface ITransducerReception extends ITransducer {

    /** @return the sampling frequency (MHz). */
    double getSamplingFrequency();

    /** @return the averaging mode. */
    EAverageMode getAverageMode();

    /** @return true for a TOFD (pitch and catch) conventional reception. */
    boolean isTofd();
}
