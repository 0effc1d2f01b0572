/*
 * Parses one gate shot record in a single forward pass over a ByteBuffer and keeps the offset and
 * size of each block, each relative to the buffer's position on entry. Every read is an absolute
 * get, so the caller's buffer position is not moved. Gates are parsed by GateCharacterizerV11.
 * Peak gates are indexed by id, signal gates by (id, compression factor), and a third map gives
 * each gate descriptor's offset. The address and size getters expose that layout. The extract
 * methods decode values from buffers that the caller passes in.
 */
package fr.m2m.hal.access.frame.v11;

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

/**
 * {@link IShotCharacteristics} implementation for the shot data buffer of a frame format version 11.
 */
public class  GateShotCharacterizerV11 extends ACharacterizer implements IGateShotCharacteristics {
	
	/* * * * *
	 * FACTORY
	 */
	/**
	 * Builds the characterizer based on the specified buffer.
	 * @param shot The buffer containing the shot data.
	 * @param saturationEnabled <code>true</code> if saturation data are present in the buffer; <code>false</code> otherwise.
	 * @return A characterizer for this shot characteristics.
	 */
	public static IShotCharacteristics characterizeShot(ByteBuffer shot, boolean saturationEnabled) {
		// Only this factory creates instances, through the private constructor, and it fills the
		// private fields directly.
		GateShotCharacterizerV11 characterizer = new GateShotCharacterizerV11();
		
		// `begin` stays fixed, so every stored address is relative to the start of the shot; for
		// example, the gain block is always at offset 4.
		int position = shot.position();
		int begin = position;
		
		// shot index
		characterizer.shotIndex = shot.getShort(position);
		// The shot index is read as a signed short and sign-extended, while the sample count below
		// is masked with 0xFFFF, so 0xFFFF gives 65535 rather than -1.
		position += 2;
		
		// sample count
		characterizer.sampleCount = shot.getShort(position) & 0xFFFF;
		position += 2;
		
		// gain data (analog, numeric 1, numeric 2)
		characterizer.gainAddress = position - begin;
		// The three gain words are read and discarded here. An absolute getInt past the limit
		// throws IndexOutOfBoundsException, so a truncated shot fails during parsing; the values
		// are decoded later by the extractGain methods.
		shot.getInt(position);
		position += 4;
		shot.getInt(position);
		position += 4;
		shot.getInt(position);
		position += 4;
		// This is always 12: the cursor is at 16, begin is 0 and gainAddress is 4, so 16 - 0 - 4 =
		// 12.
		characterizer.gainSize = position - begin - characterizer.gainAddress;
		
		// gate header
		int gateHeaderType = shot.getShort(position);
		position += 2;
		// Only gate header type 0 is handled; any other value stops the parse with
		// IllegalStateException.
		if (gateHeaderType != 0) {
			throw new IllegalStateException();
		}
		// These two 2-byte header fields are read but their values are not kept.
		shot.getShort(position);
		position += 2;
		shot.getShort(position);
		position += 2;
		// This is a signed short. A negative count makes the HashMap constructors below throw
		// IllegalArgumentException, and a count of zero gives empty maps.
		int gateCount = shot.getShort(position);
		position += 2;

		characterizer.peakGateCharacteristicsMap = new HashMap<>(gateCount);
		characterizer.signalGateCharacteristicsMap = new HashMap<>(gateCount);
		characterizer.gateAddressMap = new HashMap<>(gateCount);
		
		int peakGateCount = 0;
		int signalGateCount = 0;
		int compressedGateCount = 0;
		for (int gateIndex = 0 ; gateIndex < gateCount ; gateIndex++) {
			// Gates lie back to back: each descriptor is parsed at the current cursor, and its
			// getGateSize advances the cursor to the next one. The descriptor instance itself is
			// the key for its offset, and the same instance is stored in the peak or signal map.
			IGateCharacteristics gateInfo = GateCharacterizerV11.characterizeGate(subBufferView(shot, position));
			characterizer.gateAddressMap.put(gateInfo, position - begin);
			position += gateInfo.getGateSize();
			
			// A gate of any other type still advances the cursor and gets an offset, but it is in
			// neither lookup map. A repeated peak id replaces the earlier entry in the peak map.
			if (gateInfo.getGateType() == IGateCharacteristics.EnumGateType.PEAK) {
				characterizer.peakGateCharacteristicsMap.put(gateInfo.getGateId(), gateInfo);
			}
			if (gateInfo.getGateType() == IGateCharacteristics.EnumGateType.SIGNAL) {
				// One id may occur at several compression factors, for example (3, 1) and (3, 4),
				// and each gets its own entry.
				characterizer.signalGateCharacteristicsMap.put(new MapKey2<Integer, Integer>(gateInfo.getGateId(), gateInfo.getCompressionFactor()), gateInfo);
			}
		}
		
		// saturation data
		if (saturationEnabled) {
			// channel
			characterizer.channelSaturationDataAddress = position - begin;
			// 8 bytes are two 32-bit words, one bit per channel, for the 64 channels reported by
			// getChannelCount.
			characterizer.channelSaturationDataSize = 8;
			position += characterizer.channelSaturationDataSize;
			
			// sample
			characterizer.sampleSaturationDataAddress = position - begin;
			// This is the ceiling of sampleCount / 16 words of 2 bytes each: 100 samples give 6 +
			// 1 = 7 words, so 14 bytes; 96 samples give 12 bytes; 0 samples give 0.
			characterizer.sampleSaturationDataSize = (characterizer.sampleCount / 16 + (characterizer.sampleCount % 16 == 0 ? 0 : 1)) * 2;
			position += characterizer.sampleSaturationDataSize;
		}
		
		// shot statistics
		characterizer.shotStatisticsDataAddress = position - begin;
		// The statistics word is read only as a bounds check; extractShotDuration and
		// extractShotHVStatus decode it.
		shot.getShort(position);
		characterizer.shotStatisticsDataSize = 2;
		position += characterizer.shotStatisticsDataSize;
		
		// This is the total bytes from the start of the shot to the end of the statistics word.
		characterizer.shotSize = position - begin;
		return characterizer;
	}
	
