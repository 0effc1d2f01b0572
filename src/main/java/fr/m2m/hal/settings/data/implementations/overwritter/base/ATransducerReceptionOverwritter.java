/*
 * Forwards each ITransducerReception getter to a wrapped reception, so a subclass replaces only
 * the values it changes, such as the active channel set. All other calls read the source live.
 */
package fr.m2m.hal.settings.data.implementations.overwritter.base;

import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

import java.util.Set;

/**
 * Delegating wrapper of a transducer reception: subclasses override the getters they change.
 */
public abstract class ATransducerReceptionOverwritter implements ITransducerReception {

    private final ITransducerReception source;

    /**
     * @param source the wrapped transducer reception.
     */
    protected ATransducerReceptionOverwritter(ITransducerReception source) {
        this.source = source;
    }

    @Override
    public Set<Integer> getActiveChannels() {
        return source.getActiveChannels();
    }

    @Override
    public int getChannelMapping(int channel) {
        // Passes the channel straight to the source. Overriding getActiveChannels alone does not
        // change this mapping, because the two getters delegate independently.
        return source.getChannelMapping(channel);
    }

    @Override
    public boolean isPhasedArray() {
        return source.isPhasedArray();
    }

    @Override
    public double getSamplingFrequency() {
        return source.getSamplingFrequency();
    }

    @Override
    public EAverageMode getAverageMode() {
        return source.getAverageMode();
    }

    @Override
    public boolean isTofd() {
        return source.isTofd();
    }
}
