package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;

import java.util.HashMap;
import java.util.Map;

/**
 * Timeslot of a standard salvo.
 */
public class Timeslot extends ATimeslotBase implements ITimeslot {

    /** Emission delay (us) per logical channel (0 when absent). */
    public final Map<Integer, Double> emissionDelays = new HashMap<>();

    /** Reception delay (us) per logical channel (0 when absent). */
    public final Map<Integer, Double> receptionDelays = new HashMap<>();

    /** TCG curve, or null. */
    public ITCGCurve tcgCurve;

    /**
     * A missing channel reads as 0, the same as a stored 0.
     */
    @Override
    public double getEmissionDelay(int channel) {
        return emissionDelays.getOrDefault(channel, 0.);
    }

    @Override
    public double getReceptionDelay(int channel) {
        return receptionDelays.getOrDefault(channel, 0.);
    }

    /**
     * Null when the timeslot has no TCG curve.
     */
    @Override
    public ITCGCurve getTCGCurve() {
        return tcgCurve;
    }
}
