package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;

import java.util.Set;
import java.util.TreeSet;

/**
 * Common part of a timeslot: emitting and receiving logical channels (mutable, ordered).
 */
public abstract class ATimeslotBase implements ITimeslotBase {

    /** Emitting logical channels. */
    public final Set<Integer> emissionActiveChannels = new TreeSet<>();

    /** Receiving logical channels. */
    public final Set<Integer> receptionActiveChannels = new TreeSet<>();

    /**
     * Returns the live TreeSet, so callers see the channels in increasing order, and any change
     * they make alters this timeslot.
     */
    @Override
    public Set<Integer> getEmissionActiveChannels() {
        return emissionActiveChannels;
    }

    @Override
    public Set<Integer> getReceptionActiveChannels() {
        return receptionActiveChannels;
    }
}
