/*
 * Gates of one shot, split by id into peak gates and signal gates. Peak gates are read through the
 * peak getters and extractors. Signal gates are read through the signal ones, which also take a
 * factor from getGateCompressionFactors.
 */
package fr.m2m.hal.access.frame.dataSlot;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.SortedSet;

/**
 * A shot holding gates (peak and/or signal data).
 */
public interface IGateShotCharacteristics extends IShotCharacteristics {

	Set<Integer> getGateIds();
	Set<Integer> getPeakGateIds();
	Set<Integer> getSignalGateIds();
	SortedSet<Integer> getGateCompressionFactors(int gateId);
	int getGateLength(int gateId);
	/**
	 * Length is asked per compression factor, so a signal gate has one compressed length for each
	 * factor in its set.
	 */
	int getCompressedGateLength(int gateId, int compressionFactor);
	boolean isGateSynchronized(int gateId);
	/**
	 * Each gate has an address and size of its own, reported separately from the address and size
	 * of its data.
	 */
	int getPeakGateAddress(int gateId);
	int getPeakGateSize(int gateId);
	int getPeakGateDataAddress(int gateId);
	int getPeakGateDataSize(int gateId);
	int getSignalGateAddress(int gateId, int compressionFactor);
	int getSignalGateSize(int gateId, int compressionFactor);
	int getSignalGateDataAddress(int gateId, int compressionFactor);
	int getSignalGateDataSize(int gateId, int compressionFactor);
	int getChannelCount(int gateId);
	int extractSignalGateStart(int gateId, int compressionFactor, ByteBuffer signalData);
	float extractSignalValue(int gateId, int compressionFactor, ByteBuffer signalData, int sampleIndex);
	int extractPeakGateStart(int gateId, ByteBuffer peakData);
	float extractPeakValue(int gateId, ByteBuffer peakData);
	int extractPeakSampleIndex(int gateId, ByteBuffer peakData);
	boolean extractPeakValidity(int gateId, ByteBuffer peakData);
	boolean extractPeakNotDetected(int gateId, ByteBuffer peakData);
	boolean extractPeakSynchroLoss(int gateId, ByteBuffer peakData);
	/**
	 * The saturation extractors take a data id rather than a gate id. They read one channel or one
	 * sample flag from the sliced buffer.
	 */
	boolean extractChannelSaturation(int dataId, ByteBuffer channelSaturationdataBuffer, int channelIndex);
	boolean extractSampleSaturation(int dataId, ByteBuffer sampleSaturationDataBuffer, int sampleIndex);
}
