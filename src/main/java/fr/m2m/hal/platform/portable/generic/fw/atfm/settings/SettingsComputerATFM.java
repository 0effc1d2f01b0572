/*
 * Turns ATFM acquisition settings into the fixed-layout parameter set written through the buffer
 * writer given to the constructor: zone grid sizes, element and pixel coordinates, bilinear
 * interpolation weights and a profiler polynomial filter. preComputeSettings derives the raw and
 * interpolated grid lengths of the water and material zones, range-checks them and turns them into
 * a per-shot block size and an 8-byte-aligned frame size. computeSettings runs that step, builds
 * every vector with process_coordinate, pads arrays to fixed maximum lengths, runs its checks and
 * only then calls the writer's setters, with the profiler block last. It also caches shotBlockSize
 * and signal_samples_raw for the two getters, which return -1 and 0 until computeSettings has run.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALInvalidValueRangeException;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

import org.apache.commons.math3.linear.BlockRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Computes and writes settings into a buffer writer.
 */
public class SettingsComputerATFM {

	/**
	 * Destination of every value computeSettings produces; it is set once and no other method
	 * writes to it.
	 */
	private final GekkoGenericFwATFMSettingsBufferWriter bufferWriter;

	/**
	 * Updated by computeSettings just after preComputeSettings succeeds, even if a later check
	 * throws.
	 */
	private int shotBlockSize = -1;

	/**
	 * Capacity of the per-element arrays: vde, vxe, vze, vixzi and vp0 to vp3 are allocated at
	 * this length and only the first ne entries are filled, the rest stay zero. It is also a
	 * factor in atfm_size_fmc.
	 */
	private static final int MAXIMUM_ELEMENTS = 64;
	/**
	 * The raw-grid caps also size vxprc, vzprc and vp4 to vp6b, so a zone that passed the checks
	 * always fits these arrays.
	 */
	private static final int MAXIMUM_LENGTH_RAW_X = 128;
	private static final int MAXIMUM_LENGTH_RAW_Z = 128;
	/**
	 * Caps the raw pixel count: 128 by 128 passes both axis checks but gives 16384, which fails
	 * here.
	 */
	private static final int MAXIMUM_LENGTH_RAW_XZ = 4096;
	/**
	 * Upper limit for signal_samples_int, checked in computeSettings.
	 */
	private static final int MAXIMUM_SAMPLES = 4096;
	/**
	 * The three profiler limits fix the lengths of p_cc, p_cr and p_cp, and getProfilerBlockSize
	 * counts them at 4 bytes each.
	 */
	private static final int PROFILER_MAXIMUM_IMAGE_WIDTH = 1017;
	private static final int PROFILER_MAXIMUM_IMAGE_DEPTH = 1017;
	private static final int PROFILER_MAXIMUM_POLYNOM_RANGE = 129;

	/**
	 * 8 by 8 gives the 64 rows of int_coeff_w and int_coeff_m, one per sub-pixel position, the
	 * largest table the allowed factors 1, 2, 4 and 8 can need.
	 */
	private static final int MAXIMUM_INTERPOLATION_X = 8;
	private static final int MAXIMUM_INTERPOLATION_Z = 8;

	public SettingsComputerATFM(final GekkoGenericFwATFMSettingsBufferWriter bufferWriter) {
		this.bufferWriter = bufferWriter;
	}

	/**
	 * Static so the frame size is available before any writer exists; it runs the whole
	 * precompute, so it throws on the same out-of-range settings.
	 */
	public static int getFrameSize(final IFullSettingsDataATFM config) {
		return preComputeSettings(config).frameSize;
	}

	/**
	 * Image lengths and block sizes derived from the settings.
	 */
	static class SettingsATFMInformation {

		/**
		 * Total bytes per frame as computed by the private getFrameSize from shotBlockSize.
		 */
		public int frameSize;
		public int shotBlockSize;

		/**
		 * Raw-grid column count, ceil(sizeX / rawStepX): size 10 with step 0.3 gives 33.33,
		 * rounded up to 34.
		 */
		public int water_length_raw_x;

		public int water_length_raw_z;

		public int material_length_raw_x;

		public int material_length_raw_z;

		/**
		 * Interpolated lengths keep both end points: raw 40 with factor 4 gives 4 * 39 + 1 = 157.
		 */
		public int water_length_int_x;

		public int water_length_int_z;

		public int material_length_int_x;

		public int material_length_int_z;
	}

