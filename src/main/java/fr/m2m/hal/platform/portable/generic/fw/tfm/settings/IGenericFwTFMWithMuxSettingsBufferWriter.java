package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

/**
 * Writer of the TFM firmware settings buffer on platforms whose reception channels go
 * through a MUX (Mantis, Salamander).
 */
public interface IGenericFwTFMWithMuxSettingsBufferWriter extends IGenericFwTFMSettingsBufferWriter {

    /**
     * Forgets the MUX state gathered so far (channels summed, reception delays per MUX entry).
     * Called before each configuration.
     *
     * @param countOfTotalTimeslots Count of timeslots of the whole configuration.
     */
    void resetMuxConstraint(int countOfTotalTimeslots);
}
