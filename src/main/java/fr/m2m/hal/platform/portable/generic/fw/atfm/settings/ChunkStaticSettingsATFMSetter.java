/*
 * Implements IStaticSettingsWritter by forwarding each static parameter to an IBufferMapper under
 * a fixed entry name. Integer scalars are written unsigned and double scalars narrowed to float,
 * all at slot 0. The environment flag goes through setBoolean. Arrays are handed whole to
 * setUnsignedArray or setFloatArray. The two 2D coefficient matrices are flattened into numbered
 * scalar entries written as signed values. The mapper is the only state, so setters can be called
 * in any order, and repeating a call targets the same entry again.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;

public class ChunkStaticSettingsATFMSetter implements IStaticSettingsWritter{

    /**
     * Supplied once at construction and used by every setter. It is not null-checked here, so a
     * null mapper fails on the first setter call.
     */
    private final IBufferMapper bufferMapper;

    public ChunkStaticSettingsATFMSetter(final IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_staticParam_atfm_size_fmc(final int value) {
        // Scalar entries are always addressed at slot 0; only the flattened coefficient entries
        // encode an index, and they put it in the name instead.
        bufferMapper.setUnsignedValue("atfm_size_fmc", 0, value);
    }
    @Override
    public void set_staticParam_atfm_tfm_w_size(final int value) {
        bufferMapper.setUnsignedValue("atfm_tfm_w_size", 0, value);
    }
    @Override
    public void set_staticParam_atfm_tfm_m_size(final int value) {
        bufferMapper.setUnsignedValue("atfm_tfm_m_size", 0, value);
    }
    @Override
    public void set_staticParam_atfm_digit_depth_raw(final int value) {
        bufferMapper.setUnsignedValue("atfm_digit_depth_raw", 0, value);
    }
    @Override
    public void set_staticParam_atfm_digit_depth_int(final int value) {
        bufferMapper.setUnsignedValue("atfm_digit_depth_int", 0, value);
    }
    @Override
    public void set_staticParam_int_factor_w_x(final int value) {
        bufferMapper.setUnsignedValue("int_factor_w_x", 0, value);
    }
    @Override
    public void set_staticParam_int_factor_w_z(final int value) {
        bufferMapper.setUnsignedValue("int_factor_w_z", 0, value);
    }
    @Override
    public void set_staticParam_int_factor_m_x(final int value) {
        bufferMapper.setUnsignedValue("int_factor_m_x", 0, value);
    }
    @Override
    public void set_staticParam_int_factor_m_z(final int value) {
        bufferMapper.setUnsignedValue("int_factor_m_z", 0, value);
    }
    @Override
    public void set_staticParam_atfm_env(final boolean enabled) {
        // The only boolean parameter, so it is the only call using setBoolean rather than a
        // numeric setter.
        bufferMapper.setBoolean("atfm_env", 0, enabled);
    }
    @Override
    public void set_staticParam_ne(final int value) {
        bufferMapper.setUnsignedValue("ne", 0, value);
    }
    @Override
    public void set_staticParam_ncrc(final int value) {
        bufferMapper.setUnsignedValue("ncrc", 0, value);
    }
    @Override
    public void set_staticParam_nrrc(final int value) {
        bufferMapper.setUnsignedValue("nrrc", 0, value);
    }
    @Override
    public void set_staticParam_nprc(final int value) {
        bufferMapper.setUnsignedValue("nprc", 0, value);
    }
    @Override
    public void set_staticParam_ncrm(final int value) {
        bufferMapper.setUnsignedValue("ncrm", 0, value);
    }
    @Override
    public void set_staticParam_nrrm(final int value) {
        bufferMapper.setUnsignedValue("nrrm", 0, value);
    }
    @Override
    public void set_staticParam_nprm(final int value) {
        bufferMapper.setUnsignedValue("nprm", 0, value);
    }
    @Override
    public void set_staticParam_ncic(final int value) {
        bufferMapper.setUnsignedValue("ncic", 0, value);
    }
    @Override
    public void set_staticParam_nric(final int value) {
        bufferMapper.setUnsignedValue("nric", 0, value);
    }
    @Override
    public void set_staticParam_npic(final int value) {
        bufferMapper.setUnsignedValue("npic", 0, value);
    }
    @Override
    public void set_staticParam_ncim(final int value) {
        bufferMapper.setUnsignedValue("ncim", 0, value);
    }
    @Override
    public void set_staticParam_nrim(final int value) {
        bufferMapper.setUnsignedValue("nrim", 0, value);
    }
    @Override
    public void set_staticParam_npim(final int value) {
        bufferMapper.setUnsignedValue("npim", 0, value);
    }
    @Override
    public void set_staticParam_liabi(final int value) {
        bufferMapper.setUnsignedValue("liabi", 0, value);
    }
    @Override
    public void set_staticParam_xio(final double value) {
        // The (float) cast rounds to float precision, so 0.1 is stored as the nearest float. A
        // magnitude beyond the float range becomes infinity before the mapper sees it.
        bufferMapper.setFloatValue("xio", 0, (float) value);
    }
    @Override
    public void set_staticParam_idxi(final double value) {
        bufferMapper.setFloatValue("idxi", 0, (float) value);
    }
    @Override
    public void set_staticParam_ttt(final double value) {
        bufferMapper.setFloatValue("ttt", 0, (float) value);
    }
    @Override
    public void set_staticParam_ivc(final double value) {
        bufferMapper.setFloatValue("ivc", 0, (float) value);
    }
    @Override
    public void set_staticParam_ivm(final double value) {
        bufferMapper.setFloatValue("ivm", 0, (float) value);
    }
    @Override
    public void set_staticParam_dd(final double value) {
        bufferMapper.setFloatValue("dd", 0, (float) value);
    }
    @Override
    public void set_staticParam_vde(final int[] values) {
        // Integer arrays go through the unsigned array call. No length check is done here, so any
        // limit is left to the mapper.
        bufferMapper.setUnsignedArray("vde", values);
    }
    @Override
    public void set_staticParam_vxe(final double[] values) {
        // Double arrays are passed as they are; unlike the scalar setters, no float cast happens
        // in this class.
        bufferMapper.setFloatArray("vxe", values);
    }
    @Override
    public void set_staticParam_vze(final double[] values) {
        bufferMapper.setFloatArray("vze", values);
    }
    @Override
    public void set_staticParam_vxprc(final double[] values) {
        bufferMapper.setFloatArray("vxprc", values);
    }
    @Override
    public void set_staticParam_vzprc(final double[] values) {
        bufferMapper.setFloatArray("vzprc", values);
	}
	@Override
	public void set_staticParam_vixzi(final int[] values) {
		bufferMapper.setUnsignedArray("vixzi", values);
	}
	@Override
	public void set_staticParam_vp0(final double[] values) {
		bufferMapper.setFloatArray("vp0", values);
	}
	@Override
	public void set_staticParam_vp1(final double[] values) {
		bufferMapper.setFloatArray("vp1", values);
	}
	@Override
	public void set_staticParam_vp2(final double[] values) {
		bufferMapper.setFloatArray("vp2", values);
	}
	@Override
	public void set_staticParam_vp3(final double[] values) {
		bufferMapper.setFloatArray("vp3", values);
	}
	@Override
	public void set_staticParam_vp4(final double[] values) {
		bufferMapper.setFloatArray("vp4", values);
	}
	@Override
	public void set_staticParam_vp5(final double[] values) {
		bufferMapper.setFloatArray("vp5", values);
	}
	@Override
	public void set_staticParam_vp6a(final double[] values) {
		bufferMapper.setFloatArray("vp6a", values);
	}
	@Override
	public void set_staticParam_vp6b(final double[] values) {
		bufferMapper.setFloatArray("vp6b", values);
	}
	@Override
	public void set_int_coeff_w(final int[][] value) {
        // Flattens the matrix row by row into names "int_coeff_w0", "int_coeff_w1", and so on,
        // with id running on across rows. In a 2×3 matrix, value[1][0] becomes "int_coeff_w3".
        // Jagged rows keep the numbering contiguous, and an empty matrix writes nothing.
        int id = 0;
		for (int i = 0; i < value.length; i++) {
			for (int j = 0; j < value[i].length; j++) {
                // Signed here, unlike every other integer entry in this class, which is written as
                // unsigned.
                bufferMapper.setSignedValue("int_coeff_w" + id, 0, value[i][j]);
                id++;
            }
        }
    }
	@Override
	public void set_int_coeff_m(final int[][] value) {
        // Same row-by-row flattening as set_int_coeff_w, but into "int_coeff_m" entries, with its
        // own counter starting again at 0.
        int id = 0;
		for (int i = 0; i < value.length; i++) {
			for (int j = 0; j < value[i].length; j++) {
                bufferMapper.setSignedValue("int_coeff_m" + id, 0, value[i][j]);
                id++;
            }
        }
    }
}
