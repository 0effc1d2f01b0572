package fr.m2m.hal.access.frame.v11;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;

import java.nio.ByteBuffer;

/**
 * {@link IHeaderCharacteristics } implementation for the header data buffer of a frame format version 11.
 */
public class HeaderCharacterizerV11 extends ACharacterizer implements IHeaderCharacteristics {
	
	/* * * * *
	 * FACTORY
	 */
	/**
	 * Builds the characterizer based on the specified buffer.
	 * @param header The buffer containing the frame data.
	 * @return A characterizer for this header characteristics.
	 */
	public static IHeaderCharacteristics characterizeHeader(ByteBuffer header) {
		HeaderCharacterizerV11 characterizer = new HeaderCharacterizerV11();
		
		// Addresses here are raw buffer indices, not made relative to the start. They equal header
		// offsets only when the position is 0.
		int position = header.position();
		
		// check id
		int ID = header.getInt(position);
		// The marker is read in the buffer's byte order, so a buffer set to the other order fails
		// here.
		if (ID != 0xFFCEACEA) {
			throw new IllegalStateException();
		}
		position += 4;
		
		// frame size
		characterizer.frameSize = header.getInt(position);
		position += 4;
		
		// resrved data
		header.getShort(position);
		position += 2;
		
		// version control
		int version = header.getShort(position);
		position += 2;
		// Any version other than 11 is rejected, after the frame size has already been read.
		if(version != VERSION){
			throw new IllegalStateException();
		}
		
		// settings major id
		characterizer.settingsMajorId = header.getInt(position);
		position += 4;
		
		// frame id
		characterizer.frameId = header.getInt(position);
		position += 4;
		
		// coder data
		characterizer.coderDataAddress = position;
		// 24 bytes hold CODER_COUNT (6) ints of 4 bytes each.
		characterizer.coderDataSize = 24;
		position += characterizer.coderDataSize;
		
		// data slot
		characterizer.dataSlotAddress = header.getInt(position);
		position += 4;
		characterizer.dataSlotSize = header.getInt(position);
		position += 4;
		
		// max slot
		characterizer.maxSlotAddress = header.getInt(position);
		position += 4;
		characterizer.maxSlotSize = header.getInt(position);
		position += 4;
		
		// fmc slot
		characterizer.fmcSlotAddress = header.getInt(position);
		position += 4;
		characterizer.fmcSlotSize = header.getInt(position);
		position += 4;
		
		// flags
		characterizer.flags = header.getShort(position);
		position += 2;
		
		// From position 0 this is 4+4+2+2+4+4+24+8+8+8+2 = 70, which equals HEADER_SIZE.
		characterizer.headerSize = position;
		return characterizer;
	}
	
	// private constructor
	private HeaderCharacterizerV11() {
	}
	
	/* * * * *
	 * VERSION
	 */
	// for version check
	private static final int VERSION = 11;
	
	@Override
	public int getFrameVersion() {
		return VERSION;
	}
	
	/* * * * *
	 * MEMBERS
	 */
	// header datas
	private int settingsMajorId;
	private int frameId;
	private int frameSize;
	
	// coder data
	private int coderDataAddress;
	private int coderDataSize;
	
	// data slot data
	private int dataSlotAddress;
	private int dataSlotSize;
	
	// max slot datas
	private int maxSlotAddress;
	private int maxSlotSize;
	
	// fmc slot datas
	private int fmcSlotAddress;
	private int fmcSlotSize;
	
	// flags
	private int flags;
	
	// size of the header
	private int headerSize;
	
	/* * * * *
	 * IHeaderCharacteristics OVERRIDE
	 */
	@Override
	public int getFrameId() {
		return frameId;
	}
	
	@Override
	public int getFrameType() {
		return 0;
	}
	
	@Override
	public int getSettingsMajorId() {
		return settingsMajorId;
	}
	
	@Override
	public int getSettingsMinorId() {
		return 0;
	}
	
	@Override
	public int getFrameSize() {
		return frameSize;
	}
	
	/* * * * *
	 * IHeaderCharacteristics OVERRIDE
	 */
	@Override
	public int getCoderCount() {
		return CODER_COUNT;
	}
	
	@Override
	public int getCoderDataAddress() {
		return coderDataAddress;
	}
	
	@Override
	public int getCoderDataSize() {
		return coderDataSize;
	}
	
	@Override
	public int getDataSlotAddress() {
		return dataSlotAddress;
	}
	
	@Override
	public int getDataSlotSize() {
		return dataSlotSize;
	}
	
	@Override
	public int getMaxSlotAddress() {
		return maxSlotAddress;
	}
	
	@Override
	public int getMaxSlotSize() {
		return maxSlotSize;
	}
	
	@Override
	public int getFmcDataSlotAddress() {
		return fmcSlotAddress;
	}
	
	@Override
	public int getFmcDataSlotSize() {
		return fmcSlotSize;
	}
	
	@Override
	public int getFlags() {
		return flags;
	}
	
	@Override
	public int getSwSlotAddress() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getSwSlotSize() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getFooterAddress() {
		// footer address is at the end of the last block
		int lastBlockAdress = getHearderSize();
		int lastBlockSize = 0;
		
		// ">=" lets the data slot start right at the header end. The later slots must start
		// strictly after it. Example: data slot at 70, size 1000, and max slot at 1070, size 200,
		// give 1270.
		if (getDataSlotSize() != 0 && getDataSlotAddress() >= lastBlockAdress) {
			lastBlockAdress = getDataSlotAddress();
			lastBlockSize = getDataSlotSize();
		}
		if (getMaxSlotSize() != 0 && getMaxSlotAddress() > lastBlockAdress) {
			lastBlockAdress = getMaxSlotAddress();
			lastBlockSize = getMaxSlotSize();
		}
		if (getFmcDataSlotSize() != 0 && getFmcDataSlotAddress() > lastBlockAdress) {
			lastBlockAdress = getFmcDataSlotAddress();
			lastBlockSize = getFmcDataSlotSize();
		}
		
		return lastBlockAdress + lastBlockSize;
	}
	
	@Override
	public int getFooterSize() {
		throw new UnsupportedOperationException();
	}
	
	/* * * * *
	 * UTILITIES
	 */
	@Override
	public int extractCoderValue(ByteBuffer coderData, int coderIndex) {
		// coderIndex 0 to 5 maps to byte offsets 0 to 20.
		return coderData.getInt(4 * coderIndex);
	}
	
	@Override
	public float extractTimerValue(ByteBuffer coderData) {
		// the timer is the fourth value of the coder data
		return coderData.getInt(12) / 1000f;
	}
	
	/* * * * *
	 * ADDRESSES AND SIZES
	 */
	/** Size of the header. */
	private static final int HEADER_SIZE = 70;
	
	/** The coder count. */
	private static final int CODER_COUNT = 6;
	
	public static int getHeaderSize() {
		return HEADER_SIZE;
	}
	
	public static int getFrameIdAddress() {
		// 4 + 4 + 2 + 2 + 4 bytes precede the frame id.
		return 16;
	}
	
	@Override
	public int getHearderSize() {
		return headerSize;
	}
	
}
