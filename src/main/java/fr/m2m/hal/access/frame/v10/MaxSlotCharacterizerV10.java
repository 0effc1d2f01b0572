/*
 * Parses a max slot: a count of C-scan entries, each a 6-byte descriptor (max count, salvo index,
 * gate id) followed by its max data, indexed by salvo and gate. Parallel arrays hold each entry's
 * count, offsets and sizes, and the getters reach an entry's position through cscanIndexMap before
 * reading the arrays. The extractors decode 4-byte max records from a buffer that starts at an
 * entry's data.
 */
package fr.m2m.hal.access.frame.v10;

import fr.cea.impact.core.MapKey2;
import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MaxSlotCharacterizerV10 extends ACharacterizer implements
		IMaxSlotCharacteristics {
	
	/**
	 * Reads from maxSlot.position() with absolute gets, so the position is unchanged; every stored
	 * offset is relative to that start.
	 */
	public static IMaxSlotCharacteristics characterizeMaxSlot(ByteBuffer maxSlot) {
		MaxSlotCharacterizerV10 characterizer = new MaxSlotCharacterizerV10();

		int begin = maxSlot.position();
		int address = begin;

		int cscanCount = maxSlot.getInt(address);
        address += 4;

        // each cscan entry holds at least its 6-byte descriptor
        if (cscanCount < 0 || cscanCount > (maxSlot.limit() - address) / 6) {
            throw new IllegalStateException();
        }
        
        characterizer.cscanIndexMap = new HashMap<>(cscanCount);

        characterizer.maxCount = new int[cscanCount];
        characterizer.maxAddress = new int[cscanCount];
        characterizer.maxSize = new int[cscanCount];
        characterizer.maxDataAddress = new int[cscanCount];
        characterizer.maxDataSize = new int[cscanCount];
        
		for (int cscanIndex = 0; cscanIndex < cscanCount; cscanIndex++) {
			
			int ref = address;
			
			int maxCount = maxSlot.getShort(address);
			address += 2;
			int salvoIndex = maxSlot.getShort(address);
			address += 2;
			int gateId = maxSlot.getShort(address);
			address += 2;
            
            MapKey2<Integer, Integer> key = new MapKey2<>(salvoIndex, gateId);
            
            // A repeated (salvo, gate) pair points the map at the later entry; the earlier entry's
            // array slots remain but can no longer be reached through the getters.
            characterizer.cscanIndexMap.put(key, cscanIndex);
            characterizer.maxCount[cscanIndex] = maxCount;
            characterizer.maxDataAddress[cscanIndex] = address - begin;
            // Each max is two 2-byte values, the value and then the sample index, so 10 maxima
            // take 40 bytes, and the whole entry with its descriptor takes 46.
            characterizer.maxDataSize[cscanIndex] = maxCount * 2 * 2;
            
            address += characterizer.maxDataSize[cscanIndex];
            // maxAddress and maxSize cover descriptor plus data, while maxDataAddress and
            // maxDataSize cover the data alone.
            characterizer.maxAddress[cscanIndex] = ref - begin;
            characterizer.maxSize[cscanIndex] = address - ref;           

		}

		return characterizer;
	}

    /**
     * Maps (salvo index, gate id) to the entry's position in the arrays below.
     */
    private Map<MapKey2<Integer, Integer>, Integer> cscanIndexMap;
    private int[] maxCount;
    private int[] maxAddress;
    private int[] maxSize;
    private int[] maxDataAddress;
    private int[] maxDataSize;

    /**
     * Returns false even for a slot that declared zero entries.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public Set<Integer> getGateIds(int salvoIndex) {
        return MapKey2.buildKey21Set(salvoIndex, cscanIndexMap.keySet());
    }

    /**
     * A pair missing from the map makes get return null, and unboxing it to int throws
     * NullPointerException; the other getters behave the same way.
     */
    @Override
    public int getMaxCount(int salvoIndex, int gateId) {
        MapKey2<Integer, Integer> key = new MapKey2<>(salvoIndex, gateId);
        int cscanIndex = cscanIndexMap.get(key);
        return maxCount[cscanIndex];

    }

    @Override
    public int getMaxAddress(int salvoIndex, int gateId) {
        MapKey2<Integer, Integer> key = new MapKey2<>(salvoIndex, gateId);
        int cscanIndex = cscanIndexMap.get(key);
        return maxAddress[cscanIndex];
    }

    @Override
    public int getMaxSize(int salvoIndex, int gateId) {
        MapKey2<Integer, Integer> key = new MapKey2<>(salvoIndex, gateId);
        int cscanIndex = cscanIndexMap.get(key);
        return maxSize[cscanIndex];
    }

    @Override
    public int getMaxDataAddress(int salvoIndex, int gateId) {
        MapKey2<Integer, Integer> key = new MapKey2<>(salvoIndex, gateId);
        int cscanIndex = cscanIndexMap.get(key);
        return maxDataAddress[cscanIndex];
    }

    @Override
    public int getMaxDataSize(int salvoIndex, int gateId) {
        MapKey2<Integer, Integer> key = new MapKey2<>(salvoIndex, gateId);
        int cscanIndex = cscanIndexMap.get(key);
        return maxDataSize[cscanIndex];
    }

    @Override
    public float extractMaxValue(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
        // Max i's value is the signed short at byte 4 * i, and its sample index is the unsigned
        // short at 4 * i + 2, so max 3 sits at bytes 12 and 14.
        return maxData.getShort(2 * maxIndex * 2) ;
    }

    @Override
    public int extractMaxSampleIndex(int salvoIndex, int gateId, ByteBuffer maxData,
                                     int maxIndex) {
        return maxData.getShort((2 * maxIndex + 1) * 2) & 0xFFFF;
    }

    @Override
    public boolean extractMaxValidity(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
        int maxSampleIndex = extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex);
        // Sample index 0xFFFF is the case extractMaxNotDetected reports and 0xFFFE the case
        // extractMaxSynchroLoss reports; any other index counts as valid.
        return (maxSampleIndex != 0xffff && maxSampleIndex != 0xfffe);
    }

    @Override
    public boolean extractMaxNotDetected(int salvoIndex, int gateId, ByteBuffer maxData,
                                         int maxIndex) {
        return extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex) == 0xffff;
    }

    @Override
    public boolean extractMaxSynchroLoss(int salvoIndex, int gateId, ByteBuffer maxData,
                                         int maxIndex) {
        return extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex) == 0xfffe;
    }
}
