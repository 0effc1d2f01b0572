/*
 * Parses a gate-type shot from a ByteBuffer, starting at the buffer's current position, into an
 * object that records where each block lies and later decodes values from those blocks.
 * characterizeShot moves one running position through the fixed header, then through each gate in
 * turn via GateCharacterizerV12, then through the optional saturation blocks and the statistics
 * word. Most of the addresses it stores are offsets from the shot start. Peak gates are indexed by
 * gate id, signal gates by gate id plus compression factor, and gateAddressMap gives each gate's
 * offset, so the getters combine these maps. The extract methods read from buffers that hold just
 * one block.
 */
package fr.m2m.hal.access.frame.v12.dataSlotCharacterizerV12;

import fr.cea.impact.core.MapKey2;
import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class GateShotCharacterizerV12 extends ACharacterizer implements IGateShotCharacteristics {

	/**
	 * Only absolute gets are used, so the buffer's own position is left unchanged, and any read
	 * past the limit throws IndexOutOfBoundsException. The resulting shotSize tells the caller how
	 * far it is to the next shot.
	 */
	public static IShotCharacteristics characterizeShot(ByteBuffer shot,
			boolean saturationEnabled) {
		GateShotCharacterizerV12 characterizer = new GateShotCharacterizerV12();

		int position = shot.position();
		final int begin = position;

		{
			{
				characterizer.shotIndex = shot.getShort(position);
				position += 2;

				// The mask reads the count as unsigned, so a raw 0xFFFF gives 65535 rather than
				// -1.
				characterizer.sampleCount = shot.getShort(position) & 0xFFFF;
				position += 2;
			}
			{
				// The address is taken before the three gain ints, so gainSize comes out as 12
				// bytes.
				characterizer.gainAddress = position;
				
				// The values are discarded here and the getInt calls only confirm that the bytes
				// exist. extractGainAna, extractGainNum1 and extractGainNum2 decode them later
				// from a buffer covering this block.
				shot.getInt(position);
				position += 4;
				shot.getInt(position);
				position += 4;
				shot.getInt(position);
				position += 4;
				characterizer.gainSize = position
						- characterizer.gainAddress;
			}
			// A gate shot must carry type 0 in this word, and any other value throws
			// IllegalStateException. ShotCharacterizerV12 dispatches on the same word.
			int shotType = shot.getShort(position);
			position += 2;
			if (shotType != 0 ) {
				throw new IllegalStateException();
			}
			// Two header words that this class does not use are skipped.
			shot.getShort(position);
			position += 2;

			shot.getShort(position);
			position += 2;

			// The count is read signed, so a value above 32767 comes out negative and the loop
			// below parses no gates.
			int gateCount = shot.getShort(position);
			position += 2;

			characterizer.peakGateCharacteristicsMap = new HashMap<Integer, IGateCharacteristics>(
					gateCount);
			characterizer.signalGateCharacteristicsMap = new HashMap<MapKey2<Integer, Integer>, IGateCharacteristics>(
					gateCount);
			characterizer.gateAddressMap = new HashMap<IGateCharacteristics, Integer>(
					gateCount);

			int peakGateIndex = 0;
			int signalGateIndex = 0;
			int compressedGateIndex = 0;
			// Each gate is parsed where the previous one ended, so its getGateSize must be exact
			// or every later offset shifts.
			for (int gateIndex = 0; gateIndex < gateCount; gateIndex++) {
				IGateCharacteristics gateInfo = GateCharacterizerV12
						.characterizeGate(subBufferView(shot, position));
				// The gate's offset is stored relative to the shot start, like the other block
				// addresses the getters return.
				characterizer.gateAddressMap.put(gateInfo, position
						- begin);
				
				position += gateInfo.getGateSize();
				// Gates of other types still get an address but cannot be reached by id. A
				// repeated peak id, or a repeated pair of signal id and factor, replaces the
				// earlier entry.
				if (gateInfo.getGateType() == IGateCharacteristics.EnumGateType.PEAK) {
					characterizer.peakGateCharacteristicsMap.put(gateInfo
							.getGateId(), gateInfo);
				}
				if (gateInfo.getGateType() == IGateCharacteristics.EnumGateType.SIGNAL) {
					characterizer.signalGateCharacteristicsMap.put(
							new MapKey2<Integer, Integer>(gateInfo
									.getGateId(), gateInfo.getCompressionFactor()),
							gateInfo);
				}
			}

			// Without saturation, the four saturation fields stay 0 and the statistics block
			// follows the gates directly.
			if(saturationEnabled){

				characterizer.channelSaturationDataAddress = position
						- begin;
				// The block is two 32-bit masks with one bit per channel, which matches the 64
				// channels of getChannelCount.
				characterizer.channelSaturationDataSize = 2 * 4;
				position += characterizer.channelSaturationDataSize;

				// The size rounds the sample count up to whole 16-bit words. For example, 100
				// samples give 6 full words plus 1, so 7 words or 14 bytes, while 96 samples give
				// exactly 6 words, 12 bytes.
				characterizer.sampleSaturationDataAddress = position
						- begin;
				// one bit per sample, packed into 16-bit words
				characterizer.sampleSaturationDataSize = (characterizer.sampleCount	/ 16
						+ (characterizer.sampleCount % 16 == 0 ? 0 : 1))
						* Short.SIZE / Byte.SIZE;
				position += characterizer.sampleSaturationDataSize;
			}

			{
				// The statistics block is a single 16-bit word, which extractShotDuration and
				// extractShotHVStatus decode.
				characterizer.shotStatisticsDataAddress = position
						- begin;

				shot.getShort(position);
				characterizer.shotStatisticsDataSize = 2;
				position += characterizer.shotStatisticsDataSize;
			}
		}
		// The shot size counts every byte from the shot start to the end of the statistics word.
		characterizer.shotSize = position - begin;

		return characterizer;
	}

	private GateShotCharacterizerV12() {
	}

	private int shotIndex;

	@Override
	public int getShotIndex() {
		return shotIndex;
	}

	private int sampleCount;

	@Override
	public int getSampleCount() {
		return sampleCount;
	}

	private int shotSize;

	@Override
	public int getShotSize() {
		return shotSize;
	}

	@Override
	public boolean hasGainInfo() {
		return true;
	}

	private int gainAddress;

	@Override
	public int getGainDataAddress() {
		return gainAddress;
	}

	private int gainSize;

	@Override
	public int getGainDataSize() {
		return gainSize;
	}

	@Override
	public EnumShotType getShotType() {
		return EnumShotType.GATE;
	}

	@Override
	public IGateShotCharacteristics getGateShotCharacteristics() {
		return this;
	}

	@Override
	public ITfmShotCharacteristics getTfmShotCharacteristics() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAtfmShotCharacteristics getAtfmShotCharcteristics() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IFmcShotCharacteristics getFmcShotCharacteristics() {
		throw new UnsupportedOperationException();
	}

	private HashMap<Integer, IGateCharacteristics> peakGateCharacteristicsMap;
	private HashMap<MapKey2<Integer, Integer>, IGateCharacteristics> signalGateCharacteristicsMap;
	private HashMap<IGateCharacteristics, Integer> gateAddressMap;

	@Override
	public Set<Integer> getGateIds() {
		// An id that is both a peak and a signal gate appears only once, and the result is
		// read-only.
		Set<Integer> gateIds = new HashSet<Integer>();
		gateIds.addAll(peakGateCharacteristicsMap.keySet());
		gateIds.addAll(MapKey2.buildKey1Set(signalGateCharacteristicsMap
				.keySet()));
		return Collections.unmodifiableSet(gateIds);
	}

	@Override
	public Set<Integer> getPeakGateIds() {
		// Returns the map's live key set, not a copy.
		return peakGateCharacteristicsMap.keySet();
	}

	@Override
	public Set<Integer> getSignalGateIds() {
		return MapKey2.buildKey1Set(signalGateCharacteristicsMap.keySet());
	}

	@Override
	public SortedSet<Integer> getGateCompressionFactors(int gateId) {
		// Collects the compression factors stored for this gate in ascending order. The set is
		// empty when the gate has no signal entries.
		return new TreeSet<Integer>(MapKey2.buildKey21Set(gateId,
				signalGateCharacteristicsMap.keySet()));
	}

	@Override
	public int getGateLength(int gateId) {
		// Peak gates report their own length. For a signal gate, the entry with the smallest
		// compression factor is used and its length is scaled back up: factors {2, 4} with a
		// factor-2 length of 50 give 100. An id that is in neither map throws
		// UnsupportedOperationException.
		IGateCharacteristics peakGateInfo = peakGateCharacteristicsMap
				.get(gateId);
		if (peakGateInfo != null) {
			return peakGateInfo.getLength();
		}
		Set<Integer> compressionFactors = MapKey2.buildKey21Set(gateId,
				signalGateCharacteristicsMap.keySet());
		if (!compressionFactors.isEmpty()) {
			int minCompressionFactor = Integer.MAX_VALUE;
			for (int compressionFactor : compressionFactors) {
				if (compressionFactor <= minCompressionFactor) {
					minCompressionFactor = compressionFactor;
				}
			}
			IGateCharacteristics singalGateInfo = signalGateCharacteristicsMap
					.get(new MapKey2<Integer, Integer>(gateId,
							minCompressionFactor));
			return minCompressionFactor * singalGateInfo.getLength();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCompressedGateLength(int gateId, int compressionFactor) {
		// The pair must exist. A missing entry leaves compressedGateInfo null, and the next call
		// then throws NullPointerException.
		IGateCharacteristics compressedGateInfo = signalGateCharacteristicsMap
				.get(new MapKey2<Integer, Integer>(gateId,
						compressionFactor));
		return compressedGateInfo.getLength();
	}

	@Override
	public boolean isGateSynchronized(int gateId) {
		// A peak entry takes precedence. For a signal gate, the method checks whichever
		// compression factor the set yields first, and an unknown id gives false.
		IGateCharacteristics peakGateInfo = peakGateCharacteristicsMap
				.get(gateId);
		if (peakGateInfo != null) {
			return peakGateInfo.isSynchronized();
		}
		Set<Integer> compressionFactors = MapKey2.buildKey21Set(gateId,
				signalGateCharacteristicsMap.keySet());
		if (!compressionFactors.isEmpty()) {
			int compressionFactor = compressionFactors.iterator().next();
			IGateCharacteristics singalGateInfo = signalGateCharacteristicsMap
					.get(new MapKey2<Integer, Integer>(gateId,
							compressionFactor));
			return singalGateInfo.isSynchronized();
		}
		return false;
	}

	@Override
	public int getPeakGateAddress(int gateId) {
		// Looks up the gate's info first, then that gate's offset from the shot start.
		return gateAddressMap.get(peakGateCharacteristicsMap.get(gateId));
	}

	@Override
	public int getPeakGateSize(int gateId) {
		return peakGateCharacteristicsMap.get(gateId).getGateSize();
	}

	@Override
	public int getPeakGateDataAddress(int gateId) {
		// Adds the gate's offset from the shot start to the data offset inside the gate, which
		// gives the data's offset from the shot start. For example, a gate at 40 with data at 6
		// gives 46.
		IGateCharacteristics peakGateInfo = peakGateCharacteristicsMap
				.get(gateId);
		return gateAddressMap.get(peakGateInfo) + peakGateInfo.getDataAddress();
	}

	@Override
	public int getPeakGateDataSize(int gateId) {
		return peakGateCharacteristicsMap.get(gateId).getDataSize();
	}

	@Override
	public int getSignalGateAddress(int gateId, int compressionFactor) {
		return gateAddressMap.get(signalGateCharacteristicsMap
				.get(new MapKey2<Integer, Integer>(gateId,
						compressionFactor)));
	}

	@Override
	public int getSignalGateSize(int gateId, int compressionFactor) {
		return signalGateCharacteristicsMap.get(
				new MapKey2<Integer, Integer>(gateId, compressionFactor))
				.getGateSize();
	}

	@Override
	public int getSignalGateDataAddress(int gateId, int compressionFactor) {
		// Uses the same sum as getPeakGateDataAddress, but keyed by id and compression factor.
		IGateCharacteristics signalGateInfo = signalGateCharacteristicsMap
				.get(new MapKey2<Integer, Integer>(gateId,
						compressionFactor));
		return gateAddressMap.get(signalGateInfo)
				+ signalGateInfo.getDataAddress();
	}

	@Override
	public int getSignalGateDataSize(int gateId, int compressionFactor) {
		return signalGateCharacteristicsMap.get(
				new MapKey2<Integer, Integer>(gateId, compressionFactor))
				.getDataSize();
	}

	@Override
	public boolean hasChannelSaturationData() {
		return true;
	}

	private int channelSaturationDataAddress;

	@Override
	public int getChannelSaturationDataAddress() {
		return channelSaturationDataAddress;
	}

	private int channelSaturationDataSize;

	@Override
	public int getChannelSaturationDataSize() {
		return channelSaturationDataSize;
	}

	@Override
	public boolean hasSampleSaturationData() {
		return true;
	}

	private int sampleSaturationDataAddress;

	@Override
	public int getSampleSaturationDataAddress() {
		return sampleSaturationDataAddress;
	}

	private int sampleSaturationDataSize;

	@Override
	public int getSampleSaturationDataSize() {
		return sampleSaturationDataSize;
	}

	@Override
	public boolean hasShotStatistics() {
		return true;
	}

	private int shotStatisticsDataAddress;

	@Override
	public int getShotStatisticsDataAddress() {
		return shotStatisticsDataAddress;
	}

	private int shotStatisticsDataSize;

	@Override
	public int getShotStatisticsDataSize() {
		return shotStatisticsDataSize;
	}

	@Override
	public int getChannelCount(int gateId) {
		return 64;
	}

	@Override
	public float extractGainAna(ByteBuffer gainData) {
		return gainData.getInt(0)/100f;
	}

	@Override
	public float extractGainNum1(ByteBuffer gainData) {
		return gainData.getInt(4) / 100f;
	}

	@Override
	public float extractGainNum2(ByteBuffer gainData) {
		return gainData.getInt(4 * 2) / 100f;
	}

	@Override
	public int extractSignalGateStart(int gateId, int compressionFactor,
			ByteBuffer signalData) {
		// Decoding is handed to the gate entry for this id and factor, which knows its own layout.
		return signalGateCharacteristicsMap.get(
				new MapKey2<Integer, Integer>(gateId, compressionFactor))
				.extractSignalGateStart(signalData);
	}

	@Override
	public float extractSignalValue(int gateId, int compressionFactor,
			ByteBuffer signalData, int sampleIndex) {
		return signalGateCharacteristicsMap.get(
				new MapKey2<Integer, Integer>(gateId, compressionFactor))
				.extractSignalValue(signalData, sampleIndex);
	}

	@Override
	public int extractPeakGateStart(int gateId, ByteBuffer peakData) {
		// Each peak extractor forwards to the peak gate entry for the id, so the id must belong to
		// a parsed peak gate.
		return peakGateCharacteristicsMap.get(gateId).extractPeakGateStart(
				peakData);
	}

	@Override
	public float extractPeakValue(int gateId, ByteBuffer peakData) {
		return peakGateCharacteristicsMap.get(gateId).extractPeakValue(
				peakData);
	}

	@Override
	public int extractPeakSampleIndex(int gateId, ByteBuffer peakData) {
		return peakGateCharacteristicsMap.get(gateId).extractPeakSampleIndex(
				peakData);
	}

	@Override
	public boolean extractPeakValidity(int gateId, ByteBuffer peakData) {
		return peakGateCharacteristicsMap.get(gateId).extractPeakValidity(
				peakData);
	}

	@Override
	public boolean extractPeakNotDetected(int gateId, ByteBuffer peakData) {
		return peakGateCharacteristicsMap.get(gateId).extractPeakNotDetected(
				peakData);
	}

	@Override
	public boolean extractPeakSynchroLoss(int gateId, ByteBuffer peakData) {
		return peakGateCharacteristicsMap.get(gateId).extractPeakSynchroLost(
				peakData);
	}

	@Override
	public boolean extractChannelSaturation(int dataId,
			ByteBuffer channelSaturationdataBuffer, int channelIndex) {
		// Channels 0 to 31 use the int at byte 0, and channels 32 to 63 use the int at byte 4. For
		// example, channel 40 tests bit 8 of the second int.
		int saturation = channelSaturationdataBuffer
				.getInt(channelIndex > 31 ? 4 : 0);
		int flag = 0x1 << (channelIndex % 32);
		return (saturation & flag) == flag;

	}

	@Override
	public boolean extractSampleSaturation(int dataId,
			ByteBuffer sampleSaturationDataBuffer, int sampleIndex) {
		// Each 16-bit word covers 16 samples. For example, sample 37 lies in word 2, at byte 4,
		// and tests bit 5.
		short saturation = sampleSaturationDataBuffer.getShort(sampleIndex / 16 * 2);
		int flag = 0x1 << (sampleIndex % 16);
		return (saturation & flag) == flag;
	}

	@Override
	public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
		// The low 15 bits hold the duration, which is divided by 1000000. A raw 0x83E8 loses its
		// top bit, becomes 1000 and gives 0.001.
		return (short)(shotStatisticsBuffer.getShort(0) & 0x7FFF)/1000000f;
	}

	@Override
	public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
		// The top bit of the same statistics word is the HV status flag.
		return (shotStatisticsBuffer.getShort(0) & 0x8000) == 0x8000;
	}

}
