/*
 * Converts TFM gain settings given in dB into per-timeslot buffer fields. The DAC offset is
 * written twice: once shifted by the configured analog offset and once as given. The scale factor
 * is derived from a configured 0 dB reference value.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainTFMSetter;

/**
 * TFM gain setters, writing the gain parameters into the buffer mapper.
 */
public class ChunkGainTFMSetter implements IChunkGainTFMSetter {

    private final IBufferMapper bufferMapper;
    private final IGekkoFwTFMProperties properties;

    public ChunkGainTFMSetter(IBufferMapper bufferMapper, IGekkoFwTFMProperties properties) {
        this.bufferMapper = bufferMapper;
        this.properties = properties;
    }

    @Override
    public void set_dynamicParam_daca_offset(int numtimeslot, double daca_offset) {
        // The unsuffixed field gets the offset plus the configured analog offset. The _db field
        // keeps the caller's value. Each is passed through the mapper's round, with 0.1 and 0.01
        // respectively.
        double ana = daca_offset + this.properties.getTFMGainAnaOffset();
        double anaUsr = daca_offset;
        this.bufferMapper.setUnsignedValue("daca_offset", numtimeslot,
                this.bufferMapper.round(ana, 0.1));
        this.bufferMapper.setUnsignedValue("daca_offset_db", numtimeslot,
                this.bufferMapper.round(anaUsr, 0.01));
    }

    @Override
    public void set_dynamicParam_dg_gain_value(int numtimeslot, double db) {
        // Only the _db copy is stored here. No derived field is written, unlike the offset setter.
        double numSum1Usr = db;
        this.bufferMapper.setUnsignedValue("dg_gain_value_db", numtimeslot,
                this.bufferMapper.round(numSum1Usr, 0.01));
    }

    @Override
    public void set_dynamicParam_dg_gain_ajust_value(int numtimeslot, double db) {
        double numSum2Usr = db;
        this.bufferMapper.setUnsignedValue("dg_gain_ajust_value_db", numtimeslot,
                this.bufferMapper.round(numSum2Usr, 0.01));
    }

    @Override
    public void set_dynamicParam_tfm_data_scale_factor(int numtimeslot, double db) {
        // The dB value becomes an amplitude ratio 10^(dB/20) and scales the 0 dB reference. Adding
        // 0.5 before the cast rounds to the nearest integer when the product is non-negative. For
        // example, a reference of 1000 at 6 dB gives 1995.26 + 0.5, which is stored as 1995.
        int tfmDataScaleFactor =
                (int) (this.properties.getTFMDataScaleFactor0dBValue() * Math.pow(10, db / 20) + 0.5);
        this.bufferMapper.setUnsignedValue("tfm_data_scale_factor", numtimeslot, tfmDataScaleFactor);
    }

}