	// private constructor
	private GateShotCharacterizerV11() {
	}
	
	/* * * * *
	 * MEMBERS
	 */
	// shot index
	private int shotIndex;
	
	// shot size
	private int shotSize;
	
	// gates data
	private HashMap<Integer, IGateCharacteristics> peakGateCharacteristicsMap;
	/**
	 * Keys are (gate id, compression factor).
	 */
	private HashMap<MapKey2<Integer, Integer>, IGateCharacteristics> signalGateCharacteristicsMap;
	/**
	 * Values are the offsets of each gate's descriptor from the start of the shot.
	 */
	private HashMap<IGateCharacteristics, Integer> gateAddressMap;
	
	// gain data
	private int gainAddress;
	private int gainSize;
	
	// sample count
	private int sampleCount;
	
	// shot statistics
	private int shotStatisticsDataAddress;
	private int shotStatisticsDataSize;
	/**
	 * When saturationEnabled is false, these saturation addresses and sizes stay 0.
	 */
	private int channelSaturationDataAddress;
	private int channelSaturationDataSize;
	private int sampleSaturationDataAddress;
	private int sampleSaturationDataSize;
	
	/* * * * *
	 * IShotCharacteristics OVERRIDE
	 */
	@Override
	public int getShotIndex() {
		return shotIndex;
	}
	
	@Override
	public int getSampleCount() {
		return sampleCount;
	}
	
	@Override
	public int getShotSize() {
		return shotSize;
	}
	
	@Override
	public boolean hasGainInfo() {
		return true;
	}
	
	@Override
	public int getGainDataAddress() {
		return gainAddress;
	}
	
	@Override
	public int getGainDataSize() {
		return gainSize;
	}
	
