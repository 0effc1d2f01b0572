package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Gain linearisation tables of the conventional channels (<code>convN_gain_value_M</code>).
 */
public interface IChunkCalibrationConvSetter {

    /** @return the count of <code>conv{numchannel+1}_gain_value_*</code> entries in the mapping. */
    int count_staticParam_conv_gain_values(int numchannel);

    /** Writes entry <code>index</code> of the table of conventional channel <code>numchannel</code> (0-based). */
    void set_staticParam_conv_gain_value(int numchannel, int index, int value);
}
