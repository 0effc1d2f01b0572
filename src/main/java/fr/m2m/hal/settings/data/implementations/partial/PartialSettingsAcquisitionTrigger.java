/*
 * Bundles a new trigger and coder for a settings update, storing both references as given and
 * returning them through the getters.
 */
package fr.m2m.hal.settings.data.implementations.partial;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;

/**
 * New acquisition trigger and coder settings.
 */
public class PartialSettingsAcquisitionTrigger implements IPartialSettingsAcquisitionTrigger {

    public ITrigger trigger;

    /** Coder settings (not null: the generators read it). */
    public ICoder coder;

    /**
     * Stores both references without any check, so the caller must supply a non-null coder to keep
     * the rule stated on the field.
     */
    public PartialSettingsAcquisitionTrigger(ITrigger trigger, ICoder coder) {
        this.trigger = trigger;
        this.coder = coder;
    }

    @Override
    public ITrigger getTrigger() {
        return trigger;
    }

    @Override
    public ICoder getCoder() {
        return coder;
    }
}
