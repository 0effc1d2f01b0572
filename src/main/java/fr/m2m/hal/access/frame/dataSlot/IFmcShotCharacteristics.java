/*
 * An FMC shot stores one signal per channel. channelIdx picks the signal, and extractSignalValue
 * reads one sample from that channel's sliced data.
 */
package fr.m2m.hal.access.frame.dataSlot;

import java.nio.ByteBuffer;

/**
 * A shot holding FMC signals, one per channel.
 */
public interface IFmcShotCharacteristics extends IShotCharacteristics {

	int getChannelCount();
	int getLength();
	int getSignalAddress(int channelIdx);
	int getSignalSize(int channelIdx);
	int getSignalDataAddress(int channelIdx);
	int getSignalDataSize(int channelIdx);
	float extractSignalValue(int channelIdx, ByteBuffer signalData, int sampleIdx);
}
