/*
 * Wraps one full ATFM settings object and layers the values carried by partial settings on top of
 * it. setPartialSettings tests the partial against five partial interfaces in turn; one object may
 * match several of them, and each match updates its own group of fields. Each overridable getter
 * then returns the stored value or falls back to the source. PRF, emission and reception use null
 * to mean "not given". Gains and trigger use a boolean flag instead, because gains are primitives
 * and because a null trigger or coder given by a partial must still replace the source's value.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.settings.data.interfaces.agregator.IFullSettingsDataATFMAgregator;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.base.IZoneATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

/**
 * Full ATFM settings merged with the partial settings received since: the getters return the value of the last
 * partial settings of that kind ({@link IPartialSettingsPRF}, {@link IPartialSettingsTransducerEmission},
 * {@link IPartialSettingsUT}, {@link IPartialSettingsGain}, {@link IPartialSettingsAcquisitionTrigger}), else the
 * value of the full settings. ATFM settings hold a single salvo: the salvo index of the partial settings is not
 * used.
 */
public class FullSettingsDataATFMAgregator implements IFullSettingsDataATFMAgregator {

    /**
     * Never replaced; every getter that has no override reads from it.
     */
    private final IFullSettingsDataATFM source;

    /**
     * Boxed so that null means no PRF partial has arrived yet, while a PRF of 0 given by a partial
     * still takes effect.
     */
    private Double prf;
    private ITransducerEmission transducerEmission;
    private ITransducerReception transducerReception;
    /**
     * Set by the first gain partial and never cleared, so the three gain fields below are read
     * only once it is true; before that, their 0 defaults are ignored.
     */
    private boolean gainOverridden;
    private double analogicGain;
    private double firstNumericGain;
    private double secondNumericGain;
    /**
     * Lets a null trigger or coder given by a partial replace the source's value, which a null
     * test could not do.
     */
    private boolean triggerOverridden;
    private ITrigger trigger;
    private ICoder coder;

    /**
     * @param source the full settings.
     */
    public FullSettingsDataATFMAgregator(IFullSettingsDataATFM source) {
        this.source = source;
    }

    @Override
    public void setPartialSettings(IPartialSettingsGeneratorData partialSettings) {
        // The tests are separate ifs rather than else-if, so a partial implementing several
        // interfaces updates every matching group in a single call.
        if (partialSettings instanceof IPartialSettingsAcquisitionTrigger) {
            IPartialSettingsAcquisitionTrigger p = (IPartialSettingsAcquisitionTrigger) partialSettings;
            this.trigger = p.getTrigger();
            this.coder = p.getCoder();
            // Trigger and coder are replaced together, so a trigger partial always overrides both,
            // even when one of them is null.
            this.triggerOverridden = true;
        }
        if (partialSettings instanceof IPartialSettingsPRF) {
            this.prf = ((IPartialSettingsPRF) partialSettings).getPRF();
        }
        // Emission and reception come from two different partial kinds, so each can be overridden
        // without touching the other.
        if (partialSettings instanceof IPartialSettingsTransducerEmission) {
            this.transducerEmission = ((IPartialSettingsTransducerEmission) partialSettings).getTransducerEmission();
        }
        if (partialSettings instanceof IPartialSettingsUT) {
            this.transducerReception = ((IPartialSettingsUT) partialSettings).getTransducerReception();
        }
        // All three gains are copied from the same partial, so a gain partial cannot change one
        // gain alone.
        if (partialSettings instanceof IPartialSettingsGain) {
            IPartialSettingsGain p = (IPartialSettingsGain) partialSettings;
            this.gainOverridden = true;
            this.analogicGain = p.getAnalogicGainOnElementaryChannel();
            this.firstNumericGain = p.getFirstNumericGainOnSum();
            this.secondNumericGain = p.getSecondNumericGainOnSum();
        }
    }

    /**
     * Passed through unchanged, because no partial kind handled by setPartialSettings carries
     * sampling values.
     */
    @Override
    public double getSamplingDelay() {
        return source.getSamplingDelay();
    }

    @Override
    public double getSamplingDepth() {
        return source.getSamplingDepth();
    }

    @Override
    public double getPRF() {
        return prf != null ? prf : source.getPRF();
    }

    @Override
    public ITransducerEmission getTransducerEmission() {
        return transducerEmission != null ? transducerEmission : source.getTransducerEmission();
    }

    @Override
    public ITransducerReception getTransducerReception() {
        return transducerReception != null ? transducerReception : source.getTransducerReception();
    }

    /**
     * Calibration, coder simulation, the zones, signal interpolation, transducer geometry and the
     * profiler values all pass straight through to the source.
     */
    @Override
    public ITransducerCalibration getTransducerCalibration() {
        return source.getTransducerCalibration();
    }

    @Override
    public ITrigger getTrigger() {
        return triggerOverridden ? trigger : source.getTrigger();
    }

    @Override
    public ICoder getCoder() {
        return triggerOverridden ? coder : source.getCoder();
    }

    @Override
    public ICoderSimu getCoderSimu() {
        return source.getCoderSimu();
    }

    @Override
    public double getAnalogicGainOnElementaryChannel() {
        return gainOverridden ? analogicGain : source.getAnalogicGainOnElementaryChannel();
    }

    @Override
    public double getFirstNumericGainOnSum() {
        return gainOverridden ? firstNumericGain : source.getFirstNumericGainOnSum();
    }

    @Override
    public double getSecondNumericGainOnSum() {
        return gainOverridden ? secondNumericGain : source.getSecondNumericGainOnSum();
    }

    @Override
    public double getNumericGainOnSumOfProfil() {
        return source.getNumericGainOnSumOfProfil();
    }

    @Override
    public IZoneATFM getWaterZone() {
        return source.getWaterZone();
    }

    @Override
    public IZoneATFM getMaterialZone() {
        return source.getMaterialZone();
    }

    @Override
    public int getSignalInterpolation() {
        return source.getSignalInterpolation();
    }

    @Override
    public double getTransducerPitch() {
        return source.getTransducerPitch();
    }

    @Override
    public double getTransducerTilt() {
        return source.getTransducerTilt();
    }

    @Override
    public int getProfilerPolynomeOrder() {
        return source.getProfilerPolynomeOrder();
    }

    @Override
    public int getProfilerPolynomRange() {
        return source.getProfilerPolynomRange();
    }

    @Override
    public double getProfilerAmplitudeThreshold() {
        return source.getProfilerAmplitudeThreshold();
    }

    @Override
    public double getProfilerBypassDepth() {
        return source.getProfilerBypassDepth();
    }
}
