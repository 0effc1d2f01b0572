package fr.m2m.hal.access.frame.dataSlot;

import java.nio.ByteBuffer;

/**
 * One gate of a shot (frame versions 9 to 12).
 */
public interface IGateCharacteristics {

	/** A gate carries either its peak or its (compressed) signal. */
	enum EnumGateType {
		PEAK, SIGNAL
	}

	/**
	 * A PEAK gate is read with the extractPeak methods and a SIGNAL gate with the extractSignal
	 * methods. The other set does not apply to it.
	 */
	EnumGateType getGateType();
	int getGateId();
	int getGateSize();
	int getLength();
	boolean isSynchronized();
	int getCompressionFactor();
	int getDataAddress();
	int getDataSize();
	int extractSignalGateStart(ByteBuffer signalData);
	float extractSignalValue(ByteBuffer signalData, int sampleIdx);
	int extractPeakGateStart(ByteBuffer peakData);
	float extractPeakValue(ByteBuffer peakData);
	int extractPeakSampleIndex(ByteBuffer peakData);
	boolean extractPeakValidity(ByteBuffer maxData);
	boolean extractPeakNotDetected(ByteBuffer maxData);
	boolean extractPeakSynchroLost(ByteBuffer maxData);
}
