/*
 * Decodes one gate shot: a six-word header (shot index, sample count, type, state, error code,
 * gate count), then the gate records one after another. When saturation data is enabled, a 64-bit
 * channel saturation mask and a per-sample saturation bitmap follow. Each gate is parsed by
 * GateCharacterizerV9 and indexed several ways: by id, by id for peak gates, by id and compression
 * factor for signal gates, and by its own offset from the shot start. The address getters add that
 * offset to the gate's data address to give shot-relative positions, and the extract methods look
 * a gate up and delegate the decoding to it.
 */
package fr.m2m.hal.access.frame.v9;

import fr.cea.impact.core.MapKey2;
import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class GateShotCharacterizerV9 extends ACharacterizer implements IGateShotCharacteristics
{
	private int shotIndex;
	private int shotSize;

	/**
	 * Holds the first gate seen for each id. Later gates with the same id do not replace it, so
	 * length and synchro queries follow the first record.
	 */
	private HashMap<Integer, IGateCharacteristics> gateCharacteristicsMap;
	/**
	 * Peak gates by id; a later peak gate with the same id replaces an earlier one.
	 */
	private HashMap<Integer, IGateCharacteristics> peakGateCharacteristicsMap;
    /**
     * Signal gates keyed by id and compression factor, so one gate id can appear at several
     * factors.
     */
    private HashMap<MapKey2<Integer, Integer>, IGateCharacteristics> signalGateCharacteristicsMap;
    /**
     * Offset of each gate record from the shot start, looked up with the gate characteristics
     * object itself.
     */
    private HashMap<IGateCharacteristics, Integer> gateAddressMap;

	private int sampleCount;
	// channel saturation
	private int channelSaturationDataAddress;
	private int channelSaturationDataSize;
	// sample saturation
	private int sampleSaturationDataAddress;
	private int sampleSaturationDataSize;

	/**
	 * Reads only with absolute offsets from the view's starting position. When saturationEnabled
	 * is false, the saturation addresses and sizes keep their default of 0 and shotSize stops at
	 * the end of the last gate.
	 */
	public static IShotCharacteristics characterizeShot(ByteBuffer shot, boolean saturationEnabled)
	{
		GateShotCharacterizerV9 characterizer = new GateShotCharacterizerV9();

		int position = shot.position();
		int begin = position;

		characterizer.shotIndex = shot.getShort(position);
		position += Short.BYTES;

		// Masked so the count is unsigned, 0 to 65535.
		characterizer.sampleCount = shot.getShort(position) & 0xFFFF;
		position += Short.BYTES;

        int type = shot.getShort(position);
        position += Short.BYTES;

        // Only type 0 is accepted, the one reported as GATE by getShotType. Any other type throws
        // IllegalStateException before any gate is read.
        if(type != 0)
        {
            throw new IllegalStateException();
        }

        // shotState
        shot.getShort(position);
        position += Short.BYTES;

        // errorCode
        shot.getShort(position);
        position += Short.BYTES;

        //  gateCount
        int gateCount = shot.getShort(position);
        position += Short.BYTES;

        characterizer.gateCharacteristicsMap = new HashMap<>(gateCount);
        characterizer.peakGateCharacteristicsMap = new HashMap<>(gateCount);
        characterizer.signalGateCharacteristicsMap = new HashMap<>(gateCount);
        characterizer.gateAddressMap = new HashMap<>(gateCount);

        int peakGateIndex = 0;
        int signalGateIndex = 0;
        int compressedGateIndex = 0;

		for(int gateIndex = 0; gateIndex < gateCount; gateIndex++)
		{
		    // Each gate view starts where the previous gate ended, so gates must be parsed in
		    // order to find the next one.
		    IGateCharacteristics gateInfo = GateCharacterizerV9.characterizeGate(subBufferView(shot, position));

            // The offset is taken before position advances, so it marks the start of this gate's
            // record.
            characterizer.gateAddressMap.put(gateInfo, position - begin);

            // For example, after the 12-byte shot header, a 16-byte peak gate followed by a
            // 214-byte signal gate sit at offsets 12 and 28, and the next block starts at 242.
            position += gateInfo.getGateSize();

            if(!characterizer.gateCharacteristicsMap.containsKey(gateInfo.getGateId()))
            {
                characterizer.gateCharacteristicsMap.put(gateInfo.getGateId(), gateInfo);
            }

		    // A gate is either peak or signal, so it lands in exactly one of the two typed maps.
		    if(gateInfo.getGateType() == IGateCharacteristics.EnumGateType.PEAK)
		    {
		        characterizer.peakGateCharacteristicsMap.put(gateInfo.getGateId(), gateInfo);
		    }

            if(gateInfo.getGateType() == IGateCharacteristics.EnumGateType.SIGNAL)
            {
                characterizer.signalGateCharacteristicsMap
                        .put(new MapKey2<>(gateInfo.getGateId(), gateInfo.getCompressionFactor()), gateInfo);
            }
		}

		// channel saturation
		if(saturationEnabled)
		{
			// Two ints give one bit for each of the 64 channels reported by getChannelCount.
			characterizer.channelSaturationDataAddress = position - begin;
			characterizer.channelSaturationDataSize    = Integer.BYTES * 2;
			position += characterizer.channelSaturationDataSize;

			// sample saturation
			characterizer.sampleSaturationDataAddress = position - begin;
			// Uses one 16-bit word per 16 samples, rounded up. For example, 100 samples give 6
			// full words plus one word for the remaining 4, so 7 words or 14 bytes.
			characterizer.sampleSaturationDataSize = ((characterizer.sampleCount / Short.SIZE) + (characterizer.sampleCount % Short.SIZE == 0 ? 0 : 1)) * 2;
			position += characterizer.sampleSaturationDataSize;
		}

		// Total bytes from the shot start through the last block read.
		characterizer.shotSize = position - begin;

		return characterizer;
	}

	private GateShotCharacterizerV9()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getShotIndex()
	 */
	@Override
	public int getShotIndex()
	{
		return shotIndex;
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getShotSize()
	 */
	@Override
	public int getShotSize()
	{
		return shotSize;
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getSampleCount()
	 */
	@Override
	public int getSampleCount()
	{
		return sampleCount;
	}

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#hasGainInfo()
     */
    @Override
    public boolean hasGainInfo()
    {
        // Gate shots carry no gain data, so the gain getters and extractors throw
        // UnsupportedOperationException.
        return false;
    }

	/* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getGainDataAddress()
     */
    @Override
    public int getGainDataAddress()
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getGainDataSize()
     */
    @Override
    public int getGainDataSize()
    {
        throw new UnsupportedOperationException();
    }

    /*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getShotType()
	 */
	@Override
	public IShotCharacteristics.EnumShotType getShotType()
	{
		return IShotCharacteristics.EnumShotType.GATE;
	}

	/* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getGateShotCharacteristics()
     */
    @Override
    public IGateShotCharacteristics getGateShotCharacteristics()
    {
        // The shot is its own gate-shot view, so callers reach the gate methods through this same
        // object.
        return this;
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

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getFmcShotCharacteristics()
     */
    @Override
    public IFmcShotCharacteristics getFmcShotCharacteristics()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Integer> getGateIds()
    {
        // Read-only view of the map's keys rather than a copy.
        return Collections.unmodifiableSet(gateCharacteristicsMap.keySet());
    }

    @Override
    public Set<Integer> getPeakGateIds()
    {
        return Collections.unmodifiableSet(peakGateCharacteristicsMap.keySet());
    }

    @Override
    public Set<Integer> getSignalGateIds()
    {
        return Collections.unmodifiableSet(MapKey2.buildKey1Set(signalGateCharacteristicsMap.keySet()));
    }

    @Override
    public SortedSet<Integer> getGateCompressionFactors(int gateId)
    {
        // A new sorted copy, so factors come out in ascending order.
        return new TreeSet<>(
                MapKey2.buildKey21Set(gateId, signalGateCharacteristicsMap.keySet()));
    }

    @Override
    public int getGateLength(int gateId)
    {
        // An unknown id yields null from the map and then a NullPointerException here. The same
        // holds for the other id lookups below.
        return gateCharacteristicsMap.get(gateId).getLength();
    }

    @Override
    public int getCompressedGateLength(int gateId, int compressionFactor)
    {
        // Integer division of the first gate's length: 200 at factor 4 gives 50, and a factor of 0
        // throws ArithmeticException.
        return gateCharacteristicsMap.get(gateId).getLength() / compressionFactor;
    }

    @Override
    public boolean isGateSynchronized(int gateId)
    {
        return gateCharacteristicsMap.get(gateId).isSynchronized();
    }

    @Override
    public int getPeakGateAddress(int gateId)
    {
        // Offset of the peak gate record from the shot start. An unknown id yields a null that
        // fails when unboxed.
        return gateAddressMap.get(peakGateCharacteristicsMap.get(gateId));

    }

    @Override
    public int getPeakGateSize(int gateId)
    {
        return peakGateCharacteristicsMap.get(gateId).getGateSize();

    }

    @Override
    public int getPeakGateDataAddress(int gateId)
    {
        IGateCharacteristics peakGateInfo = peakGateCharacteristicsMap.get(gateId);
        // Shot-relative start of the peak data: a gate at offset 12 with data address 8 gives 20.
        return  gateAddressMap.get(peakGateInfo) + peakGateInfo.getDataAddress();
    }

    @Override
    public int getPeakGateDataSize(int gateId)
    {
        return peakGateCharacteristicsMap.get(gateId).getDataSize();
    }

    @Override
    public int getSignalGateAddress(int gateId, int compressionFactor)
    {
        // Same lookup as for peak gates, but the signal gate is chosen by both id and compression
        // factor.
        return gateAddressMap.get(signalGateCharacteristicsMap.get(new MapKey2<>(gateId, compressionFactor)));
    }

    @Override
    public int getSignalGateSize(int gateId, int compressionFactor)
    {
        return signalGateCharacteristicsMap.get(new MapKey2<>(gateId, compressionFactor)).getGateSize();
    }

    @Override
    public int getSignalGateDataAddress(int gateId, int compressionFactor)
    {
        IGateCharacteristics signalGateInfo = signalGateCharacteristicsMap.get(new MapKey2<>(gateId, compressionFactor));
        // A signal gate at offset 28 with data address 8 has its sample block starting at shot
        // offset 36.
        return  gateAddressMap.get(signalGateInfo) + signalGateInfo.getDataAddress();
    }

    @Override
    public int getSignalGateDataSize(int gateId, int compressionFactor)
    {
        return signalGateCharacteristicsMap.get(new MapKey2<>(gateId, compressionFactor)).getDataSize();
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#hasChannelSaturationData()
     */
    @Override
    public boolean hasChannelSaturationData()
    {
        return true;
    }

    /* (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getChannelSaturationDataAddress()
	 */
	@Override
	public int getChannelSaturationDataAddress()
	{
		return channelSaturationDataAddress;
	}

    /* (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getChannelSaturationDataSize()
	 */
	@Override
	public int getChannelSaturationDataSize()
	{
		return channelSaturationDataSize;
	}

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#hasSampleSaturationData()
     */
    @Override
    public boolean hasSampleSaturationData()
    {
        return true;
    }

    /* (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getSampleSaturationDataAddress()
	 */
	@Override
	public int getSampleSaturationDataAddress()
	{
		return sampleSaturationDataAddress;
	}

	/* (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getSampleSaturationDataSize()
	 */
	@Override
	public int getSampleSaturationDataSize()
	{
		return sampleSaturationDataSize;
	}

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#hasShotStatistics()
     */
    @Override
    public boolean hasShotStatistics()
    {
        // This shot layout stores no shot statistics, so the statistics getters and extractors
        // throw UnsupportedOperationException.
        return false;
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getShotStatisticsDataAddress()
     */
    @Override
    public int getShotStatisticsDataAddress()
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#getShotStatisticsDataSize()
     */
    @Override
    public int getShotStatisticsDataSize()
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public int getChannelCount(int gateId)
    {
       // Fixed at 64 for every gate, matching the two 32-bit words of channel saturation.
       return 64;
    }

    /*
     *  Gain data access
     */

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractGainAna(java.nio.ByteBuffer)
     */
    @Override
    public float extractGainAna(ByteBuffer gainData)
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractGainNum1(java.nio.ByteBuffer)
     */
    @Override
    public float extractGainNum1(ByteBuffer gainData)
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractGainNum2(java.nio.ByteBuffer)
     */
    @Override
    public float extractGainNum2(ByteBuffer gainData)
    {
        throw new UnsupportedOperationException();
    }

    /*
     * Signal data access
     */

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractSignalGateStart(int, int, java.nio.ByteBuffer)
     */
    @Override
    public int extractSignalGateStart(int gateId, int compressionFactor, ByteBuffer signalData)
    {
        return signalGateCharacteristicsMap.get(new MapKey2<>(gateId, compressionFactor)).extractSignalGateStart(signalData);
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractSignalValue(int, int, java.nio.ByteBuffer, int)
     */
    @Override
    public float extractSignalValue(int gateId, int compressionFactor, ByteBuffer signalData, int sampleIndex)
    {
        return signalGateCharacteristicsMap.get(new MapKey2<>(gateId, compressionFactor)).extractSignalValue(signalData, sampleIndex);
    }

    /*
     * Peak data access
     */

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractPeakGateStart(int, java.nio.ByteBuffer)
     */
    @Override
    public int extractPeakGateStart(int gateId, ByteBuffer peakData)
    {
        return peakGateCharacteristicsMap.get(gateId).extractPeakGateStart(peakData);
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractPeakValue(int, java.nio.ByteBuffer)
     */
    @Override
    public float extractPeakValue(int gateId, ByteBuffer peakData)
    {
        return peakGateCharacteristicsMap.get(gateId).extractPeakValue(peakData);
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractPeakSampleIndex(int, java.nio.ByteBuffer)
     */
    @Override
    public int extractPeakSampleIndex(int gateId, ByteBuffer peakData)
    {
        return peakGateCharacteristicsMap.get(gateId).extractPeakSampleIndex(peakData);
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractPeakValidity(int, java.nio.ByteBuffer)
     */
    @Override
    public boolean extractPeakValidity(int gateId, ByteBuffer peakData)
    {
        return peakGateCharacteristicsMap.get(gateId).extractPeakValidity(peakData);
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractPeakNotDetected(int, java.nio.ByteBuffer)
     */
    @Override
    public boolean extractPeakNotDetected(int gateId, ByteBuffer peakData)
    {
        return peakGateCharacteristicsMap.get(gateId).extractPeakNotDetected(peakData);
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractPeakSynchroLoss(int, java.nio.ByteBuffer)
     */
    @Override
    public boolean extractPeakSynchroLoss(int gateId, ByteBuffer peakData)
    {
        // The shot-level SynchroLoss maps to the gate's extractPeakSynchroLost, which tests for
        // sample index 0xFFFE.
        return peakGateCharacteristicsMap.get(gateId).extractPeakSynchroLost(peakData);
    }

    /*
     * Saturation data access
     */

    /* (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractChannelSaturation(int, java.nio.ByteBuffer, int)
	 */
	@Override
	public boolean extractChannelSaturation(int dataId, ByteBuffer channelSaturationdataBuffer, int channelIndex)
    {
	    // Channels 0 to 31 live in the int at byte 0 and channels 32 to 63 in the int at byte 4.
	    // For example, channel 40 tests bit 8 of the second int.
	    int saturation = channelSaturationdataBuffer.getInt((channelIndex > 31) ? 4 : 0);
	    int flag = 1 << (channelIndex % 32);

        // Comparing with flag also works for bit 31, where flag is negative.
        return (saturation & flag) == flag;
    }

    /* (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractSampleSaturation(int, java.nio.ByteBuffer, int)
	 */
	@Override
	public boolean extractSampleSaturation(int dataId, ByteBuffer sampleSaturationDataBuffer, int sampleIndex)
	{
	    // one 16-bit word per 16 samples, addressed in bytes
	    short saturation = sampleSaturationDataBuffer.getShort((sampleIndex / 16) * Short.BYTES);
        // Sample 37 reads the word at byte 4 and tests bit 5. The short is sign-extended, which
        // leaves bit 15 testable as well.
        int  flag = 1 << (sampleIndex % 16);

        return (saturation & flag) == flag;
	}

    /*
     * Statistics data access
     */

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractShotDuration(java.nio.ByteBuffer)
     */
    @Override
    public float extractShotDuration(ByteBuffer shotStatisticsBuffer)
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics#extractShotHVStatus(java.nio.ByteBuffer)
     */
    @Override
    public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer)
    {
        throw new UnsupportedOperationException();
    }
}
