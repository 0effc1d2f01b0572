/*
 * Parses a V10 data slot header, made of a total shot count, a salvo table and a saturation flag,
 * then characterizes every shot in sequence with ShotCharacterizerV10, recording each shot's
 * offset from the slot start. Shots live in flat arrays, and firstShotIndex maps a salvo plus a
 * salvo-relative shot index onto them.
 */
package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

/** 
* DataSlot Characterizer internal class using Frame V10 format.
*/
public class DataSlotCharacterizerV10 extends ADataSlotCharacterizer implements IDataSlotCharacteristics {

	public static IDataSlotCharacteristics characterizeDataSlot(final ByteBuffer dataSlot) {
		final DataSlotCharacterizerV10 characterizer = new DataSlotCharacterizerV10();

		int position = dataSlot.position();
		final int begin = position;

		final int totalShotCount = dataSlot.getShort(position);
		position += 2;

		final int salvoMaxCount = dataSlot.get(position);
		position += 1;

		final int salvoCount = dataSlot.get(position);
		position += 1;

		characterizer.firstShotIndex = new int[salvoCount];
		characterizer.shotCount = new int[salvoCount];
		characterizer.shotAddress = new int[totalShotCount];
		characterizer.shotInfo = new IShotCharacteristics[totalShotCount];

		{
			int lastShotIndex = -1;

			// Each table entry is the running shot total at the end of its salvo; for example,
			// entries 3 and 7 give salvo 0 shots 0 to 2 (count 3) and salvo 1 shots 3 to 6 (count
			// 4).
			for (int s = 0; s < salvoCount; s++) {
				characterizer.firstShotIndex[s] = lastShotIndex + 1;
				lastShotIndex = dataSlot.getShort(position + s * 2) - 1;
				characterizer.shotCount[s] = lastShotIndex
						- characterizer.firstShotIndex[s] + 1;
			}
		}
		// The table always reserves salvoMaxCount 2-byte slots, even when fewer salvos are used.
		position += salvoMaxCount * 2;

		characterizer.saturation = dataSlot.getShort(position);
		position += 2;

		characterizer.salvoCount = salvoCount;

		// Shots must be parsed in order, because each shot's start is only known after the
		// previous shot's size.
		for (int i = 0; i < totalShotCount; i++) {
			characterizer.shotAddress[i] = position - begin;
			characterizer.shotInfo[i] = ShotCharacterizerV10.charaterizeShot(subBufferView(dataSlot, position),
					characterizer.saturation != 0);
			position += characterizer.shotInfo[i].getShotSize();
		}

		return characterizer;
	}

	private int salvoCount;

	private int[] firstShotIndex;

	private int[] shotCount;

	private int[] shotAddress;

	private IShotCharacteristics[] shotInfo;

	private short saturation;

	private DataSlotCharacterizerV10() {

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
	public int getShotCount(final int salvoIndex) {
		return shotCount[salvoIndex];
	}

	@Override
	public int getShotAddress(final int salvoIndex, final int shotIndex) {
		// Maps the salvo-relative shot index to the flat index; for example, with the table above,
		// salvo 1 shot 2 is flat shot 5.
		return shotAddress[firstShotIndex[salvoIndex] + shotIndex];
	}

	@Override
	public int getShotSize(final int salvoIndex, final int shotIndex) {
		return shotInfo[firstShotIndex[salvoIndex] + shotIndex].getShotSize();
	}

	@Override
	protected IShotCharacteristics getShotCharacteristics(final int salvoIndex, final int shotIndex) {
		return shotInfo[firstShotIndex[salvoIndex] + shotIndex];
	}

	@Override
	public boolean hasFmcData(final int salvoIndex) {
		return false;
	}

	@Override
	public boolean isSaturationEnabled(final int salvoIndex, final int shotIndex) {
		// One header value governs every salvo and shot, and this is true only when it is exactly
		// 1.
		return saturation == 1;
	}
}
