/*
 * Extends the parent chunk digitization setter with three changes. The two dynamic delay setters
 * reject any sampling frequency other than 100 before delegating. The digit depth is written
 * unchanged into "sq_digit_depth". The static sampling setting snaps a requested frequency to one
 * of five fixed rates, then writes that rate's IIR numerator and denominator and its sampling
 * coefficient. Every write goes through the inherited bufferMapper, so this class keeps no state
 * of its own.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDigitizationPASetter;

public class ATFMChunkDigitizationPASetter extends ChunkDigitizationPASetter {

    public ATFMChunkDigitizationPASetter(final IPlatformProperties platformProperties,
                                         final IBufferMapper bufferMapper,
                                         final Tools.EPAType paType) {
        super(platformProperties, bufferMapper, paType);
    }


    @Override
    public void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay, double samplingFrequency) {
        // The test is an exact double comparison, so 50 or even 99.999 throws before the parent
        // method writes anything.
        if (samplingFrequency != 100) {
            throw new HALInvalidValueException("samplingFrequency", samplingFrequency);
        }
        super.set_dynamicParam_sq_digit_delay(timeslotIdx, delay, samplingFrequency);
    }

    @Override
    public void set_dynamicParam_pa_pipe_delay(int numtimeslot, double time_us, double samplingFrequency) {
        // Same exact-100 rule as the digit delay setter, checked before the parent can write the
        // pipe delay.
        if (samplingFrequency != 100) {
            throw new HALInvalidValueException("samplingFrequency", samplingFrequency);
        }
        super.set_dynamicParam_pa_pipe_delay(numtimeslot, time_us, samplingFrequency);
    }

    @Override
    public void set_dynamicParam_sq_digit_depth(int numtimeslot, int nbpoints) {
        // Replaces the parent behaviour and stores nbpoints as an unsigned value at slot
        // numtimeslot, with no conversion or range check here.
        bufferMapper.setUnsignedValue("sq_digit_depth", numtimeslot, nbpoints);
    }

    /**
     * Enumeration of the sampling frequencies available for PA.
     * <br>Each has a frequency in MHz and a sampling coefficient.
     */
    public enum EnumSamplingFrequency {
        /**
         * Each coefficient equals 2^n − 1 when the frequency is 100 MHz divided by 2^n. For
         * example, 25 MHz is 100/4 and pairs with 0x03, which is 3.
         */
        F100MHZ(100.0, 0x0),
        F50MHZ(50.0, 0x01),
        F25MHZ(25.0, 0x03),
        F12_5MHZ(12.5, 0x07),
        F6_25MHZ(6.25, 0x0F);

        private int samplingCoeff;
        private double samplingFrequency;

        EnumSamplingFrequency(double samplingFrequency, int samplingCoeff) {
            this.samplingFrequency = samplingFrequency;
            this.samplingCoeff = samplingCoeff;
        }

        public int getSamplingCoeff() {
            return samplingCoeff;
        }

        public double getSamplingFrequency() {
            return samplingFrequency;
        }

        /**
         * Linear scan for the smallest absolute gap. The strict < keeps the earlier, higher rate
         * on a tie, so 37.5 (12.5 from both 50 and 25) gives F50MHZ. A NaN input never passes the
         * test, leaving bestIdx at -1, so values[-1] throws.
         */
        public static EnumSamplingFrequency findBestValueFor(final double samplingFrequency) {
            final EnumSamplingFrequency[] values = values();
            double bestGap = Double.MAX_VALUE;
            int bestIdx = -1;
            for (int idx = 0, max = values.length; idx < max; idx ++) {
                final double gap = Math.abs(values[idx].getSamplingFrequency() - samplingFrequency);
                if (gap < bestGap) {
                    bestGap = gap;
                    bestIdx = idx;
                }
            }
            final EnumSamplingFrequency result = values[bestIdx];
            // Only logs and still returns the snapped value. Asking for 40 gives 50, and a gap of
            // 10 is above 0.4, so it warns. Asking for 99.5 gives a gap of 0.5, which is under
            // 0.995, so it stays silent. Any negative request warns, because its threshold is
            // negative.
            if (bestGap > (0.01 * samplingFrequency)) {
                LogSettings.printLn("WARNING: Gap between sampling frequency expected and setted is greater than 1% ! (Expected: " + samplingFrequency + "MHz ; " + "Setted: " + result.getSamplingFrequency() + "MHz ; " + "Gap: " + bestGap + "MHz)");
            }
            return result;
        }
    }


    @Override
    public void set_staticParam_gl_sampling_pa(double freq) {
        // Never rejects a frequency: anything out of range is snapped to the nearest rate, with at
        // most a logged warning.
        final EnumSamplingFrequency enumSamplingFrequency = EnumSamplingFrequency.findBestValueFor(freq);
        final int pa_iir_coeff_num;
        final int pa_iir_coeff_den;
        switch (enumSamplingFrequency) {
            case F100MHZ:
                pa_iir_coeff_num = 31964;
                pa_iir_coeff_den = 31160;
                break;
            case F50MHZ:
                pa_iir_coeff_num = 31198;
                pa_iir_coeff_den = 29628;
                break;
            case F25MHZ:
                pa_iir_coeff_num = 29765;
                pa_iir_coeff_den = 26763;
                break;
            case F12_5MHZ:
                pa_iir_coeff_num = 27220;
                pa_iir_coeff_den = 21672;
                break;
            case F6_25MHZ:
                pa_iir_coeff_num = 22990;
                pa_iir_coeff_den = 13212;
                break;
            // Unreachable, since all five constants have a case. It is still needed so both final
            // locals are definitely assigned before use.
            default:
                throw new HALInvalidValueException("Sampling frequency", enumSamplingFrequency.toString());
        }
        // Sets the IIR flag and both coefficients before the sampling coefficient, always as one
        // group.
        set_staticParam_iir_e(true);
        set_staticParam_pa_iir_coeff_num(pa_iir_coeff_num);
        set_staticParam_pa_iir_coeff_den(pa_iir_coeff_den);
        bufferMapper.setUnsignedValue("gl_sampling_pa", 0, enumSamplingFrequency.getSamplingCoeff());
    }

    /**
     * Private helpers that write the single scalar slot 0; only set_staticParam_gl_sampling_pa
     * calls them.
     */
    private void set_staticParam_pa_iir_coeff_num(int value) {
        bufferMapper.setUnsignedValue("pa_iir_coeff_num", 0, value);
    }

    private void set_staticParam_pa_iir_coeff_den(int value) {
        bufferMapper.setUnsignedValue("pa_iir_coeff_den", 0, value);
    }
}
