/*
 * Max peaks grouped by salvo index, then gate id. For each pair, getMaxCount gives how many peaks
 * are stored, and each extractor reads one of them by maxIndex from the data buffer.
 */
package fr.m2m.hal.access.frame.dataSlot;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Layout of a max slot (frame versions 5 to 11): the max peaks of each gate.
 */
public interface IMaxSlotCharacteristics {

	boolean isEmpty();
	Set<Integer> getGateIds(int salvoIndex);
	int getMaxCount(int salvoIndex, int gateId);
	int getMaxAddress(int salvoIndex, int gateId);
	int getMaxSize(int salvoIndex, int gateId);
	/**
	 * The entry's data address and size are reported separately from those of the entry itself.
	 */
	int getMaxDataAddress(int salvoIndex, int gateId);
	int getMaxDataSize(int salvoIndex, int gateId);
	float extractMaxValue(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);
	int extractMaxSampleIndex(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);
	boolean extractMaxValidity(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);
	boolean extractMaxNotDetected(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);
	boolean extractMaxSynchroLoss(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);
}
