package fr.m2m.hal.platform.portable.generic.calibration;

/**
 * A per-channel (or per-group) linearization table.
 */
public interface IHardwareCalibrationChannel {

	boolean initialize();

	boolean hasBeenInitialized();

	/** The calibrated value for {@code value} on channel {@code channelIdx}. */
	double linearizeValue(int channelIdx, double value);

	/**
	 * Lowest value the table of channel channelIdx covers; channelIdx runs from 0 to
	 * getChannelCount() - 1.
	 */
	double getMinValue(int channelIdx);

	double getMaxValue(int channelIdx);

	int getChannelCount();

	String getChannelName(int channelIdx);
}
