package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Digital TCG (DAC) curves and their use per timeslot.
 */
public interface IChunkDACSetter {

    /** Writes curve <code>idcurve</code> (group <code>DAC_CURVE</code>): depths (10 ns units) and slopes (dB per unit); at most 32 points. */
    void set_dac_curve(int idcurve, double[] tof, double[] slope);

    /**
     * idcourbe refers to a curve written with set_dac_curve; numtimeslot is the setting_dynamic
     * iteration it applies to.
     */
    void set_dynamicParam_dacd_curve_id(int numtimeslot, int idcourbe);

    /** Enables the digital TCG. */
    void set_dynamicParam_dacd_e(int numtimeslot, boolean dacnumerique);

    /** Gain offset of the curve, -6 to 40 dB. */
    void set_dynamicParam_dacd_offset(int numtimeslot, double gainOffset);

    /** Curve synchronised on a gate. */
    void set_dynamicParam_dacd_mode(int numtimeslot, boolean dacSynchronized);
}
