/*
 * Parses one FMC shot from a ByteBuffer starting at its current position and records where its
 * parts sit, as byte offsets from the shot start. The factory reads a fixed 20-byte header: index,
 * sample count, three gain ints, a frame type that must be 3, and a channel count. It then reads
 * two shorts, passes the gate layout to GateCharacterizerV11 and reads a 2-byte statistics word.
 * Channels follow the header as equal-size blocks, so each per-channel address is computed by
 * multiplication rather than by scanning. The extract methods decode values from buffers that the
 * caller has positioned at those addresses.
 */
package fr.m2m.hal.access.frame.v11;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Class used for characterizing a shot data when frame V1.1 is used.
 *  
 */
public class FmcShotCharacterizerV11 extends ACharacterizer implements IFmcShotCharacteristics
{
	/*
	 * Shot index
	 */
	private int shotIndex;

	/*
	 * Shot size
	 */
	private int shotSize;
	
	/*
	 * Number of signal sampled by shot
	 */
	private int  channelCount;
	
	/*
	 * Shot header size
	 */
	private int shotHeaderSize;
	
	/*
	 * Signal data block size
	 */
	private int channelSize;
	
	/*
	 * Gain data address and size
	 */
	private int gainAddress;
	private int gainSize;
	
	/*
	 * Number of samples of a signal
	 */
	private int sampleCount;
	
	/*
	 * Signal Statistics data address and size
	 */
	private int shotStatisticsDataAddress;	
	private int shotStatisticsDataSize;
	
	/*
	 * Gate characteristics
	 */
	private IGateCharacteristics gateInfo;
	
