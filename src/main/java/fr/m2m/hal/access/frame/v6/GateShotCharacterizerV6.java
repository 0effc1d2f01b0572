/*
 * Measures the layout of one gate-type shot record in a ByteBuffer, starting at the buffer's
 * current position and using only absolute reads, so the buffer position is left unchanged.
 * characterizeShot walks the gate blocks once. For each gate id it records the length and synchro
 * word, and for each block its offset from the shot start and its byte size, filed as a peak block
 * or a signal block by its compression factor. The getters then answer from these tables alone.
 * The extract methods decode fields from buffers whose index 0 must be the start of the data found
 * at one of those addresses.
 */
package fr.m2m.hal.access.frame.v6;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class GateShotCharacterizerV6 extends ACharacterizer implements IGateShotCharacteristics
{
	private int shotIndex;
	private int shotSize;
	
	/**
	 * Maps a gate id to the gate's position in the block sequence, used to index length and
	 * synchro; the peak and signal maps instead map an id to its rank among peak blocks or among
	 * signal blocks.
	 */
	private HashMap<Integer, Integer> gateIndexMap;
	private HashMap<Integer, Integer> peakGateIndexMap;
	private HashMap<Integer, Integer> signalGateIndexMap;
	
	private int sampleCount;
	
	/**
	 * Only the first block with a given id writes here, so slots of gates whose id repeats an
	 * earlier one keep Integer.MIN_VALUE.
	 */
	private int[] length;	
	private int[] synchro;
	
	/**
	 * Indexed by peak rank, not gate index, so entries past the last peak block stay
	 * Integer.MIN_VALUE; the signal arrays follow the same rule by signal rank.
	 */
	private int[] peakGateAddress;	
	private int[] peakGateSize;
	
	private int[] signalGateAddress;	
	private int[] signalGateSize;
	
	private int channelSaturationDataAddress;
	private int channelSaturationDataSize;
	
	private int sampleSaturationDataAddress;
	private int sampleSaturationDataSize;
	
	/**
	 * Reads the fixed shot header (index, unsigned sample count, type, two unused words, gate
	 * count), then one block per gate, then optionally 8 bytes of channel saturation and the
	 * packed sample saturation words; every address is relative to the shot start and shotSize is
	 * the total bytes consumed.
	 */
	public static IShotCharacteristics characterizeShot(ByteBuffer shot, boolean saturationEnabled)
	{
		GateShotCharacterizerV6 caracterizer = new GateShotCharacterizerV6();
		
		int position = shot.position();
		int begin = position;
		
		caracterizer.shotIndex = shot.getShort(position); position += 2;
		// Masked so the count is read as unsigned, up to 65535 samples; the shot index above stays
		// signed.
		caracterizer.sampleCount = shot.getShort(position) & 0xFFFF; position += 2;
		
		int type = shot.getShort(position); position += 2;
		// Only type 0 is accepted here; any other type throws IllegalStateException.
		if(type != 0)
		{
			throw new IllegalStateException();
		}
		
		shot.getShort(position); position += 2;
		shot.getShort(position); position += 2;
		int gateCount = shot.getShort(position); position += 2;
		
		caracterizer.gateIndexMap = new HashMap<Integer, Integer>(gateCount);
		caracterizer.peakGateIndexMap = new HashMap<Integer,Integer>(gateCount);
		caracterizer.signalGateIndexMap = new HashMap<Integer,Integer>(gateCount);
		
		caracterizer.length = new int[gateCount];
		Arrays.fill(caracterizer.length, Integer.MIN_VALUE);
		caracterizer.synchro = new int[gateCount];
		
		caracterizer.peakGateAddress = new int[gateCount];
		Arrays.fill(caracterizer.peakGateAddress, Integer.MIN_VALUE);
		caracterizer.peakGateSize = new int[gateCount];
		Arrays.fill(caracterizer.peakGateSize, Integer.MIN_VALUE);
		
		caracterizer.signalGateAddress = new int[gateCount];
		Arrays.fill(caracterizer.signalGateAddress, Integer.MIN_VALUE);
		caracterizer.signalGateSize = new int[gateCount];
		Arrays.fill(caracterizer.signalGateSize, Integer.MIN_VALUE);
		
		int peakGateIndex = 0;
		int signalGateIndex = 0;
		
		for(int gateIndex = 0;gateIndex < gateCount; ++gateIndex)
		{
			// Block start, kept to compute both the shot-relative address and the block size once
			// position has moved past the block.
			int ref = position;
			
			// Each block opens with four header words: an unused word, the gate id, the
			// compression factor and the synchro word; the data follows at ref + 8.
			shot.getShort(position); position += 2;
			
			int idSoft = shot.getShort(position); position += 2;
			int compressionFactor = shot.getShort(position); position += 2;
			int synchro = shot.getShort(position); position += 2;
			
			// The gate length is the second word of the data, read at position + 2 without
			// advancing, because the data is skipped as a whole below.
			int length = shot.getShort(position + 2) & 0xFFFF;			
			
			// If an id repeats, only the first block sets the gate index, length and synchro,
			// while the peak or signal map below is overwritten and so points at the last block
			// with that id.
			if(!caracterizer.gateIndexMap.containsKey(idSoft))
			{
				caracterizer.gateIndexMap.put(idSoft, gateIndex);
				
				caracterizer.length[gateIndex] = length;
				caracterizer.synchro[gateIndex] = synchro;
			}	
			
			// A zero compression factor marks a peak block with four data words, making it 16
			// bytes with its header.
			if(compressionFactor == 0)
			{
				position += 4 * 2;
				caracterizer.peakGateIndexMap.put(idSoft, peakGateIndex);
				
				caracterizer.peakGateAddress[peakGateIndex] = ref - begin;
				caracterizer.peakGateSize[peakGateIndex] = position - ref;
				peakGateIndex++;
			}
			else
			{
				// A signal block carries three leading words plus one word per sample; a length of
				// 10 gives (3 + 10) * 2 = 26 data bytes and a 34-byte block.
				position += (3 + length) * 2;
				caracterizer.signalGateIndexMap.put(idSoft, signalGateIndex);
				
				caracterizer.signalGateAddress[signalGateIndex] = ref - begin;
				caracterizer.signalGateSize[signalGateIndex] = position - ref;
				signalGateIndex++;
			}
		}
		
		if(saturationEnabled)
		{
			caracterizer.channelSaturationDataAddress = position - begin;
			caracterizer.channelSaturationDataSize = 8;
			position += caracterizer.channelSaturationDataSize;
			
			caracterizer.sampleSaturationDataAddress = position - begin;
			// One 16-bit word per started group of 16 samples: 40 samples give 40 / 16 = 2 plus 1
			// for the remainder of 8, so 3 words and 6 bytes.
			caracterizer.sampleSaturationDataSize = (caracterizer.sampleCount / 16 + (caracterizer.sampleCount % 16 == 0 ? 0 : 1)) * 2;
			position += caracterizer.sampleSaturationDataSize;
		}
				
		caracterizer.shotSize = position - begin;
		
		return caracterizer;
	}
	
	private GateShotCharacterizerV6()
	{
	}

	@Override
	public int getShotIndex()
	{
		return shotIndex;
	}
	
	@Override
	public int getShotSize()
	{
		return shotSize;
	}
	
	@Override
	public int getSampleCount()
	{
		return sampleCount;
	}

	@Override
	public boolean hasGainInfo()
	{
		return false;
	}

	@Override
	public int getGainDataAddress()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getGainDataSize()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IShotCharacteristics.EnumShotType getShotType()
	{
		return IShotCharacteristics.EnumShotType.GATE;
	}

	@Override
	public IGateShotCharacteristics getGateShotCharacteristics()
	{
		return this;
	}

	@Override
	public ITfmShotCharacteristics getTfmShotCharacteristics()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IAtfmShotCharacteristics getAtfmShotCharcteristics()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IFmcShotCharacteristics getFmcShotCharacteristics()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Integer> getGateIds()
	{
		return Collections.unmodifiableSet(gateIndexMap.keySet());
	}

	@Override
	public Set<Integer> getPeakGateIds()
	{
		return Collections.unmodifiableSet(peakGateIndexMap.keySet());
	}

	@Override
	public Set<Integer> getSignalGateIds()
	{
		return Collections.unmodifiableSet(signalGateIndexMap.keySet());
	}

	@Override
	public SortedSet<Integer> getGateCompressionFactors(int gateId)
	{
		// Only factor 1 is reported, as a fresh set on each call, and the compressed-length and
		// signal address and size getters accept only that factor.
		return new TreeSet<>(Collections.singleton(1));
	}

	@Override
	public int getGateLength(int gateId)
	{
		// An id absent from the map unboxes null and throws NullPointerException; the same holds
		// for the other id lookups.
		int gateIndex = gateIndexMap.get(gateId);
		return length[gateIndex];
	}

	@Override
	public int getCompressedGateLength(int gateId, int compressionFactor)
	{
		if(compressionFactor == 1)
		{
			return getGateLength(gateId);
		}
		
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isGateSynchronized(int gateId)
	{
		int gateIndex = gateIndexMap.get(gateId);
		return synchro[gateIndex] != 0;
	}

	@Override
	public int getPeakGateAddress(int gateId)
	{
		int peakGateIndex = peakGateIndexMap.get(gateId);
		return peakGateAddress[peakGateIndex];
	}

	@Override
	public int getPeakGateSize(int gateId)
	{
		int peakGateIndex = peakGateIndexMap.get(gateId);
		return peakGateSize[peakGateIndex];
	}

	@Override
	public int getPeakGateDataAddress(int gateId)
	{
		// The peak data starts after the four-word block header and is always four words, matching
		// the 16-byte block size set during parsing.
		return getPeakGateAddress(gateId) + 8;
	}

	@Override
	public int getPeakGateDataSize(int gateId)
	{
		return 8;
	}

	@Override
	public int getSignalGateAddress(int gateId, int compressionFactor)
	{
		if(compressionFactor == 1)
		{
			int signalGateIndex = signalGateIndexMap.get(gateId);
			return signalGateAddress[signalGateIndex];
		}
		
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSignalGateSize(int gateId, int compressionFactor)
	{
		if(compressionFactor == 1)
		{
			int signalGateIndex = signalGateIndexMap.get(gateId);
			return signalGateSize[signalGateIndex];
		}
		
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSignalGateDataAddress(int gateId, int compressionFactor)
	{
		return getSignalGateAddress(gateId, compressionFactor) + 8;
	}

	@Override
	public int getSignalGateDataSize(int gateId, int compressionFactor)
	{
		// Recomputed from the gate length rather than stored; it equals the signal block size
		// minus its 8 header bytes.
		return (3 + getCompressedGateLength(gateId, compressionFactor)) * 2;
	}

	@Override
	public boolean hasChannelSaturationData()
	{
		return true;
	}

	@Override
	public int getChannelSaturationDataAddress()
	{
		return channelSaturationDataAddress;
	}

	@Override
	public int getChannelSaturationDataSize()
	{
		return channelSaturationDataSize;
	}

	@Override
	public boolean hasSampleSaturationData()
	{
		return true;
	}

	@Override
	public int getSampleSaturationDataAddress()
	{
		return sampleSaturationDataAddress;
	}

	@Override
	public int getSampleSaturationDataSize()
	{
		return sampleSaturationDataSize;
	}

	@Override
	public boolean hasShotStatistics()
	{
		return false;
	}

	@Override
	public int getShotStatisticsDataAddress()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getShotStatisticsDataSize()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getChannelCount(int gateId) 
	{	
		// Fixed at 64, the number of bits in the two 32-bit channel saturation words.
		return 64;
	}
	
	@Override
	public float extractGainAna(ByteBuffer gainData)
	{		
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGainNum1(ByteBuffer gainData)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGainNum2(ByteBuffer gainData)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractSignalGateStart(int gateId, int compressionFactor, ByteBuffer signalData)
	{
		// Expects a buffer whose index 0 is the signal data start given by
		// getSignalGateDataAddress; word 0 is the unsigned start and samples begin at word 3.
		return signalData.getShort(0) & 0xFFFF;
	}

	@Override
	public float extractSignalValue(int gateId, int compressionFactor, ByteBuffer signalData, int sampleIndex)
	{
		// Sample i sits at word 3 + i, so sample 0 is at byte 6; the value is read as a signed
		// short.
		return signalData.getShort((3 + sampleIndex) * 2);
	}

	@Override
	public int extractPeakGateStart(int gateId, ByteBuffer peakData)
	{
		// Peak data words: 0 is the unsigned start, 2 the sample index of the peak and 3 the
		// signed peak value; word 1 is not read here.
		return peakData.getShort(0) & 0xFFFF;
	}

	@Override
	public float extractPeakValue(int gateId, ByteBuffer peakData)
	{
		return peakData.getShort(6);
	}

	@Override
	public int extractPeakSampleIndex(int gateId, ByteBuffer peakData)
	{
		return peakData.getShort(4) & 0xFFFF;
	}

	@Override
	public boolean extractPeakValidity(int gateId, ByteBuffer peakData)
	{
		int maxSampleIndex = extractPeakSampleIndex(gateId, peakData);
		// The sample index doubles as a status: 0xFFFF means no peak was detected and 0xFFFE a
		// synchro loss, so any other value is a valid index.
		return maxSampleIndex != 0xFFFF && maxSampleIndex != 0xFFFE;
	}

	@Override
	public boolean extractPeakNotDetected(int gateId, ByteBuffer peakData)
	{
		return extractPeakSampleIndex(gateId, peakData) ==  0xFFFF;
	}

	@Override
	public boolean extractPeakSynchroLoss(int gateId, ByteBuffer peakData)
	{
		return extractPeakSampleIndex(gateId, peakData) ==  0xFFFE;
	}

	@Override
	public boolean extractChannelSaturation(int dataId, ByteBuffer channelSaturationdataBuffer, int channelIndex)
	{
		// Channels 0 to 31 are in the int at byte 0 and 32 to 63 in the int at byte 4; channel 33
		// tests bit 33 % 32 = 1 of the second int.
		int saturation = channelSaturationdataBuffer.getInt(channelIndex > 31 ? 4 : 0);
		int flag = 1 << (channelIndex % 32);
		return (saturation & flag) == flag;
	}

	@Override
	public boolean extractSampleSaturation(int dataId, ByteBuffer sampleSaturationDataBuffer, int sampleIndex)
	{
		// one 16-bit word per 16 samples
		short saturation = sampleSaturationDataBuffer.getShort((sampleIndex / 16) * 2);
		// Sample 37 reads the word at byte (37 / 16) * 2 = 4 and tests bit 37 % 16 = 5.
		int flag = 1 << (sampleIndex % 16);
		return (saturation & flag) == flag;
	}

	@Override
	public float extractShotDuration(ByteBuffer shotStatisticsBuffer)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer)
	{
		throw new UnsupportedOperationException();
	}
}