	@Override
	public IShotCharacteristics.EnumShotType getShotType() {
		return IShotCharacteristics.EnumShotType.GATE;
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
	
	/* * * * *
	 * IGateShotCharacteristics OVERRIDE
	 */
	@Override
	public Set<Integer> getGateIds() {
		// This builds a new union of the peak ids and the first key of each signal key, and wraps
		// it read-only.
		Set<Integer> gateIds = new HashSet<>();
		gateIds.addAll(peakGateCharacteristicsMap.keySet());
		gateIds.addAll(MapKey2.buildKey1Set(signalGateCharacteristicsMap.keySet()));
		return Collections.unmodifiableSet(gateIds);
	}
	
	@Override
	public Set<Integer> getPeakGateIds() {
		// This returns the map's live key set rather than a copy.
		return peakGateCharacteristicsMap.keySet();
	}
	
	@Override
	public Set<Integer> getSignalGateIds() {
		return MapKey2.buildKey1Set(signalGateCharacteristicsMap.keySet());
	}
	
	@Override
	public SortedSet<Integer> getGateCompressionFactors(int gateId) {
		// The TreeSet orders the factors ascending.
		return new TreeSet<Integer>(MapKey2.buildKey21Set(gateId, signalGateCharacteristicsMap.keySet()));
	}
	
	@Override
	public int getGateLength(int gateId) {
		// A peak gate's length is returned as is. Otherwise the signal gate with the smallest
		// factor is used, scaled by that factor: for factors {2, 4} and length 50 at factor 2, the
		// result is 100. An id found in neither map throws UnsupportedOperationException.
		IGateCharacteristics peakGateInfo = peakGateCharacteristicsMap.get(gateId);
		if (peakGateInfo != null) {
			return peakGateInfo.getLength();
		}
		
		Set<Integer> compressionFactors = MapKey2.buildKey21Set(gateId, signalGateCharacteristicsMap.keySet());
		if (!compressionFactors.isEmpty()) {
			int minCompressionFactor = Integer.MAX_VALUE;
			for (int compressionFactor : compressionFactors) {
				if(compressionFactor <= minCompressionFactor) {
					minCompressionFactor = compressionFactor;
				}
			}
			
			IGateCharacteristics singalGateInfo = signalGateCharacteristicsMap.get(new MapKey2<Integer, Integer>(gateId,minCompressionFactor));
			
			return minCompressionFactor * singalGateInfo.getLength();
		}
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getCompressedGateLength(int gateId, int compressionFactor) {
		IGateCharacteristics compressedGateInfo = signalGateCharacteristicsMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
		// An unknown (id, factor) pair makes get return null, and the call then throws
		// NullPointerException.
		return compressedGateInfo.getLength();
	}
	
	@Override
	public boolean isGateSynchronized(int gateId) {
		// The peak gate is checked first. Otherwise the result comes from whichever factor the
		// set's iterator yields first. An unknown id gives false instead of throwing.
		IGateCharacteristics peakGateInfo = peakGateCharacteristicsMap.get(gateId);
		if (peakGateInfo != null) {
			return peakGateInfo.isSynchronized();
		}
		Set<Integer> compressionFactors = MapKey2.buildKey21Set(gateId, signalGateCharacteristicsMap.keySet());
		if(!compressionFactors.isEmpty()){
			int compressionFactor = compressionFactors.iterator().next();
			IGateCharacteristics singalGateInfo =signalGateCharacteristicsMap.get(new MapKey2<Integer, Integer>(gateId,compressionFactor));
			return singalGateInfo.isSynchronized();
		}
		return false;
	}
	
	@Override
	public int getPeakGateAddress(int gateId) {
		// For an unknown id, both lookups return null, and unboxing the Integer throws
		// NullPointerException.
		return gateAddressMap.get(peakGateCharacteristicsMap.get(gateId));
	}
	
	@Override
	public int getPeakGateSize(int gateId) {
		return peakGateCharacteristicsMap.get(gateId).getGateSize();
	}
	
	@Override
	public int getPeakGateDataAddress(int gateId) {
		IGateCharacteristics peakGateInfo = peakGateCharacteristicsMap.get(gateId);
		// The data address within the shot is the gate's own offset plus the data offset inside
		// the gate.
		return gateAddressMap.get(peakGateInfo) + peakGateInfo.getDataAddress();
	}
	
	@Override
	public int getPeakGateDataSize(int gateId) {
		return peakGateCharacteristicsMap.get(gateId).getDataSize();
	}
	
	@Override
	public int getSignalGateAddress(int gateId, int compressionFactor) {
		// This uses the same two-step lookup as the peak version, keyed by (id, factor).
		return gateAddressMap.get(signalGateCharacteristicsMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor)));
	}
	