	/*
	 * Factory
	 */
	public static IShotCharacteristics characterizeShot( ByteBuffer shot )
	{
		// Fields are filled only by this factory; the private constructor leaves them zero until
		// characterizeShot returns.
		FmcShotCharacterizerV11 characterizer = new FmcShotCharacterizerV11();
		
		int absoluteOffset = shot.position();
		// Every address stored below is relative to this start, so the result does not depend on
		// where the shot sits in the frame.
		int addressOffset = absoluteOffset;
		
		// Shot index
		characterizer.shotIndex = shot.getShort(absoluteOffset);
		absoluteOffset += 2;
		
		// Sample count
		characterizer.sampleCount = shot.getShort(absoluteOffset);
		absoluteOffset += 2;
		
		// Gain address
		characterizer.gainAddress = absoluteOffset - addressOffset;
		
		// Gain data
		shot.getInt(absoluteOffset); absoluteOffset += 4;
		shot.getInt(absoluteOffset); absoluteOffset += 4;
		shot.getInt(absoluteOffset); absoluteOffset += 4;
		
		// Always 12, the three ints read just above; gainAddress is always 4.
		characterizer.gainSize = absoluteOffset - addressOffset - characterizer.gainAddress;
		
		// Data frame type
		int dataFrameType = shot.getShort(absoluteOffset);
		absoluteOffset += 2;
		
		// Any frame type other than 3 aborts parsing with an IllegalStateException that carries no
		// message, so only this one layout is accepted.
		if ( dataFrameType != 3 )
		{
			throw new IllegalStateException();
		}
		else
		{
			// Channel count
			characterizer.channelCount = shot.getShort(absoluteOffset);
			absoluteOffset += 2;
		}
		
		// Header size
		characterizer.shotHeaderSize = absoluteOffset - addressOffset;
		
		// Shot1 duration
		shot.getShort(absoluteOffset);
		absoluteOffset += 2;
		
		// Shot2 duration
		shot.getShort(absoluteOffset);
		absoluteOffset += 2;
		
		// Gate data
		characterizer.gateInfo = GateCharacterizerV11.characterizeGate(subBufferView(shot, absoluteOffset));
		absoluteOffset += characterizer.gateInfo.getGateSize();
		
		// Shot statistics data
		characterizer.shotStatisticsDataAddress = absoluteOffset - addressOffset;
		shot.getShort(absoluteOffset);
		characterizer.shotStatisticsDataSize = 2;
		absoluteOffset += characterizer.shotStatisticsDataSize;		
		
        /*
         * 4 data bytes for sample number in each gate (signal & saturation data)
         * empty; 0 values
         */
		characterizer.channelSize = 4 + characterizer.gateInfo.getGateSize() + characterizer.shotStatisticsDataSize;
		// Continuing that example with 2 channels, shotSize is 20+40*2=100.
		// DataSlotFMCCharacterizerV11 adds this to step to the next shot.
		characterizer.shotSize =  characterizer.shotHeaderSize + characterizer.channelSize * characterizer.channelCount;
		
		return characterizer;
	}
		
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getShotIndex()
	 */
	@Override
	public int getShotIndex()
	{
		return shotIndex;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getShotSize()
	 */
	@Override
	public int getShotSize()
	{
		return shotSize;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getFmcShotCharacteristics()
	 */
	@Override
	public IFmcShotCharacteristics getFmcShotCharacteristics()
	{
		// The class implements the FMC interface itself, so the FMC view is this same object.
		return this;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getTfmShotCharacteristics()
	 */
	@Override
	public ITfmShotCharacteristics getTfmShotCharacteristics()
	{
		// Only the FMC view exists for this shot type; the TFM, ATFM and gate-shot views throw
		// instead of returning null.
		throw new UnsupportedOperationException();
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getAtfmShotCharcteristics()
	 */
	@Override
	public IAtfmShotCharacteristics getAtfmShotCharcteristics()
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getShotType()
	 */
	@Override
	public EnumShotType getShotType()
	{
		return EnumShotType.FMC;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getGateShotCharacteristics()
	 */
	@Override
	public IGateShotCharacteristics getGateShotCharacteristics()
	{
		throw new UnsupportedOperationException();
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#hasGainInfo()
	 */
	@Override
	public boolean hasGainInfo()
	{
		return true;
	}	
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getGainDataAddress()
	 */
	@Override
	public int getGainDataAddress()
	{
		return gainAddress;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getGainDataSize()
	 */
	@Override
	public int getGainDataSize()
	{
		return gainSize;
	}

	/*
	 * Private constructor to force usage of the factory
	 */
	private FmcShotCharacterizerV11()
	{
		
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getChannelCount()
	 */
	@Override
	public int getChannelCount()
	{
		return channelCount;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getSampleCount()
	 */
	@Override
	public int getSampleCount()
	{
		return sampleCount;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getLength()
	 */
	@Override
	public int getLength()
	{
		return gateInfo.getLength();
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getSignalAddress(int)
	 */
	@Override
	public int getSignalAddress( int channelIndex )
	{
		// Channel i starts after the header plus i whole blocks; with the example above, channel 1
		// starts at 20+40=60.
		return shotHeaderSize + channelSize*channelIndex;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getSignalSize(int)
	 */
	@Override
	public int getSignalSize( int channelIndex )
	{
		return channelSize;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getSignalDataAddress(int)
	 */
	@Override
	public int getSignalDataAddress( int channelIndex )
	{
		// The 4 bytes skip the two shorts at the start of the channel block. The gate data address
		// (8) then skips the gate's own fields, giving 20+40+4+8=72 for channel 1 in the example.
		return shotHeaderSize + channelSize*channelIndex + 4 + gateInfo.getDataAddress();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getSignalDataSize(int)
	 */
	@Override
	public int getSignalDataSize( int channelIndex )
	{
		// Every channel shares the one parsed gate, so all channels report the same data size.
		return gateInfo.getDataSize();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#hasChannelSaturationData()
	 */
	@Override
	public boolean hasChannelSaturationData()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getChannelSaturationDataAddress()
	 */
	@Override
	public int getChannelSaturationDataAddress()
	{
		// No saturation data exists in this layout; callers must check hasChannelSaturationData or
		// hasSampleSaturationData first, because these accessors throw.
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getChannelSaturationDataSize()
	 */
	@Override
	public int getChannelSaturationDataSize()
	{
		throw new UnsupportedOperationException();
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#hasSampleSaturationData()
	 */
	@Override
	public boolean hasSampleSaturationData()
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getSampleSaturationDataAddress()
	 */
	@Override
	public int getSampleSaturationDataAddress()
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#getSampleSaturationDataSize()
	 */
	@Override
	public int getSampleSaturationDataSize()
	{
		throw new UnsupportedOperationException();
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#hasShotStatistics()
	 */
	@Override
	public boolean hasShotStatistics()
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getShotStatisticsDataAddress
	 * ()
	 */
	@Override
	public int getShotStatisticsDataAddress()
	{
		return shotStatisticsDataAddress;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getShotStatisticsDataSize
	 * ()
	 */
	@Override
	public int getShotStatisticsDataSize()
	{
		return shotStatisticsDataSize;
	}
	
	@Override
	public float extractGainAna(ByteBuffer gainData)
	{
		// The gain is stored as an integer scaled by 100, so a stored 2550 gives 25.5. The buffer
		// must start at the gain address, since the three ints sit at 0, 4 and 8.
		return gainData.getInt(0)/100.f;
	}

	@Override
	public float extractGainNum1(ByteBuffer gainData)
	{
		return gainData.getInt(4)/100.f;
	}
	
	@Override
	public float extractGainNum2(ByteBuffer gainData)
	{
		return gainData.getInt(8)/100.f;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics#extractSignalValue(int, java.nio.ByteBuffer, int)
	 */
	@Override
	public float extractSignalValue( int channelIndex, ByteBuffer signalData, int sampleIndex )
	{
		// The signal block begins with three shorts, so sample 0 sits at byte 6 and sample i at
		// 6+2i. This matches the gate's (3+length)*2 data size.
		return signalData.getShort((3+sampleIndex)*2);
	}

	@Override
	public float extractShotDuration( ByteBuffer shotStatisticsData)
	{
		// The low 15 bits hold the duration divided by 1000000; a raw 0x81F4 keeps 500 and gives
		// 0.0005. The top bit is masked off here because it carries the HV flag read below.
		return (short)(shotStatisticsData.getShort(0) & 0x7FFF)/1000000.f;
	}

	@Override
	public boolean extractShotHVStatus( ByteBuffer shotStatisticsData)
	{
		// The HV status is the top bit of the same statistics word, so it is true for raw values
		// 0x8000 to 0xFFFF.
		return (shotStatisticsData.getShort(0) & 0x8000) == 0x8000 ? true : false;
	}
}
