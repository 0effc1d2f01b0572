/*
 * Pairs a salvo index with the new transducer emission for that salvo; both are stored as given
 * and returned unchanged.
 */
package fr.m2m.hal.settings.data.implementations.partial;

import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;

/**
 * New transducer emission of a salvo.
 */
public class PartialSettingsTransducerEmission implements IPartialSettingsTransducerEmission {

    public int salvoIdx;

    public ITransducerEmission transducerEmission;

    /**
     * The emission is kept by reference, so later edits to that object are seen by whoever reads
     * this update.
     */
    public PartialSettingsTransducerEmission(int salvoIdx, ITransducerEmission transducerEmission) {
        this.salvoIdx = salvoIdx;
        this.transducerEmission = transducerEmission;
    }

    @Override
    public int getSalvoIdx() {
        return salvoIdx;
    }

    @Override
    public ITransducerEmission getTransducerEmission() {
        return transducerEmission;
    }
}
