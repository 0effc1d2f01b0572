/*
 * Configures the converter side of acquisition through the IBufferMapper. It covers pulse voltage
 * per group and sampling rate per channel, and, per timeslot, channel activation, pulse width,
 * pulse start delay, pipeline delay and control bits. The constructor probes the mapper once for
 * whether a1_conv_control_bits exists and for how many hv_pulse_voltage_conv fields exist. It also
 * reads the voltage bounds from the platform properties, and later calls use these cached results.
 * Channel and group indexes are zero-based and become one-based field suffixes.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;

/**
 * Implementation of {@link IChunkDigitizationConvSetter}.
 *
 */
public class ChunkDigitizationConvSetter implements IChunkDigitizationConvSetter {

    /**
     * Only the number of constants is used here, as the upper limit of the sampling coefficient,
     * so coefficients run from 0 to 12.
     */
    private enum Freq_echantillonnage {
        F100MHZ,
        F50MHZ,
        F33MHZ,
        F25MHZ,
        F20MHZ,
        F16MHZ,
        F14MHZ,
        F12MHZ,
        F11MHZ,
        F10MHZ,
        F9MHZ,
        F8MHZ,
        F7MHZ;
    }

    private final IBufferMapper bufferMapper;
    private final boolean a1ConvControlBitsExists;
    private final int hv_pulse_voltage_conv_count;
    private final int min_voltage_cv;
    private final int max_voltage_cv;

    /**
     * Voltage bounds are narrowed to whole volts inside the platform range: 50.5 to 200.7 gives 51
     * to 200.
     */
    public ChunkDigitizationConvSetter(IPlatformProperties platformProperties, IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
        this.a1ConvControlBitsExists = bufferMapper.countParam("a1_conv_control_bits") > 0;
        this.hv_pulse_voltage_conv_count = bufferMapper.countParam("hv_pulse_voltage_conv");
        this.min_voltage_cv = (int) (Math.ceil(platformProperties.getConvPulseTensionMin()));
        this.max_voltage_cv = (int) (Math.floor(platformProperties.getConvPulseTensionMax()));
    }

    @Override
    public void set_staticParam_hv_pulse_voltage_conv(int groupIdx, int voltage) {
        if (voltage < min_voltage_cv || voltage > max_voltage_cv) {
            throw new HALInvalidValueException("hv_pulse_voltage_conv", voltage);
        }
        // A single field means one group, stored without a suffix and reachable only with groupIdx
        // 0; otherwise group 0 writes hv_pulse_voltage_conv1.
        if (hv_pulse_voltage_conv_count == 1) {
            if (groupIdx != 0) {
                throw new HALInvalidValueException("Only one group conv ht !");
            }
            bufferMapper.setUnsignedValue("hv_pulse_voltage_conv", 0, voltage);
        } else {
            bufferMapper.setUnsignedValue("hv_pulse_voltage_conv" + (groupIdx + 1), 0, voltage);
        }
    }

    /**
     * Takes 100 / freq, rounds it through the mapper with step 1 and subtracts one: 25 gives 100 /
     * 25 = 4 and coefficient 3, the position of F25MHZ. Results outside the table are clamped to
     * its first or last entry.
     */
    private int getSamplingCoeff(double freq) {
        int coeff = bufferMapper.round(100 / freq, 1) - 1;
        if (coeff < 0) {
            coeff = 0;
        } else if (coeff >= Freq_echantillonnage.values().length) {
            coeff = Freq_echantillonnage.values().length - 1;
        }
        return coeff;
    }

    @Override
    public void set_staticParam_gl_sampling_cv(int channelIdx, double freq) {
        bufferMapper.setUnsignedValue("gl_sampling_cv" + (channelIdx + 1), 0, getSamplingCoeff(freq));
    }

    @Override
    public void set_dynamicParam_pg_conv_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
        // Each channel owns bit channelIdx of the timeslot's pg_conv_activ_ch and the other bits
        // are kept: activating channel 2 on 0b0001 gives 0b0101.
        int currentVal = bufferMapper.getUnsignedParam("pg_conv_activ_ch", timeslotIdx);
        if (isActive) {
            currentVal |= (1 << channelIdx);
        } else {
            currentVal &= ~(1 << channelIdx);
        }
        bufferMapper.setUnsignedValue("pg_conv_activ_ch", timeslotIdx, currentVal);
    }

    @Override
    public void set_dynamicParam_pg_pulse_width_conv(int timeslotIdx, int channelIdx, double pulsewidth_ns) {
        // The width goes through the mapper's rounding with step 2.5, the same step used for the
        // start delay below.
        bufferMapper.setUnsignedValue("pg_pulse_width_conv" + (channelIdx + 1), timeslotIdx,
                bufferMapper.round(pulsewidth_ns, 2.5));
    }

    @Override
    public void set_dynamicParam_loisRetardEmission_cv(int timeslotIdx, int channelIdx, double delay) {
        // The delay is multiplied by 1000 before the same 2.5-step rounding, so 1.2 becomes 1200
        // before rounding.
        bufferMapper.setUnsignedValue("pg_start_pulse_conv" + (channelIdx + 1), timeslotIdx,
                bufferMapper.round(delay * 1000., 2.5));

    }

    @Override
    public void set_dynamicParam_conv_pipe_delay(int timeslotIdx, double time_us, double samplingFrequency) {
        // Sample period in 10 ns units, truncated: a sampling frequency of 50 gives 2. The delay
        // is time_us * 100 divided by that period and rounded half up, so 1.0 gives 50.
        int periode_10ns = (int) ((1 / samplingFrequency) * 100);
        int delayCorrected = (int) ((time_us * 100) / periode_10ns + 0.5);
        bufferMapper.setUnsignedValue("conv_pipe_delay", timeslotIdx, delayCorrected);
    }

    @Override
    public void set_dynamicParam_conv_control_bits(int timeslotIdx, boolean highSensibility) {
        // CIVA <=> sensibilite -80db se referant a A11
        int value = highSensibility ? 0x6661 : 0x2061;
        // Both control words get the same value; a1 is written only if the constructor found that
        // field.
        bufferMapper.setUnsignedValue("a0_conv_control_bits", timeslotIdx, value);
        if (a1ConvControlBitsExists) {
            bufferMapper.setUnsignedValue("a1_conv_control_bits", timeslotIdx, value);
        }
    }

}
