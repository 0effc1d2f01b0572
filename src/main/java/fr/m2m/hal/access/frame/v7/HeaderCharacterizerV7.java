/*
 * Parses a version 7 frame header from a ByteBuffer in one pass through the static
 * characterizeHeader. It checks a fixed marker and the version, then keeps the header fields and
 * the slot addresses the header points to. Reads use absolute indexes from the buffer's current
 * position and leave that position unchanged. getFooterAddress derives the end of the frame's last
 * non-empty slot from the stored values.
 */
package fr.m2m.hal.access.frame.v7;

import fr.m2m.hal.access.frame.IHeaderCharacteristics;

import java.nio.ByteBuffer;

public class HeaderCharacterizerV7 implements IHeaderCharacteristics
{
	private final static int SHORT_SIZE = 2;
	private final static int INT_SIZE = 4;
	private static final int VERSION = 7;
	/**
	 * Matches the layout walked below. The fields add up to 4 + 4 + 2 + 2 + 2 + 20 + 32 + 8 + 8 +
	 * 8 + 8 + 2 = 100 bytes.
	 */
	private static final int HEADER_SIZE = 100;
	private final static int CODER_COUNT = 5;
	private final static int ANALOG_COUNT = 16;
	
	/* Propriétés stockées */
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
	
	// Accesseur qui instancie une charcatéristique
	public static IHeaderCharacteristics characterizeHeader(ByteBuffer header)
	{
		HeaderCharacterizerV7 characterizer = new HeaderCharacterizerV7();
		
		// Référence au début du buffer
		int position = header.position();
		
		int ID = header.getInt(position);
		// Any buffer whose first int is not the fixed marker is rejected with
		// IllegalStateException.
		if (ID != 0xFFCEACEA) throw new IllegalStateException();
		position += Integer.BYTES;

		characterizer.frameSize = header.getInt(position);
		position += Integer.BYTES;
		
		characterizer.frameId = header.getShort(position);
		position += Short.BYTES;
		
		int version = header.getShort(position);
		position += Short.BYTES;
		if (version != VERSION) throw new IllegalStateException();
		
		characterizer.settingsMajorId = header.getShort(position);
		position += Short.BYTES;
		
		// Codeurs
		characterizer.coderDataAddress = position;
		characterizer.coderDataSize = INT_SIZE * CODER_COUNT;
		position += characterizer.coderDataSize;
		
		// Analogiques
		for (int analogIndex = 0 ; analogIndex < ANALOG_COUNT ; analogIndex++)
		{
			position += SHORT_SIZE;
		}
		
		// Data slot
		characterizer.dataSlotAddress = header.getInt(position);
		position += INT_SIZE;
		characterizer.dataSlotSize = header.getInt(position);
		position += INT_SIZE;
		
		// Max slot
		characterizer.maxSlotAddress = header.getInt(position);
		position += INT_SIZE;
		characterizer.maxSlotSize = header.getInt(position);
		position += INT_SIZE;
		
		// Saut de SwSlot
		header.getInt(position);
		position += INT_SIZE;
		header.getInt(position);
		position += INT_SIZE;
		
		//Saut de FooterSlot
		header.getInt(position);
		position += INT_SIZE;
		header.getInt(position);
		position += INT_SIZE;
		
		
		characterizer.flags = header.getShort(position);
		position += SHORT_SIZE;
		
		// Like coderDataAddress, this is an absolute index; for a header starting at index 0 it
		// equals HEADER_SIZE.
		characterizer.headerSize = position;
		
		return characterizer;
	}
	
	// Constructeur privé
	private HeaderCharacterizerV7()
	{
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
	
	public static int getHeaderSize()
	{
		return HEADER_SIZE;
	}
	
	@Override
	public int getCoderCount() 
	{
		return CODER_COUNT;
	}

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
		return coderData.getInt(coderIndex * INT_SIZE);
	}	
	
	@Override
	public float extractTimerValue(ByteBuffer coderData)
	{
		// Divides the fourth coder int by one million: 2500000 gives 2.5.
		return ((float)coderData.getInt(3 * Integer.BYTES)) / 1000000F;
	}
	
	static public int getFrameIdAddress()
	{
		// The marker int and the frame size come first, so the frame id starts at byte 8.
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
		// Adresse de fin par défaut : fin de l'en-tête
		int lastBlockAdress = getHearderSize(); 
		int lastBlockSize = 0;
		
		// Parcourir les blocs enfant
		if (getDataSlotSize() != 0 && getDataSlotAddress() >= lastBlockAdress)
		{
			lastBlockAdress = getDataSlotAddress(); 
			lastBlockSize = getDataSlotSize();
		}
		if (getMaxSlotSize() != 0 && getMaxSlotAddress() > lastBlockAdress)
		{
			lastBlockAdress = getMaxSlotAddress(); 
			lastBlockSize = getMaxSlotSize();
		}
		// getFmcDataSlotSize returns 0, so && stops before getFmcDataSlotAddress, which would
		// throw.
		if (getFmcDataSlotSize() != 0 && getFmcDataSlotAddress() > lastBlockAdress)
		{
			lastBlockAdress = getFmcDataSlotAddress(); 
			lastBlockSize = getFmcDataSlotSize();
		}

		// Fin de dernier bloc
		return  lastBlockAdress + lastBlockSize;
	}

	@Override
	public int getFooterSize() 
	{
		throw new UnsupportedOperationException();
	}
}
