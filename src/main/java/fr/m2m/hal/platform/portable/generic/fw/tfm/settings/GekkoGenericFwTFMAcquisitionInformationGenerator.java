package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericAcquisitionInformationGenerator;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * Computes byte sizes of the TFM acquisition blocks and estimates each salvo's trigger duration.
 * Every size counted here must match the layout the firmware reports.
 */
public class GekkoGenericFwTFMAcquisitionInformationGenerator extends GekkoGenericFwGenericAcquisitionInformationGenerator {
	private static final int FRAME_HEADER_SIZE = 76;
	private static final int DATA_AMPLITUDE_SIZE = 2; // Amplitude of TFM data

	private static final int DATA_INDEX_SIZE = 2; // Index for TFM data

	/**
	 * Stored as given at construction.
	 */
	private final boolean hr;

	public GekkoGenericFwTFMAcquisitionInformationGenerator(IPlatformProperties p_platformProperties,
			IHALFirmwareProperties p_fwProperties, IPlatformTools p_tools, boolean p_hr) {

		super(p_platformProperties, p_fwProperties, p_tools);
		this.hr = p_hr;

	}

	@Override
	public int getFrameHeaderSize() {
		return FRAME_HEADER_SIZE;
	}

	@Override
	public int getShotBlockSize(IFullSettingsData p_settingsData) {
		// Throws ClassCastException if the settings are not IFullSettingsDataGeneric.
		IFullSettingsDataGeneric settingsData = (IFullSettingsDataGeneric) p_settingsData;
		int result = 0;

		// Stays true unless some TFM salvo is enabled. In that case the 22 header bytes counted
		// below are thrown away and the block size is 0.
		boolean noData = true;
		result += 2; // ScanMode: 16 bits
		result += 2; // ScanSubMode: 16 bits
		result += 16; // FixChokes
		result += 2; // The number of signal Pmax_I_and_Pmin_I[i] that are returned in the report (i goes from 0 to salvoCount-1)
		// A null salvo list gives a size of 0.
		if (settingsData.getSalvoes() != null) {
			for (ISalvoBase aSalvo : settingsData.getSalvoes()) {
				if (aSalvo instanceof ISalvo) {
					// HAL V2 settings (ISalvo) are no longer supported.
					throw new HALSettingsGeneratorDataInvalidException(
							"Unsupported type of salvo \"" + aSalvo.getClass() + "\"");
				} else if (aSalvo instanceof ISalvoTFM) {
					ISalvoTFM salvo = (ISalvoTFM) aSalvo;
					if (salvo.isEnabled()) {
						noData = false;
						// Each enabled salvo adds 28 fixed bytes plus its pixel amplitudes.
						result += 2; // ActiveReceiverChannel.length (= Q1.length, Q2.length): 16 bits
						result += 2; // ActiveTransmitterChannel.length (= J1.length, J2.length): 16 bits
						result += 4; // ActiveReceiverChannel: 32 bits
						result += 4; // ActiveTransmitterChannel: 32 bits
						result += 4; // J1_Q1: 32 bits
						result += 2; // J2.length: 16 bits
						result += 2; // Q2.length: 16 bits
						result += 2; // J2: 16 bits
						result += 2; // Q2: 16 bits
						result += 2; // JQ1J2Q2_multiplier: 16 bits
						// For example, a 64 x 32 grid gives 2048 pixels x 2 = 4096 bytes, so that
						// salvo adds 4124 bytes in all.
						result += (salvo.getPixelXCount() * salvo.getPixelYCount()) * DATA_AMPLITUDE_SIZE;
						// Number of timeslot associated to echodyn (0 if none)
						result += 2;
					}
				} else {
					throw new HALSettingsGeneratorDataInvalidException(
							"Unknown type of salvo \"" + aSalvo.getClass() + "\"");
				}
			}
		}
		// Disabled TFM salvoes add nothing, so a list with none enabled reports no shot block.
		if (noData) {
			return 0;
		}
		return result;
	}

