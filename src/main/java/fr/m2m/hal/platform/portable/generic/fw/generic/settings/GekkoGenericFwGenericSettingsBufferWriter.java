/*
 * Builds a settings buffer and exports it, to text or binary files, for a platform described by
 * IPlatformProperties. Each parameter write is forwarded to one of eleven chunk setter objects,
 * and all of them share one IBufferMapperSupport. Because of that, every setter writes into the
 * same underlying buffer, and the export and range queries see the combined result. Value ranges
 * come from each named setting's bit size and SettingType, as reported by the mapper, so they
 * follow the current mapping rather than fixed constants.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingType;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkAcquisitionTriggerSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDACSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFMCSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkSalvoInfoSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDACSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFMCSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSalvoInfoSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Abstract base that holds the setter objects and the shared mapper; subclasses reach the mapper
 * through the protected field or getBufferMapperSupport, and the platform properties through
 * getPlatformProperties. Methods marked final cannot be overridden, while the non-final ones let a
 * subclass change how those particular parameters are written.
 */
public abstract class GekkoGenericFwGenericSettingsBufferWriter implements IGekkoGenericFwGenericSettingsBufferWriter {

	/**
	 * Kept only for getPlatformProperties; the constructor also hands it to the digitization
	 * setter.
	 */
	private final IPlatformProperties platformProperties;
	/**
	 * Single shared instance; every chunk setter built in the constructor writes through this same
	 * object, so replacing it would split the writes across buffers.
	 */
	protected final IBufferMapperSupport bufferMapperSupport;

	private final IChunkFrameIdSetter chunkFrameIdSetter;
	private final IChunkFrameSizeSetter chunkFrameSizeSetter;
	private final IChunkTriggerSetter chunkAcquisitionTriggerSetter;
	private final IChunkDigitizationPASetter chunkDigitizationSetter;
	private final IChunkSalvoInfoSetter chunkSalvoInfoSetter;
	private final IChunkDACSetter chunkDACSetter;
	private final IChunkBlockSelectSetter chunkBlockSelectSetter;
	private final IChunkCoderSetter chunkCoderSetter;
	private final IChunkTransducerCalibrationPASetter chunkTransducerCalibrationPASetter;
	private final IChunkCalibrationPASetter chunkCalibrationPASetter;
	private final IChunkFMCSetter chunkFMCSetter;

	/**
	 * Every setter receives the same bufferMapperSupport; only the digitization setter also gets
	 * platformProperties and paType. No argument is checked for null here.
	 */
	public GekkoGenericFwGenericSettingsBufferWriter(IPlatformProperties platformProperties, IBufferMapperSupport bufferMapperSupport, Tools.EPAType paType) {
		this.platformProperties = platformProperties;
		this.bufferMapperSupport = bufferMapperSupport;

		chunkFrameIdSetter = new ChunkFrameIdSetter(bufferMapperSupport);
		chunkFrameSizeSetter = new ChunkFrameSizeSetter(bufferMapperSupport);
		chunkAcquisitionTriggerSetter = new ChunkAcquisitionTriggerSetter(bufferMapperSupport);
		chunkDigitizationSetter = new ChunkDigitizationPASetter(platformProperties, bufferMapperSupport, paType);
		chunkSalvoInfoSetter = new ChunkSalvoInfoSetter(bufferMapperSupport);
		chunkDACSetter = new ChunkDACSetter(bufferMapperSupport);
		chunkBlockSelectSetter = new ChunkBlockSelectSetter(bufferMapperSupport);
		chunkCoderSetter = new ChunkCoderSetter(bufferMapperSupport);
		chunkTransducerCalibrationPASetter = new ChunkTransducerCalibrationPASetter(bufferMapperSupport);
		chunkCalibrationPASetter = new ChunkCalibrationPASetter(bufferMapperSupport);
		chunkFMCSetter = new ChunkFMCSetter(bufferMapperSupport);
	}

	@Override
	public void updateSettingsMapping() {
		// Delegates to the mapper's group update; the range and existence queries below read sizes
		// and types from that mapper.
		bufferMapperSupport.updateGroups();
	}

