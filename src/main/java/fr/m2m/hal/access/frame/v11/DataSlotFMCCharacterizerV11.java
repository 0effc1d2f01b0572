package fr.m2m.hal.access.frame.v11;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Class used for characterizing a data slot(FMC element size not included) when frame V1 and V1.1 is used.
 *
 */
public class DataSlotFMCCharacterizerV11 extends ADataSlotCharacterizer implements IDataSlotCharacteristics
{
    /*
     * Shots count
     */
    private int shotCount;
    /*
     * Arrays of shot address in the slot
     */
    private int[] shotAddress;

    /*
     * Shot info
     */
    private IShotCharacteristics[] shotInfo;

    /*
     * HV Saturation?
     */
    private short saturation;

    /*
     * Factory
     */
    public static IDataSlotCharacteristics characterizeDataSlot( ByteBuffer dataSlot )
    {
        // Reads the slot layout with absolute gets from the buffer's current position. Only the
        // shot loop moves the position, and it is left at the start of the last shot.
        DataSlotFMCCharacterizerV11 characterizer = new DataSlotFMCCharacterizerV11();
        
        int absoluteOffset = dataSlot.position();
        int addressOffset = absoluteOffset;

        // Shot count
        characterizer.shotCount = dataSlot.getShort(absoluteOffset);
        // Shot count is a signed 16-bit value that sizes both arrays below, so a negative count
        // fails on allocation.
        absoluteOffset += 2;
        
        // Max salvo count
        int salvoMaxCount = dataSlot.get(absoluteOffset);
        absoluteOffset += 1;
        
        // Prf
        dataSlot.get(absoluteOffset);
        // The PRF byte is skipped and its value is not kept.
        absoluteOffset += 1;
        
        // Salvo size
        characterizer.shotAddress = new int[characterizer.shotCount];
        characterizer.shotInfo = new IShotCharacteristics[characterizer.shotCount];
        // Skips one 2-byte entry per salvo. With 4 salvos the saturation word sits 2+1+1+8 = 12
        // bytes past the slot start.
        absoluteOffset += salvoMaxCount*2;
        
        // Saturation HV
        characterizer.saturation = dataSlot.getShort(absoluteOffset);
        absoluteOffset += 2;     
        
        // All shots
        for( int iS = 0; iS < characterizer.shotCount; iS++ )
        {
            // Characterize
            dataSlot.position(absoluteOffset);
            // characterizeShot reads from the buffer position, so the position must be set to each
            // shot start before the call.
            characterizer.shotInfo[iS] = FmcShotCharacterizerV11.characterizeShot(dataSlot);

            // Address
            characterizer.shotAddress[iS] = absoluteOffset - addressOffset;
            
            // Shots are packed back to back, so each shot start depends on the computed size of
            // every earlier shot.
            absoluteOffset += characterizer.shotInfo[iS].getShotSize();
        }

        return characterizer;
    }
    
    /*
     * Private constructor to force usage of the factory
     */
    private DataSlotFMCCharacterizerV11()
    {

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer#isEmpty()
     */
    @Override
    public boolean isEmpty()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer#getSalvoCount()
     */
    @Override
    public int getSalvoCount()
    {
        // Only one salvo is described, and the getters below ignore salvoIndex.
        return 1;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer#getShotCount
     * (int)
     */
    @Override
    public int getShotCount( int salvoIndex )
    {
        return shotCount;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer#getShotAddress
     * (int, int)
     */
    @Override
    public int getShotAddress( int salvoIndex, int shotIndex )
    {
        return shotAddress[shotIndex];
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer#getShotSize
     * (int, int)
     */
    @Override
    public int getShotSize( int salvoIndex, int shotIndex )
    {
        return shotInfo[shotIndex].getShotSize();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer#getShotCharacteristics
     * (int, int)
     */
    @Override
    protected IShotCharacteristics getShotCharacteristics( int salvoIndex, int shotIndex )
    {
        return shotInfo[shotIndex];
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer#hasFmcData(int)
     */
    @Override
    public boolean hasFmcData( int salvoIndex )
    {
        // Only salvo 0 carries FMC data.
        return (salvoIndex == 0);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer#isSaturationEnabled
     * (int, int)
     */
    @Override
    public boolean isSaturationEnabled( int salvoIndex, int shotIndex )
    {
        // Only the exact value 1 enables saturation, and it applies to every shot of the slot.
        return ( saturation == 1) ? true : false;
    }

}
