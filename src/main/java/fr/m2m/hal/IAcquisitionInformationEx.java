package fr.m2m.hal;

/**
 * Acquisition information with the frame sizes the HAL needs internally and the per-salvo details.
 */
public interface IAcquisitionInformationEx extends IAcquisitionInformation {

	/** @return the size of a frame as produced by the firmware, in bytes */
	int getFrameFwSize();

	/** @return the size of a frame after software post-processing, in bytes */
	int getFrameSwSize();

	/**
	 * Timing of one salvo. The frame-level getters cover all salvos together.
	 */
	ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoIdx);
}