	/**
	 * Maximum follows from the mapper's bit size and type; for example a 12-bit Unsigned or Flags
	 * setting gives 2^12 - 1 = 4095, a 12-bit Signed one gives 2^11 - 1 = 2047, and a 32-bit Float
	 * gives Float.MAX_VALUE. A Float of any other width throws HALInternalException, and any other
	 * type throws HALUnsupportedOperationException.
	 */
	@Override
	public double getSettingMaxValue(String setting) {
		int sizeInBit;

		sizeInBit = bufferMapperSupport.getParamSizeInBit(setting);
		SettingType settingType = bufferMapperSupport.getParamType(setting);

		switch (settingType) {
		case Flags:
		case Unsigned:
			// Flags share the unsigned range, so a 3-bit flags field tops out at 7.
			return Math.pow(2, sizeInBit) - 1.;
		case Signed:
			// One bit holds the sign, hence sizeInBit - 1 in the exponent.
			return Math.pow(2, (sizeInBit - 1)) - 1.;
		case Float:
			if (sizeInBit == 32) {
				return Float.MAX_VALUE;
			} else {
				throw new HALInternalException("Float type must be coded on 32 bits!");
			}
		default:
			throw new HALUnsupportedOperationException();
		}
	}

	/**
	 * Mirrors getSettingMaxValue: unsigned and flags start at 0, and a 12-bit Signed setting gives
	 * -2^11 = -2048, one lower in magnitude than the matching maximum. Float returns
	 * -Float.MAX_VALUE, the most negative finite float, and the same exceptions apply for other
	 * widths or types.
	 */
	@Override
	public double getSettingMinValue(String setting) {
		int sizeInBit;

		sizeInBit = bufferMapperSupport.getParamSizeInBit(setting);
		SettingType settingType = bufferMapperSupport.getParamType(setting);

		switch (settingType) {
		case Flags:
		case Unsigned:
			return 0.;
		case Signed:
			return -Math.pow(2, (sizeInBit - 1));
		case Float:
			if (sizeInBit == 32) {
				// Float.MIN_VALUE would be the smallest positive float, not the lowest value, so
				// the negated maximum is used.
				return -Float.MAX_VALUE;
			} else {
				throw new HALInternalException("Float type must be coded on 32 bits!");
			}
		default:
			throw new HALUnsupportedOperationException();
		}
	}

	/**
	 * Any count of one or more means present; a count of zero means absent.
	 */
	@Override
	public boolean settingExists(String usrString) {
		return (bufferMapperSupport.countParam(usrString) >= 1);
	}

	/**
	 * The slot count is forwarded unchanged; this class does no validation of it.
	 */
	@Override
	public void initializeWithDefaultValues(int nbTimeSlots) {
		bufferMapperSupport.initializeWithDefaultValues(nbTimeSlots);
	}

	/**
	 * In lite mode the names DAC_CURVE and FIR_SET are passed as the hidden list; otherwise an
	 * empty array is passed, so nothing is hidden.
	 */
	@Override
	public final void exportSettings(File file, boolean lite) throws IOException {
		String[] hidden = lite ? new String[] { "DAC_CURVE", "FIR_SET" } : new String[0];
		bufferMapperSupport.exportSettingsInTxtFormat(file, hidden);
	}

	/**
	 * Uses the same hidden list as exportSettings, so a change to one list should be made in both
	 * places to keep the two text formats consistent.
	 */
	@Override
	public final void exportSettingsOld(File file, boolean lite) throws IOException {
		String[] hidden = lite ? new String[] { "DAC_CURVE", "FIR_SET" } : new String[0];
		bufferMapperSupport.exportSettingsInTxtFormatOld(file, hidden);
	}

	/**
	 * Writes the mapper's current buffer as a binary file, with no lite filtering.
	 */
	@Override
	public final void writeBuffer(File file) throws IOException {
		bufferMapperSupport.exportSettingsInBinaryFile(file);
	}

	/**
	 * Returns the same instance as the protected field.
	 */
	protected final IBufferMapperSupport getBufferMapperSupport() {
		return bufferMapperSupport;
	}

	/**
	 * Returns whatever buffer the mapper exposes; any setter call made afterwards goes through
	 * that same mapper.
	 */
	@Override
	public ByteBuffer getBuff() {
		return bufferMapperSupport.getBuffer();
	}

