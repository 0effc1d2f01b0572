package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Timeslot of a TFM salvo.
 */
public interface ITimeslotTFM extends ITimeslotBase {

    /** @return the emission delay (us) of a logical channel. */
    double getEmissionDelay(int channel);

    /** @return the reception delay (us) of a logical channel. */
    double getReceptionDelay(int channel);

    /** @return the index of the emission TOF grid in the salvo's TOF. */
    int getEmissionTofGridIndex();

    /** @return the index of the reception TOF grid of a logical channel in the salvo's TOF. */
    int getReceptionTofGridIndex(int channel);

    /**
     * @return a copy of this timeslot (an {@code ATimeslotBase}) whose channel sets can be modified
     *         without changing this one.
     */
    ITimeslotTFM cloneSettings();
}