	/**
	 * Pre compute settings to enforce correct values ranges for settings. Throw
	 * HAL configuration exceptions if values are not allowed.
	 */
	static SettingsATFMInformation preComputeSettings(final IFullSettingsDataATFM config) {

		final SettingsATFMInformation settingsATFMInformation = new SettingsATFMInformation();

		// Rounding up makes the grid cover the whole zone; for example size 20 with step 0.5 gives
		// 40 columns. Only the upper bound is tested, the lower bound 1 just feeds the exception
		// message.
		settingsATFMInformation.water_length_raw_x = (int) Math
				.ceil(config.getWaterZone().getSizeX() / config.getWaterZone().getRawStepX());
		if (settingsATFMInformation.water_length_raw_x > MAXIMUM_LENGTH_RAW_X) {

			throw new HALInvalidValueRangeException("water_length_raw_x",
					settingsATFMInformation.water_length_raw_x, 1, MAXIMUM_LENGTH_RAW_X);
		}

		settingsATFMInformation.water_length_raw_z = (int) Math
				.ceil(config.getWaterZone().getSizeZ() / config.getWaterZone().getRawStepZ());
		if (settingsATFMInformation.water_length_raw_z > MAXIMUM_LENGTH_RAW_Z) {

			throw new HALInvalidValueRangeException("water_length_raw_z",
					settingsATFMInformation.water_length_raw_z, 1, MAXIMUM_LENGTH_RAW_Z);
		}

		// The product check runs only after both axes pass, so the reported value is at most 128 *
		// 128.
		if (settingsATFMInformation.water_length_raw_x * settingsATFMInformation.water_length_raw_z > MAXIMUM_LENGTH_RAW_XZ) {

			throw new HALInvalidValueRangeException("water_length_raw_xz",
					settingsATFMInformation.water_length_raw_x * settingsATFMInformation.water_length_raw_z, 1,
					MAXIMUM_LENGTH_RAW_XZ);
		}

		// The material zone goes through the same three checks as the water zone, in the same
		// order.
		settingsATFMInformation.material_length_raw_x = (int) Math
				.ceil(config.getMaterialZone().getSizeX() / config.getMaterialZone().getRawStepX());
		if (settingsATFMInformation.material_length_raw_x > MAXIMUM_LENGTH_RAW_X) {

			throw new HALInvalidValueRangeException("material_length_raw_x",
					settingsATFMInformation.material_length_raw_x, 1, MAXIMUM_LENGTH_RAW_X);
		}

		settingsATFMInformation.material_length_raw_z = (int) Math
				.ceil(config.getMaterialZone().getSizeZ() / config.getMaterialZone().getRawStepZ());
		if (settingsATFMInformation.material_length_raw_z > MAXIMUM_LENGTH_RAW_Z) {

			throw new HALInvalidValueRangeException("material_length_raw_z",
					settingsATFMInformation.material_length_raw_z, 1, MAXIMUM_LENGTH_RAW_Z);
		}

		if (settingsATFMInformation.material_length_raw_x * settingsATFMInformation.material_length_raw_z > MAXIMUM_LENGTH_RAW_XZ) {

			throw new HALInvalidValueRangeException("material_length_raw_xz",
					settingsATFMInformation.material_length_raw_x * settingsATFMInformation.material_length_raw_z, 1,
					MAXIMUM_LENGTH_RAW_XZ);
		}

		// Interpolated lengths are derived only after all raw lengths have passed, so they are
		// bounded by the raw caps times the interpolation factor.
		settingsATFMInformation.water_length_int_x = length_raw_to_int(config.getWaterZone().getInterpolationX(),
				settingsATFMInformation.water_length_raw_x);
		settingsATFMInformation.water_length_int_z = length_raw_to_int(config.getWaterZone().getInterpolationZ(),
				settingsATFMInformation.water_length_raw_z);

		settingsATFMInformation.material_length_int_x = length_raw_to_int(config.getMaterialZone().getInterpolationX(),
				settingsATFMInformation.material_length_raw_x);
		settingsATFMInformation.material_length_int_z = length_raw_to_int(config.getMaterialZone().getInterpolationZ(),
				settingsATFMInformation.material_length_raw_z);

		// The block size depends on the interpolated lengths only, not on the raw ones.
		settingsATFMInformation.shotBlockSize = computeShotBlockSize(settingsATFMInformation.water_length_int_x,
				settingsATFMInformation.water_length_int_z, settingsATFMInformation.material_length_int_x,
				settingsATFMInformation.material_length_int_z);

		settingsATFMInformation.frameSize = getFrameSize(settingsATFMInformation.shotBlockSize);

		return settingsATFMInformation;
	}

	/**
	 * Get frame size from block sizes.
	 */
	private static int getFrameSize(final int shotBlockSize) {

		// Example: a shot block of 100 bytes gives 76 + 100 + 4 + 2 = 182, and 182 mod 8 = 6 pads
		// it to 184.
		int result = 0;

		// Nineteen 4-byte words of fixed data precede the shot block.
		result += 4 * 19;

		result += shotBlockSize;

		{
			result += 4;
		}

		{
			result += 2;
		}

		// Rounded up to a multiple of 8 bytes
		{
			// Already-aligned totals are left unchanged, so the result is the smallest multiple of
			// 8 at or above the sum.
			if (result % 8 != 0) {
				result += 8 - (result % 8);
			}
		}

		return result;

	}

	/**
	 * n raw points have n - 1 gaps, each split into interpolation sub-steps, plus one for the last
	 * point; a length of 1 always gives 1. The cast truncates toward zero.
	 */
	private static int length_raw_to_int(final double interpolation, final double length_raw) {
		return ((int) (interpolation * (length_raw - 1))) + 1;
	}

