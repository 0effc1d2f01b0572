package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * New sampling delay of a salvo.
 */
public interface IPartialSettingsSampling extends IPartialSettingsGeneratorData {

    /**
     * Index of the salvo whose sampling delay changes.
     */
    int getSalvoIdx();

    /** @return the sampling delay (us). */
    double getSamplingDelay();

    /** @return the offset (us) added to the sampling delay. */
    double getSamplingDelayOffset();
}