	/**
	 * size of the sw block in bytes
	 */
	@Override
	public int getSwBlockSize(IFullSettingsData p_settingsData) {
		// Unlike the shot block, a non-TFM salvo is skipped without error here, and a disabled TFM
		// salvo still counts.
		IFullSettingsDataGeneric settingsData = (IFullSettingsDataGeneric) p_settingsData;
		int size = 0;

		// The fixed part is 4 + 4 + 2 bytes plus the trailing 2, so an empty salvo list still
		// gives 12 bytes.
		size += 0x0001 * 4; // peaks_part_1

		size += 0x0001 * 4; // port_xp[i]

		size += 0x0001 * 2; // gainScale

		for (int salvoId = 0; salvoId < settingsData.getSalvoes().size(); salvoId++) {
			ISalvoBase salvo = settingsData.getSalvoes().get(salvoId);
			if (salvo instanceof ISalvoTFM) {
				ISalvoTFM salvoTFM = (ISalvoTFM) salvo;
				// Each TFM salvo adds 18 bytes of geometry before its image part.
				size += 0x0001 * 2; // cornersMask

				size += 0x0001 * 4; // field_of_view_x

				size += 0x0001 * 4; // field_of_view_y

				size += 0x0001 * 4; // q_start

				size += 0x0001 * 2; // corner1

				size += 0x0001 * 2; // corner2

				// Runs exactly once, so each salvo has a single image of 10 header bytes plus its
				// optional data.
				for (int imageId = 0; imageId < 1; imageId++) {
					size += 0x0001 * 2; // image_width

					size += 0x0001 * 2; // image_height

					size += 0x0001 * 2; // expected

					size += 0x0001 * 2; // pixels

					size += 0x0001 * 2; // dataType

					// Pixel data adds a 2-byte length plus 2 bytes per pixel. A 100 x 50 grid adds
					// 10002 bytes.
					if (salvoTFM.isPixelDataEnabled()) {
						size += 0x0001 * 2;
						size += (salvoTFM.getPixelXCount() * salvoTFM.getPixelYCount()) * DATA_AMPLITUDE_SIZE;
					}

					// Each echo-dyn axis adds 4 bytes plus 4 bytes per pixel on that axis. 100 X
					// pixels add 404 bytes.
					if (salvoTFM.isEchoDynXEnabled()) {
						size += 0x0001 * 2; // xd length
						size += salvoTFM.getPixelXCount() * DATA_INDEX_SIZE; // x
						size += 0x0001 * 2; // echoDyn length
						size += salvoTFM.getPixelXCount() * DATA_AMPLITUDE_SIZE; // echoDyn
					}

					if (salvoTFM.isEchoDynZEnabled()) {
						size += 0x0001 * 2; // zd length
						size += salvoTFM.getPixelYCount() * DATA_INDEX_SIZE; // z
						size += 0x0001 * 2; // echoDyn length
						size += salvoTFM.getPixelYCount() * DATA_AMPLITUDE_SIZE; // echoDyn
					}
				}
			}
		}

		// CRFs debout
		size += 0x0001 * 2;

		return size;
	}

	/**
	 * The result is in microseconds, because the seconds total is multiplied by 1e6. Throws
	 * ClassCastException if the salvo at that index is not ISalvoTFM.
	 */
	@Override
	protected double computeProcessTriggerDuration(IFullSettingsDataGeneric p_data, int p_salvoIdx) {
		// Get Salvo
		ISalvoTFM salvo = (ISalvoTFM) p_data.getSalvoes().get(p_salvoIdx);

		// Parameters
		double samplingFrequency = 100.0; // samples per microsecond
		int sequenceCount = salvo.getTimeslotCount();
		double ddrBandwidth = 800.0e6;
		int tofCount = salvo.getTofXCount() * salvo.getTofYCount();
		int pixelCount = salvo.getPixelXCount() * salvo.getPixelYCount();

		// Compute times
		double delayReprogrammationAnalogCard = (5.0e-6) * sequenceCount;
		double delayTransfertAllTof = (tofCount * sequenceCount) * 2 / ddrBandwidth;
		double computeEchoDynDuration = (1.0e-8) * (pixelCount) * 2.0; // xeco + zecho

		// Delay and depth are turned into sample counts at 100 samples per microsecond and
		// truncated. A delay of 10 gives 1000 and a depth of 50 gives 5000.
		int delayNum = (int) ((salvo.getSamplingDelay() + salvo.getSamplingDelayOffset()) * samplingFrequency);
		int depthNum = (int) (salvo.getSamplingDepth() * samplingFrequency);
		// Boost scales the result by 4/3.5, about 1.143. On the GEKKO and SALAMANDER platforms it
		// is also scaled by 5/9, about 0.635 combined.
		double adjustFactor = 1.0;
		if (salvo.isBoostEnabled()) {
			adjustFactor = 4.0 / 3.5;
		}

		// Any other platform keeps the factor unchanged, because the switch has no default.
		switch (getPlatformProperties().getPlatform()) {
		case GEKKO:
		case GEKKO_EMU:
		case SALAMANDER:
		case SALAMANDER_EMU:
			adjustFactor *= (5.0 / 9.0);
			break;
		}

		// With Trame
		return (sequenceCount * ((delayNum + depthNum + pixelCount) / 1.0e8
				+ (tofCount * 2) / ddrBandwidth) + delayTransfertAllTof + delayReprogrammationAnalogCard
				+ computeEchoDynDuration + (5.0e-6)) * 1.0e6 * adjustFactor;
	}

