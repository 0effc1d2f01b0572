/*
 * Parses the fixed version-9 frame header. It checks a start marker and the version word, reads
 * the frame size, settings id and frame id, and notes where five 32-bit coder values lie. It then
 * skips sixteen 16-bit analog status words and reads the offsets and sizes of the data and max
 * slots, followed by a flags word. A wrong marker or version throws IllegalStateException.
 * FrameCharacterizerV9 uses the slot offsets and getFooterAddress, which picks the end of the last
 * non-empty block, to locate the rest of the frame.
 */
package fr.m2m.hal.access.frame.v9;

import fr.m2m.hal.access.frame.IHeaderCharacteristics;

import java.nio.ByteBuffer;

/**
 * This class analyses the header of the data frame
 *
 */
public class HeaderCharacterizerV9 implements IHeaderCharacteristics
{
	private static final int SHORT_SIZE = Short.BYTES;
	private static final int INT_SIZE = Integer.BYTES;

	private static final int VERSION = 9;
	/**
	 * Matches the parsed layout: 20 bytes of fixed fields, 20 of coder data, 32 of analog status,
	 * 16 of slot offsets and sizes, and 2 of flags.
	 */
	private static final int HEADER_SIZE = 90;

	private static final int CODER_COUNT = 5;
	private static final int ANALOG_COUNT = 16;

    private int settingsMajorId;
    private int frameId;

    private int frameSize;

    private int coderDataAddress;
    private int coderDataSize;
    private int dataSlotAddress;
    private int dataSlotSize;
    private int maxSlotAddress;
    private int maxSlotSize;
    private int flags;

    private int headerSize;

	/**
	 * @param header
	 * @return an instance of @see HeaderCharacterizerV9
	 */
	public static IHeaderCharacteristics characterizeHeader(ByteBuffer header)
	{
		HeaderCharacterizerV9 characterizer = new HeaderCharacterizerV9();

		int position = header.position();

		// frame start marker
		if(header.getInt(position) != -3232534)
		{
			throw new IllegalStateException();
		}
		position += INT_SIZE;


		characterizer.frameSize = header.getInt(position);
		position += INT_SIZE;

		header.getShort(position); // value not used
		position += SHORT_SIZE;

		// The version is a 16-bit word that must equal 9.
		if(header.getShort(position) != VERSION)
		{
			throw new IllegalStateException();
		}
		position += SHORT_SIZE;

		characterizer.settingsMajorId = header.getInt(position);
		position += INT_SIZE;

		characterizer.frameId = header.getInt(position);
		position += INT_SIZE;

		// coder
		characterizer.coderDataAddress = position;
		characterizer.coderDataSize = CODER_COUNT * INT_SIZE;
		position += characterizer.coderDataSize;

		// analog Status
		for(int analog = 0; analog < ANALOG_COUNT; analog++)
		{
			position += SHORT_SIZE;
		}

        // Slot addresses are offsets from the frame start, which FrameCharacterizerV9 adds to the
        // frame buffer's position.
        characterizer.dataSlotAddress = header.getInt(position);
        position += INT_SIZE;

        characterizer.dataSlotSize = header.getInt(position);
        position += INT_SIZE;

        characterizer.maxSlotAddress = header.getInt(position);
        position += INT_SIZE;

        characterizer.maxSlotSize = header.getInt(position);
        position += INT_SIZE;

		// Read as a signed short, so a set top bit yields a negative int.
		characterizer.flags = header.getShort(position);
		position += SHORT_SIZE;

		// Position started at the buffer's position, so headerSize equals HEADER_SIZE (90) only
		// when that start is 0.
		characterizer.headerSize = position;

		return characterizer;
	}

	private HeaderCharacterizerV9()
	{
	}

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getFrameVersion()
	 */
	@Override
	public int getFrameVersion()
	{
		return VERSION;
	}

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getFrameId()
	 */
	@Override
	public int getFrameId()
    {
        return frameId;
    }

    /**
     * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getFrameType()
     */
    @Override
    public int getFrameType()
    {
        // Version-9 headers carry neither a frame type nor a minor settings id, so both report 0.
        return 0;
    }

    /**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getSettingsMajorId()
	 */
	@Override
	public int getSettingsMajorId()
    {
        return settingsMajorId;
    }

