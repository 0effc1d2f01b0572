package fr.m2m.hal.access.frame.v5;

import fr.m2m.hal.access.frame.IHeaderCharacteristics;

import java.nio.ByteBuffer;

/**
 * Tool to extract header characteristic table from a frame header
 *
 */
public class HeaderCharacterizerV5 implements IHeaderCharacteristics{
    /** Byte size of a short value */
    private static final int SHORT_SIZE = 2;
    /** Byte size of an integer value */
    private static final int INT_SIZE = 4;
    
    /** Version of the frame format handled by this class */
    private static final int VERSION = 5;
    
    /** Header byte size */
    private static final int HEADER_SIZE = 98;
    
    /** Number of digitals coders on PA carrier board */
    private static final int CODER_COUNT = 5;
    /** Number of analogs coders on PA carrier board */
    private static final int ANALOG_COUNT = 16;
    
    /** Settings ID at the time the frame was created */
    private short settingsMajorId;
    /** frame block size */
    private int frameSize;
    /** Frame number since start of acquisition */
    private int frameId;

    /** Coders data block address relative to frame header address*/
    private int coderDataAddress;
    /** Coders data block size in bytes */
    private int coderDataSize;

    /** Data slot block address relative to frame header address*/
    private int dataSlotAddress;
    /** Data slot block size in bytes */
    private int dataSlotSize;
    /** Max slot block address relative to frame header address*/
    private int maxSlotAddress;
    /** Max slot block size in bytes */
    private int maxSlotSize;

    /** Flags their meaning is dependend to configuration / hardware */
    private int flags;
    
    /**
     * A buffer index just past the last field read, not a length measured from the header start.
     * It is 98 when the header starts at index 0.
     */
    private int headerSize;

    /**
     * Provides the header size
     * @return The header size in bytes
     */
    public static int getHeaderSize(){
        return HEADER_SIZE;
    }
    
    public static int getFrameIdAddress(){
        // The frame id follows the 4-byte marker and the 4-byte frame size.
        return INT_SIZE * 2;
    }
    
    /**
     * Exract header characteristic table from the header block of a frame
     * @param header Content of the header block
     * @return A {@link IHeaderCharacteristics} object that gives access to the header characteristic table
     */
    public static IHeaderCharacteristics characterizeHeader(ByteBuffer header){
    
        HeaderCharacterizerV5 characterizer = new HeaderCharacterizerV5();
        
        int position = header.position();
        // Any other leading int rejects the block before any other field is read.
        int ID = header.getInt(position); position += INT_SIZE;
        //TODO Throw IllegalStateException ?
        if (ID != 0xFFCEACEA){
            throw new IllegalStateException();
        }
        
        characterizer.frameSize = header.getInt(position);
        position += INT_SIZE;
        
        // Read as a signed short, so ids above 32767 come back negative.
        characterizer.frameId = header.getShort(position);
            position += SHORT_SIZE;
            
        int version = header.getShort(position);
        position += SHORT_SIZE;
        // Only format version 5 is accepted.
        if (version != VERSION){
            throw new IllegalStateException();
        }
        
        characterizer.settingsMajorId = header.getShort(position);
        position += SHORT_SIZE;
        
        // Stored as a buffer index, 14 when the header starts at index 0. The block holds 5 ints,
        // 20 bytes.
        characterizer.coderDataAddress = position;
        characterizer.coderDataSize = CODER_COUNT * INT_SIZE;
        position += characterizer.coderDataSize;

        // Skips the 16 analog shorts (32 bytes) without reading them.
        for (int analogIndex = 0; analogIndex < ANALOG_COUNT; ++analogIndex){
            position += SHORT_SIZE;
        }
        // The slot addresses are taken as stored in the header, unlike coderDataAddress, which
        // comes from the buffer position.
        characterizer.dataSlotAddress = header.getInt(position);
        position += INT_SIZE;
        characterizer.dataSlotSize = header.getInt(position);
        position += INT_SIZE;
        
        characterizer.maxSlotAddress = header.getInt(position);
        position += INT_SIZE;
        characterizer.maxSlotSize = header.getInt(position);
        position += INT_SIZE;
        
        header.getInt(position); //TODO ForceEnable
        position += INT_SIZE;
        
        header.getInt(position); //TODO slot mask
        position += INT_SIZE;
        
        header.getInt(position); //TODO Extryed gates mask
        position += INT_SIZE;
        
        header.getInt(position); //TODO Freeze mask
        position += INT_SIZE;
        
        characterizer.flags = 0x00000000;
        
        characterizer.headerSize = position;
        return characterizer;
    }
    
