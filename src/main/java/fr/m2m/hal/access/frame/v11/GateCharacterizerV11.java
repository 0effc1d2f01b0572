/*
 * Parses one gate block from a ByteBuffer at its current position. Four 16-bit fields come first
 * (an unused header, id, compression and synchro), so the gate data starts 8 bytes in. The
 * compression value picks the kind of data: 0 means peak data of a fixed 8 bytes, and anything
 * else means signal data of (3+length)*2 bytes. The extract methods decode fields from a buffer
 * that the caller has positioned at the gate data address. Peak data holds the start at byte 0,
 * the sample index at 4 and the value at 6. Signal data holds the start at 0 and samples from byte
 * 6.
 */
package fr.m2m.hal.access.frame.v11;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics;

import java.nio.ByteBuffer;

public class GateCharacterizerV11 extends ACharacterizer implements IGateCharacteristics
{
	/*
	 * Gate ID
	 */
	private int id;
	
	/*
	 * Gate size
	 */
	private int length;
	
	/*
	 * Gate synchronized ?
	 */
	private int synchro;
	
	/*
	 * Gate compression
	 */
	private int compression;
	
	/*
	 * Gate data address and size
	 */
	private int dataAddress; 
	private int dataSize;
	
	/*
	 * Factory
	 */
	public static IGateCharacteristics characterizeGate( ByteBuffer gate )
	{
		GateCharacterizerV11 characterizer = new GateCharacterizerV11();
		
		int absoluteOffset = gate.position();
		// The stored dataAddress is measured from this start, so getGateSize also counts the 8
		// leading bytes.
		int addressOffset = absoluteOffset;
		
		// SI header
		gate.getShort(absoluteOffset);
		absoluteOffset += 2;
		
		// Gate identification
		characterizer.id = gate.getShort(absoluteOffset);
		absoluteOffset += 2;
		
		// Gate compression
		characterizer.compression = gate.getShort(absoluteOffset);
		absoluteOffset += 2;
		
		// Others parameters
		characterizer.synchro = gate.getShort(absoluteOffset);
		absoluteOffset += 2;
		
		// Only compression 0 is treated as peak data; every nonzero value, not just 1, is treated
		// as signal data.
		if ( characterizer.compression == 0 )
		{
			// Peak data type
			characterizer.length = gate.getInt(absoluteOffset+2)&0XFFFF;
			
			characterizer.dataAddress = absoluteOffset - addressOffset;
			characterizer.dataSize = 8;			
		}
		else
		{
			// Signal data type			
			characterizer.length = gate.getInt(absoluteOffset+2)&0XFFFF;
			characterizer.dataAddress = absoluteOffset - addressOffset;
			// Signal data is three leading shorts plus one short per sample; a length of 10 gives
			// (3+10)*2=26 bytes.
			characterizer.dataSize = (3+characterizer.length)*2;
		}
		
		return characterizer;
	}
	
	/*
	 * Private constructor to force usage of factory
	 */
	private GateCharacterizerV11()
	{
		
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getGateId()
	 */
	@Override
	public int getGateId()
	{
		return id;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getGateSize()
	 */
	@Override
	public int getGateSize()
	{
		// The gate size includes the 8 leading bytes: 16 for a peak gate, and 8+26=34 for a signal
		// gate of length 10.
		return dataAddress + dataSize;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getGateType()
	 */
	@Override
	public EnumGateType getGateType()
	{
		return (compression == 0) ? EnumGateType.PEAK : EnumGateType.SIGNAL; 
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getLength()
	 */
	@Override
	public int getLength()
	{
		return length;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#isSynchronized()
	 */
	@Override
	public boolean isSynchronized()
	{
		// Any nonzero synchro value counts as synchronized.
		return synchro != 0;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getCompressionFactor()
	 */
	@Override
	public int getCompressionFactor()
	{
		return compression;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getDataAddress()
	 */
	@Override
	public int getDataAddress()
	{
		return dataAddress;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getDataSize()
	 */
	@Override
	public int getDataSize()
	{
		return dataSize;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractSignalGateStart(java.nio.ByteBuffer)
	 */
	@Override
	public int extractSignalGateStart(ByteBuffer signalData)
	{
		// Masked to read the start as unsigned, so a raw 0xFFFF gives 65535, not -1.
		return signalData.getShort(0)&0XFFFF;
	} 

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractSignalValue(java.nio.ByteBuffer, int)
	 */
	@Override
	public float extractSignalValue(ByteBuffer signalData, int sampleIndex)
	{
		// Samples follow three leading shorts, so sample i is at byte 6+2i. The value is kept
		// signed.
		return signalData.getShort((3+sampleIndex)*2); 
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakGateStart
	 * (java.nio.ByteBuffer)
	 */
	@Override
	public int extractPeakGateStart(ByteBuffer peakData)
	{
		return peakData.getShort(0)&0XFFFF;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakValue(java
	 * .nio.ByteBuffer)
	 */
	@Override
	public float extractPeakValue(ByteBuffer peakData)
	{
		return peakData.getShort(6);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#
	 * extractPeakSampleIndex(java.nio.ByteBuffer)
	 */
	@Override
	public int extractPeakSampleIndex(ByteBuffer peakData)
	{
		// Read as unsigned so it can be compared with the 0xFFFF and 0xFFFE markers used by the
		// three methods below.
		return peakData.getShort(4)&0XFFFF;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakValidity
	 * (java.nio.ByteBuffer)
	 */
	@Override
	public boolean extractPeakValidity(ByteBuffer maxData)
	{
		int maxSampleIndex = this.extractPeakSampleIndex(maxData);
		// A peak is valid only when its sample index is neither marker value; both the
		// not-detected and the synchro-lost cases make it invalid.
		return (maxSampleIndex != 0xFFFF && maxSampleIndex != 0xFFFE);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakNotDetected(java.nio.ByteBuffer)
	 */
	@Override
	public boolean extractPeakNotDetected(ByteBuffer maxData)
	{
		return (this.extractPeakSampleIndex(maxData)  == 0xFFFF);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakSynchroLost(java.nio.ByteBuffer)
	 */
	@Override
	public boolean extractPeakSynchroLost(ByteBuffer maxData)
	{
		return (this.extractPeakSampleIndex(maxData) == 0xFFFE);
	}
}
