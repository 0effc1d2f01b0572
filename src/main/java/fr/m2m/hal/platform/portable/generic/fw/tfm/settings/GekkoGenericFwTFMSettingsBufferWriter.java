/*
 * Writes TFM acquisition settings into a settings buffer by extending the generic settings writer
 * with the TFM-specific writer interface. None of its setter methods does any work: each passes
 * its arguments unchanged to one of four chunk setters. Those setters cover TFM parameters,
 * general gate parameters, per-gate signal parameters and TFM gain parameters. All four are built
 * in the constructor on the same buffer mapper support that is handed to the superclass, so every
 * write goes through the mapper the inherited generic code also uses. Any validation, encoding or
 * ordering rules live in the chunk setters, not here.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGateSignalSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainTFMSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;

/**
 * Holds no state of its own beyond four setter references, which are final and assigned once in
 * the constructor, so each delegating method always reaches the same setter instance.
 */
public class GekkoGenericFwTFMSettingsBufferWriter extends GekkoGenericFwGenericSettingsBufferWriter
        implements IGenericFwTFMSettingsBufferWriter {

    /**
     * Receives every set_dynamicParam_ftp_* call, the lossless TFM selection and sq_tfm_seq_tsn
     * calls, and the static image-count call. It is the only setter built with the EPA type and
     * platform properties as well as the mapper support.
     */
    private final IChunkTFMSetter chunkTFMSetter;
    /**
     * Target of the gate stream-count and lossless gate selection calls, which are keyed by
     * timeslot only.
     */
    private final IChunkGateGeneralSetter chunkGateGeneralSetter;
    /**
     * Target of the w_* calls, which are keyed by both timeslot and gate number.
     */
    private final IChunkGateSignalSetter chunkGateSignalSetter;
    /**
     * Target of the offset, digital gain and data scale factor calls; it alone receives the TFM
     * firmware properties.
     */
    private final IChunkGainTFMSetter chunkGainTFMSetter;

    /**
     * p_properties is used only by the gain setter, while p_EPAType and p_platformProperties go
     * both to the superclass and to the TFM setter. All setters share p_bufferMapperSupport with
     * the superclass.
     */
    public GekkoGenericFwTFMSettingsBufferWriter(IBufferMapperSupport p_bufferMapperSupport,
            IGekkoFwTFMProperties p_properties, Tools.EPAType p_EPAType, IPlatformProperties p_platformProperties) {

        // The superclass takes its arguments in a different order from this constructor: platform
        // properties first, then mapper support, then EPA type.
        super(p_platformProperties, p_bufferMapperSupport, p_EPAType);

        // Instantiate TFM setter
        this.chunkTFMSetter = new ChunkTFMSetter(p_bufferMapperSupport, p_EPAType, p_platformProperties);
        this.chunkGateGeneralSetter = new ChunkGateGeneralSetter(p_bufferMapperSupport);
        this.chunkGateSignalSetter = new ChunkGateSignalSetter(p_bufferMapperSupport);
        this.chunkGainTFMSetter = new ChunkGainTFMSetter(p_bufferMapperSupport, p_properties);
    }

    /**
     * Channel activation is one boolean per FTP number and channel number, not per timeslot like
     * most other TFM setters here; the transmit variant below follows the same shape.
     */
    @Override
    public void set_dynamicParam_ftp_rx_activ_ch(int p_ftp_nbr, int p_ch_nbr, boolean p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_rx_activ_ch(p_ftp_nbr, p_ch_nbr, p_value);
    }

    @Override
    public void set_dynamicParam_ftp_tx_activ_ch(int p_ftp_nbr, int p_ch_nbr, boolean p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_tx_activ_ch(p_ftp_nbr, p_ch_nbr, p_value);
    }

    /**
     * The sampling frequency travels with the delay, so any conversion of the delay into sample
     * units is left to the TFM setter.
     */
    @Override
    public void set_dynamicParam_FTP_Digit_delay(int p_ftp_nbr, double p_delay, double p_samplingFrequency) {

        this.chunkTFMSetter.set_dynamicParam_FTP_Digit_delay(p_ftp_nbr, p_delay, p_samplingFrequency);

    }

    @Override
    public void set_dynamicParam_fb_lossless_tfm_select(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_fb_lossless_tfm_select(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_nbr_seq(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_nbr_seq(p_numtimeslot, p_value);

    }

    /**
     * The eight x/z pixel quantity setters for a1, a2, b1 and b2 each write one integer per
     * timeslot; only the method name tells which axis and which region a call targets.
     */
    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_a1(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_a1(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_a1(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_a1(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_a2(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_a2(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_a2(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_a2(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_b1(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_b1(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_b1(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_b1(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_b2(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_b2(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_b2(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_b2(p_numtimeslot, p_value);

    }

    /**
     * These four pixel quantity setters carry no x or z axis in their names, unlike the eight
     * above, but keep the same timeslot-and-integer signature.
     */
    @Override
    public void set_dynamicParam_ftp_pixel_qty_a1(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_a1(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_b1(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_b1(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_a2(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_a2(p_numtimeslot, p_value);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_b2(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_b2(p_numtimeslot, p_value);

    }

    /**
     * The ab variants follow the same pattern: the ab2 pair has x and z forms, while ab1 and ab2
     * also have axis-free forms.
     */
    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_ab2(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_ab2(p_numtimeslot, p_value);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_ab2(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_ab2(p_numtimeslot, p_value);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_ab1(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_ab1(p_numtimeslot, p_value);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_ab2(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_ab2(p_numtimeslot, p_value);
    }

    /**
     * The emission and reception table offsets are separate integers per timeslot and are
     * forwarded independently.
     */
    @Override
    public void set_dynamicParam_ftp_offset_tofe_tab(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_offset_tofe_tab(p_numtimeslot, p_value);
    }

    @Override
    public void set_dynamicParam_ftp_offset_tofr_tab(int p_numtimeslot, int p_value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_offset_tofr_tab(p_numtimeslot, p_value);
    }

    /**
     * The multi-salvo, echo dynamic, mode and PCI mode options are each a single boolean per
     * timeslot.
     */
    @Override
    public void set_dynamicParam_ftp_opt_multiSalvoes(int p_numtimeslot, boolean p_Value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_opt_multiSalvoes(p_numtimeslot, p_Value);
    }

    @Override
    public void set_dynamicParam_ftp_opt_echoDyn(int p_numtimeslot, boolean p_Value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_opt_echoDyn(p_numtimeslot, p_Value);
    }

    @Override
    public void set_dynamicParam_ftp_mode(int p_numtimeslot, boolean p_Value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_mode(p_numtimeslot, p_Value);
    }

    @Override
    public void set_dynamicParam_sq_tfm_seq_tsn(int p_numtimeslot, int p_Value) {

        this.chunkTFMSetter.set_dynamicParam_sq_tfm_seq_tsn(p_numtimeslot, p_Value);
    }

    /**
     * The only static parameter here, and the only call not keyed by timeslot or FTP number; the
     * salvo count is forwarded as is.
     */
    @Override
    public void set_staticParam_tfm_img_qty(int p_salvoCount) {

        this.chunkTFMSetter.set_staticParam_tfm_img_qty(p_salvoCount);
    }

    @Override
    public void set_dynamicParam_ftp_pci_mode(int p_numtimeslot, boolean p_Value) {

        this.chunkTFMSetter.set_dynamicParam_ftp_pci_mode(p_numtimeslot, p_Value);
    }

    /**
     * From here on, gate calls go to the two generic gate setters rather than to the TFM setter.
     */
    @Override
    public void set_dynamicParam_gate_number_stream(int p_numtimeslot, int p_value) {
        this.chunkGateGeneralSetter.set_dynamicParam_gate_number_stream(p_numtimeslot, p_value);
    }

    @Override
    public void set_dynamicParam_fb_lossless_gate_select(int p_numtimeslot, int p_value) {
        this.chunkGateGeneralSetter.set_dynamicParam_fb_lossless_gate_select(p_numtimeslot, p_value);
    }

    /**
     * Each gate signal setter addresses a single gate within a timeslot, so configuring several
     * gates takes one call per gate.
     */
    @Override
    public void set_dynamicParam_w_id(int p_numtimeslot, int p_gate_number, int p_val) {
        this.chunkGateSignalSetter.set_dynamicParam_w_id(p_numtimeslot, p_gate_number, p_val);
    }

    /**
     * Two independent flags travel in one call and are forwarded in the same order.
     */
    @Override
    public void set_dynamicParam_w_mode(int p_numtimeslot, int p_gate_number, boolean p_mode_porte,
            boolean p_active_synchro) {
        this.chunkGateSignalSetter.set_dynamicParam_w_mode(p_numtimeslot, p_gate_number, p_mode_porte,
                p_active_synchro);
    }

    @Override
    public void set_dynamicParam_w_dec_factor(int p_numtimeslot, int p_gate_number, int p_val) {
        this.chunkGateSignalSetter.set_dynamicParam_w_dec_factor(p_numtimeslot, p_gate_number, p_val);
    }

    @Override
    public void set_dynamicParam_w_start_depth(int p_numtimeslot, int p_gate_number, int p_val) {
        this.chunkGateSignalSetter.set_dynamicParam_w_start_depth(p_numtimeslot, p_gate_number, p_val);
    }

    @Override
    public void set_dynamicParam_w_width(int p_numtimeslot, int p_gate_number, int p_val) {
        this.chunkGateSignalSetter.set_dynamicParam_w_width(p_numtimeslot, p_gate_number, p_val);
    }

    @Override
    public void set_dynamicParam_w_result_width(int p_numtimeslot, int p_gate_number, int p_val) {
        this.chunkGateSignalSetter.set_dynamicParam_w_result_width(p_numtimeslot, p_gate_number, p_val);
    }

    /**
     * Declared final, like the next two gain setters, so subclasses cannot reroute offset and gain
     * values away from the gain setter; the doubles pass through without conversion here.
     */
    @Override
    public final void set_dynamicParam_daca_offset(int p_numtimeslot, double p_value) {
        this.chunkGainTFMSetter.set_dynamicParam_daca_offset(p_numtimeslot, p_value);
    }

    @Override
    public final void set_dynamicParam_dg_gain_value(int p_numtimeslot, double p_db) {
        this.chunkGainTFMSetter.set_dynamicParam_dg_gain_value(p_numtimeslot, p_db);
    }

    @Override
    public final void set_dynamicParam_dg_gain_ajust_value(int p_numtimeslot, double p_db) {
        this.chunkGainTFMSetter.set_dynamicParam_dg_gain_ajust_value(p_numtimeslot, p_db);
    }

    /**
     * Unlike the three gain calls above, this one is not final, so a subclass may override it; it
     * still reaches the gain setter unchanged.
     */
    @Override
    public void set_dynamicParam_tfm_data_scale_factor(int p_slot, double p_value) {
        this.chunkGainTFMSetter.set_dynamicParam_tfm_data_scale_factor(p_slot, p_value);
    }
}
