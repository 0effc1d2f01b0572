/*
 * Maps one data slot: a header with the shot count, a salvo table and a saturation word, followed
 * by shots packed end to end. characterizeDataSlot turns the salvo table into a first-shot index
 * and a shot count per salvo. It then characterizes each shot in order, using each shot's size to
 * find where the next begins. The getters address a shot by salvo and index within that salvo, and
 * map it onto one flat array.
 */
package fr.m2m.hal.access.frame.v12.dataSlotCharacterizerV12;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class DataSlotCharacterizerV12 extends ADataSlotCharacterizer implements IDataSlotCharacteristics {

	public static IDataSlotCharacteristics characterizeDataSlot(ByteBuffer dataSlot) {
		DataSlotCharacterizerV12 characterizer = new DataSlotCharacterizerV12();
		int position = dataSlot.position();
		final int begin = position;

		int shotCount = dataSlot.getShort(position);
		position += 2;

		int maxSalvoCount = dataSlot.get(position);
		position += 1;

		int salvoCount = dataSlot.get(position);
		position += 1;

		characterizer.firstShotIndex = new int[salvoCount];
		characterizer.shotCount = new int[salvoCount];
		characterizer.shotAddress = new int[shotCount];
		characterizer.shotInfo = new IShotCharacteristics[shotCount];

		int lastShotIndex = -1;
		for (int salvoIndex = 0; salvoIndex < salvoCount; salvoIndex++) {
			characterizer.firstShotIndex[salvoIndex] = lastShotIndex + 1;
			// Each table entry is the exclusive end index of its salvo. Entries 3 and 5 give salvo
			// 0 shots 0 to 2 (count 3) and salvo 1 shots 3 to 4 (count 2).
			lastShotIndex = dataSlot.getShort(position + salvoIndex * 2) - 1;
			characterizer.shotCount[salvoIndex] = lastShotIndex - characterizer.firstShotIndex[salvoIndex] + 1;
		}

		// The table reserves maxSalvoCount slots even when fewer are used, so all of them are
		// skipped.
		position += 2 * maxSalvoCount;

		characterizer.saturation = dataSlot.getShort(position);
		position += 2;

		characterizer.salvoCount = salvoCount;

		for (int shotIndex = 0; shotIndex < shotCount; shotIndex++) {
			// Shot offsets are relative to the start of the slot.
			characterizer.shotAddress[shotIndex] = position - begin;
			characterizer.shotInfo[shotIndex] = ShotCharacterizerV12.charaterizeShot(subBufferView(dataSlot, position),
					characterizer.saturation != 0);
			// Shots have no stored offsets; each one begins where the previous one ended, so one
			// wrong size shifts every later shot.
			position += characterizer.shotInfo[shotIndex].getShotSize();
		}

		return characterizer;
	}

	private int salvoCount;
	private int[] firstShotIndex;
	private int[] shotCount;
	private int[] shotAddress;

	private IShotCharacteristics[] shotInfo;

	private short saturation;

	private DataSlotCharacterizerV12() {
	}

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
		// Flat index = first shot of the salvo + index within it, so in the example above salvo 1,
		// shot 1 maps to shot 4.
		return shotAddress[firstShotIndex[salvoIndex] + shotIndex];
	}

	@Override
	public int getShotSize(int salvoIndex, int shotIndex) {
		return shotInfo[firstShotIndex[salvoIndex] + shotIndex].getShotSize();
	}

	@Override
	protected IShotCharacteristics getShotCharacteristics(int salvoIndex, int shotIndex) {
		return shotInfo[firstShotIndex[salvoIndex] + shotIndex];
	}

	@Override
	public boolean hasFmcData(int salvoIndex) {
		return false;
	}

	@Override
	public boolean isSaturationEnabled(int salvoIndex, int shotIndex) {
		// Returns true only for exactly 1, and gives the same answer for every shot, while the
		// walk above passes true to each shot for any nonzero value.
		return saturation == 0x01;
	}
}