	/**
	 * The lossless frame, shot and footer address and size parameters all go to the frame-size
	 * setter.
	 */
	@Override
	public final void set_staticParam_size_frame_lossless(int value) {
		chunkFrameSizeSetter.set_staticParam_size_frame_lossless(value);
	}

	@Override
	public final void set_staticParam_addr_shot_lossless(int value) {
		chunkFrameSizeSetter.set_staticParam_addr_shot_lossless(value);
	}

	@Override
	public final void set_staticParam_size_shot_lossless(int value) {
		chunkFrameSizeSetter.set_staticParam_size_shot_lossless(value);
	}

	@Override
	public void set_staticParam_addr_footer_lossless(int value) {
		chunkFrameSizeSetter.set_staticParam_addr_footer_lossless(value);
	}

	@Override
	public void set_staticParam_size_footer_lossless(int value) {
		chunkFrameSizeSetter.set_staticParam_size_footer_lossless(value);
	}

	/**
	 * Acquisition mode, timers, coder count and coder inhibit are all handled by the acquisition
	 * trigger setter.
	 */
	@Override
	public final void set_staticParam_sq_acq_mode(IChunkTriggerSetter.Sq_acq_mode value) {
		chunkAcquisitionTriggerSetter.set_staticParam_sq_acq_mode(value);
	}

	@Override
	public final void set_staticParam_c_timer_soft(int value) {
		chunkAcquisitionTriggerSetter.set_staticParam_c_timer_soft(value);
	}

	@Override
	public void set_staticParam_c_timer_soft_visualization(int value) {
		chunkAcquisitionTriggerSetter.set_staticParam_c_timer_soft_visualization(value);
	}

	@Override
	public final void set_staticParam_c_cnt_top_coder(int value) {
		chunkAcquisitionTriggerSetter.set_staticParam_c_cnt_top_coder(value);
	}

	@Override
	public void set_staticParam_codeur_inhib_actif(boolean value) {
		chunkAcquisitionTriggerSetter.set_staticParam_codeur_inhib_actif(value);
	}

	/**
	 * The gain is given in dB for one channel; the transducer calibration setter performs any
	 * conversion to the stored form.
	 */
	@Override
	public final void set_staticParam_cg_gain_channel_ch(int channelIndex, double dBvalue) {
		chunkTransducerCalibrationPASetter.set_staticParam_cg_gain_channel_ch(channelIndex, dBvalue);
	}

	/**
	 * Per-slot dynamic parameters from here to the IIR switch go to the digitization setter, which
	 * alone was built with the platform properties and PA type.
	 */
	@Override
	public final void set_dynamicParam_pg_activ_ch(int slotIndex, int channelIndex, boolean value) {
		chunkDigitizationSetter.set_dynamicParam_pg_activ_ch(slotIndex, channelIndex, value);
	}

	@Override
	public final void set_dynamicParam_loisRetardEmission_pa(int slotIndex, int channelIndex, double delay) {
		chunkDigitizationSetter.set_dynamicParam_loisRetardEmission_pa(slotIndex, channelIndex, delay);
	}

	@Override
	public final void set_dynamicParam_pg_pulse_width_pa(int slotIndex, double pulsewidth_ns) {
		chunkDigitizationSetter.set_dynamicParam_pg_pulse_width_pa(slotIndex, pulsewidth_ns);
	}

	/**
	 * The raw delay and sampling frequency are passed through, and the setter derives the stored
	 * start value from them.
	 */
	@Override
	public final void set_dynamicParam_st_reception_start_focus(int slotIndex, double maxLoisRetard, double samplingFrequency) {
		chunkDigitizationSetter.set_dynamicParam_st_reception_start_focus(slotIndex, maxLoisRetard, samplingFrequency);
	}

	/**
	 * Unlike the other digitization methods, this one is not final, so a subclass may replace how
	 * per-channel reception delays are written.
	 */
	@Override
	public void set_dynamicParam_st_reception_delay_ch(int slotIndex, int channelIndex, double delay, double samplingFrequency) {
		chunkDigitizationSetter.set_dynamicParam_st_reception_delay_ch(slotIndex, channelIndex, delay, samplingFrequency);
	}

