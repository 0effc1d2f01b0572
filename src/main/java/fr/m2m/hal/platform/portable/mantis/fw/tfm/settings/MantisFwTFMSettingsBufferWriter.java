/*
 * Adapts the generic TFM buffer writer to a PA_64 layout with a 16-slot reception aperture.
 * Channel indices are folded modulo 16 for summation flags and reception delays. The unfolded
 * index sets one bit of a 64-bit mux word per timeslot, stored as pg_mux_ch_lsb and pg_mux_ch_msb,
 * and a write is rejected if two of its 16-bit groups share a set bit. resetMuxConstraint
 * allocates the per-timeslot state, which the dynamic setters accumulate until the next reset.
 */
package fr.m2m.hal.platform.portable.mantis.fw.tfm.settings;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidMuxValueException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsBufferWriter;

/**
 * Buffer writer specific for Mantis.
 */
public class MantisFwTFMSettingsBufferWriter extends GekkoGenericFwTFMSettingsBufferWriter
{
    /**
     * Aperture width used to fold channel indices: channel 37 maps to slot 37 % 16 = 5.
     */
    private final int RECEPTION_APERTURE_MAX = 16;
    private final int pg_mux_ch_lsb_sizeInBit;
    private final int pg_mux_ch_msb_sizeInBit;
    /**
     * Per timeslot, a mask of aperture slots activated since the last reset; this class only ever
     * sets these bits.
     */
    private int[] sum_active_ch;
    /**
     * Per timeslot and aperture slot, the first positive reception delay recorded; 0 means none
     * yet.
     */
    private double[][] st_reception_delay_ch;

    /**
     * Constructor.
     * @param bufferMapperSupport buffer & mapper
     * @param properties FW-Properties (used for constants like bits sizes)
     * @param platformProperties platform properties
     */
    public MantisFwTFMSettingsBufferWriter(final IBufferMapperSupport bufferMapperSupport, final IGekkoFwTFMProperties properties, final IPlatformProperties platformProperties)
    {
        super(bufferMapperSupport, properties, Tools.EPAType.PA_64, platformProperties);

        this.pg_mux_ch_lsb_sizeInBit = bufferMapperSupport.getParamSizeInBit("pg_mux_ch_lsb");
        this.pg_mux_ch_msb_sizeInBit = bufferMapperSupport.getParamSizeInBit("pg_mux_ch_msb");

        // checkMuxConfiguration splits each word into two 16-bit groups, so both words must be 32
        // bits, giving 64 mux channels.
        if ((pg_mux_ch_lsb_sizeInBit != 32) || (pg_mux_ch_msb_sizeInBit != 32))
        {
            throw new HALInternalException("pg_mux_ch lsb and msb must be stored on 32 bits each !");
        }
    }

    /**
    * Function to reset the mux constraint before setting a new salvo.
    * @param countOfTotalTimeslots total timeslot of the acquisition
    */
    public void resetMuxConstraint(int countOfTotalTimeslots)
    {
        // Must run before set_dynamicParam_sum_active_ch and
        // set_dynamicParam_st_reception_delay_ch, which index these arrays by timeslot; each call
        // discards all earlier state.
        sum_active_ch = new int[countOfTotalTimeslots];
        st_reception_delay_ch = new double[countOfTotalTimeslots][RECEPTION_APERTURE_MAX];
    }