    /**
     * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getSettingsMinorId()
     */
    @Override
    public int getSettingsMinorId()
    {
        return 0;
    }

    /**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getFrameSize()
	 */
	@Override
	public int getFrameSize()
    {
        return frameSize;
    }

    /**
     * Nominal size of the header in bytes
     */
    public static int getHeaderSize()
    {
        return HEADER_SIZE;
    }

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getCoderCount()
	 */
	@Override
	public int getCoderCount()
	{
		return CODER_COUNT;
	}

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getCoderDataAddress
	 */
	@Override
	public int getCoderDataAddress()
	{
		return coderDataAddress;
	}

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getCoderDataSize
	 */
	@Override
	public int getCoderDataSize()
	{
		return coderDataSize;
	}

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getDataSlotAddress
	 */
	@Override
	public int getDataSlotAddress()
    {
        return dataSlotAddress;
    }

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getDataSlotSize
	 */
	@Override
	public int getDataSlotSize()
	{
		return dataSlotSize;
	}

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getMaxSlotAddress
	 */
    @Override
    public int getMaxSlotAddress()
    {
        return maxSlotAddress;
    }

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getMaxSlotSize
	 */
	@Override
	public int getMaxSlotSize()
	{
		return maxSlotSize;
	}


    /**
     * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getFmcDataSlotAddress
     */
	@Override
	public int getFmcDataSlotAddress()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getFmcDataSlotSize
	 */
	@Override
	public int getFmcDataSlotSize()
    {
	    // Reported as 0 so that getFooterAddress skips the FMC slot without calling
	    // getFmcDataSlotAddress, which throws.
	    return 0;
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getSwSlotAddress()
     */
    @Override
    public int getSwSlotAddress()
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getSwSlotSize()
     */
    @Override
    public int getSwSlotSize()
    {
        throw new UnsupportedOperationException();
    }

    /**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getFlags
	 */
	@Override
	public int getFlags()
	{
		return flags;
	}

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#extractCoderValue
	 */
	@Override
	public int extractCoderValue(ByteBuffer coderData, int coderIndex)
	{
		// Coder i is the int at byte 4 × i of the coder block, so coder 2 is at byte 8.
		return coderData.getInt(coderIndex * INT_SIZE);
	}

	/**
	 * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#extractTimerValue
	 */
    @Override
    public float extractTimerValue(ByteBuffer coderData)
    {
        // The fourth coder value is divided by 1000, so a raw 2500 becomes 2.5.
        return coderData.getInt(3*INT_SIZE) / 1000.0f;
    }

    /**
     * Offset of the frame id in the header
     */
    public static int getFrameIdAddress()
    {
        // Marker, frame size, two 16-bit words and the settings id come first: 4 + 4 + 2 + 2 + 4 =
        // 16.
        return 2*INT_SIZE + 2*SHORT_SIZE + INT_SIZE;
    }


    @Override
    public int getHearderSize()
    {
        return headerSize;
    }

    /**
     * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getFooterAddress()
     */
    @Override
    public int getFooterAddress()
    {
        // Picks the block with the largest start among the header and the non-empty slots, and
        // returns that block's end. For example, a 90-byte header, a data slot at 90 of size 1000
        // and a max slot at 1090 of size 200 give 1290. The data slot counts even when it starts
        // exactly where the header ends.
        int lastBlockAdress = getHearderSize();
        int lastBlockSize   = 0;

        if((getDataSlotSize() != 0) && (getDataSlotAddress() >= lastBlockAdress))
        {
            lastBlockAdress = getDataSlotAddress();
            lastBlockSize   = getDataSlotSize();
        }

        if((getMaxSlotSize() != 0) && (getMaxSlotAddress() > lastBlockAdress))
        {
            lastBlockAdress = getMaxSlotAddress();
            lastBlockSize   = getMaxSlotSize();
        }

        if((getFmcDataSlotSize() != 0) && (getFmcDataSlotAddress() > lastBlockAdress))
        {
            lastBlockAdress = getFmcDataSlotAddress();
            lastBlockSize   = getFmcDataSlotSize();
        }

        return lastBlockAdress + lastBlockSize;
    }

    /**
     * @see fr.m2m.hal.access.frame.IHeaderCharacteristics#getFooterSize()
     */
    @Override
    public int getFooterSize()
    {
        // Footer size is not derived from this header; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
