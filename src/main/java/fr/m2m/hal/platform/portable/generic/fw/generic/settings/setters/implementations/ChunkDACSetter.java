/*
 * Writes DAC curves and per-timeslot DAC settings into the IBufferMapper. A curve is a table of up
 * to 32 depth/slope pairs stored at the curve id's index, ended by a 65535 marker when shorter.
 * Each dynamic setter writes one field at the timeslot's index, with the gain offset checked and
 * converted to 0.1 dB steps.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDACSetter;

/**
 * Implementation of {@link IChunkDACSetter}.
 *
 */
public class ChunkDACSetter implements IChunkDACSetter {

    /**
     * Upper bound on the points in one curve; it also decides whether the 65535 end marker is
     * written.
     */
    private static final int NB_COEFFS_DAC = 32;

    private final IBufferMapper bufferMapper;

    public ChunkDACSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_dac_curve(int idcurve, double[] tof, double[] slope) {

        // Arrays of different lengths, or more than 32 points, leave the buffer unchanged and
        // return without an exception.
        if (tof.length != slope.length || tof.length > NB_COEFFS_DAC) {
            // invalid input
            return;
        }

        // Point i goes to dac_curve_depthN and dac_curve_slopeN with N = i + 1. Depth is rounded
        // half up, so 12.5 becomes 13.
        for (int i = 0; i < tof.length; i++) {
            // Time of flight offset, unit = 10ns
            bufferMapper.setUnsignedValue("dac_curve_depth" + (i + 1), idcurve, (int) (tof[i] + 0.5));

            // Slope : binary format signed Q8.12 ? => *4096
            int slopeRaw = (int) (slope[i] * 5 * 4096); // Entre 5 et -22,5 dB
            // The slope is scaled by 5 * 4096 and clamped to the 16-bit signed range: 0.5 gives
            // 10240, while 2 gives 40960 and is capped at 32767.
            if (slopeRaw < 0) {
                slopeRaw = Math.max(slopeRaw, Short.MIN_VALUE);
            } else {
                slopeRaw = Math.min(slopeRaw, Short.MAX_VALUE);
            }

            bufferMapper.setSignedValue("dac_curve_slope" + (i + 1), idcurve, slopeRaw);
        }

        // 65535 fin de table
        if (tof.length < NB_COEFFS_DAC) {
            // The marker goes in the slot after the last point, for example depth4 for a 3-point
            // curve; a full 32-point table gets none.
            bufferMapper.setUnsignedValue("dac_curve_depth" + (tof.length + 1), idcurve, 65535);
        }
    }

    @Override
    public void set_dynamicParam_dacd_curve_id(int numtimeslot, int idcourbe) {
        bufferMapper.setUnsignedValue("dacd_curve_id", numtimeslot, idcourbe);
    }

    @Override
    public void set_dynamicParam_dacd_e(int numtimeslot, boolean dacnumerique) {
        bufferMapper.setUnsignedValue("dacd_e", numtimeslot, dacnumerique ? 1 : 0);
    }

    @Override
    public void set_dynamicParam_dacd_offset(int numtimeslot, double gainOffset) {

        // The accepted range is -6 to 40 inclusive; any value outside it throws before anything is
        // written.
        if (gainOffset < -6 || gainOffset > 40) {
            throw new HALInvalidValueException("dacd_offset", gainOffset);
        }

        // The offset counts 0.1 dB steps above -6: 10 gives round(16 / 0.1) = 160, and 40 gives
        // 460, which equals 0x1CC.
        int offset = (int) Math.round((gainOffset + 6) / 0.1);
        if (offset < 0) {
            offset = 0;
        } else if (offset > 0x1CC) {
            offset = 0x1CC;
        }
        // resolution 0,1 dB, 0x000 => -6 dB, 0x1CC => 40 dB, valeurs >0x1CC ramenees a 0x1CC
        bufferMapper.setUnsignedValue("dacd_offset", numtimeslot, offset);
    }

    @Override
    public void set_dynamicParam_dacd_mode(int numtimeslot, boolean dacSynchronized) {
        // Mode : 1 si dialogue avec DAC via codeur (en plus du mode synchrone)
        bufferMapper.setUnsignedValue("dacd_mode", numtimeslot, dacSynchronized ? 1 : 0);
    }

}
