/*
 * Carries a new trigger and coder together as one partial change to the current full settings.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

/**
 * New acquisition trigger and coder settings.
 */
public interface IPartialSettingsAcquisitionTrigger extends IPartialSettingsGeneratorData {

    ITrigger getTrigger();

    ICoder getCoder();
}
