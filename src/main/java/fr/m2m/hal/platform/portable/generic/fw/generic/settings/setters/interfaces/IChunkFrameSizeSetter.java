/*
 * Setters for the lossless frame layout, in bytes: the total frame size, then the address and size
 * of its shot and footer sections.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Layout of the lossless frame, in bytes.
 */
public interface IChunkFrameSizeSetter {

    void set_staticParam_size_frame_lossless(int size_frame_lossless);

    void set_staticParam_addr_shot_lossless(int addr_shot);

    void set_staticParam_size_shot_lossless(int size_shot);

    void set_staticParam_addr_footer_lossless(int addr_footer);

    void set_staticParam_size_footer_lossless(int size_footer);
}
