/*
 * Parses a data slot header and its shots into per-salvo and per-shot tables. The factory reads
 * the shot capacity, the salvo capacity, the salvo count, one end-index short per salvo and a
 * saturation short. It then characterizes the first shot of each salvo and reuses that description
 * for every shot in the salvo, assigning consecutive offsets measured from the slot start.
 */
package fr.m2m.hal.access.frame.v9;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class DataSlotCharacterizerV9 extends ADataSlotCharacterizer implements IDataSlotCharacteristics {

    public static IDataSlotCharacteristics characterizeDataSlot(final ByteBuffer dataSlot) {
        final DataSlotCharacterizerV9 thisObject = new DataSlotCharacterizerV9();
        final int dataSlotAddress = dataSlot.position();
        int address = dataSlotAddress;
        final int maxShotCount = dataSlot.getShort(address);
        address += Short.SIZE / Byte.SIZE;
        final int maxSalvoCount = dataSlot.get(address);
        address += Byte.SIZE / Byte.SIZE;
        final int salvoCount = dataSlot.get(address);
        address += Byte.SIZE / Byte.SIZE;
        thisObject.firstShotIndex = new int[salvoCount];
        thisObject.shotCount = new int[salvoCount];
        thisObject.shotAddress = new int[maxShotCount];
        thisObject.shotInfo = new IShotCharacteristics[salvoCount];
        int lastShotIndex = -1;
        for (int i = 0; i < salvoCount; ++i) {
            thisObject.firstShotIndex[i] = lastShotIndex + 1;
            // Each short is the exclusive end of a salvo's run in the global shot numbering. Ends
            // 3 and 7 give salvo 0 shots 0 to 2 (count 3) and salvo 1 shots 3 to 6 (count 4).
            lastShotIndex = dataSlot.getShort(address + i * (Short.SIZE / Byte.SIZE)) - 1;
            thisObject.shotCount[i] = lastShotIndex - thisObject.firstShotIndex[i] + 1;
        }
        // The whole maxSalvoCount-wide table is skipped even when fewer salvos are used.
        address += maxSalvoCount * (Short.SIZE / Byte.SIZE);
        thisObject.saturation = dataSlot.getShort(address);
        address += Short.SIZE / Byte.SIZE;
        thisObject.salvoCount = salvoCount;
        for (int salvo = 0; salvo < salvoCount; ++salvo) {
            // Only the salvo's first shot is parsed. Any nonzero saturation short enables
            // saturation for that parse.
            thisObject.shotInfo[salvo] = ShotCharacterizerV9.charaterizeShot(subBufferView(dataSlot, address), thisObject.saturation != 0);
            for (int shot = thisObject.firstShotIndex[salvo]; shot < thisObject.firstShotIndex[salvo] + thisObject.shotCount[salvo]; ++shot) {
                // Offsets step by the first shot's size for every shot in the salvo. shotAddress
                // is indexed by global shot number and sized by maxShotCount.
                thisObject.shotAddress[shot] = address - dataSlotAddress;
                address += thisObject.shotInfo[salvo].getShotSize();
            }
        }
        return thisObject;
    }

    private int salvoCount;
    private int[] firstShotIndex;
    private int[] shotCount;
    private int[] shotAddress;
    private IShotCharacteristics[] shotInfo;
    private int saturation;

    private DataSlotCharacterizerV9() {
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int getSalvoCount() {
        return this.salvoCount;
    }

    @Override
    public int getShotCount(final int salvoIndex) {
        return this.shotCount[salvoIndex];
    }

    @Override
    public int getShotAddress(final int salvoIndex, final int shotIndex) {
        // Converts the shot index within a salvo to the global index by adding the salvo's first
        // global index.
        return this.shotAddress[this.firstShotIndex[salvoIndex] + shotIndex];
    }

    @Override
    public int getShotSize(final int salvoIndex, final int shotIndex) {
        // shotIndex is not used, since one description serves all shots of a salvo.
        return this.shotInfo[salvoIndex].getShotSize();
    }

    @Override
    protected IShotCharacteristics getShotCharacteristics(final int salvoIndex, final int shotIndex) {
        return this.shotInfo[salvoIndex];
    }

    @Override
    public boolean isSaturationEnabled(final int salvoIndex, final int shotIndex) {
        return this.saturation == 1;
    }

    @Override
    public boolean hasFmcData(final int salvoIndex) {
        return false;
    }

}
