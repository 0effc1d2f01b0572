/*
 * Validates and measures a version 6 frame header in a ByteBuffer, reading with absolute gets from
 * the buffer's current position. It keeps the frame size, id, settings id and flags, plus the
 * address and size of the coder block and of the data and max slots. Slot addresses are returned
 * as read from the header, while coderDataAddress and headerSize are buffer indices, which equal
 * header offsets when the position is 0. getFooterAddress combines the slot getters to find where
 * the last block ends.
 */
package fr.m2m.hal.access.frame.v6;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;

import java.nio.ByteBuffer;

public class HeaderCharacterizerV6 extends ACharacterizer implements IHeaderCharacteristics
{
	private static final int VERSION = 6;
	
	private static final int HEADER_SIZE = 100;
	private static final int CODER_COUNT = 5;
	private static final int ANALOG_COUNT = 16;
	
	private short settingsMajorId;
	
	private int frameSize;
	
	private int frameId;
	
	private int coderDataAddress; 
	private int coderDataSize; 

	private int dataSlotAddress;
	private int dataSlotSize;
	
	private int maxSlotAddress;
	private int maxSlotSize;
	
	private int flags;
	
	private int headerSize;
	
	public static IHeaderCharacteristics characterizeHeader(ByteBuffer header)
	{
		HeaderCharacterizerV6 characterizer = new HeaderCharacterizerV6();
		
		int position = header.position();
		
		// The header must start with the 0xFFCEACEA marker and carry version 6, otherwise
		// IllegalStateException is thrown.
		int ID = header.getInt(position); position += 4;
		if(ID != 0xFFCEACEA)
		{
			throw new IllegalStateException();
		}
		
		characterizer.frameSize = header.getInt(position); position += 4;

		characterizer.frameId = header.getShort(position); position += 2;
		
		int version = header.getShort(position); position += 2;
		if(version != VERSION)
		{
			throw new IllegalStateException();
		}
		
		characterizer.settingsMajorId = header.getShort(position); position += 2;
		
		// Five 32-bit coder values follow the settings id, 20 bytes in all, then sixteen 16-bit
		// analog words that are skipped.
		characterizer.coderDataAddress = position;
		characterizer.coderDataSize = CODER_COUNT * 4;
		position += characterizer.coderDataSize;
		
		for(int analogIndex = 0; analogIndex < ANALOG_COUNT; ++analogIndex)
		{
			position += 2; // ignored
		}
		
		characterizer.dataSlotAddress = header.getInt(position); position += 4;
		characterizer.dataSlotSize = header.getInt(position); position += 4;
		
		characterizer.maxSlotAddress = header.getInt(position); position += 4;
		characterizer.maxSlotSize = header.getInt(position); position += 4;
		
		// Four more ints are read and discarded before the flags word.
		header.getInt(position); position += 4;
		header.getInt(position); position += 4;
		
		header.getInt(position); position += 4;
		header.getInt(position); position += 4;
		
		characterizer.flags = header.getShort(position); position += 2;
		
		// From position 0 the fields add up to 14 + 20 + 32 + 16 + 16 + 2 = 100 bytes, the
		// HEADER_SIZE constant.
		characterizer.headerSize = position;
		
		return characterizer;
	}
		
	private HeaderCharacterizerV6()
	{
	}
	
	public static int getHeaderSize()
	{
		return HEADER_SIZE;
	}
	
	@Override
	public int getFrameVersion()
	{
		return VERSION;
	}
	
	@Override
	public int getFrameId()
	{
		return frameId;
	}
	
	@Override
	public int getFrameType()
	{
		return 0;
	}
	
	@Override
	public int getSettingsMajorId()
	{
		return settingsMajorId;
	}
	
	@Override
	public int getSettingsMinorId()
	{
		return 0;
	}
	
	@Override
	public int getFrameSize()
	{
		return frameSize;
	}
	
	@Override
	public int getCoderCount() 
	{ 
		return CODER_COUNT; 
	};

	@Override
	public int getCoderDataAddress()
	{ 
		return coderDataAddress; 
	}
	
	@Override
	public int getCoderDataSize()
	{
		return coderDataSize; 
	}
	
	@Override
	public int getDataSlotAddress()
	{
		return dataSlotAddress;
	}
	
	@Override
	public int getDataSlotSize()
	{
		return dataSlotSize;
	}
	
	@Override
	public int getMaxSlotAddress()
	{
		return maxSlotAddress;
	}
	
	@Override
	public int getMaxSlotSize()
	{
		return maxSlotSize;
	}
	
	@Override
	public int getFmcDataSlotAddress() 
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getFmcDataSlotSize()
	{
		return 0;
	}
	
	@Override
	public int getFlags()
	{
		return flags;
	}
	
	@Override
	public int extractCoderValue(ByteBuffer coderData, int coderIndex)
	{
		return coderData.getInt(coderIndex * 4);
	}

	@Override
	public float extractTimerValue(ByteBuffer coderData)
	{
		// Reads the fourth coder value, at byte 12, and divides it by 1,000,000.
		return coderData.getInt(12) / 1000000.f;
	}

	public static int getFrameIdAddress()
	{
		// Byte 8 follows the 4-byte marker and the 4-byte frame size.
		return 8;
	}
	
	@Override
	public int getHearderSize()
	{
		return headerSize;
	}

	@Override
	public int getSwSlotAddress()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSwSlotSize()
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getFooterAddress()
	{
		// Starts at the header end and moves to any non-empty slot that starts later, returning
		// the end of the slot with the highest start; with a header of 100, a data slot at 100 of
		// size 500 and a max slot at 600 of size 40, the result is 640.
		int lastBlockAdress = getHearderSize();
		int lastBlockSize = 0;
		
		if(getDataSlotSize() != 0 && getDataSlotAddress() >= lastBlockAdress)
		{
			lastBlockAdress = getDataSlotAddress();
			lastBlockSize = getDataSlotSize();
		}
		if(getMaxSlotSize() != 0 && getMaxSlotAddress() > lastBlockAdress)
		{
			lastBlockAdress = getMaxSlotAddress();
			lastBlockSize = getMaxSlotSize();
		}
		// getFmcDataSlotSize returns 0, so the short-circuit keeps getFmcDataSlotAddress, which
		// throws, from being called.
		if(getFmcDataSlotSize() != 0 && getFmcDataSlotAddress()  > lastBlockAdress)
		{
			lastBlockAdress = getFmcDataSlotAddress();
			lastBlockSize = getFmcDataSlotSize();
		}
		
		return lastBlockAdress + lastBlockSize;
	}
	
	@Override
	public int getFooterSize()
	{
		throw new UnsupportedOperationException();
	}
}
