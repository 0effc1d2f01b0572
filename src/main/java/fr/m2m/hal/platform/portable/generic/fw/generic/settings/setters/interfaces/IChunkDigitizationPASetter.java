package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Pulsing, reception focusing and digitization of the phased-array channels. Delays in µs, frequencies in MHz, widths in ns.
 */
public interface IChunkDigitizationPASetter {

    /**
     * Sets whether channel channelIdx is active in timeslot timeslotIdx.
     */
    void set_dynamicParam_pg_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

    /** Emission delay (µs) of channel <code>channelIdx</code>. */
    void set_dynamicParam_loisRetardEmission_pa(int timeslotIdx, int channelIdx, double delay);

    /**
     * Pulse width in ns, one value for the whole timeslot: there is no channel index.
     */
    void set_dynamicParam_pg_pulse_width_pa(int numtimeslot, double pulsewidth_ns);

    /** Largest reception delay (µs) of the timeslot. */
    void set_dynamicParam_st_reception_start_focus(int timeslotIdx, double maxLoisRetard, double samplingFrequency);

    /** Reception delay (µs) of channel <code>channelIdx</code>. */
    void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay, double samplingFrequency);

    /** Channel <code>channelIdx</code> takes part in the sum. */
    void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive);

    /**
     * Digitization delay (µs) of the timeslot, given with the sampling frequency (MHz).
     */
    void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay, double samplingFrequency);

    /**
     * Pipe delay (µs) of the timeslot, given with the sampling frequency (MHz).
     */
    void set_dynamicParam_pa_pipe_delay(int numtimeslot, double time_us, double samplingFrequency);

    /** Count of samples (even). */
    void set_dynamicParam_sq_digit_depth(int numtimeslot, int nbpoints);

    /** PRF in MHz, written as the period in units of 10 ns. */
    void set_dynamicParam_sq_prf_value(int timeslotIdx, double prf);

    /** Count of active reception channels. */
    void set_dynamicParam_sum_aperture(int numtimeslot, int nbvoiesactives);

    /**
     * Static, so the timeslot count is one value for the whole sequence.
     */
    void set_staticParam_sq_time_slot_number(int nbtimeslots);

    /** Pulse voltage (V) of phased-array group <code>groupIdx</code>. */
    void set_staticParam_hv_pulse_voltage_pa(int groupIdx, int voltage);

    /**
     * Phased-array sampling frequency, MHz.
     */
    void set_staticParam_gl_sampling_pa(double freq);

    /**
     * Enables or disables IIR filtering.
     */
    void set_staticParam_iir_e(boolean iirEnabled);
}
