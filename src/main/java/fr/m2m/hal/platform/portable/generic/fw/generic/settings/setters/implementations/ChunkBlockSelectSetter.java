/*
 * Writes one flag, fb_lossless_block_select, into the IBufferMapper at index 0.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkBlockSelectSetter;

/**
 * Implementation of {@link IChunkBlockSelectSetter}.
 *
 */
public class ChunkBlockSelectSetter implements IChunkBlockSelectSetter {

    private final IBufferMapper bufferMapper;

    public ChunkBlockSelectSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    /**
     * True is stored as 1 and false as 0, with the meanings given in the comments below.
     */
    @Override
    public void set_staticParam_fb_lossless_block_select(boolean tirs) {
        // 1 => tirs standard
        // 0 => BLIS ou SLIS
        bufferMapper.setUnsignedValue("fb_lossless_block_select", 0, tirs ? 1 : 0);
    }

}
