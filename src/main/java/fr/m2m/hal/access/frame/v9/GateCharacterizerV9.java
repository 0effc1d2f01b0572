/*
 * Decodes one gate record: four 16-bit header words (a start word that is read but not kept, then
 * id, compression factor and synchro flag) followed by a data block whose size depends on the
 * compression factor. A factor of zero marks a peak gate with a fixed four-word data block. Any
 * other factor marks a signal gate whose data block holds three leading words and then one 16-bit
 * sample per length unit. The extract methods read from a buffer whose offset 0 is the start of
 * such a data block.
 */
package fr.m2m.hal.access.frame.v9;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics;

import java.nio.ByteBuffer;

public class GateCharacterizerV9 extends ACharacterizer implements IGateCharacteristics
{
	private int  id;
    private int start;
    private int length;
    private int synchro;
    private int compression;
    private int dataAddress;
    private int dataSize;

	/**
	 * All reads use absolute indexes from the view's starting position, so that position is left
	 * unchanged, and dataAddress is measured from it.
	 */
	public static IGateCharacteristics characterizeGate(ByteBuffer gate)
	{
	    GateCharacterizerV9 characterizer = new GateCharacterizerV9();

		int position = gate.position();
		int begin = position;

		// gateStart
		gate.getShort(position);
		position += Short.BYTES;
		
        characterizer.id = gate.getShort(position);
		position += Short.BYTES;

		characterizer.compression = gate.getShort(position);
		position += Short.BYTES;

        characterizer.synchro = gate.getShort(position);
        position += Short.BYTES;

        if(characterizer.compression == 0)
        {
            // Length is the low 16 bits of the int read at data offset 2, so it always lies
            // between 0 and 65535.
            characterizer.length = gate.getInt(position + 2) & 0xFFFF;

            characterizer.dataAddress = position - begin;
            // Peak data is four words, 8 bytes, with gate start at 0, peak sample index at 4 and
            // peak value at 6, as the extract methods read them.
            characterizer.dataSize = Short.BYTES * 4;
        }
        else
        {
            characterizer.length = gate.getInt(position + 2) & 0xFFFF;

            characterizer.dataAddress = position - begin;
            // Signal data is three leading words plus one word per sample: a length of 100 gives 2
            // × 103 = 206 bytes.
            characterizer.dataSize = Short.BYTES * (3 + characterizer.length);
        }

		return characterizer;
	}

    private GateCharacterizerV9()
    {
	}

    /*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getGateId()
	 */
	@Override
    public int getGateId()
    {
        return id;
    }

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getGateSize()
     */
	@Override
    public int getGateSize()
	{
		// The data block follows the 8-byte gate header, so a peak gate is 8 + 8 = 16 bytes and a
		// signal gate of length 100 is 8 + 206 = 214 bytes.
		return dataAddress + dataSize;
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getGateType()
	 */
	@Override
	public EnumGateType getGateType()
	{
		return compression == 0 ? IGateCharacteristics.EnumGateType.PEAK
				                : IGateCharacteristics.EnumGateType.SIGNAL;
	}

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getLength()
     */
    @Override
    public int getLength()
    {
        // For signal gates the stored length counts compressed samples, so it is scaled back up:
        // length 50 at factor 4 gives 200.
        return compression == 0 ? length : compression * length;
    }

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#isSynchronized()
     */
    @Override
    public boolean isSynchronized()
    {
        return synchro != 0;
    }

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getCompressionFactor()
     */
    @Override
    public int getCompressionFactor()
    {
        return compression;
    }

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getDataAddress()
	 */
	@Override
	public int getDataAddress()
	{
		return dataAddress;
	}

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#getDataSize()
     */
	@Override
	public int getDataSize()
	{
		return dataSize;
	}

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractSignalGateStart(java.nio.ByteBuffer)
     */
	@Override
	public int extractSignalGateStart(ByteBuffer signalData)
	{
		// Masked so the start reads as unsigned, 0 to 65535.
		return signalData.getShort(0) & 0xFFFF;
	}

	/*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractSignalValue(java.nio.ByteBuffer, int)
     */
	@Override
	public float extractSignalValue(ByteBuffer signalData, int sampleIndex)
	{
		// Samples begin after three leading words, so sample 0 is at byte 6 and sample 5 at byte
		// 16. The value is a signed 16-bit integer widened to float.
		return signalData.getShort((3 + sampleIndex) * 2);
	}

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakGateStart(java.nio.ByteBuffer)
     */
	@Override
	public int extractPeakGateStart(ByteBuffer peakData)
	{
		return peakData.getShort(0) & 0xFFFF;
	}

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakValue(java.nio.ByteBuffer)
     */
	@Override
	public float extractPeakValue(ByteBuffer peakData)
	{
		return peakData.getShort(6);
	}

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakSampleIndex(java.nio.ByteBuffer)
     */
	@Override
	public int extractPeakSampleIndex(ByteBuffer peakData)
	{
		return peakData.getShort(4) & 0xFFFF;
	}

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakValidity(java.nio.ByteBuffer)
     */
    @Override
    public boolean extractPeakValidity(ByteBuffer maxData)
    {
        int maxSampleIndex = extractPeakSampleIndex(maxData);
        // Sample index 0xFFFF means no peak was detected and 0xFFFE means synchronization was
        // lost. Any other index counts as a valid peak.
        return (maxSampleIndex  != 0xFFFF) && (maxSampleIndex != 0xFFFE);
    }

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakNotDetected(java.nio.ByteBuffer)
     */
    @Override
    public boolean extractPeakNotDetected(ByteBuffer maxData)
    {
        return extractPeakSampleIndex(maxData) == 0xFFFF;
    }

    /*
     * (non-Javadoc)
     * @see fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics#extractPeakSynchroLost(java.nio.ByteBuffer)
     */
    @Override
    public boolean extractPeakSynchroLost(ByteBuffer maxData)
    {
        return extractPeakSampleIndex(maxData) == 0xFFFE;
    }

}
