package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Coder (encoder) inputs, I/O multiplexing, roll-scan button and coder simulation. Coder indexes are 0-based.
 */
public interface IChunkCoderSetter {

    /** Quadrature mode (bit 0 of <code>c_state_coderN</code> cleared) or 1x mode (bit 0 set). */
    void set_staticParam_c_state_coder_quadratureMode(int numcodeur, boolean enable);

    /** Swaps inputs A and B (bit 2 of <code>c_state_coderN</code>). */
    void set_staticParam_c_state_coder_inputAB_inversion(int numcodeur, boolean enable);

    /** Inverts the counting direction (bit 1 of <code>c_state_coderN</code>). */
    void set_staticParam_c_state_coder_invert(int numcodeur, boolean enable);

    /** Input mode of I/O 1 (bit 0) and I/O 2 (bit 1) of <code>inout_mux</code>. */
    void set_staticParam_inout_mux(boolean io1InputMode, boolean io2InputMode);

    /**
     * Roll-scan button; its long press is set by the duration and reset-mask setters below.
     * Related mask example: with coders 0 and 2 simulated, c_mux_coder is 0b101 = 5.
     */
    void set_staticParam_rollscan_enable(boolean enable);

    /** Long-press duration, firmware units. */
    void set_staticParam_rollscan_press_duration(int duration);

    /** Mask of the coder inputs reset by a long press. */
    void set_staticParam_rollscan_en_raz(int inputCoderUsedForReset);

    /** Feeds coder <code>numcoder</code> from its simulator (bit <code>numcoder</code> of <code>c_mux_coder</code>). */
    void set_staticParm_c_mux_coder(int numcoder, boolean simulation);

    /** Direction of the coder simulator. */
    void set_staticParam_c_simu_d(int numcodeur, boolean invert);

    /** Frequency (Hz) of the coder simulator. */
    void set_staticParam_c_simu_v(int numcodeur, double freq);
}
