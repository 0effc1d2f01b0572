package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;

import java.util.HashMap;
import java.util.Map;

/**
 * Transducer calibration: balancing gain (dB) per logical channel (0 when absent).
 */
public class TransducerCalibration extends ATransducer implements ITransducerCalibration {

    /** Balancing gain (dB) per logical channel. */
    public final Map<Integer, Double> balancingGains = new HashMap<>();

    /**
     * A missing channel reads as a 0 dB gain.
     */
    @Override
    public double getBalancingGain(int channel) {
        return balancingGains.getOrDefault(channel, 0.);
    }
}
