package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Timeslot of a standard salvo.
 */
public interface ITimeslot extends ITimeslotBase {

    /** @return the emission delay (us) of a logical channel. */
    double getEmissionDelay(int channel);

    /** @return the reception delay (us) of a logical channel. */
    double getReceptionDelay(int channel);

    /** @return the TCG curve of this timeslot, or null. */
    ITCGCurve getTCGCurve();
}