    private void set_dynamicParam_pg_mux_ch(int timeslotIdx, int channelIdx, boolean isActive)
    {
        boolean setLSB;

        // Channels 0 to 31 go to the LSB word, and 32 to 63 go to the MSB word at channelIdx - 32,
        // so channel 40 is MSB bit 8; 64 and above throw.
        if (channelIdx < pg_mux_ch_lsb_sizeInBit)
        {
            setLSB = true;
        }
        else
        {
            setLSB = false;

            channelIdx -= pg_mux_ch_lsb_sizeInBit;

            if (channelIdx >= pg_mux_ch_msb_sizeInBit)
            {
                throw new HALInvalidValueException("pg_mux_ch.channelIdx", channelIdx);
            }
        }

        int lsb = this.getBufferMapperSupport().getSignedParam("pg_mux_ch_lsb", timeslotIdx);
        int msb = this.getBufferMapperSupport().getSignedParam("pg_mux_ch_msb", timeslotIdx);

        int currentVal = setLSB ? lsb : msb;

        if (isActive)
        {
            currentVal |= (1 << channelIdx);
        }
        else
        {
            currentVal &= (~(1 << channelIdx));
        }

        // The full 64-bit pattern including the new bit is checked before writing, so a rejected
        // change leaves the buffer as it was.
        checkMuxConfiguration(setLSB ? currentVal : lsb, setLSB ? msb : currentVal);

        getBufferMapperSupport().setSignedValue(setLSB ? "pg_mux_ch_lsb" : "pg_mux_ch_msb", timeslotIdx, currentVal);
    }

    /**
     * Checks the mux configuration.
     * @param lsb least significant word.
     * @param msb most significant word.
     */
    private void checkMuxConfiguration(int lsb, int msb)
    {
        int mux1 = lsb & 0xFFFF;
        int mux2 = (lsb & (~0xFFFF)) >> 16 & 0xFFFF;
        int mux3 = msb & 0xFFFF;
        int mux4 = (msb & (~0xFFFF)) >> 16 & 0xFFFF;

        // A bit shared by two groups means two channels 16 apart are both on in one timeslot;
        // channels 3 and 19 give mux1 = mux2 = 8, so mux1 & mux2 = 8 and this throws.
        if (((mux1 & mux2) != 0) || ((mux1 & mux3) != 0) || ((mux1 & mux4) != 0) ||
                ((mux2 & mux3) != 0) || ((mux2 & mux4) != 0) || ((mux3 & mux4) != 0))
        {
            throw new HALInvalidMuxValueException(String.format("Mux configuration invalid! (MSB=0x%08x LSB=0x%08x)", msb, lsb));
        }
    }

    @Override
    public void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive)
    {
        int flag = (1 << (channelIdx % RECEPTION_APERTURE_MAX));

        if (isActive)
        {
            sum_active_ch[timeslotIdx] |= flag;
        }

        // The parent gets the folded slot and whether that slot's flag is set, so deactivating
        // channel 4 after channel 20 was activated in the same timeslot still reports slot 4
        // active; the mux bit uses the unfolded index.
        super.set_dynamicParam_sum_active_ch(timeslotIdx, channelIdx % RECEPTION_APERTURE_MAX, (sum_active_ch[timeslotIdx] & flag) != 0);

        set_dynamicParam_pg_mux_ch(timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_st_reception_delay_ch(final int timeslotIdx, final int channelIdx, double delay, double samplingFrequency)
    {
        final int channelModuloApertureIdx = channelIdx % RECEPTION_APERTURE_MAX;

        // Non-positive delays store nothing, and the parent gets the slot's recorded delay:
        // channel 5 at 2.0 then channel 21 at 0 writes 2.0 for slot 5, while channel 21 at 3.0
        // would throw.
        if (delay > 0)
        {
            if (st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx] > 0)
            {
                // Only 0 or 1 delay can be set for each PF between timeslot
                throw new HALSettingsGeneratorDataInvalidException("Reception delay laws does not respect mux constraints.");
            }

            st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx] = delay;
        }

        super.set_dynamicParam_st_reception_delay_ch(timeslotIdx, channelModuloApertureIdx, st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx], samplingFrequency);
    }

    @Override
    public void set_dynamicParam_vm_aperture(int numtimeslot, int aperture)
    {
        // Aperture is capped at 15, so 16 is written as 15; smaller values pass unchanged.
        super.set_dynamicParam_vm_aperture(numtimeslot, Math.min(15, aperture));
    }

    /**
     * Sets the rx override flag gain<->T2G
     * @param overrideEnabled if gain can be override
     */
    public void set_staticParam_pg_rx_override(boolean overrideEnabled)
    {
        getBufferMapperSupport().setBoolean("pg_rx_override", 0, overrideEnabled);
    }
}
