package fr.m2m.hal;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;

import java.io.File;
import java.util.List;

/**
 * Acquisition control: start/stop/pause, frame locks, recording and the acquisition file.
 */
public interface IAcquisitionEngine {

	/** Pause/resume event requested from outside (coder input), see {@link #getExternalAcquisitionEvent()}. */
	enum EAcquisitionEvent {
		/**
		 * Returned when the poll finds no pause or resume request.
		 */
		NoEvent,
		PauseEvent,
		ResumeEvent
	}

	// Control
	void start(EAcquisitionMode mode);

	void stop();

	void pause();

	void resume();

	boolean isStarted();

	boolean isPaused();

	/** Mode of the current acquisition, or null when none. */
	EAcquisitionMode getCurrentMode();

	boolean doOneTrigger();

	EAcquisitionStatus checkAcquisitionStatus();

	boolean hasDataReady();

	// External pause/resume events
	void enableExternalAcquisitionEvents(boolean enable);

	/** Polls the device; applies and returns a pause or resume requested from outside. */
	EAcquisitionEvent getExternalAcquisitionEvent();

	// Auto-stop
	void configureAutoStopCondition(IAutoStopCondition autoStopCondition);

	void clearAutoStopCondition();

	/**
	 * True after an auto-stop condition ended the recording. The setter lets the caller clear the
	 * flag before the next recording.
	 */
	boolean isRecordStoppedAutomatically();

	void setRecordStoppedAutomatically(boolean recordStoppedAutomatically);

	// Visualization lock
	/** The newest frame, or null when none matches the current settings. */
	IFrame lockVisualizationData();

	/**
	 * Releases the frame returned by lockVisualizationData.
	 */
	void unlockVisualizationData();

	int getVisualizationLockedFrameId();

	IFrameInfo getVisualizationLockedFrameInfo();

	IFrameExtractor getVisualizationLockedFrameExtractor();

	// Lossless lock and recording
	/** The oldest processed frame, or null when none. */
	IFrame lockLosslessFrame();

	/**
	 * Unlocking a frame marked with markLosslessLockedFrameIdToRecording is what writes it to the
	 * acquisition file.
	 */
	void unlockLosslessFrame();

	/**
	 * Id of the currently locked lossless frame. Frame ids are also what removeFramesFromRecording
	 * takes.
	 */
	int getLosslessLockedFrameId();

	IFrameInfo getLosslessLockedFrameInfo();

	IFrameExtractor getLosslessLockedFrameExtractor();

	/** The locked lossless frame will be written to the acquisition file when unlocked. */
	void markLosslessLockedFrameIdToRecording();

	void removeFramesFromRecording(List<Integer> frameIds);

	int getLosslessFrameAvailableCount();

	int getLosslessFrameAvailableCountMax();

	// Acquisition file
	boolean acquisitionFileExists();

	/** Ends the recording and moves the acquisition file to {@code acquisitionFile}. */
	void saveAcquisitionFile(File acquisitionFile);

	void deleteAcquisitionFile();
}
