package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * Enables or disables the FMC data stream of a TFM salvo.
 */
public interface IPartialSettingsDataStreamEnabled extends IPartialSettingsGeneratorData {

    /**
     * Index, in the full settings' salvo list, of the TFM salvo to change.
     */
    int getSalvoIdx();

    boolean isFMCEnabled();
}
