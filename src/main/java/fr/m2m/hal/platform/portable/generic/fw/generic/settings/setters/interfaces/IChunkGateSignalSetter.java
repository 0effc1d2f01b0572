/*
 * Setters for the acquisition gates of a timeslot, each addressed by timeslot and 0-based gate
 * index: identifier, active and synchronised flags, decimation factor, and start depth and width
 * in samples.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Signal (acquisition) gates <code>wN_*</code>; gate index 0-based; depths in samples.
 */
public interface IChunkGateSignalSetter {

    void set_dynamicParam_w_id(int numtimeslot, int numporteacq, int idsoft);

    void set_dynamicParam_w_mode(int numtimeslot, int numporteacq, boolean porteactive, boolean synchroactive);

    /**
     * The width after decimation is passed separately, through set_dynamicParam_w_result_width.
     */
    void set_dynamicParam_w_dec_factor(int numtimeslot, int numporteacq, int facteurdecimation);

    void set_dynamicParam_w_start_depth(int numtimeslot, int numporteacq, int numechstart);

    void set_dynamicParam_w_width(int numtimeslot, int numporteacq, int profacq);

    /** Width after decimation. */
    void set_dynamicParam_w_result_width(int numtimeslot, int numporteacq, int profacqdec);
}