	/**
	 * For a range-by-order matrix A it returns the order-by-range least squares solver, so row k
	 * maps a window of samples to polynomial coefficient k. MatrixUtils.inverse throws when A^T A
	 * is singular, as happens when the range has fewer points than the order.
	 */
	private static double[][] getProfile_to_polynom(final double[][] polynom_to_profile) {

		// Least squares pseudo-inverse: (A^T A)^-1 A^T

		final RealMatrix rm = new BlockRealMatrix(polynom_to_profile);

		final RealMatrix rm_transposed = rm.transpose();

		final RealMatrix profile_to_polynom = MatrixUtils.inverse(rm_transposed.multiply(rm)).multiply(rm_transposed);

		return profile_to_polynom.getData();
	}

	/**
	 * Sample positions are centred on 0 and divided by sqrt((n^2 - 1) / 12), the standard
	 * deviation of n evenly spaced integers, which keeps the powers well scaled. For range 5: half
	 * 2, deviation sqrt(2), positions -1.41, -0.71, 0, 0.71, 1.41.
	 */
	private static double[] process_profiler_polynom_coefficients(final int profiler_polynom_order,
			final int profiler_polynom_range) {

		final double half = (profiler_polynom_range - 1.0) / 2.0;

		final double deviation = Math.sqrt((profiler_polynom_range * profiler_polynom_range - 1.0) / 12.0);

		final double[][] polynom_to_profile = new double[profiler_polynom_range][profiler_polynom_order];
		for (int i = 0; i < profiler_polynom_range; i++) {

			final double value = (i - half) / deviation;

			for (int j = 0; j < profiler_polynom_order; j++) {
				// Column j holds value^j; column 0 is all ones because Math.pow(x, 0) is 1 for
				// every x, including 0.
				polynom_to_profile[i][j] = Math.pow(value, j);
			}
		}

		final double[][] profile_to_polynom = getProfile_to_polynom(polynom_to_profile);

		// Only row 0, the constant-term weights, is kept; since the window centre maps to position
		// 0, these weights give the fitted polynomial's value at the centre sample. The result has
		// exactly range entries.
		final double[] polynom_coefficients = new double[profiler_polynom_range];
		for (int i = 0; i < profiler_polynom_range; i++) {
			polynom_coefficients[i] = profile_to_polynom[0][i];
		}
		return polynom_coefficients;
	}

	/**
	 * Cached value.
	 */
	private int signal_samples_raw;

