package fr.m2m.hal;

/**
 * Acquisition modes of an {@link IAcquisitionEngine}.
 */
public enum EAcquisitionMode {
	/** Newest frame only, nothing kept. */
	VISUALIZATION,
	/** Every frame processed and offered through the lossless lock, nothing written. */
	VISUALIZATION_WITH_LOSSLESS,
	/** Marked lossless frames are written to the acquisition file. */
	RECORDING,
	/** As {@link #RECORDING}, but starts paused. */
	RECORDING_PAUSED,
	/** As {@link #RECORDING}, stopping automatically after one recorded frame. */
	RECORDING_SNAPSHOT;

	/** True for the modes that write an acquisition file. */
	public boolean isRecordingMode() {
		// VISUALIZATION_WITH_LOSSLESS is not a recording mode: its frames pass through the
		// lossless lock, but nothing is written.
		return this == RECORDING || this == RECORDING_PAUSED || this == RECORDING_SNAPSHOT;
	}
}