	@Override
	public void set_dynamicParam_sum_active_ch(int slotIndex, int channelIndex, boolean value) {
		chunkDigitizationSetter.set_dynamicParam_sum_active_ch(slotIndex, channelIndex, value);
	}

	@Override
	public final void set_dynamicParam_sq_digit_delay(int slotIndex, double delay, double samplingFrequency) {
		chunkDigitizationSetter.set_dynamicParam_sq_digit_delay(slotIndex, delay, samplingFrequency);
	}

	@Override
	public final void set_dynamicParam_pa_pipe_delay(int slotIndex, double delay, double samplingFrequency) {
		chunkDigitizationSetter.set_dynamicParam_pa_pipe_delay(slotIndex, delay, samplingFrequency);
	}

	/**
	 * numtimeslot plays the same role as slotIndex in the neighbouring methods.
	 */
	@Override
	public final void set_dynamicParam_sq_digit_depth(int numtimeslot, int nbpoints) {
		chunkDigitizationSetter.set_dynamicParam_sq_digit_depth(numtimeslot, nbpoints);
	}

	@Override
	public final void set_dynamicParam_sq_prf_value(final int slotIndex, final double prf) {
		chunkDigitizationSetter.set_dynamicParam_sq_prf_value(slotIndex, prf);
	}

	@Override
	public final void set_dynamicParam_sum_aperture(int numtimeslot, int nbvoiesactives) {
		chunkDigitizationSetter.set_dynamicParam_sum_aperture(numtimeslot, nbvoiesactives);
	}

	/**
	 * Static slot count, separate from the per-slot dynamic values written above.
	 */
	@Override
	public final void set_staticParam_sq_time_slot_number(int value) {
		chunkDigitizationSetter.set_staticParam_sq_time_slot_number(value);
	}

	@Override
	public final void set_staticParam_hv_pulse_voltage_pa(int slotIndex, int value) {
		chunkDigitizationSetter.set_staticParam_hv_pulse_voltage_pa(slotIndex, value);
	}

	@Override
	public final void set_staticParam_gl_sampling_pa(double samplingFrequency) {
		chunkDigitizationSetter.set_staticParam_gl_sampling_pa(samplingFrequency);
	}

	@Override
	public void set_staticParam_iir_e(boolean activated) {
		chunkDigitizationSetter.set_staticParam_iir_e(activated);
	}

	/**
	 * Curve arrays are passed straight to the DAC setter, and their lengths are not compared here.
	 */
	@Override
	public void set_dac_curve(int curveIdx, double[] tof, double[] slope) {
		chunkDACSetter.set_dac_curve(curveIdx, tof, slope);
	}

	/**
	 * Selects which stored curve, as written by set_dac_curve, a given slot uses.
	 */
	@Override
	public final void set_dynamicParam_dacd_curve_id(int slotIndex, int curveIdx) {
		chunkDACSetter.set_dynamicParam_dacd_curve_id(slotIndex, curveIdx);
	}

	@Override
	public void set_dynamicParam_dacd_e(final int numtimeslot, final boolean dacnumerique) {
		chunkDACSetter.set_dynamicParam_dacd_e(numtimeslot, dacnumerique);
	}

	@Override
	public void set_dynamicParam_dacd_offset(final int numtimeslot, final double PAGain) {
		chunkDACSetter.set_dynamicParam_dacd_offset(numtimeslot, PAGain);
	}

	@Override
	public void set_dynamicParam_dacd_mode(final int numtimeslot, final boolean dacgroupee) {
		chunkDACSetter.set_dynamicParam_dacd_mode(numtimeslot, dacgroupee);
	}

	/**
	 * Settings id and frame version are written by the frame id setter.
	 */
	@Override
	public final void set_staticParam_settings_id(short major, short minor) {
		chunkFrameIdSetter.set_staticParam_settings_id(major, minor);
	}

	@Override
	public final void set_staticParam_frame_version(short major) {
		chunkFrameIdSetter.set_staticParam_frame_version(major);
	}

	/**
	 * Burst and salvo bookkeeping go to the salvo info setter.
	 */
	@Override
	public final void set_staticParam_indice_time_slot_max_rafale(int burst, int indicetimeslotmaxrale) {
		chunkSalvoInfoSetter.set_staticParam_indice_time_slot_max_rafale(burst, indicetimeslotmaxrale);
	}

