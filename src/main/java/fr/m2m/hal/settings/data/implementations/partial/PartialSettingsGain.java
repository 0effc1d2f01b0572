/*
 * Holds new analog and numeric gains for one salvo, plus optional per-timeslot beam balancing
 * gains, all returned exactly as stored.
 */
package fr.m2m.hal.settings.data.implementations.partial;

import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;

/**
 * New gains of a salvo.
 */
public class PartialSettingsGain implements IPartialSettingsGain {

    public int salvoIdx;
    public double analogicGainOnElementaryChannel;
    public double firstNumericGainOnSum;
    public double secondNumericGainOnSum;
    /** Beam balancing gains (dB), one per timeslot, or null. */
    public double[] beamBalancingGain;

    /**
     * The constructor leaves beamBalancingGain null, so a caller that wants per-timeslot gains
     * must assign the array afterwards, with one entry per timeslot.
     */
    public PartialSettingsGain(int salvoIdx, double analogicGain, double firstNumericGain, double secondNumericGain) {
        this.salvoIdx = salvoIdx;
        this.analogicGainOnElementaryChannel = analogicGain;
        this.firstNumericGainOnSum = firstNumericGain;
        this.secondNumericGainOnSum = secondNumericGain;
    }

    @Override
    public int getSalvoIdx() {
        return salvoIdx;
    }

    @Override
    public double getAnalogicGainOnElementaryChannel() {
        return analogicGainOnElementaryChannel;
    }

    @Override
    public double getFirstNumericGainOnSum() {
        return firstNumericGainOnSum;
    }

    @Override
    public double getSecondNumericGainOnSum() {
        return secondNumericGainOnSum;
    }

    @Override
    public double[] getBeamBalancingGain() {
        // The array is returned by reference, so changes made after handing this object over are
        // visible to its reader.
        return beamBalancingGain;
    }
}
