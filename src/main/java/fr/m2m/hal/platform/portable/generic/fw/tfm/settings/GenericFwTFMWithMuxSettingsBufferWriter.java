package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidMuxValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;

/**
 * 
 * This class is used to manage a special case for TFM FW (on some platform)
 * where a mux constraint are added on reception of signal Some real reception
 * channel are muxed inside on only one reception channel
 * 
 */
public class GenericFwTFMWithMuxSettingsBufferWriter extends GekkoGenericFwTFMSettingsBufferWriter
		implements IGenericFwTFMWithMuxSettingsBufferWriter {

	/**
	 * Count of possible channel on ST_RX mux
	 */
	private final int countOfMUXPAChannelReceptionMax;

	/**
	 * Count of possible channel on ST_RX
	 */
	private final int countOfPAChannelReceptionMax;

	/**
	 * Count of possible channel on PG
	 */
	private final int countOfPAChannelMax;

	/**
	 * [numpt] Sum our active virtual channels list for which we have already
	 * received information
	 */
	private int[] sum_active_ch;

	/**
	 * [numpt] [muxChannels]
	 */
	private double[][] st_reception_delay_ch;

	/**
	 * Settings buffer template needed to create buffer (before being overwritten
	 * to be adjusted on platform defined constraint)
	 * 
	 * @param settingsBufferTemplate
	 * @param fwProperties
	 * @param countOfMUXPAChannelReceptionMax
	 * @param countOfPAChannelMax
	 * @param platformProperties
	 */
	public GenericFwTFMWithMuxSettingsBufferWriter(IBufferMapperSupport settingsBufferTemplate,
			IGekkoFwTFMProperties fwProperties, int countOfMUXPAChannelReceptionMax, int countOfPAChannelMax,
			IPlatformProperties platformProperties) {
		// getPAType is static because it runs before super(). Only 64 or 128 PA channels are
		// accepted; any other count makes the constructor throw HALInternalException.
		super(settingsBufferTemplate, fwProperties, getPAType(countOfPAChannelMax), platformProperties);
		this.countOfPAChannelMax = countOfPAChannelMax;
		this.countOfMUXPAChannelReceptionMax = countOfMUXPAChannelReceptionMax;
		this.countOfPAChannelReceptionMax = platformProperties.getCountOfPAChannelReceptionMax();
	}

	private static Tools.EPAType getPAType(int countOfPAChannelMax) {
		switch (countOfPAChannelMax) {
		case 64:
			return Tools.EPAType.PA_64;
		case 128:
			return Tools.EPAType.PA_128;
		default:
			throw new HALInternalException("Invalid count of PA Channel max");
		}
	}

	@Override
	public void resetMuxConstraint(int countOfTotalTimeslots) {
		// Must be called before any set_dynamicParam call, because the mux arrays are indexed by
		// global timeslot. Calling it again discards every accumulated flag and delay.
		this.sum_active_ch = new int[countOfTotalTimeslots];
		this.st_reception_delay_ch = new double[countOfTotalTimeslots][countOfMUXPAChannelReceptionMax];
	}

	// ********************************
	// sum_active_ch
	// ********************************

	@Override
	public void set_dynamicParam_sum_active_ch(int indexReponse, int numberChannel, boolean active) {
		// Get flag associated to the channel index in the mux group
		int flag = 1 << (numberChannel % this.countOfMUXPAChannelReceptionMax);
		// Flags are only ever set, never cleared. An inactive call keeps an earlier activation of
		// the same mux entry. For example, with 32 mux entries, channels 5 and 37 share flag 1 <<
		// 5.
		if (active) {
			this.sum_active_ch[indexReponse] |= flag;
		}
		// Set corresponding mux channel
		super.set_dynamicParam_sum_active_ch(indexReponse, numberChannel % this.countOfMUXPAChannelReceptionMax,
				(this.sum_active_ch[indexReponse] & flag) != 0);
		// pg_mux_ch
		set_dynamicParam_pg_mux_ch(indexReponse, numberChannel, active);
	}

	/**
	 * The bit is written before the check, so the buffer already holds the rejected pg_mux_ch
	 * value when the exception is thrown.
	 */
	private void set_dynamicParam_pg_mux_ch(int numtimeslot, int numberChannel, boolean active) {
		Tools.set_dynamicParam_bitField(getBufferMapperSupport(), getPAType(this.countOfPAChannelMax), "pg_mux_ch",
				numtimeslot, numberChannel, active);
		if (!Tools.checkMuxConfiguration(getBufferMapperSupport(), getPAType(this.countOfPAChannelMax),
				countOfPAChannelReceptionMax, "pg_mux_ch", numtimeslot)) {
			throw new HALInvalidMuxValueException(
					"Invalid MUX configuration. Export settings to see <pg_mux_ch> value !");
		}
	}

	// ********************************
	// st_reception_delay_ch
	// ********************************

	@Override
	public void set_dynamicParam_st_reception_delay_ch(int numtimeslot, int numberChannel, double value,
			double sampleFrequency) {
		int channelIdx = numberChannel % countOfMUXPAChannelReceptionMax;
		// Non-positive delays are not stored. A second positive delay on the same mux entry in one
		// timeslot is rejected. The parent always receives the stored delay, not the raw value.
		if (value > 0) {
			if (st_reception_delay_ch[numtimeslot][channelIdx] > 0) {
				throw new HALSettingsGeneratorDataInvalidException(
						"Reception delay laws does not respect mux constraints.");
			}

			this.st_reception_delay_ch[numtimeslot][channelIdx] = value;
		}
		super.set_dynamicParam_st_reception_delay_ch(numtimeslot, channelIdx,
				st_reception_delay_ch[numtimeslot][channelIdx], sampleFrequency);
	}

	// ********************************
	// vm_aperture
	// ********************************

	@Override
	public void set_dynamicParam_vm_aperture(int numtimeslot, int aperture) {
		// Aperture is capped at the last mux index. For example, with 32 mux entries an aperture
		// of 40 becomes 31.
		super.set_dynamicParam_vm_aperture(numtimeslot, Math.min(this.countOfMUXPAChannelReceptionMax - 1, aperture));
	}

	// ********************************
	// pg_rx_override
	// ********************************

	public void set_staticParam_pg_rx_override(boolean value) {
		getBufferMapperSupport().setBoolean("pg_rx_override", 0, value);
	}

}
