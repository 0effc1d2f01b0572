package fr.m2m.hal.fw.properties;

import java.util.List;

/**
 * Properties of a TFM firmware.
 */
public interface IGekkoFwTFMProperties extends IHALFirmwareProperties {

    /** @return the phased array pipe delay (us). */
    double getPAPipeDelay();

    /**
     * Phased array emission offset, terms A and B.
     */
    double getPAOffsetEmission_A();

    double getPAOffsetEmission_B();

    /** @return the TFM analog gain offset (dB). */
    double getTFMGainAnaOffset();

    /** @return the TFM first numeric gain offset (dB). */
    double getTFMGainNum1Offset();

    /** @return the allowed TFM resolution factors. */
    List<Double> getTFMResolutionFactorList();

    /** @return the maximal count of TOF per grid. */
    int getTFMTofCountMax();

    /** @return the maximal count of TOF per grid, in the firmware TOF buffer. */
    int getTFMTofFwCountMax();

    /**
     * TFM data scale factor values: the largest one, and the one for 0 dB.
     */
    int getTFMDataScaleFactorMaxValue();

    int getTFMDataScaleFactor0dBValue();
}
