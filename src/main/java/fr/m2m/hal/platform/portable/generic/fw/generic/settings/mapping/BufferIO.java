package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class to read and write standards values from a {@link ByteBuffer}.
 */
public class BufferIO
{
	private final ByteBuffer buffer;
	
	public BufferIO(ByteBuffer buff)
	{
		this.buffer = buff;
		// This sets the byte order on the caller's buffer itself. Every field uses host byte
		// order, and changing it swaps the bytes of every value.
		this.buffer.order(ByteOrder.nativeOrder()); // Important
	}
	
	public int getInt(int index)
	{
		return this.buffer.getInt(index);
	}
	
	public void putInt(int positionInBytes, int value)
	{
		this.buffer.putInt(positionInBytes, value);
	}
	
	public ByteBuffer getBuffer()
	{
		return this.buffer;
	}

	/**
	 * Reads an nbBits field starting at bit offsetInBits and sign-extends it. For example, bits
	 * 1010 with nbBits=4 give -6.
	 */
	public int getSignedCustom(int positionInBytes, int offsetInBits, int nbBits)
	{
		int value = this.buffer.getInt(positionInBytes);
		
		// Check if negative
		boolean neg = (((1 << (nbBits-1)) << offsetInBits) & value) >>> (offsetInBits + nbBits -1) == 1;
		
		// Complete the value with ones and zeros to fit a 32bits signed integer
		int mask = ((1 << nbBits) - 1) << offsetInBits;
		if (neg){
			// Negative: complete with ones
			value = (value & mask) >>> offsetInBits;
			mask = (1 << nbBits) - 1;
			return value & mask | ~mask;
		}else{
			// Positive: complete with zeroes
			return (value & mask) >>> offsetInBits;
		}
	}

	/**
	 * nbBits=4 accepts -8..7. The write is read-modify-write, so bits outside the field keep their
	 * value.
	 */
	public  void putSignedCustom(int positionInBytes, int offsetInBits,
			int nbBits, int value)
	{
		// Check that the value is not larger than the number of bits allowed
		int max = (1 << (nbBits-1)) - 1;
		int min = -(max + 1);
		if (value > max || value < min){
			throw new HALInvalidValueException(nbBits + " bits are not enough to store the value "
					+ value + "(" + Integer.toBinaryString(value) + ")");
		}

		// Get the corresponding mask
		int mask = (int) (((1L << nbBits) - 1L) << offsetInBits);

		// Write the value in the buffer with the mask
		int currentVal = this.buffer.getInt(positionInBytes);
		this.buffer.putInt(positionInBytes, (value << offsetInBits) & mask | currentVal & ~mask);
	}
	
	public static  void putSignedCustom(ByteBuffer buffer, int positionInBytes, int offsetInBits,
			int nbBits, int value)
	{
		// A 32-bit field is written directly: in int arithmetic 1 << 32 shifts by 0, so the mask
		// would come out as 0.
		if (nbBits == 32){
			buffer.putInt(positionInBytes, value);
		}else{
			// Check that the value is not larger than the number of bits allowed
			int max = (1 << (nbBits-1));
			int min = -(max + 1);
			if (value > max && value < min){
				throw new HALInvalidValueException(nbBits + " bits are not enough to store the value "
						+ value + "(" + Integer.toBinaryString(value) + ")");
			}

			// Get the corresponding mask
			int mask = (((1 << nbBits) - 1) << offsetInBits);

			// Write the value in the buffer with the mask
			int currentVal = buffer.getInt(positionInBytes);
			buffer.putInt(positionInBytes, (value << offsetInBits) & mask | currentVal & ~mask);
		}
	}
	
	public int getUnsignedCustom(int positionInBytes, int offsetInBits, int nbBits)
	{
		int value = this.buffer.getInt(positionInBytes);

		int mask = ((1 << nbBits) - 1) << offsetInBits;
		return (value & mask) >>> offsetInBits;
	}

	/**
	 * The long mask lets a full 32-bit field read as unsigned. For example, 0xFFFFFFFF gives
	 * 4294967295 rather than -1.
	 */
	public long getUnsignedCustom63(int positionInBytes, int offsetInBits,
			int nbBits)
	{
		long value = this.buffer.getInt(positionInBytes);

		long mask = ((1L << nbBits) - 1L) << offsetInBits;
		return (value & mask) >>> offsetInBits;
	}
	
	public void putUnsignedCustom(int positionInBytes, int offsetInBits,
			int nbBits, int value)
	{
		// Accepts 0..2^nbBits-1, computed in long so nbBits=31 does not overflow. Negative values
		// are always rejected.
		if (value >= 0 && value < (1L << nbBits)){
			int mask = (int) (((1L << nbBits) - 1L) << offsetInBits);

			int currentVal = this.buffer.getInt(positionInBytes);
			this.buffer.putInt(positionInBytes, (value << offsetInBits) & mask | currentVal & ~mask);
		}else{
			throw new HALInvalidValueException(nbBits + " bits are not enough to store the value "
					+ value + "(" + Integer.toBinaryString(value) + ")");
		}
	}
	
	public void putFloat(int positionInBytes, float value)
	{
		this.buffer.putFloat(positionInBytes, value);
	}
	
	public float getFloat(int positionInBytes)
	{
		return  this.buffer.getFloat(positionInBytes);
	}
	
	
}
