/*
 * Groups the emission, reception, FIR filter and PRF of one salvo into a single update, so these
 * UT settings travel together rather than as separate partial settings. Every value is stored as
 * passed and returned by its getter.
 */
package fr.m2m.hal.settings.data.implementations.partial;

import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

/**
 * New UT settings of a salvo.
 */
public class PartialSettingsUT implements IPartialSettingsUT {

    public int salvoIdx;
    public ITransducerEmission transducerEmission;
    public ITransducerReception transducerReception;
    public IFIR fir;
    /** PRF (MHz). */
    public double prf;

    /**
     * No argument is checked. The emission, reception and FIR are kept by reference, and the PRF
     * is in MHz, as in PartialSettingsPRF.
     */
    public PartialSettingsUT(int salvoIdx, ITransducerEmission transducerEmission,
            ITransducerReception transducerReception, IFIR fir, double prf) {
        this.salvoIdx = salvoIdx;
        this.transducerEmission = transducerEmission;
        this.transducerReception = transducerReception;
        this.fir = fir;
        this.prf = prf;
    }

    @Override
    public int getSalvoIdx() {
        return salvoIdx;
    }

    @Override
    public ITransducerEmission getTransducerEmission() {
        return transducerEmission;
    }

    @Override
    public ITransducerReception getTransducerReception() {
        return transducerReception;
    }

    @Override
    public IFIR getFIR() {
        return fir;
    }

    @Override
    public double getPRF() {
        return prf;
    }
}
