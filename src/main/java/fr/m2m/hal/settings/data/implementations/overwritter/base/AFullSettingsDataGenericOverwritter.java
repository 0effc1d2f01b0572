/*
 * Forwards every IFullSettingsDataGeneric getter to a wrapped settings object, so a subclass can
 * replace just the values it needs. Nothing is copied: each call reaches the source at that
 * moment, later changes to the source show through, and the lists come back exactly as the source
 * returns them.
 */
package fr.m2m.hal.settings.data.implementations.overwritter.base;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.List;

/**
 * Delegating wrapper of full settings: subclasses override the getters they change.
 */
public abstract class AFullSettingsDataGenericOverwritter implements IFullSettingsDataGeneric {

    /**
     * Set once in the constructor and never replaced. Since it is dereferenced on every getter
     * call, a null source throws NullPointerException on the first call.
     */
    private final IFullSettingsDataGeneric source;

    /**
     * @param source the wrapped settings.
     */
    protected AFullSettingsDataGenericOverwritter(IFullSettingsDataGeneric source) {
        this.source = source;
    }

    @Override
    public List<ISalvoBase> getSalvoes() {
        return source.getSalvoes();
    }

    @Override
    public ITrigger getTrigger() {
        return source.getTrigger();
    }

    @Override
    public ICoder getCoder() {
        return source.getCoder();
    }

    @Override
    public ICoderSimu getCoderSimu() {
        return source.getCoderSimu();
    }

    @Override
    public List<ITransducerCalibration> getTransducerCalibrations() {
        return source.getTransducerCalibrations();
    }

    @Override
    public boolean isSaturationDetectionEnabled() {
        return source.isSaturationDetectionEnabled();
    }

    @Override
    public boolean isAlwaysRxModeEnabled() {
        return source.isAlwaysRxModeEnabled();
    }
}
