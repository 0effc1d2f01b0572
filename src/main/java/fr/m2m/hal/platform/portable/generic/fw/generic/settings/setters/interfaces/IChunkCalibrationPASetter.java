package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Gain linearisation table of the phased-array channels (<code>pa_gain_value_N</code>).
 */
public interface IChunkCalibrationPASetter {

    /** @return the count of <code>pa_gain_value_*</code> entries in the mapping. */
    int count_staticParam_pa_gain_values();

    /** Writes entry <code>index</code> of the table. */
    void set_staticParam_pa_gain_value(int index, int value);
}
