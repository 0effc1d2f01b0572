package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * New PRF of a salvo.
 */
public interface IPartialSettingsPRF extends IPartialSettingsGeneratorData {

    /**
     * Index of the salvo whose PRF changes.
     */
    int getSalvoIdx();

    /** @return the PRF (MHz). */
    double getPRF();
}
