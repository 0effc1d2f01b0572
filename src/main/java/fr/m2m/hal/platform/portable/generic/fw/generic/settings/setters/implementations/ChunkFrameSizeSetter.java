/*
 * Writes the lossless frame size and the address and size of its shot and footer sections into
 * static fields at index 0. Each value is passed through unchanged.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameSizeSetter;

/**
 * Each setter is independent. None checks that the addresses and sizes agree with each other or
 * with the frame size.
 */
public class ChunkFrameSizeSetter implements IChunkFrameSizeSetter {
    private final IBufferMapper bufferMapper;

    public ChunkFrameSizeSetter(IBufferMapper bufferMapper){
        this.bufferMapper=bufferMapper;
    }
    
    @Override
    public void set_staticParam_size_frame_lossless(int size_frame_lossless) {
        // Total lossless frame size; the section setters below do not derive it or compare against
        // it.
        this.bufferMapper.setUnsignedValue("size_frame_lossless", 0, size_frame_lossless);
    }

    @Override
    public void set_staticParam_addr_shot_lossless(int addr_shot) {
        this.bufferMapper.setUnsignedValue("addr_shot_lossless", 0, addr_shot);
    }
    @Override
    public void set_staticParam_size_shot_lossless(int size_shot) {
        this.bufferMapper.setUnsignedValue("size_shot_lossless", 0, size_shot);
    }

    @Override
    public void set_staticParam_addr_footer_lossless(int addr_footer) {
        // Footer address, written as given; it is not computed from the shot address and size.
        this.bufferMapper.setUnsignedValue("addr_footer_lossless", 0, addr_footer);
    }
    @Override
    public void set_staticParam_size_footer_lossless(int size_footer) {
        this.bufferMapper.setUnsignedValue("size_footer_lossless", 0, size_footer);
    }	
}