	@Override
	public final void set_staticParam_rafales_actives_qty(int value) {
		chunkSalvoInfoSetter.set_staticParam_rafales_actives_qty(value);
	}

	/**
	 * The lossless block selection goes to the block-select setter.
	 */
	@Override
	public final void set_staticParam_fb_lossless_block_select(boolean value) {
		chunkBlockSelectSetter.set_staticParam_fb_lossless_block_select(value);
	}

	/**
	 * Encoder configuration, input/output mux, rollscan and encoder simulation settings from here
	 * on all go to the coder setter.
	 */
	@Override
	public void set_staticParam_c_state_coder_quadratureMode(int encoderIndex, boolean enable) {
		chunkCoderSetter.set_staticParam_c_state_coder_quadratureMode(encoderIndex, enable);
	}

	@Override
	public void set_staticParam_c_state_coder_inputAB_inversion(int encoderIndex, boolean enable) {
		chunkCoderSetter.set_staticParam_c_state_coder_inputAB_inversion(encoderIndex, enable);
	}

	@Override
	public void set_staticParam_c_state_coder_invert(int encoderIndex, boolean enable) {
		chunkCoderSetter.set_staticParam_c_state_coder_invert(encoderIndex, enable);
	}

	@Override
	public void set_staticParam_inout_mux(boolean inOut1, boolean inOut2) {
		chunkCoderSetter.set_staticParam_inout_mux(inOut1, inOut2);
	}

	@Override
	public void set_staticParam_rollscan_enable(boolean value) {
		chunkCoderSetter.set_staticParam_rollscan_enable(value);
	}

	@Override
	public void set_staticParam_rollscan_press_duration(int value) {
		chunkCoderSetter.set_staticParam_rollscan_press_duration(value);
	}

	@Override
	public void set_staticParam_rollscan_en_raz(int value) {
		chunkCoderSetter.set_staticParam_rollscan_en_raz(value);
	}

	/**
	 * The method name keeps the spelling set_staticParm as declared by the implemented interface.
	 */
	@Override
	public void set_staticParm_c_mux_coder(int encoderIndex, boolean autreCodeur1SIMUL) {
		chunkCoderSetter.set_staticParm_c_mux_coder(encoderIndex, autreCodeur1SIMUL);
	}

	@Override
	public void set_staticParam_c_simu_d(int encoderIndex, boolean simuencodeurdroite1des) {
		chunkCoderSetter.set_staticParam_c_simu_d(encoderIndex, simuencodeurdroite1des);
	}

	@Override
	public void set_staticParam_c_simu_v(int encoderIndex, double vitesse) {
		chunkCoderSetter.set_staticParam_c_simu_v(encoderIndex, vitesse);
	}

	/**
	 * Index and gain are forwarded as-is to the calibration PA setter.
	 */
	@Override
	public void set_staticParam_pa_gain_value(final int index, final int gain) {
		chunkCalibrationPASetter.set_staticParam_pa_gain_value(index, gain);
	}

	/**
	 * The only delegate that returns a value; the count comes from the calibration PA setter.
	 */
	@Override
	public int count_staticParam_pa_gain_values() {
		return chunkCalibrationPASetter.count_staticParam_pa_gain_values();
	}

	/**
	 * FMC addresses, sizes and aperture settings go to the FMC setter.
	 */
	@Override
	public void set_staticParam_addr_fmc_lossless(int value) {
		chunkFMCSetter.set_staticParam_addr_fmc_lossless(value);
	}

	@Override
	public void set_staticParam_size_fmc_lossless(int value) {
		chunkFMCSetter.set_staticParam_size_fmc_lossless(value);
	}

	@Override
	public void set_staticParam_sum_vm(boolean value) {
		chunkFMCSetter.set_staticParam_sum_vm(value);
	}

	@Override
	public void set_dynamicParam_vm_aperture(final int slotIndex, final int value) {
		chunkFMCSetter.set_dynamicParam_vm_aperture(slotIndex, value);
	}

	/**
	 * Lets subclasses read the properties passed to the constructor.
	 */
	protected IPlatformProperties getPlatformProperties() {
		return platformProperties;
	}

}
