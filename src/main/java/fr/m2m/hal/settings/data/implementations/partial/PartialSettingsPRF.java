/*
 * Holds a new PRF, in MHz, for the salvo at salvoIdx, stored and returned without conversion or
 * checks.
 */
package fr.m2m.hal.settings.data.implementations.partial;

import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;

/**
 * New PRF of a salvo.
 */
public class PartialSettingsPRF implements IPartialSettingsPRF {

    public int salvoIdx;

    /** PRF (MHz). */
    public double prf;

    /**
     * For example, a 1 kHz PRF is passed as 0.001.
     */
    public PartialSettingsPRF(int salvoIdx, double prf) {
        this.salvoIdx = salvoIdx;
        this.prf = prf;
    }

    @Override
    public int getSalvoIdx() {
        return salvoIdx;
    }

    @Override
    public double getPRF() {
        return prf;
    }
}
