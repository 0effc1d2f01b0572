/*
 * Parses a max slot, an int count followed by that many entries of max count, salvo index, gate id
 * and max data, and lets callers look each entry up by salvo and gate. Parsing uses absolute
 * reads, so the buffer position is left unchanged, and it fills parallel arrays in entry order.
 * The per-salvo maps turn a (salvo, gate) pair into that entry index for every getter. Addresses
 * are byte offsets from the buffer position at parse time.
 */
package fr.m2m.hal.access.frame.v7;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MaxSlotCharacterizerV7 extends ACharacterizer implements IMaxSlotCharacteristics {

	/**
	 * Size of cscanIndexMap; a salvo index read from the slot outside 0 to 7 makes parsing throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int SALVO_MAX_COUNT = 8;

	public static IMaxSlotCharacteristics characterizeMaxSlot(ByteBuffer maxSlot) {
		MaxSlotCharacterizerV7 c = new MaxSlotCharacterizerV7();
		int b = maxSlot.position();
		int p = maxSlot.position();

		int cscanCount = maxSlot.getInt(p); p+=4;
		// Every salvo starts with an immutable empty map, so getGateIds returns an empty set for
		// salvos absent from the slot. The first gate seen for a salvo swaps in a HashMap, because
		// the empty map rejects put.
		Arrays.fill(c.cscanIndexMap, Collections.emptyMap());
		c.maxCount = new int[cscanCount];
		c.maxAddress = new int[cscanCount];
		c.maxSize = new int[cscanCount];
		c.maxDataAddress = new int[cscanCount];
		c.maxDataSize = new int[cscanCount];

		for (int sci = 0; sci<cscanCount;sci++) {
			int maxReference = p;
			/* maxCount */ short mc = maxSlot.getShort(p); p+=2;
			/* salvoIndex */ short si = maxSlot.getShort(p); p+=2;
			/* gateId */ short gi = maxSlot.getShort(p); p+=2;
			if (c.cscanIndexMap[si].isEmpty()) {
				c.cscanIndexMap[si] = new HashMap<>();
			}
			// A repeated gate id within one salvo overwrites the earlier entry index.
			c.cscanIndexMap[si].put((int) gi, sci);
			c.maxCount[sci] = mc;
			c.maxDataAddress[sci] = p-b; /* relative address of maxData */
			c.maxDataSize[sci] = mc * 2* 2; /* each max is a value and a sample index, 2 bytes each */
			p += c.maxDataSize[sci];
			c.maxAddress[sci] = maxReference-b; /* relative address of max slot */
			// Example: an entry at offset 4 with maxCount 3 gives maxAddress 4, maxDataAddress 10,
			// maxDataSize 12 and maxSize 18, and the next entry starts at 22.
			c.maxSize[sci] = p - maxReference; /* size of max slot */

		}
		return c;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/* gate id to cscan index, per salvo index */
	private final Map<Integer,Integer> cscanIndexMap[];
	private int maxCount[];
	private int maxAddress[];
	private int maxSize[];
	private int maxDataAddress[];
	private int maxDataSize[];

	@SuppressWarnings("unchecked")
	public MaxSlotCharacterizerV7() {
		cscanIndexMap = new Map[SALVO_MAX_COUNT];
	}

	@Override
	public Set<Integer> getGateIds(int salvoIndex) {
		return cscanIndexMap[salvoIndex].keySet();
	}

	@Override
	public int getMaxCount(int salvoIndex, int gateId) {
		// Unboxing throws NullPointerException when the gate id is not in that salvo; the other
		// getters share this lookup.
		int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxCount[cscanIndex];
	}

	@Override
	public int getMaxAddress(int salvoIndex, int gateId) {
		int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxAddress[cscanIndex];
	}

	@Override
	public int getMaxSize(int salvoIndex, int gateId) {
		int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxSize[cscanIndex];
	}

	@Override
	public int getMaxDataAddress(int salvoIndex, int gateId) {
		int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxDataAddress[cscanIndex];
	}

	@Override
	public int getMaxDataSize(int salvoIndex, int gateId) {
		int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxDataSize[cscanIndex];
	}

	@Override
	public float extractMaxValue(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
		// Absolute read that ignores the buffer position: max i occupies bytes 4i to 4i+3, with
		// its value first as a signed short.
		return maxData.getShort(2*maxIndex*2);
	}

	@Override
	public int extractMaxSampleIndex(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
		// The sample index is the second short of the pair, read unsigned so the reserved codes
		// 0xFFFF and 0xFFFE compare as positive ints.
		return maxData.getShort((2*maxIndex+1)*2)&0xFFFF;
	}

	@Override
	public boolean extractMaxValidity(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
		int i = extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex);
		// Both reserved codes make a max invalid; 0xFFFF is the code extractMaxNotDetected reports
		// and 0xFFFE the one extractMaxSynchroLoss reports.
		if ((i==0xFFFF) || (i==0xFFFE)) return false;
		else return true;
	}

	@Override
	public boolean extractMaxNotDetected(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
		int i = extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex);
		if ((i==0xFFFF) ) return true;
		else return false;
	}

	@Override
	public boolean extractMaxSynchroLoss(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
		int i = extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex);
		if ((i==0xFFFE) ) return true;
		else return false;
	}


}
