/*
 * Writes gain and offset settings per timeslot, each as a pair of fields: a converted value and a
 * copy rounded by the mapper with step 0.01. Gains become linear coefficients scaled by 1024 and
 * capped at 2^24.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainSetter;

public class ChunkGainSetter implements IChunkGainSetter {
    /**
     * Gains are treated as amplitude decibels: divided by 20 before the power of ten.
     */
    private static final double COEFF_GN_DECIBEL = 20.0;

    private final IBufferMapper bufferMapper;
    /**
     * Upper cap on gain coefficients, 16777216.
     */
    private final int COEFF_MAX = (int) Math.pow(2, 24);
    /**
     * Unity-gain scale, so 0 dB maps to 1024.
     */
    private final int COEFF_GN = (int) Math.pow(2, 10);
    
    public ChunkGainSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_dynamicParam_daca_offset(int numtimeslot, double daca_offset) {
        // The same offset is written twice, rounded by the mapper with step 0.1 here and with step
        // 0.01 in the _db field.
        this.bufferMapper.setUnsignedValue("daca_offset", numtimeslot, this.bufferMapper.round(daca_offset, 0.1));
        this.bufferMapper.setUnsignedValue("daca_offset_db", numtimeslot, this.bufferMapper.round(daca_offset, 0.01));
    }
    
    @Override
    public void set_dynamicParam_dg_gain_value(int numtimeslot, double db) {
        // The field gets the linear coefficient, while its _db companion gets the decibel value
        // itself.
        this.bufferMapper.setUnsignedValue("dg_gain_value", numtimeslot, this.getGainNumCoeff(db));
        this.bufferMapper.setUnsignedValue("dg_gain_value_db", numtimeslot, this.bufferMapper.round(db, 0.01));
    }
        
    @Override
    public void set_dynamicParam_dg_gain_ajust_value(int numtimeslot, double db) {
        this.bufferMapper.setUnsignedValue("dg_gain_ajust_value", numtimeslot, this.getGainNumCoeff(db));
        this.bufferMapper.setUnsignedValue("dg_gain_ajust_value_db", numtimeslot, this.bufferMapper.round(db, 0.01));
    }

    private int getGainNumCoeff(double gainDecibel) {
        // Computes 1024 times 10^(dB/20), rounded half up: 6 dB gives 2043.2 and so 2043, and 0 dB
        // gives 1024. Above about 84.3 dB the cap applies, and very negative gains fall to 0.
        int coeff = (int) ((this.COEFF_GN * Math.pow(10, gainDecibel / COEFF_GN_DECIBEL)) + 0.5);
        return (coeff > COEFF_MAX ? COEFF_MAX : coeff);
    }
    
}
