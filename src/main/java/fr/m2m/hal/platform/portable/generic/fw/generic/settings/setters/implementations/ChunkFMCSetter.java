/*
 * Writes the lossless FMC address and size, the sum_vm flag and the per-timeslot vm_aperture into
 * the buffer mapper, passing each value through unchanged.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFMCSetter;

public class ChunkFMCSetter implements IChunkFMCSetter {
    private final IBufferMapper bufferMapper;

    public ChunkFMCSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }
    
    @Override
    public void set_staticParam_addr_fmc_lossless(int addr_fmc) {
        // Static field at index 0. No range check is made here, for this or any other setter in
        // the class.
        this.bufferMapper.setUnsignedValue("addr_fmc_lossless", 0, addr_fmc);
    }
    
    @Override
    public void set_staticParam_size_fmc_lossless(int size_fmc) {
        this.bufferMapper.setUnsignedValue("size_fmc_lossless", 0, size_fmc);
    }
    
    @Override
    public void set_staticParam_sum_vm(boolean enabled) {
        // Unlike the other fields in this class, it is written through the mapper's boolean
        // setter.
        bufferMapper.setBoolean("sum_vm", 0, enabled);
    }
    
    @Override
    public void set_dynamicParam_vm_aperture(int numtimeslot, int aperture) {
        // Dynamic field, written at the timeslot index.
        bufferMapper.setUnsignedValue("vm_aperture", numtimeslot, aperture);
    }
}
