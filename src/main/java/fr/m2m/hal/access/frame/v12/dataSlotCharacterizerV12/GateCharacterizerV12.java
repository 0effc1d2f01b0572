/*
 * Reads the header of one gate record and works out the size of its data, then decodes peak or
 * signal values from buffers cut at the data address. A compression of 0 means a peak gate and
 * anything else a signal gate. That one value picks both the layout used in the walk and the
 * answer from getGateType. sampleDataFormat is set only for signal gates, so extractSignalValue
 * needs one.
 */
package fr.m2m.hal.access.frame.v12.dataSlotCharacterizerV12;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics;

import java.nio.ByteBuffer;

public class GateCharacterizerV12 extends ACharacterizer implements IGateCharacteristics {

	public static IGateCharacteristics characterizeGate(ByteBuffer gate) {
		GateCharacterizerV12 characterizer = new GateCharacterizerV12();
		int position = gate.position();
		final int begin = position;

		// The first short is read but not kept.
		gate.getShort(position);
		position += 2;

		characterizer.id = gate.getShort(position);
		position += 2;

		characterizer.compression = gate.getShort(position);
		position += 2;

		characterizer.synchro = gate.getShort(position);
		position += 2;

		// The data offset is relative to the gate start, after the 8-byte header of four shorts.
		characterizer.dataAddress = position - begin;

		if (characterizer.compression == 0) {
			/* Max data buffer */
			position += 2;
			// Masked to unsigned, so 0xFFFF reads as 65535 rather than -1.
			characterizer.length = gate.getShort(position) & 0xFFFF;
			position += 2;
			/* SampleDepth */
			position += 2;
			/* ChannelNum */
			position += 2;

			characterizer.dataSize = position - characterizer.dataAddress;
		} else {
			/* SignalDataBuffer */
			position += 2;
			characterizer.length = gate.getShort(position) & 0xFFFF;
			position += 2;
			/* SampleDepth */
			position += 2;
			characterizer.sampleDataFormat = EDataFormat.getDataFormat(gate.getShort(position));
			position += 2;
			// The sample block is length times the format's byte size, so 100 two-byte samples add
			// 200 bytes after the 8-byte data header.
			position += characterizer.length * characterizer.sampleDataFormat.getByteSize();

			characterizer.dataSize = position - characterizer.dataAddress;
		}

		return characterizer;
	}

	private int id;
	private int length;

	private int synchro;
	private int compression;

	private int dataAddress;
	private int dataSize;

	private EDataFormat sampleDataFormat;

	private GateCharacterizerV12() {
	}

	@Override
	public int getGateId() {
		return id;
	}

	@Override
	public int getGateSize() {
		// Gate size is the header plus the data that follows it.
		return dataAddress + dataSize;
	}

	@Override
	public EnumGateType getGateType() {
		return compression == 0 ? EnumGateType.PEAK : EnumGateType.SIGNAL;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public boolean isSynchronized() {
		return synchro != 0;
	}

	@Override
	public int getCompressionFactor() {
		return compression;
	}

	@Override
	public int getDataAddress() {
		return dataAddress;
	}

	@Override
	public int getDataSize() {
		return dataSize;
	}

	@Override
	public int extractSignalGateStart(ByteBuffer signalData) {
		return signalData.getShort(0) & 0xFFFF;
	}

	@Override
	public float extractSignalValue(ByteBuffer signalData, int sampleIndex) {
		// Samples start at offset 8, after the start, length, depth and format words, and are
		// spaced by the format's byte size.
		return signalData.getShort(8 + sampleIndex * sampleDataFormat.getByteSize());
	}

	@Override
	public int extractPeakGateStart(ByteBuffer peakData) {
		return peakData.getShort(0) & 0xFFFF;
	}

	@Override
	public float extractPeakValue(ByteBuffer peakData) {
		return peakData.getShort(6);
	}

	@Override
	public int extractPeakSampleIndex(ByteBuffer peakData) {
		return peakData.getShort(4) & 0xFFFF;
	}

	@Override
	public boolean extractPeakValidity(ByteBuffer maxData) {
		int maxSampleIndex = extractPeakSampleIndex(maxData);
		// 0xFFFF means no peak was detected and 0xFFFE means synchro was lost; any other index
		// counts as valid.
		return maxSampleIndex != 0xFFFF && maxSampleIndex != 0xFFFE;
	}

	@Override
	public boolean extractPeakNotDetected(ByteBuffer maxData) {
		return extractPeakSampleIndex(maxData) == 0xFFFF;
	}

	@Override
	public boolean extractPeakSynchroLost(ByteBuffer maxData) {
		return extractPeakSampleIndex(maxData) == 0xFFFE;
	}
}
