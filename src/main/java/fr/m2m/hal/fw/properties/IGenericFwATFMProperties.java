package fr.m2m.hal.fw.properties;

/**
 * Properties of an ATFM firmware.
 */
public interface IGenericFwATFMProperties extends IHALFirmwareProperties {

    /** @return the phased array pipe delay (us). */
    double getPAPipeDelay();
}
