package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Collection;
import java.util.List;

/**
 * Standard (gates / peaks) salvo.
 */
public interface ISalvo extends ISalvoBase {

    /**
     * Narrows the base return type to the timeslot that carries gate-side delays and TCG.
     */
    @Override
    ITimeslot getTimeslot(int timeslotIdx);

    /**
     * Gates of this salvo, in the order given.
     */
    List<IGate> getGates();

    ESignalType getSignalType();

    /** @return the ids of the gates used for C-scan, or null. */
    Collection<Integer> getGateIdUsedForCScan();
}
