/*
 * Setters for the full matrix capture block: lossless address and size, sum enable, and the
 * aperture of each timeslot.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Full matrix capture block.
 */
public interface IChunkFMCSetter {

    void set_staticParam_addr_fmc_lossless(int addr_fmc);

    void set_staticParam_size_fmc_lossless(int size_fmc);

    void set_staticParam_sum_vm(boolean enabled);

    void set_dynamicParam_vm_aperture(int numtimeslot, int aperture);
}
