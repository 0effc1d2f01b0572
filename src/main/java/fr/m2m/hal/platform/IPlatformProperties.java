package fr.m2m.hal.platform;

/**
 * Properties of a platform, read from its {@code platform.properties}, its flash and its
 * identification record.
 */
public interface IPlatformProperties {

	/** Hardware revision, indexed by the revision number ({@code values()[n]}). */
	enum Revision {
		/**
		 * Order matters: values()[n] maps revision number n, so new letters can only be appended
		 * at the end.
		 */
		A, B, C, D, E, F, G, H
	}

	EnumPlatform getPlatform();

	// Identification
	boolean isCalibrated();

	// Channels
	int getCountOfCoderMax();
	int getCountOfPAChannelMax();
	int getCountOfPAChannelEmissionMax();
	/** PA reception channel count of the MUX in use. */
	int getCountOfPAChannelReceptionMax();
	/** PA reception channel count of the hardware (before MUX). */
	int getCountOfMUXPAChannelReceptionMax();

	// Storage, memory and FIFOs
	double getStorageSpeedMax();
	/**
	 * Memory kept free: a frame buffer is not allocated if it would go below this reserve (see
	 * IHealthMonitor.canAllocateNativeBuffer).
	 */
	double getPhysicalMemoryReservedFreeSpaceSize();
	double getPagingFileReservedFreeSpaceSize();
	double getFifoFrameUnprocessedSizeMax();
	double getFifoFrameProcessedSizeMax();
	double getFifoFameToWriteSizeMax();

	// Filters
	double getMonoFIRFreqMin();
	double getMonoFIRFreqMax();
	double getPaFIRFreqMin();
	double getPaFIRFreqMax();
	boolean getFIRApodizationEnabled();
	double getFIRApodizationCoefA0();
	double getFIRApodizationCoefA1();
	double getFIRApodizationCoefA2();
	double getFIRApodizationCoefA3();
	double getFIRApodizationCoefA4();

	// PRF and pulse voltages
	double getPrfMin();
	double getConvPulseTensionMin();
	double getConvPulseTensionMax();
	int getPaPulseTensionGroupCount();
	/**
	 * groupIdx runs from 0 to getPaPulseTensionGroupCount() - 1.
	 */
	double getPaPulseTensionMinPerGroup(int groupIdx);
	double getPaPulseTensionMaxPerGroup(int groupIdx);

	boolean enableGainConvCalibrationLegacy();
}