	/**
	 * Order matters: sizes are derived, preComputeSettings may throw, vectors are built, the
	 * checks below run, and only then is the writer called, so a failing check leaves the writer
	 * unchanged. The two cached fields are already updated by then.
	 */
	public void computeSettings(final IFullSettingsDataATFM config) {

		final double signal_frequency_int = config.getTransducerReception().getSamplingFrequency();

		// The raw rate is the sampling rate divided by the signal interpolation factor: 100 / 4 =
		// 25.
		final double signal_frequency_raw = signal_frequency_int / config.getSignalInterpolation();

		// Floored so that only whole samples within the sampling depth count: depth 10 at rate 25
		// gives 250.
		final int signal_samples_raw = (int) Math.floor(config.getSamplingDepth() * signal_frequency_raw);

		this.signal_samples_raw = signal_samples_raw;

		// With factor 4 and 250 raw samples this gives 1000, tested against MAXIMUM_SAMPLES
		// further down.
		final int signal_samples_int = (int) Math.floor(config.getSignalInterpolation() * signal_samples_raw);

		final SettingsATFMInformation settingsATFMInformation = preComputeSettings(config);

		this.shotBlockSize = settingsATFMInformation.shotBlockSize;

		// Interpolated steps divide the raw step by the zone's factor, matching the lengths from
		// length_raw_to_int so both grids span the same width.
		final double water_step_int_x = config.getWaterZone().getRawStepX()
				/ config.getWaterZone().getInterpolationX();

		final double water_step_int_z = config.getWaterZone().getRawStepZ()
				/ config.getWaterZone().getInterpolationZ();

		final double material_step_int_x = config.getMaterialZone().getRawStepX()
				/ config.getMaterialZone().getInterpolationX();

		final double material_step_int_z = config.getMaterialZone().getRawStepZ()
				/ config.getMaterialZone().getInterpolationZ();

		final int water_length_raw_xz = settingsATFMInformation.water_length_raw_x
				* settingsATFMInformation.water_length_raw_z;

		final int material_length_raw_xz = settingsATFMInformation.material_length_raw_x
				* settingsATFMInformation.material_length_raw_z;

		final int water_length_int_xz = settingsATFMInformation.water_length_int_x
				* settingsATFMInformation.water_length_int_z;

		final int material_length_int_xz = settingsATFMInformation.material_length_int_x
				* settingsATFMInformation.material_length_int_z;

		// Tilt is given in degrees; the pitch is split into its x and z components along the
		// tilted array.
		final double transducer_pitch_x = config.getTransducerPitch()
				* Math.cos(Math.toRadians(config.getTransducerTilt()));

		final double transducer_pitch_z = config.getTransducerPitch()
				* Math.sin(Math.toRadians(config.getTransducerTilt()));

		final double profiler_inverse_step = 1.0 / water_step_int_x;

		final int profiler_image_width = settingsATFMInformation.water_length_int_x;

		final int profiler_image_depth = settingsATFMInformation.water_length_int_z;

		// A polynomial of degree d has d + 1 coefficients, which is the column count of the design
		// matrix.
		final int profiler_polynom_order = config.getProfilerPolynomeOrder() + 1;

		// The configured range is converted and made odd by process_profiler_polynom_range before
		// the coefficients are computed.
		final int profiler_polynom_range = process_profiler_polynom_range(config.getProfilerPolynomRange(),
				config.getTransducerPitch(), water_step_int_x);

		final double[] profiler_polynom_coefficients = process_profiler_polynom_coefficients(profiler_polynom_order,
				profiler_polynom_range);

		// Sized for MAXIMUM_ELEMENTS transmits, not ne: 64 * 32 channels * 250 samples * 2 gives
		// 1,024,000.
		final int atfm_size_fmc = MAXIMUM_ELEMENTS * config.getTransducerReception().getActiveChannels().size()
				* signal_samples_raw * 2;

		// Two 4-byte words per interpolated pixel.
		final int size_tfm_w = 2 * water_length_int_xz * 4;

		final int size_tfm_m = 2 * material_length_int_xz * 4;

		final int ne = config.getTransducerReception().getActiveChannels().size();

		final double[] vector_xe = new double[ne];

		final double[] vector_ze = new double[ne];

		// Elements are centred on 0: ne = 4 with x pitch 0.6 gives -0.9, -0.3, 0.3, 0.9. The z
		// offsets use the negated z pitch, so they run opposite to x.
		for (int i = 0; i < ne; i++) {

			vector_xe[i] = process_coordinate(i, 0, ne, transducer_pitch_x);

			vector_ze[i] = process_coordinate(i, 0, ne, -transducer_pitch_z);
		}

		// Raw water-zone pixel coordinates, centred on the zone centre with the raw step.
		final double vector_xprc[] = new double[settingsATFMInformation.water_length_raw_x];

		for (int i = 0; i < settingsATFMInformation.water_length_raw_x; i++) {
			vector_xprc[i] = process_coordinate(i, config.getWaterZone().getCenterX(),
					settingsATFMInformation.water_length_raw_x, config.getWaterZone().getRawStepX());
		}

		final double vector_zprc[] = new double[settingsATFMInformation.water_length_raw_z];
		for (int i = 0; i < settingsATFMInformation.water_length_raw_z; i++) {
			vector_zprc[i] = process_coordinate(i, config.getWaterZone().getCenterZ(),
					settingsATFMInformation.water_length_raw_z, config.getWaterZone().getRawStepZ());
		}

		final double vector_xprm[] = new double[settingsATFMInformation.material_length_raw_x];
		for (int i = 0; i < settingsATFMInformation.material_length_raw_x; i++) {
			vector_xprm[i] = process_coordinate(i, config.getMaterialZone().getCenterX(),
					settingsATFMInformation.material_length_raw_x, config.getMaterialZone().getRawStepX());
		}

		final double vector_zprm[] = new double[settingsATFMInformation.material_length_raw_z];
		for (int i = 0; i < settingsATFMInformation.material_length_raw_z; i++) {
			vector_zprm[i] = process_coordinate(i, config.getMaterialZone().getCenterZ(),
					settingsATFMInformation.material_length_raw_z, config.getMaterialZone().getRawStepZ());
		}

		// Interpolated grids use the same centre but the finer step, so their first and last
		// points coincide with the raw grid's.
		final double vector_xpic[] = new double[settingsATFMInformation.water_length_int_x];
		for (int i = 0; i < settingsATFMInformation.water_length_int_x; i++) {
			vector_xpic[i] = process_coordinate(i, config.getWaterZone().getCenterX(),
					settingsATFMInformation.water_length_int_x, water_step_int_x);
		}

		final double vector_zpic[] = new double[settingsATFMInformation.water_length_int_z];
		for (int i = 0; i < settingsATFMInformation.water_length_int_z; i++) {
			vector_zpic[i] = process_coordinate(i, config.getWaterZone().getCenterZ(),
					settingsATFMInformation.water_length_int_z, water_step_int_z);
		}

		final double vector_xpim[] = new double[settingsATFMInformation.material_length_int_x];
		for (int i = 0; i < settingsATFMInformation.material_length_int_x; i++) {
			vector_xpim[i] = process_coordinate(i, config.getMaterialZone().getCenterX(),
					settingsATFMInformation.material_length_int_x, material_step_int_x);
		}

		final double vector_zpim[] = new double[settingsATFMInformation.material_length_int_z];
		for (int i = 0; i < settingsATFMInformation.material_length_int_z; i++) {
			vector_zpim[i] = process_coordinate(i, config.getMaterialZone().getCenterZ(),
					settingsATFMInformation.material_length_int_z, material_step_int_z);
		}

		// Checks

		if (signal_samples_int > MAXIMUM_SAMPLES) {

			throw new HALInvalidValueRangeException("signal_samples_int", signal_samples_int, 1, MAXIMUM_SAMPLES);
		}

		// Each factor must be exactly 1, 2, 4 or 8, which keeps the weight tables within 64 rows.
		if ((!(config.getWaterZone().getInterpolationX() == 1))
				&& (!(config.getWaterZone().getInterpolationX() == 2))
				&& (!(config.getWaterZone().getInterpolationX() == 4))
				&& (!(config.getWaterZone().getInterpolationX() == 8))) {

			throw new HALInvalidValueException("Water interpolation coefficient X",config.getWaterZone().getInterpolationX());
		}

		if ((!(config.getWaterZone().getInterpolationZ() == 1))
				&& (!(config.getWaterZone().getInterpolationZ() == 2))
				&& (!(config.getWaterZone().getInterpolationZ() == 4))
				&& (!(config.getWaterZone().getInterpolationZ() == 8))) {

			throw new HALInvalidValueException("Water interpolation coefficient Z",config.getWaterZone().getInterpolationZ());
		}

		if ((!(config.getMaterialZone().getInterpolationX() == 1))
				&& (!(config.getMaterialZone().getInterpolationX() == 2))
				&& (!(config.getMaterialZone().getInterpolationX() == 4))
				&& (!(config.getMaterialZone().getInterpolationX() == 8))) {

			throw new HALInvalidValueException("Material interpolation coefficient X",config.getMaterialZone().getInterpolationX());
		}

		if ((!(config.getMaterialZone().getInterpolationZ() == 1))
				&& (!(config.getMaterialZone().getInterpolationZ() == 2))
				&& (!(config.getMaterialZone().getInterpolationZ() == 4))
				&& (!(config.getMaterialZone().getInterpolationZ() == 8))) {

			throw new HALInvalidValueException("Material interpolation coefficient Z",config.getMaterialZone().getInterpolationZ());
		}

		if (settingsATFMInformation.water_length_raw_x > MAXIMUM_LENGTH_RAW_X) {

			throw new HALInvalidValueRangeException("water_length_raw_x",
					settingsATFMInformation.water_length_raw_x, 1, MAXIMUM_LENGTH_RAW_X);
		}

		if (settingsATFMInformation.water_length_raw_z > MAXIMUM_LENGTH_RAW_Z) {

			throw new HALInvalidValueRangeException("water_length_raw_z",
					settingsATFMInformation.water_length_raw_z, 1, MAXIMUM_LENGTH_RAW_Z);
		}

		if (settingsATFMInformation.material_length_raw_x > MAXIMUM_LENGTH_RAW_X) {

			throw new HALInvalidValueRangeException("material_length_raw_x",
					settingsATFMInformation.material_length_raw_x, 1, MAXIMUM_LENGTH_RAW_X);
		}

		if (settingsATFMInformation.material_length_raw_z > MAXIMUM_LENGTH_RAW_Z) {

			throw new HALInvalidValueRangeException("material_length_raw_z",
					settingsATFMInformation.material_length_raw_z, 1, MAXIMUM_LENGTH_RAW_Z);
		}

		if (water_length_raw_xz > MAXIMUM_LENGTH_RAW_XZ) {

			throw new HALInvalidValueRangeException("water_length_raw_xz", water_length_raw_xz, 1,
					MAXIMUM_LENGTH_RAW_XZ);
		}

		if (material_length_raw_xz > MAXIMUM_LENGTH_RAW_XZ) {

			throw new HALInvalidValueRangeException("material_length_raw_xz", material_length_raw_xz, 1,
					MAXIMUM_LENGTH_RAW_XZ);
		}

		// Interpolated water lengths are capped by the profiler arrays p_cc and p_cr.
		if (settingsATFMInformation.water_length_int_x > PROFILER_MAXIMUM_IMAGE_WIDTH) {

			throw new HALInvalidValueRangeException("water_length_int_x", settingsATFMInformation.water_length_int_x, 1,
					PROFILER_MAXIMUM_IMAGE_WIDTH);
		}

		if (settingsATFMInformation.water_length_int_z > PROFILER_MAXIMUM_IMAGE_DEPTH) {

			throw new HALInvalidValueRangeException("water_length_int_z", settingsATFMInformation.water_length_int_z, 1,
					PROFILER_MAXIMUM_IMAGE_DEPTH);
		}

		// Caps the number of p_cp entries.
		if (profiler_polynom_range > PROFILER_MAXIMUM_POLYNOM_RANGE) {
			throw new HALInvalidValueRangeException("profiler_polynom_range", profiler_polynom_range, 1,
					PROFILER_MAXIMUM_POLYNOM_RANGE);
		}

		final boolean atfm_env = config.getMaterialZone().isEnvelopEnabled();

		final int ncrc = settingsATFMInformation.water_length_raw_x;

		final int nrrc = settingsATFMInformation.water_length_raw_z;

		final int nprc = water_length_raw_xz;

		final int ncrm = settingsATFMInformation.material_length_raw_x;

		final int nrrm = settingsATFMInformation.material_length_raw_z;

		final int nprm = material_length_raw_xz;

		final int ncic = settingsATFMInformation.water_length_int_x;

		final int nric = settingsATFMInformation.water_length_int_z;

		final int npic = water_length_int_xz;

		final int ncim = settingsATFMInformation.material_length_int_x;

		final int nrim = settingsATFMInformation.material_length_int_z;

		final int npim = material_length_int_xz;

		// Two less than the interpolated water column count.
		final int liabi = settingsATFMInformation.water_length_int_x - 2;

		// xio is the first interpolated x coordinate and idxi the reciprocal of the interpolated x
		// step, so (x - xio) * idxi gives a fractional column index.
		final double xio = vector_xpic[0];

		final double idxi = 1.0 / (vector_xpic[1] - vector_xpic[0]);

		final double ttt = Math.tan(Math.toRadians(config.getTransducerTilt()));

		// Example: rate 100 and speed 1480 give 100 / 1480 * 1000 = 67.57.
		final double ivc = (signal_frequency_int / config.getWaterZone().getSpeed()) * 1000.0;

		final double ivm = (signal_frequency_int / config.getMaterialZone().getSpeed()) * 1000.0;

		// Sampling delay expressed as a sample count at the interpolated rate.
		final double dd = signal_frequency_int * config.getSamplingDelay();

		// Vectors

		final int[] vde = new int[MAXIMUM_ELEMENTS];
		// Entries past ne remain 0 in every padded array, so the writer always receives
		// full-length arrays.
		for (int i = 0; i < ne; i++) {
			vde[i] = i;
		}

		final double[] vxe = new double[MAXIMUM_ELEMENTS];
		for (int i = 0; i < ne; i++) {
			vxe[i] = vector_xe[i];
		}

		final double[] vze = new double[MAXIMUM_ELEMENTS];
		for (int i = 0; i < ne; i++) {
			vze[i] = vector_ze[i];
		}

		final double[] vxprc = new double[MAXIMUM_LENGTH_RAW_X];
		for (int i = 0; i < settingsATFMInformation.water_length_raw_x; i++) {
			vxprc[i] = vector_xprc[i];
		}

		final double[] vzprc = new double[MAXIMUM_LENGTH_RAW_Z];
		for (int i = 0; i < settingsATFMInformation.water_length_raw_z; i++) {
			vzprc[i] = vector_zprc[i];
		}

		// Column of the interpolated grid at or left of each element, clamped to 0 to width - 1:
		// element x -0.9 with xpic[0] = -5 and step 0.125 gives 32.8, floored to 32.
		final int vixzi[] = new int[MAXIMUM_ELEMENTS];
		for (int i = 0; i < ne; i++) {
			final double tmp = (vector_xe[i] - vector_xpic[0]) / (vector_xpic[1] - vector_xpic[0]);
			vixzi[i] = Math.min(Math.max(0, (int) Math.floor(tmp)), settingsATFMInformation.water_length_int_x - 1);
		}

		// vp0 shifts each element x by tan(tilt) times its z.
		final double[] vp0 = new double[MAXIMUM_ELEMENTS];
		for (int i = 0; i < ne; i++) {
			vp0[i] = vector_xe[i] - ttt * vector_ze[i];
		}
		// vp1, vp2 and vp3 are the linear and constant terms of (x - xe)^2 + (z - ze)^2 expanded
		// as x^2 - 2 xe x + z^2 - 2 ze z + (xe^2 + ze^2).
		final double[] vp1 = new double[MAXIMUM_ELEMENTS];
		for (int i = 0; i < ne; i++) {
			vp1[i] = -2.0 * vector_xe[i];
		}
		final double[] vp2 = new double[MAXIMUM_ELEMENTS];
		for (int i = 0; i < ne; i++) {
			vp2[i] = -2.0 * vector_ze[i];
		}
		final double[] vp3 = new double[MAXIMUM_ELEMENTS];
		for (int i = 0; i < ne; i++) {
			vp3[i] = (Math.pow(vector_xe[i], 2.0) + Math.pow(vector_ze[i], 2.0));
		}
		// vp4 to vp6b give the same split for the raw material pixel coordinates, with x and z
		// kept separate.
		final double[] vp4 = new double[MAXIMUM_LENGTH_RAW_X];
		for (int i = 0; i < settingsATFMInformation.material_length_raw_x; i++) {
			vp4[i] = -2.0 * vector_xprm[i];
		}

		final double[] vp5 = new double[MAXIMUM_LENGTH_RAW_Z];
		for (int i = 0; i < settingsATFMInformation.material_length_raw_z; i++) {
			vp5[i] = -2.0 * vector_zprm[i];
		}
		final double[] vp6a = new double[MAXIMUM_LENGTH_RAW_X];
		for (int i = 0; i < settingsATFMInformation.material_length_raw_x; i++) {
			vp6a[i] = Math.pow(vector_xprm[i], 2.0);
		}
		final double[] vp6b = new double[MAXIMUM_LENGTH_RAW_Z];
		for (int i = 0; i < settingsATFMInformation.material_length_raw_z; i++) {
			vp6b[i] = Math.pow(vector_zprm[i], 2.0);
		}

		// Matrices

		final int int_coeff_w[][] = new int[MAXIMUM_INTERPOLATION_X * MAXIMUM_INTERPOLATION_Z][4];
		for (int i = 0; i < config.getWaterZone().getInterpolationZ(); i++) {
			for (int j = 0; j < config.getWaterZone().getInterpolationX(); j++) {

				final int idx = i * config.getWaterZone().getInterpolationX() + j;

				final double dx_0 = (double) j / (double) config.getWaterZone().getInterpolationX();

				final double dx_1 = 1.0 - dx_0;

				final double dz_0 = (double) i / (double) config.getWaterZone().getInterpolationZ();

				final double dz_1 = 1.0 - dz_0;

				int_coeff_w[idx][0] = (int) (Math.round(dx_1 * dz_1 * (double) 65536));
				int_coeff_w[idx][1] = (int) (Math.round(dx_0 * dz_1 * (double) 65536));
				int_coeff_w[idx][2] = (int) (Math.round(dx_1 * dz_0 * (double) 65536));
				int_coeff_w[idx][3] = (int) (Math.round(dx_0 * dz_0 * (double) 65536));
			}
		}

		// Same table built from the material zone's factors.
		final int int_coeff_m[][] = new int[MAXIMUM_INTERPOLATION_X * MAXIMUM_INTERPOLATION_Z][4];
		for (int i = 0; i < config.getMaterialZone().getInterpolationZ(); i++) {
			for (int j = 0; j < config.getMaterialZone().getInterpolationX(); j++) {

				final int idx = i * config.getMaterialZone().getInterpolationX() + j;

				final double dx_0 = (double) j / (double) config.getMaterialZone().getInterpolationX();

				final double dx_1 = 1.0 - dx_0;

				final double dz_0 = (double) i / (double) config.getMaterialZone().getInterpolationZ();

				final double dz_1 = 1.0 - dz_0;

				int_coeff_m[idx][0] = (int) (Math.round(dx_1 * dz_1 * (double) 65536));
				int_coeff_m[idx][1] = (int) (Math.round(dx_0 * dz_1 * (double) 65536));
				int_coeff_m[idx][2] = (int) (Math.round(dx_1 * dz_0 * (double) 65536));
				int_coeff_m[idx][3] = (int) (Math.round(dx_0 * dz_0 * (double) 65536));
			}
		}

		// Profiler parameters

		final int p_nc = profiler_image_width;

		final int p_pc = profiler_polynom_range;

		final double p_is = profiler_inverse_step;

		final double p_at = config.getProfilerAmplitudeThreshold();

		final double p_bd = config.getProfilerBypassDepth();

		// Only the first image-width entries are filled; the rest of the 1017 slots stay 0.
		final double[] p_cc = new double[PROFILER_MAXIMUM_IMAGE_WIDTH];
		for (int i = 0; i < profiler_image_width; i++) {
			p_cc[i] = vector_xpic[i];
		}

		final double[] p_cr = new double[PROFILER_MAXIMUM_IMAGE_DEPTH];
		for (int i = 0; i < profiler_image_depth; i++) {
			p_cr[i] = vector_zpic[i];
		}

		// Copies exactly profiler_polynom_range coefficients, at most 129 after the check above.
		final double[] p_cp = new double[PROFILER_MAXIMUM_POLYNOM_RANGE];
		for (int i = 0; i < profiler_polynom_coefficients.length; i++) {
			p_cp[i] = profiler_polynom_coefficients[i];
		}

		// Write data in buffer

		this.bufferWriter.set_staticParam_atfm_size_fmc(atfm_size_fmc);
		this.bufferWriter.set_staticParam_atfm_tfm_w_size(size_tfm_w);
		this.bufferWriter.set_staticParam_atfm_tfm_m_size(size_tfm_m);
		this.bufferWriter.set_staticParam_atfm_digit_depth_raw(signal_samples_raw);
		this.bufferWriter.set_staticParam_atfm_digit_depth_int(signal_samples_int);
		this.bufferWriter.set_staticParam_int_factor_w_x(config.getWaterZone().getInterpolationX());
		this.bufferWriter.set_staticParam_int_factor_w_z(config.getWaterZone().getInterpolationZ());
		this.bufferWriter.set_staticParam_int_factor_m_x(config.getMaterialZone().getInterpolationX());
		this.bufferWriter.set_staticParam_int_factor_m_z(config.getMaterialZone().getInterpolationZ());
		this.bufferWriter.set_staticParam_atfm_env(atfm_env);
		this.bufferWriter.set_staticParam_ne(ne);
		this.bufferWriter.set_staticParam_ncrc(ncrc);
		this.bufferWriter.set_staticParam_nrrc(nrrc);
		this.bufferWriter.set_staticParam_nprc(nprc);
		this.bufferWriter.set_staticParam_ncrm(ncrm);
		this.bufferWriter.set_staticParam_nrrm(nrrm);
		this.bufferWriter.set_staticParam_nprm(nprm);
		this.bufferWriter.set_staticParam_ncic(ncic);
		this.bufferWriter.set_staticParam_nric(nric);
		this.bufferWriter.set_staticParam_npic(npic);
		this.bufferWriter.set_staticParam_ncim(ncim);
		this.bufferWriter.set_staticParam_nrim(nrim);
		this.bufferWriter.set_staticParam_npim(npim);
		this.bufferWriter.set_staticParam_liabi(liabi);
		this.bufferWriter.set_staticParam_xio(xio);
		this.bufferWriter.set_staticParam_idxi(idxi);
		this.bufferWriter.set_staticParam_ttt(ttt);
		this.bufferWriter.set_staticParam_ivc(ivc);
		this.bufferWriter.set_staticParam_ivm(ivm);
		this.bufferWriter.set_staticParam_dd(dd);
		this.bufferWriter.set_staticParam_vde(vde);
		this.bufferWriter.set_staticParam_vxe(vxe);
		this.bufferWriter.set_staticParam_vze(vze);
		this.bufferWriter.set_staticParam_vxprc(vxprc);
		this.bufferWriter.set_staticParam_vzprc(vzprc);
		this.bufferWriter.set_staticParam_vixzi(vixzi);
		this.bufferWriter.set_staticParam_vp0(vp0);
		this.bufferWriter.set_staticParam_vp1(vp1);
		this.bufferWriter.set_staticParam_vp2(vp2);
		this.bufferWriter.set_staticParam_vp3(vp3);
		this.bufferWriter.set_staticParam_vp4(vp4);
		this.bufferWriter.set_staticParam_vp5(vp5);
		this.bufferWriter.set_staticParam_vp6a(vp6a);
		this.bufferWriter.set_staticParam_vp6b(vp6b);
		this.bufferWriter.set_int_coeff_w(int_coeff_w);
		this.bufferWriter.set_int_coeff_m(int_coeff_m);
		// The profiler block goes through its own sub-writer, laid out as counted by
		// getProfilerBlockSize.
		this.bufferWriter.getProfileParamsWriter().set_profile(p_nc, p_pc, p_is, p_at, p_bd, p_cc, p_cr, p_cp);
	}