	/**
	 * Same model as computeProcessTriggerDuration, except the per-sequence sample count comes from
	 * the shot period 1/PRF instead of delay plus depth.
	 */
	@Override
	protected double computeProcessTriggerDurationFromPRF(IFullSettingsDataGeneric p_data, int p_salvoIdx) {

		// Get Salvo
		ISalvoTFM salvo = (ISalvoTFM) p_data.getSalvoes().get(p_salvoIdx);

		// Parameters
		double samplingFrequency = 100.0;
		int sequenceCount = salvo.getTimeslotCount();
		double ddrBandwidth = 800.0e6;
		int tofCount = salvo.getTofXCount() * salvo.getTofYCount();
		int pixelCount = salvo.getPixelXCount() * salvo.getPixelYCount();

		// Compute times
		double delayReprogrammationAnalogCard = (5.0e-6) * sequenceCount;
		double delayTransfertAllTof = (tofCount * sequenceCount) * 2 / ddrBandwidth;
		double computeEchoDynDuration = (1.0e-8) * (pixelCount) * 2.0; // xeco + zecho
		double shotDuration = 1.0 / salvo.getPRF();
		// A PRF of 0 makes shotDuration infinite, and the int cast clamps that to
		// Integer.MAX_VALUE.
		int shotSampleCount = (int) (shotDuration * samplingFrequency);
		double adjustFactor = 1.0;
		if (salvo.isBoostEnabled()) {
			adjustFactor = 4.0 / 3.5;
		}

		switch (getPlatformProperties().getPlatform()) {
		case GEKKO:
		case GEKKO_EMU:
		case SALAMANDER:
		case SALAMANDER_EMU:
			adjustFactor *= (5.0 / 9.0);
			break;
		}

		// With Trame
		return (sequenceCount * ((shotSampleCount + pixelCount) / 1.0e8 + (tofCount * 2) / ddrBandwidth)
				+ delayTransfertAllTof + delayReprogrammationAnalogCard + computeEchoDynDuration + (5.0e-6)) * 1.0e6
				* adjustFactor;
	}

	@Override
	protected double getPRFShotUT(ISalvoBase p_salvo) {

		// Inverse of twice the sum of delay, delay offset and depth, scaled by 1e6.
		double prfTimeslot = 1 / ((p_salvo.getSamplingDelay() + p_salvo.getSamplingDelayOffset()
				+ p_salvo.getSamplingDepth()) * 2);

		prfTimeslot *= 1000000;
		return prfTimeslot;
	}

	@Override
	public int getFMCBlockSize(IFullSettingsData p_settingsData) {
		IFullSettingsDataGeneric settingsData = (IFullSettingsDataGeneric) p_settingsData;
		int size = 0;

		// As in the shot block, the 22 header bytes are dropped and 0 is returned unless some TFM
		// salvo has FMC enabled.
		boolean noData = true;
		// ScanMode: 16 bits
		size += 2;
		// FixChokes: 8 bits int Pmax_I;
		size++;
		// FixChokes: 8 bits: int Pmin_I;
		size++;
		size += 16;
		// The number of signal that are returned in the report
		size += 2;
		if (settingsData.getSalvoes() != null) {
			for (ISalvoBase aSalvo : settingsData.getSalvoes()) {
				if (aSalvo instanceof ISalvo) {
					// HAL V2 settings (ISalvo) are no longer supported.
					throw new HALSettingsGeneratorDataInvalidException(
							"Unsupported type of salvo \"" + aSalvo.getClass() + "\"");
				} else if (aSalvo instanceof ISalvoTFM) {
					ISalvoTFM salvo = (ISalvoTFM) aSalvo;
					if (salvo.isFMCEnabled()) {
						noData = false;
						// The sample count uses the reception transducer's own sampling frequency,
						// not the fixed 100 samples per microsecond used in the duration
						// estimates.
						double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
						int sampleCount = this.getTools().computeGateSampleCount(samplingFrequency,
								salvo.getSamplingDepth(), 1);
						// Each timeslot adds 18 bytes plus one channel record per active reception
						// channel.
						for (int timeslotIndex : MathUtil.count(salvo.getTimeslotCount())) {
							ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIndex);
							int nbChannel = timeslot.getReceptionActiveChannels().size();
							// device
							size += 2;
							// channel
							size += 2;
							size += 4;
							size += 4;
							size += 4;
							// SyncStart for now no sync: 0
							size += 2;
							// scale factor for now no scale : 1
							size += 2;

							// A channel record is 22 + 2 x sampleCount bytes. With 1000 samples
							// and 16 channels, one timeslot adds 18 + 16 x 2022 = 32370 bytes.
							int channelSize = 0;
							// EmissionAperture__ActiveElement: 10 bits
							channelSize += 2;
							// EmissionAperture__ActiveCouple: 8 bits
							channelSize += 2;
							// ReceptionAperture__ActiveElement: 10 bits
							channelSize += 2;
							// ReceptionAperture__ActiveCouple: 8 bits
							channelSize += 2;
							// Offset: 16 bits,
							channelSize += 2;
							// Delay: 16 bits,
							channelSize += 2;
							// WaveformDefID: 10 bits by default
							channelSize += 2;
							// SignalID: 16 bits by default
							channelSize += 2;
							// packet length: 16 bits,
							channelSize += 2;
							// dataType: 16 bits,
							channelSize += 2;
							// data amplitude : 16 bits
							channelSize += sampleCount * DATA_AMPLITUDE_SIZE;
							// Number of bits in index: 8 bits
							channelSize++;
							// organization: 8 bits
							channelSize++;
							size += (channelSize) * nbChannel;
						}

					}

				} else {
					throw new HALSettingsGeneratorDataInvalidException(
							"Unknown type of salvo \"" + aSalvo.getClass() + "\"");
				}
			}
		}
		if (noData) {
			return 0;
		}
		return size;
	}
}
