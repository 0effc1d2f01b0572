package fr.m2m.hal.fw.properties;

/**
 * Properties of a standard firmware.
 */
public interface IGekkoGenericFwStandardProperties extends IHALFirmwareProperties {

    /** @return the count of signal gates. */
    int getSignalGateCountMax();

    /** @return the conventional pipe delay (us). */
    double getConvPipeDelay();

    /** @return the conventional emission offset, term A (divided by the central frequency). */
    double getConvOffsetEmission_A();

    /** @return the conventional emission offset, term B. */
    double getConvOffsetEmission_B();

    /**
     * Minimum, maximum and reference amplitude of the conventional channel.
     */
    double getConvAmplitudeMinValue();

    double getConvAmplitudeMaxValue();

    double getConvAmplitudeRefValue();

    /** @return the phased array pipe delay (us). */
    double getPAPipeDelay();

    /** @return the phased array emission offset, term A (divided by the central frequency). */
    double getPAOffsetEmission_A();

    /** @return the phased array emission offset, term B (times the greatest emission delay). */
    double getPAOffsetEmission_B();

    /**
     * The same three amplitude values for the phased array sum.
     */
    double getPASumAmplitudeMinValue();

    double getPASumAmplitudeMaxValue();

    double getPASumAmplitudeRefValue();
}