	/**
	 * Places max points symmetrically around origin: max 4, step 1, origin 10 gives 8.5, 9.5,
	 * 10.5, 11.5.
	 */
	private static double process_coordinate(final int index, final double origin, final int max, final double raw_step) {
		return origin + (index - ((max - 1.0) / 2.0)) * raw_step;
	}

	/**
	 * range_max bounds range_value * pitch / step by 128, so for a positive pitch the result never
	 * exceeds 129. Example: range 20, pitch 0.6, step 0.125 gives range_max 26, value 20, 96
	 * points, 96 / 2 * 2 + 1 = 97.
	 */
	private int process_profiler_polynom_range(final int range, final double transducer_pitch,
			final double step) {

		final int range_max = (int) ((MAXIMUM_LENGTH_RAW_X * step) / transducer_pitch);

		final int range_value = Math.min(range, range_max);

		// Rounded down to an even count, plus one to make it odd
		return (int) (Math.round((range_value * transducer_pitch) / step) / 2) * 2 + 1;
	}

	/**
	 * Fixed size regardless of settings: 5 * 4 + 4 * 1017 * 2 + 4 * 129 = 8672 bytes.
	 */
	public static int getProfilerBlockSize() {

		int size = 0;

		size += 4; // p_nc
		size += 4; // p_pc
		size += 4; // p_is
		size += 4; // p_at
		size += 4; // p_bd
		size += 4 * PROFILER_MAXIMUM_IMAGE_WIDTH; // p_cc
		size += 4 * PROFILER_MAXIMUM_IMAGE_DEPTH; // p_cr
		size += 4 * PROFILER_MAXIMUM_POLYNOM_RANGE; // p_cp

		return size;
	}

