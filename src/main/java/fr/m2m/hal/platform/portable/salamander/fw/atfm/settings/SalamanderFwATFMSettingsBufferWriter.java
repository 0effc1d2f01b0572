/*
 * Adapts the generic ATFM settings writer to a 128-channel probe, where two channels share one
 * receive path. Channel N and channel N + 64 share that path. Receive activity is folded onto 64
 * aperture positions: a per-timeslot mask of positions records which have already been activated.
 * Each activation also sets the channel's bit in one of four 32-bit mux words for that timeslot.
 * Those words are checked for paired conflicts before anything is written. resetMuxConstraint must
 * be called before any activation, because the mask array does not exist until then.
 */
package fr.m2m.hal.platform.portable.salamander.fw.atfm.settings;

import fr.m2m.hal.exceptions.HALInvalidMuxValueException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;

public class SalamanderFwATFMSettingsBufferWriter
        extends GekkoGenericFwATFMSettingsBufferWriter {
    /**
     * Receive aperture width. Channel indices are reduced modulo this value, so channels 5 and 69
     * map to the same position 5.
     */
    private final int RECEPTION_APERTURE_MAX = 64;
    /**
     * One 64-bit mask per timeslot, where bit p means aperture position p has been activated. It
     * stays null until resetMuxConstraint runs.
     */
    private long[] sum_active_ch;

    public SalamanderFwATFMSettingsBufferWriter(final IPlatformProperties platformProperties,
                                                final IBufferMapperSupport bufferMapperSupport) {
        super(platformProperties,
                bufferMapperSupport,
                Tools.EPAType.PA_128);
    }

    /**
     * Replaces the masks with zeroed ones sized to the timeslot count. Calling it again discards
     * everything accumulated before.
     */
    public void resetMuxConstraint(final int countOfTotalTimeslots) {
        sum_active_ch = new long[countOfTotalTimeslots];
    }

    /**
     * Sets or clears one bit and leaves the others unchanged. For example, setBit(0b0101, 1, true)
     * gives 0b0111, and setBit(0b0111, 0, false) gives 0b0110.
     */
    private static int setBit(final int bitField, final int bitPosition, final boolean bitValue) {
        if (bitValue) {
            return bitField | (1 << bitPosition);
        } else {
            return bitField & (~(1 << bitPosition));
        }

    }

    private void set_dynamicParam_pg_mux_ch(final int timeslotIdx,
                                            final int channelIdx,
                                            final boolean isActive) {
        // All four words are read, not just the one being changed, so the conflict check below
        // sees the timeslot's full mux state.
        int lsb1to64 = getBufferMapper().getSignedParam("pg_mux_ch_lsb", timeslotIdx);
        int msb1to64 = getBufferMapper().getSignedParam("pg_mux_ch_msb", timeslotIdx);
        int lsb65to128 = getBufferMapper().getSignedParam("pg_mux_ch_lsb1", timeslotIdx);
        int msb65to128 = getBufferMapper().getSignedParam("pg_mux_ch_msb1", timeslotIdx);

        final String param;
        final int currentValue;

        // Channels 0-31 go to word lsb, 32-63 to msb, 64-95 to lsb1 and 96-127 to msb1. For
        // example, channel 70 sets bit 6 of lsb1, the same bit position as channel 6 in lsb.
        if (channelIdx < 32) {
            param = "pg_mux_ch_lsb";
            lsb1to64 = setBit(lsb1to64, channelIdx, isActive);
            currentValue = lsb1to64;
        } else if (channelIdx < 64) {
            param = "pg_mux_ch_msb";
            msb1to64 = setBit(msb1to64, channelIdx - 32, isActive);
            currentValue = msb1to64;
        } else if (channelIdx < 96) {
            param = "pg_mux_ch_lsb1";
            lsb65to128 = setBit(lsb65to128, channelIdx - 64, isActive);
            currentValue = lsb65to128;
        } else if (channelIdx < 128) {
            param = "pg_mux_ch_msb1";
            msb65to128 = setBit(msb65to128, channelIdx - 96, isActive);
            currentValue = msb65to128;
        } else {
            throw new HALInvalidValueException("pg_mux_ch.channelIdx",
                    channelIdx);
        }

        // The check runs before the write, so a conflicting mux state throws and never reaches the
        // buffer.
        checkMuxConfiguration(lsb1to64, msb1to64, lsb65to128, msb65to128);
        getBufferMapper().setSignedValue(param,
                timeslotIdx,
                currentValue);

    }

    // Channels N and N + 64 share the same mux path and cannot be active together.
    private void checkMuxConfiguration(final int lsb1to64,
                                       final int msb1to64,
                                       final int lsb65to128,
                                       final int msb65to128) {
        if (((lsb1to64 & lsb65to128) != 0)
                || ((msb1to64 & msb65to128) != 0)) {
            throw new HALInvalidMuxValueException(String.format(
                    "Mux configuration invalid! (1to64 MSB=0x%08x LSB=0x%08x ; 65to128 MSB=0x%08x LSB=0x%08x)",
                    msb1to64, lsb1to64, msb65to128, lsb65to128
            ));
        }


    }

    @Override
    public void set_dynamicParam_sum_active_ch(final int timeslotIdx,
                                               final int channelIdx,
                                               final boolean isActive) {
        // For example, channel 70 gives 70 % 64 = 6, so flag = 1L << 6, the same flag as channel
        // 6.
        final long flag = 1L << (channelIdx % RECEPTION_APERTURE_MAX);
        // Bits are only ever set, never cleared. Once either channel of a pair is active, a later
        // inactive call for the other channel still reports the position as active.
        if (isActive) {
            sum_active_ch[timeslotIdx] = sum_active_ch[timeslotIdx] | flag;
        }
        // The parent receives the folded position and the accumulated state, not the raw isActive
        // value.
        super.set_dynamicParam_sum_active_ch(
                timeslotIdx,
                channelIdx % RECEPTION_APERTURE_MAX,
                (sum_active_ch[timeslotIdx] & flag) != 0);

        // The mux update uses the unfolded channel index, so channels 5 and 69 land in different
        // words and can be checked against each other.
        set_dynamicParam_pg_mux_ch(timeslotIdx,
                channelIdx,
                isActive);
    }

}
