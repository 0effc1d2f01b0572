package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITransducer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Common part of the transducer settings: active channels (ordered) and their mapping to instrument channels.
 */
public abstract class ATransducer implements ITransducer {

    /** Active logical channels, in increasing order. */
    public final Set<Integer> activeChannels = new TreeSet<>();

    /** Logical channel to instrument channel; a channel absent from the map is mapped to itself. */
    public final Map<Integer, Integer> channelsMapping = new HashMap<>();

    /** True for a phased array transducer. */
    public boolean isPhasedArray;

    @Override
    public Set<Integer> getActiveChannels() {
        return activeChannels;
    }

    /**
     * A channel with no entry maps to itself. For example, channel 5 with no entry gives 5, and
     * with an entry 5 -> 37 it gives 37.
     */
    @Override
    public int getChannelMapping(int channel) {
        Integer mapped = channelsMapping.get(channel);
        return mapped != null ? mapped : channel;
    }

    @Override
    public boolean isPhasedArray() {
        return isPhasedArray;
    }

    /**
     * Activate the channels {@code first .. first + count - 1}, each mapped to itself plus {@code mappingOffset}.
     *
     * @param first         first logical channel.
     * @param count         count of channels.
     * @param mappingOffset offset of the instrument channels.
     */
    public void addChannels(int first, int count, int mappingOffset) {
        // For example, addChannels(3, 4, 10) activates channels 3..6 mapped to 13..16. A count of
        // 0 or less adds nothing. An existing mapping for a channel in the range is overwritten.
        for (int channel = first; channel < first + count; ++channel) {
            activeChannels.add(channel);
            channelsMapping.put(channel, channel + mappingOffset);
        }
    }
}
