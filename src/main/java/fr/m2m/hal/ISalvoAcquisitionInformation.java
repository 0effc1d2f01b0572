package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.base.IGate;

/**
 * Timing information of one salvo.
 */
public interface ISalvoAcquisitionInformation {

	/**
	 * Shots of this salvo only, whereas the frame-level count covers every salvo.
	 */
	int getShotCount();

	/** @return in Hz */
	double getPRFShotUTMax();

	/** @return in µs */
	double getProcessTriggerDuration();

	/** @return in Hz */
	double getDigitFrequency();

	/** @return the gate of this id, or null */
	IGate getGate(int gateId);
}
