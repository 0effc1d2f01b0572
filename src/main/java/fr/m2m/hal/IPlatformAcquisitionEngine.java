package fr.m2m.hal;

/**
 * Acquisition engine of a platform: {@link IAcquisitionEngine} plus its frame FIFOs.
 */
public interface IPlatformAcquisitionEngine extends IAcquisitionEngine {

	/** Caps the frames held in the FIFOs. */
	void setFifoMaxFrameCount(int frameCount);

	/** Back to the caps given by the platform properties. */
	void resetFifoMaxFrameCount();

	/**
	 * Frames marked for recording and still waiting to be written. DISK_FULL concerns these
	 * frames.
	 */
	int getFrameToBeRecordedCount();

	int getLosslessFrameProcessedCount();

	int getLosslessFrameUnProcessedCount();

	void logFramePoolStats();
}
