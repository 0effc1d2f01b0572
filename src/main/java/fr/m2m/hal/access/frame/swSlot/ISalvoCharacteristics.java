/*
 * Describes one salvo: an optional gain data region given by address and size, its images by id
 * with their addresses, sizes and descriptions, and readers of the three gains from a gain buffer.
 */
package fr.m2m.hal.access.frame.swSlot;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * One salvo of a SW slot.
 */
public interface ISalvoCharacteristics {

	boolean hasGainData();
	int getGainDataAddress();
	int getGainDataSize();
	IImageCharacteristics getImageCharacteristics(int imageId);
	Integer getSalvoId();
	int getSalvoSize();
	int getImageAddress(int imageId);
	int getImageSize(int imageId);
	Set<Integer> getImageIds();
	float extractGainAna(ByteBuffer gainData);
	float extractGainNum1(ByteBuffer gainData);
	float extractGainNum2(ByteBuffer gainData);
}
