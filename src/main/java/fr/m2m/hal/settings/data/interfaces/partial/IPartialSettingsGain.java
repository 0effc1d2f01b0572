package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * New gains of a salvo.
 */
public interface IPartialSettingsGain extends IPartialSettingsGeneratorData {

    /**
     * Index, in the full settings' salvo list, of the salvo whose gains change.
     */
    int getSalvoIdx();

    /**
     * Gains in dB, as in ISalvoBase.
     */
    double getAnalogicGainOnElementaryChannel();

    double getFirstNumericGainOnSum();

    double getSecondNumericGainOnSum();

    /** @return the beam balancing gains (dB), one per timeslot, or null. */
    double[] getBeamBalancingGain();
}
