package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Access to the device (through {@link DataProviderC}): session, acquisition, coders,
 * settings, lossless stream, flash, EEPROM, K7 (Salamander) and sensors.
 */
public interface IDataProvider {

	/** Result of {@link IDataProvider#openSession(int, int, boolean)}. */
	enum EDPCSessionError {
		/**
		 * Only DPC_Session_NoError stands for an opened session; the others tell a generic failure
		 * from an FPGA or FPGA DDR one.
		 */
		DPC_Session_NoError,
		DPC_Session_GenericError,
		DPC_Session_FPGAError,
		DPC_Session_FPGA_DDRError
	}

	// Session
	EDPCSessionError openSession(int jvmPid, int slot, boolean force);

	/**
	 * Session state, independent of whether an acquisition is started.
	 */
	boolean isSessionOpened();

	boolean closeSession();

	// Acquisition
	boolean isAcquisitionStarted();

	boolean startAcquisition();

	boolean triggerAcquisition();

	boolean stopAcquisition();

	int timerAcquisition();

	boolean resetStorageManager();

	boolean isAcquisitionPaused();

	boolean setAcquisitionPause(boolean pause);

	boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable);

	// Coders
	boolean getCoderValues(ByteBuffer buffer);

	boolean setCoderValues(ByteBuffer buffer, int flagCoder);

	boolean resetCoder(int resetMask);

	boolean incrementCoder(int id, int value);

	boolean decrementCoder(int id, int value);

	boolean startStopCoder(boolean startStop);

	boolean startStopTimer(boolean startStop);

	// Settings (direct buffers)
	boolean updateSettings(ByteBuffer bufferACQ, int offsetACQ, int lengthACQ,
			ByteBuffer bufferFTP, int offsetFTP, int lengthFTP);

	// Lossless stream
	boolean beginStream(ByteBuffer buffer);

	/**
	 * Ends the stream started by beginStream on its buffer.
	 */
	boolean endStream();

	/** Releases {@code consumed} bytes; returns the bytes written and not yet consumed. */
	int updateStream(int consumed);

	/** -1 when the stream is broken. */
	int checkStream();

	/**
	 * Fills buffer with monitoring values of the stream.
	 */
	boolean monitorStream(FloatBuffer buffer);

	// Versions, flash and sensors
	int getVersion();

	int getTimestamp();

	/**
	 * Version and timestamp of the firmware stored in flash slot slot, as opposed to getVersion
	 * and getTimestamp.
	 */
	int getFlashVersion(int slot);

	int getFlashTimestamp(int slot);

	int getTemperature();

	int getVccint();

	int getVccaux();

	// EEPROM
	boolean writeEprom(int identifier, ByteBuffer buffer, int offset, int length);

	/**
	 * Reads length bytes of EEPROM identifier into buffer, starting at offset.
	 */
	boolean readEprom(int identifier, ByteBuffer buffer, int offset, int length);

	// K7 (Salamander)
	boolean K7Reset();

	/**
	 * Configure and initialize come after K7Reset; isK7Ready reports whether the K7 can be used.
	 */
	boolean K7Configure();

	boolean K7Initialize();

	boolean isK7Ready();

	int getK7Version();

	int getK7Timestamp();

	int getK7Temperature();

	int getK7Vccint();

	int getK7Vccaux();

	int getK7Vccbram();
}
