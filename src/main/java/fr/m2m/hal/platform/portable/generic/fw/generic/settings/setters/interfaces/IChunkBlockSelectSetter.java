package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Selection of the blocks the firmware writes into the lossless frame.
 */
public interface IChunkBlockSelectSetter {

    /** Enables the shot block (<code>fb_lossless_block_select</code>). */
    void set_staticParam_fb_lossless_block_select(boolean tirs);
}
