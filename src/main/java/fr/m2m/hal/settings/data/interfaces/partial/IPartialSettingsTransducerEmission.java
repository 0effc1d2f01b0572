package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;

/**
 * New transducer emission (pulse voltage and width) of a salvo.
 */
public interface IPartialSettingsTransducerEmission extends IPartialSettingsGeneratorData {

    /**
     * Index of the salvo whose emission changes.
     */
    int getSalvoIdx();

    ITransducerEmission getTransducerEmission();
}
