/*
 * Writes TFM acquisition parameters into the buffer mapper, one named field per timeslot, plus one
 * static field at index 0. Most setters copy an int straight through. The channel-activation
 * setters go through the Tools bit-field helper, and the delay setter converts a delay into a
 * sample count. The ftp_opt and ftp_mode setters read the current field and change one bit, so
 * their result depends on whatever value the mapper already holds there.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;

/**
 * TFM specific setters, writing the TFM parameters into the buffer mapper.
 */
public class ChunkTFMSetter implements IChunkTFMSetter {

    private final IBufferMapper bufferMapper;
    /**
     * Bit-field layout used only for the transmission mask; the reception setter does not read it.
     */
    private final Tools.EPAType paType;
    /**
     * Read only for the maximum multiplexed reception channel count, which folds reception channel
     * indexes.
     */
    private final IPlatformProperties platformProperties;

    public ChunkTFMSetter(IBufferMapper bufferMapper, Tools.EPAType paType,
            IPlatformProperties platformProperties) {
        this.bufferMapper = bufferMapper;
        this.paType = paType;
        this.platformProperties = platformProperties;
    }

    @Override
    public void set_dynamicParam_ftp_rx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
        // The reception mask always uses the PA_64 layout, whatever paType is configured. The
        // channel index is folded by modulo into the multiplexed reception range: with a maximum
        // of 64, channel 70 sets bit 6 and channel 64 sets bit 0.
        Tools
                .set_dynamicParam_bitField(this.bufferMapper, Tools.EPAType.PA_64, "ftp_rx_activ_ch",
                        timeslotIdx, channelIdx % this.platformProperties
                                .getCountOfMUXPAChannelReceptionMax(), isActive);
    }

    @Override
    public void set_dynamicParam_ftp_tx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
        // Transmission bits use the configured PA type, and the channel index is passed through
        // without modulo folding.
        Tools.set_dynamicParam_bitField(this.bufferMapper, this.paType, "ftp_tx_activ_ch",
                timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_FTP_Digit_delay(int timeslotIdx, double delay,
            double samplingFrequency) {
        // The delay is turned into a sample count by multiplying by the sampling frequency and
        // adding 0.5 before truncating. This rounds to nearest for non-negative products: a delay
        // of 0.5 at frequency 5 gives 2.5, plus 0.5, stored as 3.
        this.bufferMapper.setUnsignedValue("ftp_digit_delay", timeslotIdx, (int) (delay
                * samplingFrequency + 0.5));
    }

    @Override
    public void set_dynamicParam_ftp_nbr_seq(int timeslotIdx, int nbseqftp) {
        // The field key is nbr_seq_ftp, in a different word order from the method name. The lookup
        // uses this exact string.
        this.bufferMapper.setUnsignedValue("nbr_seq_ftp", timeslotIdx, nbseqftp);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_a1(int timeslotIdx, int pixel_qty_x_a1) {
        // This and each following pixel quantity setter store the value unchanged at the given
        // timeslot, under the key named in its call, with no range check here.
        this.bufferMapper.setUnsignedValue("pixel_qty_x_a1", timeslotIdx, pixel_qty_x_a1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_a1(int timeslotIdx, int pixel_qty_z_a1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_a1", timeslotIdx, pixel_qty_z_a1);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_a2(int timeslotIdx, int pixel_qty_x_a2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_a2", timeslotIdx, pixel_qty_x_a2);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_a2(int timeslotIdx, int pixel_qty_z_a2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_a2", timeslotIdx, pixel_qty_z_a2);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_b1(int timeslotIdx, int pixel_qty_x_b1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_b1", timeslotIdx, pixel_qty_x_b1);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_b1(int timeslotIdx, int pixel_qty_z_b1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_b1", timeslotIdx, pixel_qty_z_b1);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_b2(int timeslotIdx, int pixel_qty_x_b2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_b2", timeslotIdx, pixel_qty_x_b2);

    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_b2(int timeslotIdx, int pixel_qty_z_b2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_b2", timeslotIdx, pixel_qty_z_b2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_a1(int timeslotIdx, int pixel_qty_a1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_a1", timeslotIdx, pixel_qty_a1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_b1(int timeslotIdx, int pixel_qty_b1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_b1", timeslotIdx, pixel_qty_b1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_a2(int timeslotIdx, int pixel_qty_a2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_a2", timeslotIdx, pixel_qty_a2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_b2(int timeslotIdx, int pixel_qty_b2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_b2", timeslotIdx, pixel_qty_b2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_ab2(int timeslotIdx, int pixel_qty_x_ab2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_ab2", timeslotIdx, pixel_qty_x_ab2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_ab2(int timeslotIdx, int pixel_qty_z_ab2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_ab2", timeslotIdx, pixel_qty_z_ab2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_ab1(int timeslotIdx, int pixel_qty_ab1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_ab1", timeslotIdx, pixel_qty_ab1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_ab2(int timeslotIdx, int pixel_qty_ab2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_ab2", timeslotIdx, pixel_qty_ab2);
    }

    @Override
    public void set_dynamicParam_ftp_offset_tofe_tab(int timeslotIdx, int offsetftptofetab) {
        // The table-offset keys put offset before ftp, unlike the method names, and the value is
        // stored unchanged.
        this.bufferMapper.setUnsignedValue("offset_ftp_tofe_tab", timeslotIdx, offsetftptofetab);
    }

    @Override
    public void set_dynamicParam_ftp_offset_tofr_tab(int timeslotIdx, int offsetftptofrtab) {
        this.bufferMapper.setUnsignedValue("offset_ftp_tofr_tab", timeslotIdx, offsetftptofrtab);
    }

    @Override
    public void set_dynamicParam_fb_lossless_tfm_select(int timeslotIdx, int flags) {
        // The whole flags word is written at once, so the caller combines individual flags before
        // calling.
        this.bufferMapper.setUnsignedValue("fb_lossless_tfm_select", timeslotIdx, flags);
    }

    @Override
    public void set_staticParam_tfm_img_qty(int salvoesCount) {
        // Written at index 0, because this static parameter takes no timeslot argument.
        this.bufferMapper.setUnsignedValue("tfm_img_qty", 0, salvoesCount);

    }

    @Override
    public void set_dynamicParam_ftp_opt_multiSalvoes(int timeslotIdx, boolean enable) {
        // read-modify-write: only bit 1 of ftp_opt is changed, bit 0 is kept
        int oldvalue = this.bufferMapper.getUnsignedParam("ftp_opt", timeslotIdx);
        if (enable) {
            this.bufferMapper.setUnsignedValue("ftp_opt", timeslotIdx, oldvalue | 0x2);
        } else {
            // Masking with 0x1 keeps bit 0 but also clears every bit above bit 1: 0x7 becomes 0x1.
            this.bufferMapper.setUnsignedValue("ftp_opt", timeslotIdx, oldvalue & 0x1);
        }
    }

    @Override
    public void set_dynamicParam_ftp_opt_echoDyn(int timeslotIdx, boolean enable) {
        // Mirror of the multi-salvo setter for bit 0. Enabling ORs in 0x1; disabling keeps only
        // bit 1, so 0x7 becomes 0x2 and any higher bits are dropped.
        int oldvalue = this.bufferMapper.getUnsignedParam("ftp_opt", timeslotIdx);
        if (enable) {
            this.bufferMapper.setUnsignedValue("ftp_opt", timeslotIdx, oldvalue | 0x1);
        } else {
            this.bufferMapper.setUnsignedValue("ftp_opt", timeslotIdx, oldvalue & 0x2);
        }
    }

    @Override
    public void set_dynamicParam_ftp_mode(int timeslotIdx, boolean enable) {
        // read-modify-write: only bit 0 of ftp_mode is changed, bit 1 is kept
        int oldvalue = this.bufferMapper.getUnsignedParam("ftp_mode", timeslotIdx);
        if (enable) {
            this.bufferMapper.setUnsignedValue("ftp_mode", timeslotIdx, oldvalue | 0x1);
        } else {
            // Clearing masks with 0x2, so bits above bit 1 are dropped as well: 0x5 becomes 0x0.
            this.bufferMapper.setUnsignedValue("ftp_mode", timeslotIdx, oldvalue & 0x2);
        }
    }

    @Override
    public void set_dynamicParam_sq_tfm_seq_tsn(int timeslotIdx, int salvoLastTimeslot) {
        // The value is written unchanged at timeslotIdx, so the mapper holds one entry per
        // timeslot.
        this.bufferMapper.setUnsignedValue("sq_tfm_seq_tsn", timeslotIdx, salvoLastTimeslot);
    }

    @Override
    public void set_dynamicParam_ftp_pci_mode(int timeslotIdx, boolean enable) {
        // Unlike the ftp_opt and ftp_mode setters, this one overwrites the whole pci_e field with
        // 1 or 0 rather than changing a single bit, so no prior read is needed.
        if (enable) {
            this.bufferMapper.setUnsignedValue("pci_e", timeslotIdx, 1);
        } else {
            this.bufferMapper.setUnsignedValue("pci_e", timeslotIdx, 0);
        }

    }

}
