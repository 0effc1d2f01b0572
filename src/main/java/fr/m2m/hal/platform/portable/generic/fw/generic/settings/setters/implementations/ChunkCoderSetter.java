/*
 * Sets coder-related fields in the IBufferMapper: per-coder state bits, multiplexer bits, I/O
 * direction, rollscan settings, and simulated coder direction and speed. The three c_state_coderN
 * setters and set_staticParm_c_mux_coder read the current field and write it back with one bit
 * changed. They therefore leave each other's bits alone and can be called in any order, as long as
 * nothing else writes the same field between the read and the write. Coder numbers arrive
 * zero-based and become one-based in field names.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;

/**
 * Implementation of {@link IChunkCoderSetter}.
 *
 */
public class ChunkCoderSetter implements IChunkCoderSetter {

    private final IBufferMapper bufferMapper;

    public ChunkCoderSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    /**
     * Bit 0 of c_state_coderN selects the mode. Enabling quadrature clears it with mask 6;
     * disabling sets it. Bits 1 and 2 keep their values, so 0b111 becomes 0b110.
     */
    @Override
    public void set_staticParam_c_state_coder_quadratureMode(int numcodeur, boolean enable) {
        // 0 => quadrature
        // 1 => 1x
        numcodeur++;
        int oldvalue = bufferMapper.getUnsignedParam("c_state_coder" + numcodeur, 0);

        if (enable) {
            bufferMapper.setUnsignedValue("c_state_coder" + numcodeur, 0, oldvalue & 6);
        } else {
            bufferMapper.setUnsignedValue("c_state_coder" + numcodeur, 0, oldvalue | 1);
        }
    }

    /**
     * Bit 2 holds the A/B swap: it is set with 4, or cleared with mask 3, which keeps bits 0 and
     * 1.
     */
    @Override
    public void set_staticParam_c_state_coder_inputAB_inversion(int numcodeur, boolean enable) {
        // 1 => inversion des voies A et B
        numcodeur++;
        int oldvalue = bufferMapper.getUnsignedParam("c_state_coder" + numcodeur, 0);

        if (enable) {
            bufferMapper.setUnsignedValue("c_state_coder" + numcodeur, 0, oldvalue | 4);
        } else {
            bufferMapper.setUnsignedValue("c_state_coder" + numcodeur, 0, oldvalue & 3);
        }
    }

    /**
     * Bit 1 holds the direction inversion: it is set with 2, or cleared with mask 5, which keeps
     * bits 0 and 2.
     */
    @Override
    public void set_staticParam_c_state_coder_invert(int numcodeur, boolean enable) {
        numcodeur++;
        int oldvalue = bufferMapper.getUnsignedParam("c_state_coder" + numcodeur, 0);
        // 1 => inversion sens
        if (enable) {
            bufferMapper.setUnsignedValue("c_state_coder" + numcodeur, 0, oldvalue | 2);
        } else {
            bufferMapper.setUnsignedValue("c_state_coder" + numcodeur, 0, oldvalue & 5);
        }
    }

    /**
     * Bit 0 stands for io1 and bit 1 for io2 in input mode; both false writes 0 and both true
     * writes 3.
     */
    @Override
    public void set_staticParam_inout_mux(boolean io1InputMode, boolean io2InputMode) {
        int ioFlag = 0; // multi =RS232 / pas de synchro
        if (io1InputMode) {
            ioFlag |= 0x1;
        }
        if (io2InputMode) {
            ioFlag |= 0x2;
        }
        bufferMapper.setUnsignedValue("inout_mux", 0, ioFlag);
    }

    @Override
    public void set_staticParam_rollscan_enable(boolean enable) {
        bufferMapper.setUnsignedValue("rollscan_enable", 0, enable ? 1 : 0);
    }

    @Override
    public void set_staticParam_rollscan_press_duration(int duration) {
        bufferMapper.setUnsignedValue("rollscan_press_duration", 0, duration);
    }

    @Override
    public void set_staticParam_rollscan_en_raz(int inputCoderUsedForReset) {
        bufferMapper.setUnsignedValue("rollscan_en_raz", 0, inputCoderUsedForReset);
    }

    /**
     * Coders 0 to 2 each own one bit of c_mux_coder (1, 2, 4). Simulation sets that bit; otherwise
     * a mask keeps only the other two bits. For any other coder number the field is read but
     * nothing is written.
     */
    @Override
    public void set_staticParm_c_mux_coder(int numcoder, boolean simulation) {

        int oldvalue = bufferMapper.getUnsignedParam("c_mux_coder", 0);

        if (numcoder == 0) {
            // Codeur 1
            if (simulation) {
                bufferMapper.setUnsignedValue("c_mux_coder", 0, oldvalue | 0x1);
            } else {
                bufferMapper.setUnsignedValue("c_mux_coder", 0, oldvalue & 6);
            }
        } else if (numcoder == 1) {
            // Codeur 2
            if (simulation) {
                bufferMapper.setUnsignedValue("c_mux_coder", 0, oldvalue | 0x2);
            } else {
                bufferMapper.setUnsignedValue("c_mux_coder", 0, oldvalue & 5);
            }
        } else if (numcoder == 2) {
            // Codeur 3
            if (simulation) {
                bufferMapper.setUnsignedValue("c_mux_coder", 0, oldvalue | 0x4);
            } else {
                bufferMapper.setUnsignedValue("c_mux_coder", 0, oldvalue & 3);
            }
        }

    }

    /**
     * Writes 1 into cN_simu_d when invert is true, else 0, with N one above numcodeur.
     */
    @Override
    public void set_staticParam_c_simu_d(int numcodeur, boolean invert) {
        numcodeur++;
        bufferMapper.setUnsignedValue("c" + numcodeur + "_simu_d", 0, invert ? 1 : 0);
    }

    /**
     * The value is half the period minus one, capped at 65535: a freq of 1000 gives 1000000 / 1000
     * / 2 - 1 = 499.
     */
    @Override
    public void set_staticParam_c_simu_v(int numcodeur, double freq) {
        numcodeur++;
        // There are 2 code changes in one period
        bufferMapper.setUnsignedValue("c" + numcodeur + "_simu_v", 0,
                Math.min((int) ((1 / freq) * 1000000 / 2 - 1), 65535));
    }

}
