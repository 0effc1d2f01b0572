package fr.m2m.hal.access.frame;

import java.nio.ByteBuffer;

/**
 * Views built here share content with the source buffer but have their own position, limit and
 * order, so the source buffer's position is never moved.
 */
public abstract class ACharacterizer {

	
	/** The byte size of a byte. */
	protected static final int BYTE_SIZE = 1;
	
	/** The byte size of a short. */
	protected static final int SHORT_SIZE = 2;
	
	/** The byte size of an int. */	
	protected static final int INT_SIZE = 4;
	
	/** The byte size of a long. */
	protected static final int LONG_SIZE = 8;
	
	/** The byte size of a float. */
	protected static final int FLOAT_SIZE = 4;
	
	/**
	 * Gets a sub read-only buffer portion made of the remaining bytes from the given position.
	 *
	 * @param buffer the buffer
	 * @param position the buffer position
	 * @return the read-only buffer portion
	 */
	protected static ByteBuffer subBufferView (ByteBuffer buffer, int position) {
		ByteBuffer subBuffer = buffer.asReadOnlyBuffer();
		subBuffer.clear(); // Clear is needed, otherwise the limit property is also copied and setting the position to 'position' can cause and error on remaining method due to limit and position conflict
		subBuffer.position(position);
		// After slicing, index 0 of the view is 'position' in the source, so callers read with
		// offsets relative to that point.
		subBuffer = subBuffer.slice();
		subBuffer.order(buffer.order()); // order is not copied in the readOnlyBuffer, so set it also for the sub buffer
		
		return subBuffer;
	}
	
	/**
	 * Gets a sub read-only buffer portion made of 'size' bytes from the given position.
	 *
	 * @param buffer the buffer
	 * @param position the buffer position
	 * @param size the sub buffer size
	 * @return the read-only buffer portion
	 */
	protected static ByteBuffer subBufferView (ByteBuffer buffer, int position, int size) {
		ByteBuffer subBuffer = buffer.asReadOnlyBuffer();
		subBuffer.clear(); // Clear is needed, otherwise the limit property is also copied and setting the position to 'position' can cause and error on limit due to limit and position conflict
		subBuffer.position(position);
		// Throws IllegalArgumentException if position+size exceeds the capacity; size 0 gives an
		// empty view.
		subBuffer.limit(position+size);
		subBuffer = subBuffer.slice();
		// Must follow slice(), because slice() produces a big-endian buffer whatever the source
		// order.
		subBuffer.order(buffer.order()); // order is not copied in the readOnlyBuffer, so set it also for the sub buffer
		
		return subBuffer;
	}

}
