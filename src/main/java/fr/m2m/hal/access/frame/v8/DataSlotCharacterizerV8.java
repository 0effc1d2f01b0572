/*
 * Parses a data slot whose header gives the software shot count, the maximum and actual salvo
 * counts, a table of per-salvo shot end indices and a saturation flag, followed by the shot
 * records. The shot characteristics are parsed once per salvo, at its first shot. Every shot of
 * that salvo then reuses that size to find its address. The getters index these arrays by salvo,
 * and by shot within a salvo.
 */
package fr.m2m.hal.access.frame.v8;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Implementation of IDataSlotCharacteristics for Default frame format V8.
 */
public class DataSlotCharacterizerV8 extends ADataSlotCharacterizer implements
        IDataSlotCharacteristics {

    /**
     * All reads use absolute indices from the view's position, and the stored shot addresses are
     * offsets from that position.
     */
    public static IDataSlotCharacteristics characterizeDataSlot(
            ByteBuffer dataSlot) {
        DataSlotCharacterizerV8 characterizer = new DataSlotCharacterizerV8();

        int iBase = dataSlot.position();
        int i = iBase;
        int shotNumberSoftware = dataSlot.getShort(i);
        i += 2; // number of software shots
        int salvoNumberMax = dataSlot.get(i);
        i += 1; // max number of salvo
        int salvoNumber = dataSlot.get(i);
        i += 1; // number of salvo

        characterizer.firstShotIndex = new int[salvoNumber];
        characterizer.shotCount = new int[salvoNumber];
        characterizer.shotAddress = new int[shotNumberSoftware];
        characterizer.shotInfo = new IShotCharacteristics[salvoNumber];

        int shotIndexLast = -1;
        // Each table entry is the exclusive end index of a salvo's shots, counted over all salvos.
        // For example, entries 3 and 5 give salvo 0 shots 0–2 (count 3) and salvo 1 shots 3–4
        // (count 2).
        for (int salvoIndex = 0; salvoIndex < salvoNumber; salvoIndex++) {
            characterizer.firstShotIndex[salvoIndex] = shotIndexLast + 1;
            shotIndexLast = dataSlot.getShort(i + salvoIndex * 2) - 1;
            characterizer.shotCount[salvoIndex] = shotIndexLast
                    - characterizer.firstShotIndex[salvoIndex] + 1;
        }
        // The table reserves room for salvoNumberMax entries, so the cursor skips the full table
        // even when fewer salvos are in use.
        i += salvoNumberMax * 2;
        characterizer.saturation = dataSlot.getShort(i);
        i += 2; // Saturation

        characterizer.salvoCount = salvoNumber;
        for (int salvoIndex = 0; salvoIndex < salvoNumber; salvoIndex++) {
            // Characteristics parsed at the salvo's first shot stand for all of its shots, and a
            // nonzero saturation short is passed on as a flag.
            characterizer.shotInfo[salvoIndex] = ShotCharacterizerV8
                    .charaterizeShot(subBufferView(dataSlot, i),
                            characterizer.saturation != 0);
            for (int shotIndex = characterizer.firstShotIndex[salvoIndex]; shotIndex < characterizer.firstShotIndex[salvoIndex]
                    + characterizer.shotCount[salvoIndex]; shotIndex++) {
                characterizer.shotAddress[shotIndex] = i - iBase;
                // Each shot advances the cursor by the salvo's shot size, so every shot of a salvo
                // is assumed to have the same length.
                i += characterizer.shotInfo[salvoIndex].getShotSize();
            }
        }
        return characterizer;
    }

    private DataSlotCharacterizerV8() {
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
        // shotIndex counts within the salvo and is shifted by the salvo's first global index.
        return shotAddress[firstShotIndex[salvoIndex] + shotIndex];
    }

    @Override
    public int getShotSize(int salvoIndex, int shotIndex) {
        // The size is the same for every shot of a salvo, so shotIndex plays no part.
        return shotInfo[salvoIndex].getShotSize();
    }

    @Override
    protected IShotCharacteristics getShotCharacteristics(int salvoIndex,
            int shotIndex) {
        return shotInfo[salvoIndex];
    }

    @Override
    public boolean hasFmcData(int salvoIndex) {
        return false;
    }

    @Override
    public boolean isSaturationEnabled(int salvoIndex, int shotIndex) {
        // Returns true only when the saturation short equals 1, with the same answer for every
        // salvo and shot.
        return saturation == 1;
    }
}
