/*
 * Maps an FMC data slot, a header followed by a run of shots, to per-shot offsets and
 * characteristics that the getters then answer from. characterizeDataSlot reads the header with
 * absolute gets and hands each shot to FmcShotCharacterizerV12. It uses each returned shot size to
 * find where the next shot starts. The slot is treated as one salvo, so the shot getters ignore
 * the salvo index.
 */
package fr.m2m.hal.access.frame.v12.fmcDataSlotCharacterizerV12;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class DataSlotFMCCharacterizerV12 extends ADataSlotCharacterizer implements IDataSlotCharacteristics
{

    public static IDataSlotCharacteristics characterizeDataSlot(ByteBuffer dataSlot)
    {
        DataSlotFMCCharacterizerV12 characterizer = new DataSlotFMCCharacterizerV12();

        // Offsets are measured from the buffer's position on entry, so shot addresses are relative
        // to the slot start.
        int begin = dataSlot.position();
        int position = begin;

        int shotCount = dataSlot.getShort(position);
        position += 2;

        int salvoMaxCount = dataSlot.get(position);
        position += 1;

        @SuppressWarnings("unused")
        byte dataSlotType = dataSlot.get(position);
        position += 1;

        characterizer.shotCount = shotCount;
        // A negative shot count makes these allocations throw NegativeArraySizeException.
        characterizer.shotAddress = new int[shotCount];
        characterizer.shotInfo = new IShotCharacteristics[shotCount];

        // Skips two bytes per salvo entry; for example, a salvo max count of 3 skips 6 bytes,
        // which puts saturation at offset 10 and the first shot at offset 12.
        position += salvoMaxCount * 2;

        characterizer.saturation = dataSlot.getShort(position);
        position += 2;

        for (int shotIndex = 0; shotIndex < shotCount; shotIndex++)
        {
            // The shot parser reads from the buffer's current position, so the buffer is moved to
            // each shot's start before the call.
            dataSlot.position(position);
            characterizer.shotInfo[shotIndex] = FmcShotCharacterizerV12.characterizeShot(dataSlot);
            characterizer.shotAddress[shotIndex] = position - begin;
            position += characterizer.shotInfo[shotIndex].getShotSize();
        }

        return characterizer;
    }

    private int shotCount;
    private int[] shotAddress;
    private IShotCharacteristics[] shotInfo;

    private short saturation;

    private DataSlotFMCCharacterizerV12()
    {
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public int getSalvoCount()
    {
        return 1;
    }

    @Override
    public int getShotCount(int salvoIndex)
    {
        return shotCount;
    }

    @Override
    public int getShotAddress(int salvoIndex, int shotIndex)
    {
        return shotAddress[shotIndex];
    }

    @Override
    public int getShotSize(int salvoIndex, int shotIndex)
    {
        return shotInfo[shotIndex].getShotSize();
    }

    @Override
    protected IShotCharacteristics getShotCharacteristics(int salvoIndex, int shotIndex)
    {
        return shotInfo[shotIndex];
    }

    @Override

    public boolean hasFmcData(int salvoIndex)
    {
        // Only salvo 0 exists in this layout.
        return salvoIndex == 0;
    }

    @Override
    public boolean isSaturationEnabled(int salvoIndex, int shotIndex)
    {
        // Every shot index gets the same answer, from the one slot-wide flag, which must equal
        // exactly 1.
        return saturation == 1;
    }


}
