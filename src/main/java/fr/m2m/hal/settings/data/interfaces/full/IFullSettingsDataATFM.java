package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.base.IZoneATFM;

/**
 * Full acquisition settings of the ATFM firmware.
 */
public interface IFullSettingsDataATFM extends IFullSettingsData {

    /** @return the sampling delay (us). */
    double getSamplingDelay();

    /** @return the sampling depth (us). */
    double getSamplingDepth();

    /** @return the PRF (MHz). */
    double getPRF();

    /**
     * Emission settings shared by the whole ATFM acquisition.
     */
    ITransducerEmission getTransducerEmission();

    ITransducerReception getTransducerReception();

    /**
     * Channel calibration; acquisition information for ATFM reads it, so it is set even for a
     * plain test acquisition.
     */
    ITransducerCalibration getTransducerCalibration();

    ITrigger getTrigger();

    ICoder getCoder();

    /** @return the coder simulation settings, or null. */
    ICoderSimu getCoderSimu();

    /**
     * Gains in dB, as in ISalvoBase, applied to the single ATFM acquisition.
     */
    double getAnalogicGainOnElementaryChannel();

    double getFirstNumericGainOnSum();

    double getSecondNumericGainOnSum();

    /**
     * Numeric gain on the sum used for the profil.
     */
    double getNumericGainOnSumOfProfil();

    /** @return the water (coupling) zone, where the profile is extracted. */
    IZoneATFM getWaterZone();

    /** @return the material zone. */
    IZoneATFM getMaterialZone();

    /** @return the signal interpolation factor. */
    int getSignalInterpolation();

    /** @return the transducer pitch (mm). */
    double getTransducerPitch();

    /** @return the transducer tilt (degrees). */
    double getTransducerTilt();

    /**
     * Profiler settings, read as given; no unit is stated for them here.
     */
    int getProfilerPolynomeOrder();

    int getProfilerPolynomRange();

    double getProfilerAmplitudeThreshold();

    double getProfilerBypassDepth();
}
