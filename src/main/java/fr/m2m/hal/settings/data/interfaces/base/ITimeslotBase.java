package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

/**
 * Common part of a timeslot (one shot of a salvo).
 */
public interface ITimeslotBase {

    /** @return the logical channels that emit. */
    Set<Integer> getEmissionActiveChannels();

    /** @return the logical channels that receive. */
    Set<Integer> getReceptionActiveChannels();
}
