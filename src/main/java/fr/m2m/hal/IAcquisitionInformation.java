package fr.m2m.hal;

/**
 * Timing budget of an acquisition configuration: PRF limits, mechanical speed limit, frame size.
 */
public interface IAcquisitionInformation {

	/** @return the PRF giving the maximum information flow, in Hz */
	double getPRFOptimum();

	/** @return the minimum PRF for these acquisition settings, in Hz */
	double getPRFMin();

	/** @return the maximum mechanical speed with an encoder trigger, in steps/s (0 otherwise) */
	double getMechanicalSpeedMax();

	/** @return the size of a frame as stored (SW frame), in bytes */
	int getFrameSize();

	/**
	 * Salvos in one frame. getShotCount counts the shots of all of them, and the per-salvo details
	 * come from IAcquisitionInformationEx.
	 */
	int getSalvoCount();

	/** @return the shot count of a frame, all salvos */
	int getShotCount();

	/** @return the highest PRF that avoids UT trigger interference, in Hz */
	double getPRFShotUTMax();

	/** @return the time to process the shots of a frame, in µs */
	double getProcessTriggerDuration();
}
