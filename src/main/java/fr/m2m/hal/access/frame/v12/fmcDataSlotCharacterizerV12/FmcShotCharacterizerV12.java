/*
 * Parses one FMC shot: a 20-byte header with index, sample count, three gains, gate data type and
 * channel count, followed by channels that are assumed to share one layout. characterizeShot reads
 * only the header and the first channel's type, size, gate and statistics fields. From those it
 * derives the channel size and the total shot size. The accessors turn a channel index into
 * offsets relative to the shot start using those sizes, and the extract methods decode values from
 * sub-buffers that begin at those offsets.
 */
package fr.m2m.hal.access.frame.v12.fmcDataSlotCharacterizerV12;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;
import fr.m2m.hal.access.frame.v12.dataSlotCharacterizerV12.GateCharacterizerV12;

import java.nio.ByteBuffer;

public class FmcShotCharacterizerV12 extends ACharacterizer implements IFmcShotCharacteristics
{

    public static IShotCharacteristics characterizeShot(ByteBuffer shot)
    {
        FmcShotCharacterizerV12 characterizer = new FmcShotCharacterizerV12();

        int begin = shot.position();
        int position = begin;

        characterizer.shotIndex = shot.getShort(position);
        position += 2;

        characterizer.sampleCount = shot.getShort(position);
        position += 2;

        // With the two leading shorts this offset is 4, and the three ints below make gainSize 12.
        characterizer.gainAddress = position - begin;
        // These values are discarded; the reads only make an out-of-range buffer throw
        // IndexOutOfBoundsException here.
        shot.getInt(position); // Gain Analog
        position += 4;
        shot.getInt(position); // Gain Numerique 1
        position += 4;
        shot.getInt(position); // Gain Numerique 2
        position += 4;
        characterizer.gainSize = position - begin - characterizer.gainAddress;

        int type = shot.getShort(position); // Data Type Gate
        position += 2;
        // Any gate data type other than 3 aborts with IllegalStateException, because the channel
        // layout below assumes gate data.
        if (type != 0x003)
        {
            throw new IllegalStateException();
        }
        characterizer.channelCount = shot.getShort(position);
        position += 2;

        // 2 + 2 + 12 + 2 + 2 = 20 bytes, which is also the offset of the first channel.
        characterizer.shotHeaderSize = position - begin;

        @SuppressWarnings("unused")
        int channelTypeExpected = shot.getShort(position); // Data Type
        position += 2;

        @SuppressWarnings("unused")
        int channelSize = shot.getShort(position); // Data Size
        position += 2;

        // Only the first channel's gate is parsed, and its size stands for every channel.
        characterizer.gateInfo = GateCharacterizerV12.characterizeGate(subBufferView(shot, position));
        position += characterizer.gateInfo.getGateSize();

        // This is the first channel's statistics offset: 20 + 4 + gate size.
        characterizer.shotStatisticsDataAddress = position - begin;
        shot.getShort(position); // HV + Shot duration
        characterizer.shotStatisticsDataSize = 2;
        position += characterizer.shotStatisticsDataSize;

        // A channel is its 4-byte type and size, the gate and the 2-byte statistics; for example,
        // a 100-byte gate gives 106, and 4 channels give a shot size of 20 + 4 × 106 = 444.
        characterizer.channelSize = 4 + characterizer.gateInfo.getGateSize() + characterizer.shotStatisticsDataSize;
        characterizer.shotSize = characterizer.shotHeaderSize + characterizer.channelSize * characterizer.channelCount;

        return characterizer;
    }

    private int shotIndex;
    private int shotSize;
    private int channelCount;
    private int shotHeaderSize;
    private int channelSize;
    private int gainAddress;
    private int gainSize;
    private int sampleCount;

    private int shotStatisticsDataAddress;
    private int shotStatisticsDataSize;

    private IGateCharacteristics gateInfo;

    private FmcShotCharacterizerV12()
    {
    }

    @Override
    public int getShotIndex()
    {
        return shotIndex;
    }

