package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

/**
 * Common part of the transducer settings.
 */
public interface ITransducer {

    /** @return the active (logical) channels, in increasing order. */
    Set<Integer> getActiveChannels();

    /**
     * @param channel logical channel.
     * @return the instrument (real) channel of this logical channel.
     */
    int getChannelMapping(int channel);

    /** @return true for a phased array transducer, false for a conventional one. */
    boolean isPhasedArray();
}