	@Override
	public int getSignalGateSize(int gateId, int compressionFactor) {
		return signalGateCharacteristicsMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor)).getGateSize();
	}
	
	@Override
	public int getSignalGateDataAddress(int gateId, int compressionFactor) {
		IGateCharacteristics signalGateInfo = signalGateCharacteristicsMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
		return gateAddressMap.get(signalGateInfo) + signalGateInfo.getDataAddress();
	}
	
	@Override
	public int getSignalGateDataSize(int gateId, int compressionFactor) {
		return signalGateCharacteristicsMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor)).getDataSize();
	}
	
	@Override
	public boolean hasChannelSaturationData() {
		// This reports true even when the shot was parsed without saturation data; in that case
		// the addresses and sizes below are 0.
		return true;
	}
	
	@Override
	public int getChannelSaturationDataAddress() {
		return channelSaturationDataAddress;
	}
	
	@Override
	public int getChannelSaturationDataSize() {
		return channelSaturationDataSize;
	}
	
	@Override
	public boolean hasSampleSaturationData() {
		return true;
	}
	
	@Override
	public int getSampleSaturationDataAddress() {
		return sampleSaturationDataAddress;
	}
	
	@Override
	public int getSampleSaturationDataSize() {
		return sampleSaturationDataSize;
	}
	
	@Override
	public boolean hasShotStatistics() {
		return true;
	}
	
	@Override
	public int getShotStatisticsDataAddress() {
		return shotStatisticsDataAddress;
	}
	
	@Override
	public int getShotStatisticsDataSize() {
		return shotStatisticsDataSize;
	}
	
	@Override
	public int getChannelCount(int gateId) {
		// The result is 64 for every gateId, which matches the two 32-bit words of channel
		// saturation.
		return 64;
	}
	
	/* * * * *
	 * IGateShotCharacteristics OVERRIDE
	 */
	@Override
	public float extractGainAna(ByteBuffer gainData) {
		// Gains are stored as ints in hundredths, at offsets 0, 4 and 8 of the gain block; for
		// example, 1250 becomes 12.5.
		return gainData.getInt(0) / 100f;
	}
	
	@Override
	public float extractGainNum1(ByteBuffer gainData) {
		return gainData.getInt(4) / 100f;
	}
	
	@Override
	public float extractGainNum2(ByteBuffer gainData) {
		return gainData.getInt(8) / 100f;
	}
	
	@Override
	public int extractSignalGateStart(int gateId, int compressionFactor, ByteBuffer signalData) {
		// Signal decoding is handed to the gate descriptor registered for (id, factor).
		return signalGateCharacteristicsMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor)).extractSignalGateStart(signalData);
	}
	
	@Override
	public float extractSignalValue(int gateId, int compressionFactor, ByteBuffer signalData, int sampleIndex) {
		return signalGateCharacteristicsMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor)).extractSignalValue(signalData, sampleIndex);
	}
	
	@Override
	public int extractPeakGateStart(int gateId, ByteBuffer peakData) {
		// Peak decoding is handed to the peak gate's descriptor; an unknown id throws
		// NullPointerException.
		return peakGateCharacteristicsMap.get(gateId).extractPeakGateStart(peakData);
	}
	
	@Override
	public float extractPeakValue(int gateId, ByteBuffer peakData) {
		return peakGateCharacteristicsMap.get(gateId).extractPeakValue(peakData);
	}
	
	@Override
	public int extractPeakSampleIndex(int gateId, ByteBuffer peakData) {
		return peakGateCharacteristicsMap.get(gateId).extractPeakSampleIndex(peakData);
	}
	
	@Override
	public boolean extractPeakValidity(int gateId, ByteBuffer peakData) {
		return peakGateCharacteristicsMap.get(gateId).extractPeakValidity(peakData);
	}
	
	@Override
	public boolean extractPeakNotDetected(int gateId, ByteBuffer peakData) {
		return peakGateCharacteristicsMap.get(gateId).extractPeakNotDetected(peakData);
	}
	
	@Override
	public boolean extractPeakSynchroLoss(int gateId, ByteBuffer peakData) {
		return peakGateCharacteristicsMap.get(gateId).extractPeakSynchroLost(peakData);
	}
	
	@Override
	public boolean extractChannelSaturation(int dataId, ByteBuffer channelSaturationdataBuffer, int channelIndex) {
		// Channels 0-31 are in the word at byte 0 and channels 32-63 in the word at byte 4, with
		// bit channelIndex % 32. For example, channel 33 reads the word at byte 4, bit 1. For
		// channel 31 the flag is negative, but the equality test still holds.
		int saturation = channelSaturationdataBuffer.getInt(channelIndex > 31 ? 4 : 0);
		int flag = 1 << channelIndex % 32;
		return (saturation & flag) == flag;
	}
	
	@Override
	public boolean extractSampleSaturation(int dataId, ByteBuffer sampleSaturationDataBuffer, int sampleIndex) {
		// one 2-byte word holds the flags of 16 samples
		short saturation = sampleSaturationDataBuffer.getShort(sampleIndex / 16 * 2);
		// For example, sample 20 reads the word at byte 2, bit 4. For sample 15 the flag is
		// 0x8000, and the sign-extended short still matches it under &.
		int flag = 1 << sampleIndex % 16;
		return (saturation & flag) == flag;
	}
	
	@Override
	public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
		// The low 15 bits are divided by 1,000,000, so 1000 gives 0.001. The short cast changes
		// nothing because the value is at most 0x7FFF.
		return (short)(shotStatisticsBuffer.getShort(0) & 0x7FFF) / 1000000f;
	}
	
	@Override
	public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
		// The top bit of the same statistics word is the HV status flag.
		return (shotStatisticsBuffer.getShort(0) & 0x8000) == 0x8000;
	}
	
}
