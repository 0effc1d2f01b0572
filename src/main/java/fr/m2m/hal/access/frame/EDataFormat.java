package fr.m2m.hal.access.frame;

/**
 * Each index is unique within 0 to 11 and is matched by getDataFormat, so it does not depend on
 * declaration order.
 */
public enum EDataFormat {

	/** 8-bit Unsigned Integer. */
	UINT8(8, 0),
	
	/** 16-bit Unsigned Integral. */
	UINT16(16, 1),
	
	/** 32-bit Unsigned Integral. */
	UINT32(32, 2),
	
	/** 64-bit Unsigned Integral. */
	UINT64(64, 3),
	
	/** 8-bit signed two's-complement Integral. */
	INT8(8, 4),
	
	/** 16-bit signed two's-complement Integral. */
	INT16(16, 5),
	
	/** 32-bit signed two's-complement Integral. */
	INT32(32, 6),
	
	/** 64-bit signed two's-complement Integral. */
	INT64(64, 7),
	
	/** 16-bit (IEEE 754-2008) Floating point. */
	FLOAT16(16, 8),
	
	/** 32-bit IEEE 754 Floating point. */
	FLOAT32(32, 9),
	
	/** 64-bit IEEE 754 Floating point. */
	FLOAT64(64, 10),
	
	/** One-bit Boolean 1 is true, 0 is false. */
	BOOLEAN(1, 11);

	/** The bit size. */
	private int bitSize;
	
	/** The index for this data format. */
	private int index;
	
	/**
	 * Instantiates a new data format with the given bit size and index.
	 *
	 * @param bitSize the bit size
	 * @param index the index
	 */
	private EDataFormat (int bitSize, int index) {
		this.bitSize = bitSize;
		this.index = index;
	}

	/**
	 * Gets the bit size.
	 *
	 * @return the bit size
	 */
	public int getBitSize () {
		return this.bitSize;
	}

	/**
	 * Gets the byte size.
	 *
	 * @return the byte size
	 */
	public int getByteSize () {
		// Integer division: INT16 gives 16/8 = 2, but BOOLEAN gives 1/8 = 0.
		return this.bitSize/8;
	}
	
	/**
	 * Gets the data format for the given index.
	 *
	 * @param index the index
	 * @return the data format
	 */
	public static EDataFormat getDataFormat (int index) {
		for (EDataFormat df : EDataFormat.values()) {
			if (df.index == index)
				return df;
		}
		// An index with no matching format throws rather than returning null.
		throw new IllegalStateException(); // unexpected
	}

	
}
