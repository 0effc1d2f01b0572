/*
 * Converts acquisition settings for the PA type given at construction into integer values of named
 * fields in the buffer mapper, one field per call. Dynamic settings are written at the given
 * timeslot index and static ones at index 0. Channel and group numbers are zero-based on input and
 * become one-based suffixes in field names. Per-group voltage limits are read from the platform
 * properties once in the constructor and guard every high-voltage write. Sampling frequency turns
 * delays into sample counts, either as a direct multiplier or through an integer period derived
 * from it.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;

public class ChunkDigitizationPASetter implements IChunkDigitizationPASetter {
    protected final IBufferMapper bufferMapper;
    protected final Tools.EPAType paType;
    /**
     * Inclusive integer voltage bounds per pulse group, indexed from zero. The minimum is rounded
     * up and the maximum down, so every accepted integer lies inside the platform's own bounds;
     * for example, 12.3 to 99.8 becomes 13 to 99.
     */
    private final int[] min_voltage_pa;
    private final int[] max_voltage_pa;

    public ChunkDigitizationPASetter(IPlatformProperties platformProperties, IBufferMapper bufferMapper, Tools.EPAType paType) {
        this.bufferMapper = bufferMapper;
        this.paType = paType;

        // Bounds are copied once here, so later changes to the platform properties are not seen. A
        // group index at or above this count makes the voltage setter throw an array index
        // exception.
        int grpCount = platformProperties.getPaPulseTensionGroupCount();
        min_voltage_pa = new int[grpCount];
        max_voltage_pa = new int[grpCount];

        for (int i = 0; i < grpCount; i++) {
            min_voltage_pa[i] = (int) Math.ceil(platformProperties.getPaPulseTensionMinPerGroup(i));
            max_voltage_pa[i] = (int) Math.floor(platformProperties.getPaPulseTensionMaxPerGroup(i));
        }
    }

    @Override
    public void set_dynamicParam_pg_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
        // Sets or clears this channel's entry in the pg_activ_ch field through the shared Tools
        // helper, keyed by the PA type.
        Tools.set_dynamicParam_bitField(this.bufferMapper, this.paType, "pg_activ_ch", timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_loisRetardEmission_pa(int timeslotIdx, int channelIdx, double delay) {
        // The delay is scaled by 1000 before the mapper rounds it with step 2.5. Channel 0 maps to
        // field pg_start_pulse_ch1.
        this.bufferMapper.setUnsignedValue("pg_start_pulse_ch" + (channelIdx + 1), timeslotIdx,
                this.bufferMapper.round(delay * 1000., 2.5));
    }

    @Override
    public void set_dynamicParam_pg_pulse_width_pa(int numtimeslot, double pulsewidth_ns) {
        this.bufferMapper.setUnsignedValue("pg_pulse_width_pa", numtimeslot, this.bufferMapper.round(pulsewidth_ns, 2.5));
    }

    @Override
    public void set_dynamicParam_st_reception_start_focus(int timeslotIdx, double maxLoisRetard, double samplingFrequency) {
        // Multiplying by the sampling frequency gives a sample count, and adding .5 before the int
        // cast rounds half up for non-negative products: 0.25 times 50 is 12.5, which gives 13.
        this.bufferMapper.setUnsignedValue("st_reception_start_focus", timeslotIdx, (int) (maxLoisRetard * samplingFrequency + .5));
    }

    @Override
    public void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay, double samplingFrequency) {
        // Same conversion as the focus start, written to the per-channel field whose suffix is
        // channelIdx plus one.
        this.bufferMapper.setUnsignedValue("st_reception_delay_ch" + (channelIdx + 1), timeslotIdx, (int) (delay * samplingFrequency + .5));
    }

    @Override
    public void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive) {
        // Same helper as pg_activ_ch, applied to the sum_activ_ch field.
        Tools.set_dynamicParam_bitField(this.bufferMapper, this.paType, "sum_activ_ch", timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay, double samplingFrequency) {
        // The integer period is 100 divided by the frequency, truncated: 100 gives 1, 50 gives 2,
        // and 33 gives 3 (from 3.03).
        int periode_10ns = (int) ((1.0 / samplingFrequency) * 100);

        // The delay times 100 is divided by that period and rounded half up; for example, delay
        // 1.5 at frequency 50 gives 150 / 2 = 75.
        int delayCorrected = (int) (((delay * 100.0) / periode_10ns) + .5);
        this.bufferMapper.setUnsignedValue("sq_digit_delay", timeslotIdx, delayCorrected);
    }

    @Override
    public void set_dynamicParam_pa_pipe_delay(int numtimeslot, double time_us, double samplingFrequency) {
        int periode_10ns = (int) ((1.0 / samplingFrequency) * 100);
        // Same conversion as sq_digit_delay, applied to time_us.
        int delayCorrected = (int) (((time_us * 100.0) / periode_10ns) + .5);
        this.bufferMapper.setUnsignedValue("pa_pipe_delay", numtimeslot, delayCorrected);
    }

    @Override
    public void set_dynamicParam_sq_digit_depth(int numtimeslot, int nbpoints) {
        // Only even sample counts pass. An odd count throws before anything is written.
        if ((nbpoints % 2) != 0) {
            throw new HALInvalidValueException("Le nombre d'échantillon doit être modulo 2 !");
        }
        this.bufferMapper.setUnsignedValue("sq_digit_depth", numtimeslot, nbpoints);
    }

    @Override
    public void set_dynamicParam_sq_prf_value(int timeslotIdx, double prf) {
        // The period is 1/prf, which the mapper then rounds with step 0.01.
        double tmp_us = ((1.0 / prf));
        this.bufferMapper.setUnsignedValue("sq_prf_value", timeslotIdx, this.bufferMapper.round(tmp_us, 0.01));
    }

    @Override
    public void set_dynamicParam_sum_aperture(int numtimeslot, int nbvoiesactives) {
        //Il faut convertir le nombre de voies actives en nombre de voies a sumer. ( Dans le cas ou on ne fait pas du focus on a pas besoin de sumer)
        if (nbvoiesactives > 0) {
            // The active channel count becomes count minus one, so 16 gives 15; zero stays zero
            // instead of going to -1.
            nbvoiesactives--;
        }
        this.bufferMapper.setUnsignedValue("sum_aperture", numtimeslot, nbvoiesactives);
    }

    @Override
    public void set_staticParam_sq_time_slot_number(int nbtimeslots) {
        // Static field, written at index 0.
        this.bufferMapper.setUnsignedValue("sq_time_slot_number", 0, nbtimeslots);
    }

    @Override
    public void set_staticParam_hv_pulse_voltage_pa(int groupIdx, int voltage) {
        // Both bounds are inclusive. An out-of-range voltage throws with the field name and value,
        // and nothing is written.
        if (voltage < this.min_voltage_pa[groupIdx] || voltage > this.max_voltage_pa[groupIdx]) {
            throw new HALInvalidValueException("hv_pulse_voltage_pa" + (groupIdx + 1), voltage);
        }
        this.bufferMapper.setUnsignedValue("hv_pulse_voltage_pa" + (groupIdx + 1), 0, voltage);
    }

    /**
     * Only the number of constants is used, to clamp the sampling coefficient. Constant k lists
     * 100/(k+1) truncated, from 100 down to 7, 13 constants in all.
     */
    private static enum Freq_echantillonnage {
        F100MHZ, F50MHZ, F33MHZ, F25MHZ, F20MHZ, F16MHZ, F14MHZ, F12MHZ, F11MHZ, F10MHZ, F9MHZ, F8MHZ, F7MHZ;

    }

    private int getSamplingCoeff(double freq) {
        //Retourne la valeur du coefficient correspondant a la fréquence
        //choisi en faisant un arrondi classique (<.5) à la valeur la plus basse
        int coeff = this.bufferMapper.round(100.0 / freq, 1) - 1;
        // The coefficient is the mapper's rounding of 100/freq with step 1, minus one, so 50 gives
        // index 1 when the ratio 2 rounds to itself. Results outside 0..12 are clamped to the
        // nearest end.
        if (coeff < 0) {
            coeff = 0;
        } else if (coeff >= Freq_echantillonnage.values().length) {
            coeff = Freq_echantillonnage.values().length - 1;
        }
        return coeff;
    }

    @Override
    public void set_staticParam_gl_sampling_pa(double freq) {
        // Writes the enum index of the chosen frequency rather than the frequency itself.
        this.bufferMapper.setUnsignedValue("gl_sampling_pa", 0, this.getSamplingCoeff(freq));
    }

    @Override
    public void set_staticParam_iir_e(boolean iirEnabled) {
        // The flag is stored as 1 or 0.
        this.bufferMapper.setUnsignedValue("iir_e", 0, iirEnabled ? 1 : 0);
    }

}
