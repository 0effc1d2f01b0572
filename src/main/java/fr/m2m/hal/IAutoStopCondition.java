package fr.m2m.hal;

/**
 * Condition checked on each locked lossless frame while recording; once reached the recording stops.
 */
public interface IAutoStopCondition {

	/**
	 * Checked on each locked lossless frame. True ends the recording.
	 */
	boolean isAutoStopConditionReached();
}
