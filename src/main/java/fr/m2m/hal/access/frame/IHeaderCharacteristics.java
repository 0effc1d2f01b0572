/*
 * Header fields of one frame as read by a version-specific parser. The slot getters locate the
 * software, data, max and FMC slots and the footer. The coder getters locate the coder block that
 * extractCoderValue and extractTimerValue decode.
 */
package fr.m2m.hal.access.frame;

import java.nio.ByteBuffer;

/**
 * Fields of a frame header, as read by the version-specific header parser.
 */
public interface IHeaderCharacteristics {

	int getFrameVersion();
	int getFrameId();
	int getFrameType();
	int getSettingsMajorId();
	int getSettingsMinorId();
	int getFrameSize();
	int getHearderSize();
	int getSwSlotAddress();
	int getSwSlotSize();
	int getCoderCount();
	int getCoderDataAddress();
	int getCoderDataSize();
	int getDataSlotAddress();
	int getDataSlotSize();
	int getMaxSlotAddress();
	int getMaxSlotSize();
	int getFmcDataSlotAddress();
	int getFmcDataSlotSize();
	int getFlags();
	int getFooterAddress();
	int getFooterSize();
	int extractCoderValue(ByteBuffer coderData, int coderIndex);
	float extractTimerValue(ByteBuffer coderData);
}