	/**
	 * 46 bytes are fixed and the rest scales with the grids. Example: water 157 by 81 and material
	 * 100 by 50 give 46 + 50868 + 628 + 20000 + 800 + 400 = 72742 bytes.
	 */
	private static int computeShotBlockSize(final int size_x_water_int, final int size_z_water_int, final int size_x_material_int,
			final int size_z_material_int) {

		int size = 0;

		// Header fields

		size += 2;

		size += 1;

		size += 1;

		size += 2;

		size += 2;

		size += 2;

		size += 2;

		size += 4;

		size += 4;

		size += 4;

		size += 2;

		size += 2;

		size += 2;

		size += 2;

		size += 2;

		// Water image
		size += (size_x_water_int * size_z_water_int) * 4;

		size += 2;

		size += 4;

		// One value per water image column
		size += size_x_water_int * 4;

		size += 2;

		size += 2;

		// Material image
		size += (size_x_material_int * size_z_material_int) * 4;

		// One 8-byte value per material image column
		size += size_x_material_int * (2 * 4);

		// One 8-byte value per material image row
		size += size_z_material_int * (2 * 4);

		size += 2;

		return size;
	}

	/**
	 * -1 until computeSettings has run once.
	 */
	public int getShotBlockSize() {
		return this.shotBlockSize;
	}

	/**
	 * Returns the raw count, before signal interpolation.
	 */
	public int getSignal_samples() {
		return this.signal_samples_raw;
	}

}
