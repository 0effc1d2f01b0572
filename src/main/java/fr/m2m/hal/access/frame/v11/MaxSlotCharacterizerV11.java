/*
 * Parses a MAX slot: a 4-byte cscan count followed by that many records. Each record has a 6-byte
 * descriptor (max count, salvo index, gate id) and then maxCount pairs of 2-byte value and 2-byte
 * sample index. Records are indexed by (salvo index, gate id) into parallel arrays of offsets and
 * sizes relative to the slot start. The extract methods decode pair i at byte 4 * i of a data
 * buffer the caller supplies.
 */
package fr.m2m.hal.access.frame.v11;

import fr.cea.impact.core.MapKey2;
import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link IMaxSlotCharacteristics} implementation.
 */
public class MaxSlotCharacterizerV11 extends ACharacterizer implements IMaxSlotCharacteristics {
	
	/* * * * *
	 * FACTORY
	 */
	/**
	 * Builds the characterizer based on the specified buffer.
	 * @param maxSlot The buffer containing the MAX slot data.
	 * @return A characterizer for this max slot characteristics.
	 */
	public static IMaxSlotCharacteristics characterizeMaxSlot(ByteBuffer maxSlot) {
		MaxSlotCharacterizerV11 characterizer = new MaxSlotCharacterizerV11();
		
		int position = maxSlot.position();
		int begin = position;
		
		// cscan count
		int cscanCount = maxSlot.getInt(position);
		position += 4;
		// each cscan holds at least its 6-byte descriptor
		if (cscanCount < 0 || cscanCount > (maxSlot.limit() - position) / 6) {
			// For example, 100 bytes left after the count allow at most 16 cscans. A larger or
			// negative count throws here, before the arrays are allocated.
			throw new IllegalStateException();
		}
		// The map and the arrays are sized by the validated count and are indexed by the cscan's
		// order in the slot.
		characterizer.cscanIndexMap = new HashMap<>(cscanCount);
		characterizer.maxCount = new int[cscanCount];
		characterizer.maxAddress = new int[cscanCount];
		characterizer.maxSize = new int[cscanCount];
		characterizer.maxDataAddress = new int[cscanCount];
		characterizer.maxDataSize = new int[cscanCount];
		
		// for every cscan
		for(int cscanIndex = 0 ; cscanIndex < cscanCount ; cscanIndex++) {
			// max salvo data
			int ref = position;
			int maxCount = maxSlot.getShort(position);
			position += 2;
			int salvoIndex = maxSlot.getShort(position);
			position += 2;
			int gateId = maxSlot.getShort(position);
			position += 2;
			
			// A repeated (salvo, gate) pair overwrites the index, so lookups find the later cscan
			// while the earlier one stays in the arrays.
			MapKey2<Integer, Integer> key = new MapKey2<Integer, Integer>(salvoIndex, gateId);
			characterizer.cscanIndexMap.put(key, cscanIndex);
			characterizer.maxCount[cscanIndex] = maxCount;
			
			// each max is a value and a sample index, both on 2 bytes
			characterizer.maxDataAddress[cscanIndex] = position - begin;
			// For example, maxCount 5 gives 5 * 2 * 2 = 20 data bytes, and the record size below
			// is 6 + 20 = 26.
			characterizer.maxDataSize[cscanIndex] = maxCount * 2 * 2;
			position += characterizer.maxDataSize[cscanIndex];
			
			// maxAddress points at the record's descriptor, whereas maxDataAddress points just
			// past it.
			characterizer.maxAddress[cscanIndex] = ref - begin;
			characterizer.maxSize[cscanIndex] = position - ref;
		}
		
		return characterizer;
	}
	
	@Override
	public boolean isEmpty() {
		// This is false even when the slot holds zero cscans.
		return false;
	}
	
	/* * * * *
	 * MEMBERS
	 */
	private Map<MapKey2<Integer, Integer>,Integer> cscanIndexMap;
	private int[] maxCount;
	private int[] maxAddress;
	private int[] maxSize;
	private int[] maxDataAddress;
	private int[] maxDataSize;
	
	/* * * * *
	 * IMaxSlotCharacteristics OVERRIDE
	 */

	@Override
	public Set<Integer> getGateIds(int salvoIndex) {
		return MapKey2.buildKey21Set(salvoIndex, cscanIndexMap.keySet());
	}
	
	@Override
	public int getMaxCount(int salvoIndex , int gateId) {
		MapKey2<Integer,Integer> key = new MapKey2<Integer, Integer>(salvoIndex, gateId);
		// For an unknown pair, get returns null, and unboxing it throws NullPointerException.
		int cscanIndex=cscanIndexMap.get(key);
		
		return  maxCount[cscanIndex];
	}
	
	@Override
	public int getMaxAddress(int salvoIndex , int gateId) {
		MapKey2<Integer,Integer> key = new MapKey2<Integer, Integer>(salvoIndex, gateId);
		int cscanIndex=cscanIndexMap.get(key);
		
		return  maxAddress[cscanIndex];
	}
	
	@Override
	public int getMaxSize(int salvoIndex , int gateId) {
		MapKey2<Integer,Integer> key = new MapKey2<Integer, Integer>(salvoIndex, gateId);
		int cscanIndex=cscanIndexMap.get(key);
		
		return  maxSize[cscanIndex];
	}
	
	@Override
	public int getMaxDataAddress(int salvoIndex , int gateId) {
		MapKey2<Integer,Integer> key = new MapKey2<Integer, Integer>(salvoIndex, gateId);
		int cscanIndex=cscanIndexMap.get(key);
		
		return  maxDataAddress[cscanIndex];
	}
	
	@Override
	public int getMaxDataSize(int salvoIndex , int gateId) {
		MapKey2<Integer,Integer> key = new MapKey2<Integer, Integer>(salvoIndex, gateId);
		int cscanIndex=cscanIndexMap.get(key);
		
		return  maxDataSize[cscanIndex];
	}
	
	@Override
	public float extractMaxValue(int salvoIndex , int gateId, ByteBuffer maxData, int maxIndex) {
		
		// The value of pair i is at byte 4 * i, for example byte 12 for index 3, and it is read as
		// a signed short.
		return maxData.getShort(2 * maxIndex * 2);
	}
	
	@Override
	public int extractMaxSampleIndex(int salvoIndex , int gateId, ByteBuffer maxData, int maxIndex) {
		
		// The sample index is at byte 4 * i + 2 and is masked to unsigned, so 0xFFFF stays 65535.
		return maxData.getShort((2 * maxIndex + 1) * 2) & 0xFFFF;
	}
	
	@Override
	public boolean extractMaxValidity(int salvoIndex , int gateId, ByteBuffer maxData, int maxIndex) {
		
		int maxSampleIndex = extractMaxSampleIndex(salvoIndex , gateId, maxData, maxIndex);
		// 0xFFFF means not detected and 0xFFFE means synchro lost, as the two methods below test;
		// every other sample index counts as valid.
		return maxSampleIndex != 0xFFFF && maxSampleIndex != 0xFFFE;
	}
	
	@Override
	public boolean extractMaxNotDetected(int salvoIndex , int gateId, ByteBuffer maxData, int maxIndex) {
		
		return extractMaxSampleIndex(salvoIndex , gateId, maxData, maxIndex) == 0xFFFF;
	}
	
	@Override
	public boolean extractMaxSynchroLoss(int salvoIndex , int gateId, ByteBuffer maxData, int maxIndex) {
		
		return extractMaxSampleIndex(salvoIndex , gateId, maxData, maxIndex) == 0xFFFE;
	}

}
