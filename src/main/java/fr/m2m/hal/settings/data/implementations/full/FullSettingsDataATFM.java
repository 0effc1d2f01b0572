/*
 * Gathers every setting of one ATFM acquisition in public mutable fields, which its
 * IFullSettingsDataATFM getters return as is, with no copy or validation. Nested objects are held
 * by reference. The trigger, coder and both zones start as fresh default instances. The transducer
 * emission, reception, calibration and coder simulation stay null until a caller assigns them.
 * Because getters hand out the stored objects, changes made to a returned object's fields show up
 * in these settings too.
 */
package fr.m2m.hal.settings.data.implementations.full;

import fr.m2m.hal.settings.data.implementations.base.Coder;
import fr.m2m.hal.settings.data.implementations.base.Trigger;
import fr.m2m.hal.settings.data.implementations.base.ZoneATFM;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.base.IZoneATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

/**
 * Full settings of the ATFM firmware.
 */
public class FullSettingsDataATFM implements IFullSettingsDataATFM {

    /** Sampling delay (us). */
    public double samplingDelay;
    /** Sampling depth (us). */
    public double samplingDepth;
    /** PRF (MHz). */
    public double prf = 0.001;
    /**
     * Emission, reception and calibration have no default, so their getters return null until a
     * caller sets them.
     */
    public ITransducerEmission transducerEmission;
    public ITransducerReception transducerReception;
    public ITransducerCalibration transducerCalibration;
    /**
     * A new Trigger is TIMER type at 50 Hz, with coder step 1 and 25 Hz visualization, from its
     * own field defaults. Each settings object gets its own instance.
     */
    public ITrigger trigger = new Trigger();
    public ICoder coder = new Coder();
    /**
     * No default: the coder simulation stays null unless assigned.
     */
    public ICoderSimu coderSimu;
    /**
     * The four gains start at 0, like any unset double field.
     */
    public double analogicGainOnElementaryChannel;
    public double firstNumericGainOnSum;
    public double secondNumericGainOnSum;
    public double numericGainOnSumOfProfil;
    /**
     * Water and material zones are two distinct ZoneATFM objects, so editing one leaves the other
     * unchanged. Each starts with steps and interpolation of 1 and a speed of 1480.
     */
    public IZoneATFM waterZone = new ZoneATFM();
    public IZoneATFM materialZone = new ZoneATFM();
    public int signalInterpolation = 1;
    /** Transducer pitch (mm). */
    public double transducerPitch = 0.6;
    /** Transducer tilt (degrees). */
    public double transducerTilt;
    /**
     * Profiler defaults are order 2 and range 8. The amplitude threshold and bypass depth below
     * start at 0.
     */
    public int profilerPolynomeOrder = 2;
    public int profilerPolynomRange = 8;
    public double profilerAmplitudeThreshold;
    public double profilerBypassDepth;

    @Override
    public double getSamplingDelay() {
        return samplingDelay;
    }

    @Override
    public double getSamplingDepth() {
        return samplingDepth;
    }

    @Override
    public double getPRF() {
        return prf;
    }

    @Override
    public ITransducerEmission getTransducerEmission() {
        return transducerEmission;
    }

    @Override
    public ITransducerReception getTransducerReception() {
        return transducerReception;
    }

    @Override
    public ITransducerCalibration getTransducerCalibration() {
        return transducerCalibration;
    }

    @Override
    public ITrigger getTrigger() {
        return trigger;
    }

    @Override
    public ICoder getCoder() {
        return coder;
    }

    @Override
    public ICoderSimu getCoderSimu() {
        return coderSimu;
    }

    @Override
    public double getAnalogicGainOnElementaryChannel() {
        return analogicGainOnElementaryChannel;
    }

    @Override
    public double getFirstNumericGainOnSum() {
        return firstNumericGainOnSum;
    }

    @Override
    public double getSecondNumericGainOnSum() {
        return secondNumericGainOnSum;
    }

    @Override
    public double getNumericGainOnSumOfProfil() {
        return numericGainOnSumOfProfil;
    }

    @Override
    public IZoneATFM getWaterZone() {
        return waterZone;
    }

    @Override
    public IZoneATFM getMaterialZone() {
        return materialZone;
    }

    @Override
    public int getSignalInterpolation() {
        return signalInterpolation;
    }

    @Override
    public double getTransducerPitch() {
        return transducerPitch;
    }

    @Override
    public double getTransducerTilt() {
        return transducerTilt;
    }

    @Override
    public int getProfilerPolynomeOrder() {
        return profilerPolynomeOrder;
    }

    @Override
    public int getProfilerPolynomRange() {
        return profilerPolynomRange;
    }

    @Override
    public double getProfilerAmplitudeThreshold() {
        return profilerAmplitudeThreshold;
    }

    @Override
    public double getProfilerBypassDepth() {
        return profilerBypassDepth;
    }
}
