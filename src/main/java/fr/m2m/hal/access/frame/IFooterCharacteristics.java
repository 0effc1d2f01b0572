package fr.m2m.hal.access.frame;

import java.nio.ByteBuffer;

/**
 * Fields of a frame footer (padding, frame statistics).
 */
public interface IFooterCharacteristics {

	boolean hasFooterPadding();
	int getFooterPaddingSize();
	boolean hasFrameStatistics();
	int getFrameStatisticsDataAddress();
	int getFrameStatisticsDataSize();
	/**
	 * The buffer is the slice at getFrameStatisticsDataAddress, of size
	 * getFrameStatisticsDataSize.
	 */
	float extractFrameDuration(ByteBuffer frameStatisticsBuffer);
}
