package fr.m2m.hal.settings.data.implementations.full;

import fr.m2m.hal.settings.data.implementations.base.Coder;
import fr.m2m.hal.settings.data.implementations.base.Trigger;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.List;

/**
 * Full settings of the standard and TFM firmware.
 */
public class FullSettingsDataGeneric implements IFullSettingsDataGeneric {

    /** Salvoes ({@code Salvo} for standard, {@code SalvoTFM} for TFM). */
    public final List<ISalvoBase> salvoes = new ArrayList<>();

    /**
     * The trigger defaults to a new Trigger, which is TIMER at 50 Hz.
     */
    public ITrigger trigger = new Trigger();

    /** Coder settings (an empty coder uses no input). */
    public ICoder coder = new Coder();

    /** Coder simulation, or null. */
    public ICoderSimu coderSimu;

    /** Transducer calibrations, or null. */
    public List<ITransducerCalibration> transducerCalibrations;

    /**
     * Both flags default to false.
     */
    public boolean isSaturationDetectionEnabled;

    public boolean isAlwaysRxModeEnabled;

    /** Empty settings (no salvo, timer trigger, no coder input). */
    public FullSettingsDataGeneric() {
    }

    /**
     * Copy the acquisition context of {@code src} (trigger, coder, calibrations, flags), with no salvo.
     *
     * @param src the source settings.
     */
    public FullSettingsDataGeneric(IFullSettingsDataGeneric src) {
        // The objects returned by src are assigned without copying them, and salvoes stays empty.
        // Salvoes must be added through getSalvoes().
        this.trigger = src.getTrigger();
        this.coder = src.getCoder();
        this.coderSimu = src.getCoderSimu();
        // This can be null, because src may hold no calibrations.
        this.transducerCalibrations = src.getTransducerCalibrations();
        this.isSaturationDetectionEnabled = src.isSaturationDetectionEnabled();
        this.isAlwaysRxModeEnabled = src.isAlwaysRxModeEnabled();
    }

    @Override
    public List<ISalvoBase> getSalvoes() {
        // This returns the final list itself. Callers fill it in place, and the reference never
        // changes.
        return salvoes;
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
    public List<ITransducerCalibration> getTransducerCalibrations() {
        return transducerCalibrations;
    }

    @Override
    public boolean isSaturationDetectionEnabled() {
        return isSaturationDetectionEnabled;
    }

    @Override
    public boolean isAlwaysRxModeEnabled() {
        return isAlwaysRxModeEnabled;
    }
}
