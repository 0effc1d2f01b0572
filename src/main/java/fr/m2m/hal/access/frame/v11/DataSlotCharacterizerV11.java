/*
 * Parses a V11 data slot: a header with the shot count and a salvo table, then a saturation flag,
 * then every shot back to back, each handed to ShotCharacterizerV11. Shots are kept in one flat
 * array, and each salvo is a contiguous range of it given by its first index and count. The
 * (salvo, shot) accessors map onto that array.
 */
package fr.m2m.hal.access.frame.v11;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class DataSlotCharacterizerV11 extends ADataSlotCharacterizer implements IDataSlotCharacteristics {

    private int salvoCount;

    private int[]                               firstShotIndex;
    private int[]                               shotCount;
    private int[]                               shotAddress;
    private IShotCharacteristics[]              shotInfo;

    private short                               saturation;

    /**
     * Create an instance of {@link IDataSlotCharacteristics} associated with provided data slot.
     * 
     * @param dataSlot Data slot byte data.
     * @return Data slot characteristics
     */
    public static IDataSlotCharacteristics characterizeDataSlot(ByteBuffer dataSlot) {
        DataSlotCharacterizerV11 characterizer = new DataSlotCharacterizerV11();
        final int begin = dataSlot.position();
        int readIndex = begin;

        // Header: the shot count as a short, then the number of salvo slots reserved and the
        // number in use, each a signed byte.
        final int totalShotCount = (int)dataSlot.getShort(readIndex);
        readIndex += SHORT_SIZE;
        final int salvoAvailable = (int)dataSlot.get(readIndex);
        readIndex++;
        final int salvoCount = (int)dataSlot.get(readIndex);
        readIndex++;

        if (totalShotCount < 0 || salvoCount < 0 || salvoCount > salvoAvailable) {
            throw new IllegalArgumentException();
        }

        characterizer.firstShotIndex = new int[salvoCount];
        characterizer.shotCount = new int[salvoCount];

        characterizer.shotAddress = new int[totalShotCount];
        characterizer.shotInfo = new IShotCharacteristics[totalShotCount];

        int shotIndex;
        int lastShotIndex = -1;
        // Each table entry is the exclusive end of its salvo's shot range; entries may not move
        // backwards or pass totalShotCount. Example: 10 shots with entries 4, 4, 10 give salvo 0
        // shots 0-3, salvo 1 none, and salvo 2 shots 4-9.
        for (int i = 0; i < salvoCount; i++) {
            characterizer.firstShotIndex[i] = lastShotIndex + 1;
            shotIndex = (int)dataSlot.getShort(readIndex + i * SHORT_SIZE);
            if (shotIndex < characterizer.firstShotIndex[i] || shotIndex > totalShotCount) {
                throw new IllegalArgumentException();
            }
            lastShotIndex = shotIndex - 1;
            characterizer.shotCount[i] =
                lastShotIndex - characterizer.firstShotIndex[i] + 1;
        }
        // the salvo table always reserves room for the maximum number of salvos
        readIndex += salvoAvailable * SHORT_SIZE;

        // A nonzero saturation value turns saturation handling on for every shot in the slot.
        characterizer.saturation = dataSlot.getShort(readIndex);
        readIndex += SHORT_SIZE;

        characterizer.salvoCount = salvoCount;
        // Every shot up to totalShotCount is parsed, whether or not a salvo covers it. Each shot's
        // size moves readIndex to the next one, and addresses are stored as offsets from the slot
        // start.
        for (int i = 0; i < totalShotCount; i++) {
            characterizer.shotAddress[i] = readIndex - begin;
            characterizer.shotInfo[i] =
                ShotCharacterizerV11.charaterizeShot(subBufferView(dataSlot, readIndex),
                    characterizer.saturation != 0);
            readIndex += characterizer.shotInfo[i].getShotSize();
        }

        return characterizer;
    }

    private DataSlotCharacterizerV11() {
        // empty constructor
    }

    /**
     * Instances are never reported empty, even with zero shots.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int getSalvoCount() {
        return this.salvoCount;
    }

    @Override
    public int getShotCount(int salvoIndex) {
        return this.shotCount[salvoIndex];
    }

    /**
     * shotIndex counts within the salvo and must be below getShotCount(salvoIndex); the flat index
     * is firstShotIndex plus shotIndex.
     */
    @Override
    public int getShotAddress(int salvoIndex, int shotIndex) {
        return this.shotAddress[this.firstShotIndex[salvoIndex] + shotIndex];
    }

    @Override
    public int getShotSize(int salvoIndex, int shotIndex) {
        return this.shotInfo[this.firstShotIndex[salvoIndex] + shotIndex].getShotSize();
    }

    @Override
    protected IShotCharacteristics getShotCharacteristics(int salvoIndex, int shotIndex) {
        return this.shotInfo[this.firstShotIndex[salvoIndex] + shotIndex];
    }

    /**
     * FMC data is not reported for any salvo in this format.
     */
    @Override
    public boolean hasFmcData(int salvoIndex) {
        return false;
    }

    @Override
    public boolean isSaturationEnabled(int salvoIndex, int shotIndex) {
        return (this.saturation == 1);
    }
}
