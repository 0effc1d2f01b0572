/*
 * Parses a block of per-gate maxima records and answers lookups by salvo index and gate id. The
 * factory walks the buffer once with absolute reads, leaving its position unchanged. It stores
 * each record's count, offsets and sizes in parallel arrays indexed by record order, and keeps a
 * per-salvo map from gate id to that index. Getters resolve salvo and gate through the map, and
 * the extract methods decode one maximum from a buffer that starts at a record's data section.
 */
package fr.m2m.hal.access.frame.v9;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MaxSlotCharacterizerV9 extends ACharacterizer implements IMaxSlotCharacteristics {

	private static final int SHORT_SIZE = 2;
	private static final int INT_SIZE = 4;

	private static final int SALVO_MAX_COUNT = 8;

	/**
	 * Holds one gate-id-to-record-index map per salvo slot, 0 to 7. The generic array is created
	 * raw, so its element type is unchecked.
	 */
	private final Map<Integer, Integer>[] cscanIndexMap = new Map[SALVO_MAX_COUNT];
	private int[] maxCount;
	private int[] maxAddress;
	private int[] maxSize;
	private int[] maxDataAddress;
	private int[] maxDataSize;

	public static IMaxSlotCharacteristics characterizeMaxSlot(final ByteBuffer maxSlot) {
		MaxSlotCharacterizerV9 characterizer = new MaxSlotCharacterizerV9();
		int position = maxSlot.position();
		final int begin = position;
		final int cscanCount = maxSlot.getInt(position);
		position += INT_SIZE;
		// Each record needs at least a six-byte header, so a count larger than the remaining bytes
		// divided by six cannot fit and is rejected, as is a negative count.
		if (cscanCount < 0 || cscanCount > (maxSlot.limit() - position) / (3 * SHORT_SIZE)) {
			throw new IllegalStateException();
		}
		// Empty maps keep lookups on salvos with no records away from null slots.
		Arrays.fill(characterizer.cscanIndexMap, Collections.<Integer, Integer>emptyMap());
		characterizer.maxCount = new int[cscanCount];
		characterizer.maxAddress = new int[cscanCount];
		characterizer.maxSize = new int[cscanCount];
		characterizer.maxDataAddress = new int[cscanCount];
		characterizer.maxDataSize = new int[cscanCount];
		for (int cscanIndex = 0; cscanIndex < cscanCount; ++cscanIndex) {
			final int ref = position;
			final int maxCount = maxSlot.getShort(position);
			position += SHORT_SIZE;
			final int salvoIndex = maxSlot.getShort(position);
			position += SHORT_SIZE;
			if (salvoIndex < 0 || salvoIndex >= SALVO_MAX_COUNT) {
				throw new IllegalStateException();
			}
			final int gateId = maxSlot.getShort(position);
			position += SHORT_SIZE;
			// The shared empty map is immutable, so a salvo's first record swaps in a HashMap.
			// After the put below, the map is non-empty and is reused.
			if (characterizer.cscanIndexMap[salvoIndex].isEmpty()) {
				// l'objet Collections.emptyMap() peut être remplacer par un autre contenant
				characterizer.cscanIndexMap[salvoIndex] = new HashMap<Integer, Integer>();
			}
			// A repeated gate id within one salvo overwrites the earlier record index, so the last
			// record wins.
			characterizer.cscanIndexMap[salvoIndex].put(gateId, cscanIndex);
			characterizer.maxCount[cscanIndex] = maxCount;
			// Offsets are relative to the block start. For example, the first record starts at 4.
			// With a count of 3, its data address is 10, its data size is 3 × 2 × 2 = 12, its
			// total size is 18, and the next record begins at 22.
			characterizer.maxDataAddress[cscanIndex] = position - begin;
			characterizer.maxDataSize[cscanIndex] = maxCount * 2 * SHORT_SIZE;
			position += characterizer.maxDataSize[cscanIndex];
			characterizer.maxAddress[cscanIndex] = ref - begin;
			characterizer.maxSize[cscanIndex] = (position - ref);
		}
		return characterizer;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public Set<Integer> getGateIds(final int salvoIndex) {
		return cscanIndexMap[salvoIndex].keySet();
	}

	@Override
	public int getMaxCount(final int salvoIndex, final int gateId) {
		// A gate id absent from the salvo gives null here, and unboxing it throws
		// NullPointerException. The other lookup getters behave the same way.
		final Integer cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxCount[cscanIndex];
	}

	@Override
	public int getMaxAddress(final int salvoIndex, final int gateId) {
		final Integer cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxAddress[cscanIndex];
	}

	@Override
	public int getMaxSize(final int salvoIndex, final int gateId) {
		final Integer cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxSize[cscanIndex];
	}

	@Override
	public int getMaxDataAddress(final int salvoIndex, final int gateId) {
		final Integer cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxDataAddress[cscanIndex];
	}

	@Override
	public int getMaxDataSize(final int salvoIndex, final int gateId) {
		final Integer cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
		return maxDataSize[cscanIndex];
	}

	@Override
	public float extractMaxValue(final int salvoIndex, final int gateId, final ByteBuffer maxData, final int maxIndex) {
		// Each maximum takes four bytes: a signed short value at 4 × maxIndex, then the sample
		// index at 4 × maxIndex + 2, masked to 0 through 65535. Offsets are absolute from zero.
		return maxData.getShort(2 * maxIndex * SHORT_SIZE);
	}

	@Override
	public int extractMaxSampleIndex(final int salvoIndex, final int gateId, final ByteBuffer maxData, final int maxIndex) {
		return (maxData.getShort((2 * maxIndex + 1) * SHORT_SIZE) & 0x00000000FFFF);
	}

	@Override
	public boolean extractMaxValidity(final int salvoIndex, final int gateId, final ByteBuffer maxData, final int maxIndex) {
		final int maxSampleIndex = extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex);
		// 0xFFFF and 0xFFFE are the markers reported by extractMaxNotDetected and
		// extractMaxSynchroLoss. Any other sample index counts as valid.
		return (maxSampleIndex != 0xFFFF) && (maxSampleIndex != 0xFFFE);
	}

	@Override
	public boolean extractMaxNotDetected(final int salvoIndex, final int gateId, final ByteBuffer maxData,
			final int maxIndex) {
		return extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex) == 0xFFFF;
	}

	@Override
	public boolean extractMaxSynchroLoss(final int salvoIndex, final int gateId, final ByteBuffer maxData,
			final int maxIndex) {
		return extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex) == 0xFFFE;
	}

}
