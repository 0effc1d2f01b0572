/*
 * Parses a data slot that groups shots into at most 16 salvos and records where each shot starts.
 * The slot begins with a total shot count, then 16 words that each give the last shot index of a
 * salvo, then a saturation word; the shots follow in order. One shot description is parsed per
 * salvo, from its first shot. Its size is used to step through that salvo's shots, so the shots in
 * a salvo are taken to share one layout.
 */
package fr.m2m.hal.access.frame.v6;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Implementation by HV 06.xx of {@link IDataSlotCharacteristics}.
 */
public class DataSlotCharacterizerV6 extends ADataSlotCharacterizer implements IDataSlotCharacteristics {

	private static final int SALVO_MAX_COUNT = 16;

	/**
	 * Analyze the given data slot buffer and return its characteristics.
	 * @param dataSlot buffer view of the data slot begining with its first byte.
	 * @return {@link IDataSlotCharacteristics} computed.
	 */
	public static IDataSlotCharacteristics caracteriseDataSlot(ByteBuffer dataSlot) {
		DataSlotCharacterizerV6 caracterizer = new DataSlotCharacterizerV6();

		int position = dataSlot.position();
		int begin = position;

		int shotCount = dataSlot.getShort(position); position += Short.BYTES;

		caracterizer.firstShotIndex = new int[SALVO_MAX_COUNT];
		caracterizer.shotCount = new int[SALVO_MAX_COUNT];
		caracterizer.shotAddress = new int[shotCount];

		// Negative means no empty salvo has been found yet. Example with 10 shots and last indices
		// 3, 9, 9: salvo 0 covers shots 0 to 3, salvo 1 covers 4 to 9, and salvo 2 gets a count of
		// 0, so salvoCount becomes 2.
		int salvoCount = Integer.MIN_VALUE;
		int lastShotIndex = -1;
		// All 16 words are always read, so the saturation word sits after them even when fewer
		// salvos are used.
		for(int salvoIndex = 0; salvoIndex < SALVO_MAX_COUNT; ++salvoIndex) {
			caracterizer.firstShotIndex[salvoIndex] = lastShotIndex + 1;

			lastShotIndex = dataSlot.getShort(position); position += Short.BYTES;

			caracterizer.shotCount[salvoIndex] = lastShotIndex - caracterizer.firstShotIndex[salvoIndex] + 1;

			// Clamps a salvo that claims shots past the total: with 10 shots, a salvo starting at
			// 4 whose last index is 12 keeps 6 shots.
			if(caracterizer.firstShotIndex[salvoIndex] + caracterizer.shotCount[salvoIndex] > shotCount) {
				caracterizer.shotCount[salvoIndex] = shotCount - caracterizer.firstShotIndex[salvoIndex];
			}

            if (salvoCount < 0 && caracterizer.shotCount[salvoIndex] <= 0) {
                salvoCount = salvoIndex;
            }
		}

		if(salvoCount < 0) {
			salvoCount = SALVO_MAX_COUNT;
		}

		caracterizer.salvoCount = salvoCount;

		caracterizer.saturation = dataSlot.getShort(position); position += Short.BYTES;

		caracterizer.shotInfo = new IShotCharacteristics[salvoCount];

		for(int salvoIndex = 0; salvoIndex < salvoCount; ++salvoIndex) {
			caracterizer.shotInfo[salvoIndex] = ShotCharacterizerV6.charaterizeShot(
			        subBufferView(dataSlot, position),
                    caracterizer.saturation != 0);

			for(int shotIndex = caracterizer.firstShotIndex[salvoIndex];
					shotIndex < caracterizer.firstShotIndex[salvoIndex] + caracterizer.shotCount[salvoIndex];
					++shotIndex) {
				// Addresses are relative to the slot's first byte and spaced by the salvo's shot
				// size.
				caracterizer.shotAddress[shotIndex] = position - begin;
				position += caracterizer.shotInfo[salvoIndex].getShotSize();
			}
		}

		return caracterizer;
	}

	
	private DataSlotCharacterizerV6() {
	}

	private int salvoCount;
	private int[] firstShotIndex;
	private int[] shotCount;
	private int[] shotAddress;
	private IShotCharacteristics[] shotInfo;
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
		// Converts a shot index within the salvo into the slot-wide index used by shotAddress.
		return shotAddress[firstShotIndex[salvoIndex] + shotIndex];
	}

	@Override
	public int getShotSize(int salvoIndex, int shotIndex) {
		// All shots of a salvo share the size of its one parsed description, so shotIndex is not
		// used.
		return shotInfo[salvoIndex].getShotSize();
	}

	@Override
	public boolean hasFmcData(int salvoIndex) {
		return false;
	}

    @Override
    protected IShotCharacteristics getShotCharacteristics(int salvoIndex, int shotIndex) {
        return shotInfo[salvoIndex];
    }

    @Override
	public boolean isSaturationEnabled(int salvoIndex, int shotIndex) {
		// True only when the word equals 1, whatever the indexes.
		return saturation == 1;
	}
}