    @Override
    public int getShotSize()
    {
        return shotSize;
    }

    @Override
    public boolean hasGainInfo()
    {
        return true;
    }

    @Override
    public int getGainDataAddress()
    {
        return gainAddress;
    }

    @Override
    public int getGainDataSize()
    {
        return gainSize;
    }

    @Override
    public EnumShotType getShotType()
    {
        return EnumShotType.FMC;
    }

    /**
     * The gate, TFM and ATFM views throw UnsupportedOperationException; getFmcShotCharacteristics
     * is the only view returned, and it is this object.
     */
    @Override
    public IGateShotCharacteristics getGateShotCharacteristics()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITfmShotCharacteristics getTfmShotCharacteristics()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public IAtfmShotCharacteristics getAtfmShotCharcteristics()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public IFmcShotCharacteristics getFmcShotCharacteristics()
    {
        return this;
    }

    @Override
    public int getChannelCount()
    {
        return channelCount;
    }

    @Override
    public int getSampleCount()
    {
        return sampleCount;
    }

    @Override
    public int getLength()
    {
        return gateInfo.getLength();
    }

    @Override
    public int getSignalAddress(int channelIndex)
    {
        // In the example above, channel 2 starts at 20 + 106 × 2 = 232.
        return shotHeaderSize + channelSize * channelIndex;
    }

    @Override
    public int getSignalSize(int channelIndex)
    {
        return channelSize;
    }

    @Override
    public int getSignalDataAddress(int channelIndex)
    {
        // Skips the channel's 4-byte type and size, then adds the gate's own data offset.
        return shotHeaderSize + channelSize * channelIndex + 4 + gateInfo.getDataAddress();
    }

    @Override
    public int getSignalDataSize(int channelIndex)
    {
        return gateInfo.getDataSize();
    }

    @Override
    public boolean hasChannelSaturationData()
    {
        return false;
    }

    /**
     * The has methods report no saturation data in this layout, so its offsets and sizes throw.
     */
    @Override
    public int getChannelSaturationDataAddress()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getChannelSaturationDataSize()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasSampleSaturationData()
    {
        return false;
    }

    @Override
    public int getSampleSaturationDataAddress()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSampleSaturationDataSize()
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean hasShotStatistics()
    {
        return true;
    }

    @Override
    public int getShotStatisticsDataAddress()
    {
        return shotStatisticsDataAddress;
    }

    @Override
    public int getShotStatisticsDataSize()
    {
        return shotStatisticsDataSize;
    }
    
    @Override
    public float extractGainAna(ByteBuffer gainData)
    {
    	// Gains are stored as ints in hundredths, so 1250 reads as 12.5; offsets 0, 4 and 8 follow
    	// the order of the gain block.
    	return gainData.getInt(0)/100f;
    }
    
    @Override
    public float extractGainNum1(ByteBuffer gainData)
    {
    	return gainData.getInt(4)/100f;
    }
    
    @Override
    public float extractGainNum2(ByteBuffer gainData)
    {
    	return gainData.getInt(8)/100f;
    }
    
    @Override
    public float extractSignalValue(int channelIndex, ByteBuffer signalData, int sampleIndex)
    {
    	// The channel index is not used, since every channel shares one sample layout.
    	return signalData.getShort(8 + sampleIndex * 2); // after the start, length, depth and format shorts, as GateCharacterizerV12
    }

	@Override
	public float extractShotDuration(ByteBuffer shotStatisticsBuffer)
	{
		// The low 15 bits are divided by 1,000,000; for example, 0x8FA0 keeps 0x0FA0 = 4000,
		// giving 0.004, while its top bit is the HV flag read below.
		return (short)(shotStatisticsBuffer.getShort(0) & 0x7FFF)/1000000f;
	}

	@Override
	public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer)
	{
		// getShort is sign-extended to int, but masking with 0x8000 still isolates bit 15.
		return (shotStatisticsBuffer.getShort(0) & 0x8000) == 0x8000;
	}

	

}
