/*
 * Parses a version 5 data slot: a 2-byte total shot count, 16 two-byte cumulative last-shot
 * indexes (one per possible salvo), a 2-byte saturation flag, then the shots of each salvo packed
 * together. Shots of one salvo share one characteristics object, built by ShotCharacterizerV5 from
 * the first shot's bytes, so every shot in a salvo has the same size. Per-salvo arrays of first
 * index and count map a salvo-local shot index to a global one, which in turn indexes the shot
 * address table.
 */
package fr.m2m.hal.access.frame.v5;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class DataSlotCharacterizerV5 extends ADataSlotCharacterizer implements IDataSlotCharacteristics {
	private static final int SHORT_SIZE = Short.BYTES;
	private static final int SALVO_MAX_COUNT = 16;

	public static IDataSlotCharacteristics characterizeDataSlot(ByteBuffer dataSlot) {
		DataSlotCharacterizerV5 characterizer = new DataSlotCharacterizerV5();
		final int begin = dataSlot.position();
		int dataSlotAddress = begin;
		final int shotCount = dataSlot.getShort(dataSlotAddress);
		dataSlotAddress += SHORT_SIZE;
		characterizer.firstShotIndex = new int[SALVO_MAX_COUNT];
		characterizer.shotCount = new int[SALVO_MAX_COUNT];
		characterizer.shotAddress = new int[shotCount];
		int salvoCount = Integer.MIN_VALUE;
		int lastShotIndex = -1;
		// All 16 entries are read even past the last used salvo. Example: entries 2, 5, 5 give
		// salvo 0 shots 0..2 (count 3), salvo 1 shots 3..5 (count 3) and salvo 2 count 0, so
		// salvoCount becomes 2.
		for (int salvoIndex = 0; salvoIndex < SALVO_MAX_COUNT; salvoIndex++) {
			characterizer.firstShotIndex[salvoIndex] = lastShotIndex + 1;
			lastShotIndex = dataSlot.getShort(dataSlotAddress);
			dataSlotAddress += SHORT_SIZE;
			characterizer.shotCount[salvoIndex] = lastShotIndex - characterizer.firstShotIndex[salvoIndex] + 1;
			// Only the first salvo with zero shots sets the count; once salvoCount is
			// non-negative, later empty salvos are ignored.
			if (salvoCount < 0 && characterizer.shotCount[salvoIndex] == 0) {
				salvoCount = salvoIndex;
			}
		}
		// When none of the 16 salvos is empty, all of them are in use.
		if (salvoCount < 0) {
			salvoCount = SALVO_MAX_COUNT;
		}
		characterizer.salvoCount = salvoCount;
		characterizer.saturation = dataSlot.getShort(dataSlotAddress);
		dataSlotAddress += SHORT_SIZE;
		characterizer.shotCharacteristics = new IShotCharacteristics[salvoCount];
		// Shot data starts 2 + 32 + 2 = 36 bytes after the slot start.
		for (int salvoIndex = 0; salvoIndex < salvoCount; salvoIndex++) {
			characterizer.shotCharacteristics[salvoIndex] = ShotCharacterizerV5.charaterizeShot(subBufferView(dataSlot, dataSlotAddress), characterizer.saturation != 0);
			for (int shotIndex = characterizer.firstShotIndex[salvoIndex]; shotIndex < characterizer.firstShotIndex[salvoIndex] + characterizer.shotCount[salvoIndex]; shotIndex++) {
				// Shot addresses are relative to the slot start. A global shot index at or beyond
				// the header's shot count overruns this array and throws.
				characterizer.shotAddress[shotIndex] = dataSlotAddress - begin;
				dataSlotAddress += characterizer.shotCharacteristics[salvoIndex].getShotSize();
			}
		}
		return characterizer;
	}
	
	private DataSlotCharacterizerV5() {}
	
	private int salvoCount;
	private int[] firstShotIndex;
	private int[] shotCount;
	private int[] shotAddress;
	private IShotCharacteristics[] shotCharacteristics;
	private int saturation;
	
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public int getSalvoCount() {
		return salvoCount;
	}

	@Override
	public int getShotCount(int salvoIndex) {
		return shotCount[salvoIndex];
	}

	@Override
	public int getShotAddress(int salvoIndex, int shotIndex) {
		// The salvo-local shotIndex becomes a global index by adding the salvo's first shot index.
		return shotAddress[firstShotIndex[salvoIndex] + shotIndex];
	}
	
	@Override
	public int getShotSize(int salvoIndex, int shotIndex) {
		// shotIndex is not needed here, since all shots of a salvo share one size.
		return shotCharacteristics[salvoIndex].getShotSize();
	}

	@Override
	protected IShotCharacteristics getShotCharacteristics(int salvoIndex, int shotIndex) {
		return shotCharacteristics[salvoIndex];
	}
	
	@Override
	public boolean hasFmcData(int salvoIndex) {
		return false;
	}

	@Override
	public boolean isSaturationEnabled(int salvoIndex, int shotIndex) {
		// it's the same saturation boolean for all shots
		return saturation == 1;
	}

}
