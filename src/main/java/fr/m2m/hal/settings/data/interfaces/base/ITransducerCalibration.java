package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Transducer calibration settings: a balancing gain per channel.
 */
public interface ITransducerCalibration extends ITransducer {

    /**
     * @param channel logical channel.
     * @return the balancing gain (dB) of this channel.
     */
    double getBalancingGain(int channel);
}
