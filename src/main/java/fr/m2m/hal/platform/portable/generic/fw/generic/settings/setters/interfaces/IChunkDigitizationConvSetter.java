package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Pulsing and digitization of the conventional channels.
 */
public interface IChunkDigitizationConvSetter {

    /** Pulse voltage (V) of conventional group <code>groupIdx</code>. */
    void set_staticParam_hv_pulse_voltage_conv(int groupIdx, int voltage);

    /** Sampling frequency (MHz) of conventional channel <code>channelIdx</code>. */
    void set_staticParam_gl_sampling_cv(int channelIdx, double freq);

    /**
     * Turns conventional channel channelIdx on or off in timeslot timeslotIdx only; other
     * timeslots keep their own flag.
     */
    void set_dynamicParam_pg_conv_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

    /** Pulse width, ns. */
    void set_dynamicParam_pg_pulse_width_conv(int timeslotIdx, int channelIdx, double pulsewidth_ns);

    /** Emission delay, µs. */
    void set_dynamicParam_loisRetardEmission_cv(int timeslotIdx, int channelIdx, double delay);

    /** Pipe delay, µs, at the given sampling frequency (MHz). */
    void set_dynamicParam_conv_pipe_delay(int timeslotIdx, double time_us, double samplingFrequency);

    /**
     * One flag per timeslot, shared by all conventional channels of that timeslot.
     */
    void set_dynamicParam_conv_control_bits(int timeslotIdx, boolean highSensibility);
}
