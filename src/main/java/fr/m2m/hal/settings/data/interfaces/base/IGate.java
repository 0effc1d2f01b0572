package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Collection;

/**
 * Gate settings (signal and/or peak gate).
 */
public interface IGate {

    /** @return the gate id. */
    int getId();

    /** @return the id of the gate this one is synchronized on. */
    int getSynchroId();

    /** @return true if this gate is the referent gate for synchronization. */
    boolean isReferentGateForSynchro();

    /** @return true if the gate is synchronized (start relative to the synchro event). */
    boolean isSynchronized();

    /** @return true if the peak detection is enabled. */
    boolean isPeakEnabled();

    /**
     * @param decimationFactor decimation factor.
     * @return true if the signal is acquired with this decimation factor.
     */
    boolean isSignalEnabled(int decimationFactor);

    /** @return the decimation factors the signal may be acquired with. */
    Collection<Integer> getDecimationFactors();

    /** @return the greatest gate length over all timeslots (us). */
    double getMaxLength();

    /**
     * @param timeslotIdx timeslot index.
     * @return the gate length (us) for this timeslot.
     */
    double getLength(int timeslotIdx);

    /**
     * @param timeslotIdx timeslot index.
     * @return the gate start (us) for this timeslot.
     */
    double getStart(int timeslotIdx);

    /** @return the peak threshold (% of the reference amplitude). */
    double getThreshold();

    /** @return the peak threshold type. */
    EThresholdType getThresholdType();

    /** @return the peak detection mode. */
    EPeakDetectionMode getPeakDetectionMode();
}
