package fr.m2m.hal.settings.data.interfaces.agregator;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

/**
 * Full settings merged with the partial settings received since.
 */
public interface IFullSettingsDataGenericAgregator extends IFullSettingsDataGeneric {

    /**
     * Merge a partial settings: the getters return its values from now on.
     *
     * @param partialSettings the partial settings.
     */
    void setPartialSettings(IPartialSettingsGeneratorData partialSettings);
}