    /**
     * Constructor
     */
    private HeaderCharacterizerV5(){
        
    }
    
    /** {@inheritDoc} */
    @Override
    public int getFrameVersion(){
        return VERSION;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getSettingsMajorId(){
        return settingsMajorId;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getSettingsMinorId(){
        // This format has no minor settings id, so this is always 0.
        return 0;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getFrameSize(){
        return frameSize;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getFrameId(){
        return frameId;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getFrameType(){
        return 0;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getCoderCount(){
        return CODER_COUNT;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getCoderDataAddress(){
        return coderDataAddress;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getCoderDataSize(){
        return coderDataSize;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getDataSlotAddress(){
        return dataSlotAddress;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getDataSlotSize(){
        return dataSlotSize;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getMaxSlotAddress(){
        return maxSlotAddress;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getMaxSlotSize(){
        return maxSlotSize;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getFmcDataSlotAddress(){
        throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    @Override
    public int getFmcDataSlotSize(){
        // Must stay 0: getFooterAddress asks for the FMC address only when this size is nonzero,
        // and that getter throws.
        return 0;
    }
    
    /** {@inheritDoc} */
    @Override
    public int extractCoderValue(ByteBuffer coderData, int coderIndex){
        return coderData.getInt(coderIndex * INT_SIZE);
    }
    
    /** {@inheritDoc} */
    @Override
    public float extractTimerValue(ByteBuffer coderData){
        // The fourth coder value, scaled down by 1,000,000. A raw 2500000 gives 2.5.
        return coderData.getInt(3 * INT_SIZE) / 1000000f;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getFlags(){
        return flags;
    }

    /** {@inheritDoc} */
    @Override
    public int getHearderSize(){
        return headerSize;
    }

    /** {@inheritDoc} */
    @Override
    public int getSwSlotAddress(){
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public int getSwSlotSize(){
        throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    @Override
    public int getFooterAddress(){
        // The footer follows whichever non-empty block starts last, or the header when none does.
        // Header end 98, a data slot at 98 of size 1000 and a max slot at 1098 of size 200 give
        // 1298.
        int lastBlockAdress = getHearderSize();
        int lastBlockSize = 0;
        if (getDataSlotSize() != 0){
            // Uses >= so a data slot starting exactly at the header end still counts. The later
            // checks need a strictly greater address.
            if (getDataSlotAddress() >= lastBlockAdress){
                lastBlockAdress = getDataSlotAddress();
                lastBlockSize = getDataSlotSize();
            }
        }
        if (getMaxSlotSize() != 0){
            if (getMaxSlotAddress() > lastBlockAdress){
                lastBlockAdress = getMaxSlotAddress();
                lastBlockSize = getMaxSlotSize();
            }
        }
        if (getFmcDataSlotSize() != 0){
            if (getFmcDataSlotAddress() > lastBlockAdress){
                lastBlockAdress = getFmcDataSlotAddress();
                lastBlockSize = getFmcDataSlotSize();
            }
        }
        
        return lastBlockAdress + lastBlockSize;
    }
    /** {@inheritDoc} */
    @Override
    public int getFooterSize(){
        throw new UnsupportedOperationException();
    }
}
