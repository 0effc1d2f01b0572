package fr.m2m.hal;

/**
 * Result of {@link IAcquisitionEngine#checkAcquisitionStatus()}.
 */
public enum EAcquisitionStatus {
	/**
	 * The acquisition runs without any of the failures below.
	 */
	NO_ERROR,
	/** The device stream is broken and could not be recovered. */
	LOSSLESS_STREAM_ERROR,
	/** The acquisition file's disk cannot hold the frames waiting to be written. */
	DISK_FULL,
	/** Physical memory or paging file fell below the reserved free space. */
	MEMORY_FULL;
}
