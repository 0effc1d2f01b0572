package fr.m2m.hal.settings.data.interfaces.agregator;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

/**
 * Full ATFM settings merged with the partial settings received since.
 */
public interface IFullSettingsDataATFMAgregator extends IFullSettingsDataATFM {

    /**
     * Merge a partial settings: the getters return its values from now on.
     *
     * @param partialSettings the partial settings.
     */
    void setPartialSettings(IPartialSettingsGeneratorData partialSettings);
}
