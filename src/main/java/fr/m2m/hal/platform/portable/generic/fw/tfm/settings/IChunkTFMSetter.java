package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

/**
 * TFM (total focusing method) parameters of the settings buffer.
 */
public interface IChunkTFMSetter {

    /** Reception channel (folded modulo the MUX reception count) of TFM timeslot <code>timeslotIdx</code>. */
    void set_dynamicParam_ftp_rx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

    /** Emission channel of TFM timeslot <code>timeslotIdx</code>. */
    void set_dynamicParam_ftp_tx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

    /** Digitization delay (µs) at the given sampling frequency (MHz). */
    void set_dynamicParam_FTP_Digit_delay(int timeslotIdx, double delay, double samplingFrequency);

    /**
     * Count of TFM sequences of the timeslot.
     */
    void set_dynamicParam_ftp_nbr_seq(int timeslotIdx, int nbseqftp);

    /**
     * Pixel counts along X and Z of each zone; zone A lies above zone B along Z, and each zone has
     * a 1 and a 2 variant.
     */
    void set_dynamicParam_ftp_pixel_qty_x_a1(int timeslotIdx, int pixel_qty_x_a1);

    void set_dynamicParam_ftp_pixel_qty_z_a1(int timeslotIdx, int pixel_qty_z_a1);

    void set_dynamicParam_ftp_pixel_qty_x_a2(int timeslotIdx, int pixel_qty_x_a2);

    void set_dynamicParam_ftp_pixel_qty_z_a2(int timeslotIdx, int pixel_qty_z_a2);

    void set_dynamicParam_ftp_pixel_qty_x_b1(int timeslotIdx, int pixel_qty_x_b1);

    void set_dynamicParam_ftp_pixel_qty_z_b1(int timeslotIdx, int pixel_qty_z_b1);

    void set_dynamicParam_ftp_pixel_qty_x_b2(int timeslotIdx, int pixel_qty_x_b2);

    void set_dynamicParam_ftp_pixel_qty_z_b2(int timeslotIdx, int pixel_qty_z_b2);

    /**
     * Pixel count of each zone, set beside its X and Z counts.
     */
    void set_dynamicParam_ftp_pixel_qty_a1(int timeslotIdx, int pixel_qty_a1);

    void set_dynamicParam_ftp_pixel_qty_b1(int timeslotIdx, int pixel_qty_b1);

    void set_dynamicParam_ftp_pixel_qty_a2(int timeslotIdx, int pixel_qty_a2);

    void set_dynamicParam_ftp_pixel_qty_b2(int timeslotIdx, int pixel_qty_b2);

    /**
     * X and Z pixel counts of the ab2 variant; only the 2 variant has per-axis counts here.
     */
    void set_dynamicParam_ftp_pixel_qty_x_ab2(int timeslotIdx, int pixel_qty_x_ab2);

    void set_dynamicParam_ftp_pixel_qty_z_ab2(int timeslotIdx, int pixel_qty_z_ab2);

    /**
     * Pixel counts of the ab1 and ab2 variants.
     */
    void set_dynamicParam_ftp_pixel_qty_ab1(int timeslotIdx, int pixel_qty_ab1);

    void set_dynamicParam_ftp_pixel_qty_ab2(int timeslotIdx, int pixel_qty_ab2);

    /** Offset of the emission TOF table. */
    void set_dynamicParam_ftp_offset_tofe_tab(int timeslotIdx, int offsetftptofetab);

    /** Offset of the reception TOF table. */
    void set_dynamicParam_ftp_offset_tofr_tab(int timeslotIdx, int offsetftptofrtab);

    /** Mask of the TFM blocks written into the lossless frame. */
    void set_dynamicParam_fb_lossless_tfm_select(int timeslotIdx, int flags);

    /** Count of TFM images (salvoes). */
    void set_staticParam_tfm_img_qty(int salvoesCount);

    /** Bit 1 of <code>ftp_opt</code>. */
    void set_dynamicParam_ftp_opt_multiSalvoes(int timeslotIdx, boolean enable);

    /** Bit 0 of <code>ftp_opt</code>. */
    void set_dynamicParam_ftp_opt_echoDyn(int timeslotIdx, boolean enable);

    /** Bit 0 of <code>ftp_mode</code>. */
    void set_dynamicParam_ftp_mode(int timeslotIdx, boolean enable);

    /** Last timeslot of the TFM sequence (salvo). */
    void set_dynamicParam_sq_tfm_seq_tsn(int timeslotIdx, int salvoLastTimeslot);

    /** Phase coherence imaging (<code>pci_e</code>). */
    void set_dynamicParam_ftp_pci_mode(int timeslotIdx, boolean enable);
}
