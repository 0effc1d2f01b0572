/*
 * Measures a max slot: a 32-bit record count followed by that many records, each holding three
 * 16-bit words (max count, salvo index, gate id) and then two words per max. characterizeMaxSlot
 * reads them once with absolute gets from the buffer's current position. It stores each record's
 * slot-relative offset and size by record index, and one map per salvo links a gate id to that
 * index. The getters resolve a salvo and gate id through these maps, and the extract methods
 * decode pairs from a buffer whose index 0 is the max data start.
 */
package fr.m2m.hal.access.frame.v6;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MaxSlotCharacterizerV6 extends ACharacterizer implements IMaxSlotCharacteristics
{
	private static final int SALVO_MAX_COUNT = 16;
	
	/**
	 * One map per salvo index 0 to 15; each entry starts as the shared immutable empty map and is
	 * replaced by a HashMap when that salvo gets its first record.
	 */
	private final Map<Integer, Integer>[] cscanIndexMap = new Map[SALVO_MAX_COUNT];
	
	private int[] maxCount;
	private int[] maxAddress;
	private int[] maxSize;
	private int[] maxDataAddress;
	private int[] maxDataSize;
	
	
	public static IMaxSlotCharacteristics characterizeMaxSlot(ByteBuffer maxSlot)
	{
		MaxSlotCharacterizerV6 characterizer = new MaxSlotCharacterizerV6();
		
		int position = maxSlot.position();
		int begin = position;
		
		int cscanCount = maxSlot.getInt(position); position += 4;
		// Each record takes at least 6 bytes, so a negative count, or one larger than the
		// remaining bytes divided by 6, cannot fit and throws IllegalStateException.
		if(cscanCount < 0 || cscanCount > (maxSlot.limit() - position) / 6)
		{
			throw new IllegalStateException();
		}
		
		Arrays.fill(characterizer.cscanIndexMap, Collections.emptyMap());
		
		characterizer.maxCount = new int[cscanCount]; 
		characterizer.maxAddress = new int[cscanCount]; 
		characterizer.maxSize = new int[cscanCount]; 
		characterizer.maxDataAddress = new int[cscanCount]; 
		characterizer.maxDataSize = new int[cscanCount]; 
		
		for(int cscanIndex = 0;cscanIndex < cscanCount; ++cscanIndex)
		{
			int ref = position;
			
			short maxCount = maxSlot.getShort(position); position += 2;
			short salvoIndex = maxSlot.getShort(position); position += 2;
			short gateId = maxSlot.getShort(position); position += 2;
			
			if(salvoIndex < 0 || salvoIndex >= SALVO_MAX_COUNT)
			{
				throw new IllegalStateException();
			}
			
			// The shared empty map cannot take entries, so it is swapped out first; a repeated
			// salvo and gate pair ends up pointing at the later record.
			if(characterizer.cscanIndexMap[salvoIndex].isEmpty())
			{
				characterizer.cscanIndexMap[salvoIndex] = new HashMap<>();
			}
			characterizer.cscanIndexMap[salvoIndex].put((int)gateId, cscanIndex);
			
			characterizer.maxCount[cscanIndex] = maxCount;
			
			characterizer.maxDataAddress[cscanIndex] = position - begin;
			// Two words of two bytes per max: a max count of 3 gives 12 data bytes and an 18-byte
			// record with its header.
			characterizer.maxDataSize[cscanIndex] = 2 * maxCount * 2;
			
			position += characterizer.maxDataSize[cscanIndex];
			
			characterizer.maxAddress[cscanIndex] = ref - begin;
			characterizer.maxSize[cscanIndex] = position - ref;
		}
		
		return characterizer;
	}
	
	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public Set<Integer> getGateIds(int salvoIndex)
	{
		// Returns the map's live key set, or an empty set for a salvo with no records; an index
		// outside 0 to 15 throws ArrayIndexOutOfBoundsException.
		return cscanIndexMap[salvoIndex].keySet();
	}

	@Override
	public int getMaxCount(int salvoIndex, int gateId)
	{
		int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxCount[cscanIndex];
	}

	@Override
	public int getMaxAddress(int salvoIndex, int gateId)
	{
		int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxAddress[cscanIndex]; 
	}

	@Override
	public int getMaxSize(int salvoIndex, int gateId)
	{
		int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxSize[cscanIndex];
	}

	@Override
	public int getMaxDataAddress(int salvoIndex, int gateId)
	{
		int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxDataAddress[cscanIndex];
	}

	@Override
	public int getMaxDataSize(int salvoIndex, int gateId)
	{
		int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxDataSize[cscanIndex];
	}

	@Override
	public float extractMaxValue(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex)
	{
		// Max i is the pair at words 2i and 2i + 1: the signed value, then the unsigned sample
		// index; max 2 reads bytes 8 and 10.
		return maxData.getShort(2 * maxIndex * 2);
	}

	@Override
	public int extractMaxSampleIndex(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex)
	{
		return maxData.getShort((2 * maxIndex + 1) * 2) & 0xFFFF;
	}

	@Override
	public boolean extractMaxValidity(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex)
	{
		int maxSampleIndex = extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex);
		// 0xFFFF marks a max not detected and 0xFFFE a synchro loss, so only other sample indexes
		// count as valid.
		return (maxSampleIndex != 0xFFFF && maxSampleIndex != 0xFFFE);
	}

	@Override
	public boolean extractMaxNotDetected(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex)
	{
		return extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex) == 0xFFFF;
	}

	@Override
	public boolean extractMaxSynchroLoss(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex)
	{
		return extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex) == 0xFFFE;
	}
}
