package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;

import java.util.HashMap;
import java.util.Map;

/**
 * Timeslot of a TFM salvo.
 */
public class TimeslotTFM extends ATimeslotBase implements ITimeslotTFM {

    /** Emission delay (us) per logical channel (0 when absent). */
    public final Map<Integer, Double> emissionDelays = new HashMap<>();

    /** Reception delay (us) per logical channel (0 when absent). */
    public final Map<Integer, Double> receptionDelays = new HashMap<>();

    /** Emission TOF grid index; negative means the first emitting channel. */
    public int emissionTofGridIndex = -1;

    /** Reception TOF grid index per logical channel; a channel absent from the map uses its own number. */
    public final Map<Integer, Integer> receptionTofGridIndices = new HashMap<>();

    @Override
    public double getEmissionDelay(int channel) {
        return emissionDelays.getOrDefault(channel, 0.);
    }

    @Override
    public double getReceptionDelay(int channel) {
        return receptionDelays.getOrDefault(channel, 0.);
    }

    @Override
    public int getEmissionTofGridIndex() {
        // An index of 0 or more is returned as is. A negative index with no emitting channel gives
        // 0. Otherwise the lowest emitting channel is used; for example, -1 with channels {4, 7}
        // gives 4.
        if (emissionTofGridIndex >= 0 || emissionActiveChannels.isEmpty()) {
            return Math.max(emissionTofGridIndex, 0);
        }
        return emissionActiveChannels.iterator().next();
    }

    @Override
    public int getReceptionTofGridIndex(int channel) {
        // A channel with no entry uses its own number, so channel 12 gives 12.
        return receptionTofGridIndices.getOrDefault(channel, channel);
    }

    @Override
    public TimeslotTFM cloneSettings() {
        // Copies into the clone's own sets and maps, so later changes to either timeslot do not
        // reach the other.
        TimeslotTFM clone = new TimeslotTFM();
        clone.emissionActiveChannels.addAll(emissionActiveChannels);
        clone.receptionActiveChannels.addAll(receptionActiveChannels);
        clone.emissionDelays.putAll(emissionDelays);
        clone.receptionDelays.putAll(receptionDelays);
        clone.emissionTofGridIndex = emissionTofGridIndex;
        clone.receptionTofGridIndices.putAll(receptionTofGridIndices);
        return clone;
    }
}
