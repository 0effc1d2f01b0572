/*
 * Parses a fixed-layout frame header from a byte buffer and reports where the frame's coder block,
 * data slot, max slot and FMC slot lie. characterizeHeader reads the fields in order with absolute
 * gets from the buffer's position and rejects a wrong control word or any version other than 10.
 * getFooterAddress then derives the footer position from the slot table it filled.
 */
package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;

import java.nio.ByteBuffer;

public class HeaderCharacterizerV10 extends ACharacterizer implements
		IHeaderCharacteristics {

	private static final int VERSION = 10;
	private static final int HEADER_SIZE = 98;
	private static final int CODER_COUNT = 5;
	private static final int ANALOG_COUNT = 16;

	/**
	 * Read frame header structure and progressively build data holder
	 */
	public static IHeaderCharacteristics characterizeHeader(ByteBuffer header) {
		// Throws IllegalStateException on a wrong ID or version; the buffer position itself is
		// never moved.
		HeaderCharacterizerV10 characterizer = new HeaderCharacterizerV10();

		int fileIdx = header.position();

		// Read control ID 0xFFCEACEA
		int ID = header.getInt(fileIdx);
		if (ID != -3232534) {
			// Header ID error
			throw new IllegalStateException();
		}
		fileIdx += 4;

		// Frame size
		characterizer.frameSize = header.getInt(fileIdx);
		fileIdx += 4;

		// read header size
		header.getShort(fileIdx); // HEADER_SIZE
		fileIdx += 2;

		// read Frame version, only 10 is accepted
		int version = header.getShort(fileIdx);
		fileIdx += 2;

		if (version != VERSION) {
			throw new IllegalStateException();
		}

		characterizer.settingsMajorId = header.getInt(fileIdx); // ID_SETTINGS
		fileIdx += 4;
		characterizer.frameId = header.getInt(fileIdx); // ID_FRAME
		fileIdx += 4;
		// read Coder group
		characterizer.coderDataAddress = (fileIdx);
		// The coder block is five 4-byte values; only its index and 20-byte size are kept, and
		// extractCoderValue later reads coder i at 4 * i.
		characterizer.coderDataSize = 4 * CODER_COUNT;

		fileIdx += characterizer.coderDataSize;

		// Sixteen 2-byte analog inputs, 32 bytes in all, are skipped without being stored.
		for (int i = 0; i < ANALOG_COUNT; i++) {
			fileIdx += 2; // ANA_IN
		}
		// read Data Slot group
		characterizer.dataSlotAddress = (header.getInt(fileIdx));
		fileIdx += 4;
		characterizer.dataSlotSize = (header.getInt(fileIdx)); // SHOTS_DATA_SIZE
		fileIdx += 4;

		// read Max Slot group
		characterizer.maxSlotAddress = (header.getInt(fileIdx));
		fileIdx += 4;
		characterizer.maxSlotSize = (header.getInt(fileIdx)); // MAX_DATA_SIZE
		fileIdx += 4;

		// read FMC Slot group
		characterizer.fmcSlotAddress = (header.getInt(fileIdx));
		fileIdx += 4;
		characterizer.fmcSlotSize = (header.getInt(fileIdx)); // SCAN_DATA_SIZE
		fileIdx += 4;

		characterizer.flags = header.getShort(fileIdx); // FLAGS
		fileIdx += 2;

		// With the buffer at position 0, the walk ends at 4+4+2+2+4+4+20+32+24+2 = 98, the
		// HEADER_SIZE constant. headerSize and coderDataAddress are raw buffer indexes, so they
		// include any starting position.
		characterizer.headerSize = (fileIdx);

		return characterizer;

	}

	private int settingsMajorId;
	private int frameId;
	private int frameSize;
	private int coderDataAddress;
	private int coderDataSize;
	private int dataSlotAddress;
	private int dataSlotSize;
	private int maxSlotAddress;
	private int maxSlotSize;
	private int fmcSlotAddress;
	private int fmcSlotSize;
	private int flags;
	private int headerSize;

	private HeaderCharacterizerV10() {
		// HIDE CONSTRUCTOR //

	}

	@Override
	public int getFrameVersion() {
		return VERSION;
	}

	@Override
	public int getFrameId() {
		return frameId;
	}

	/**
	 * Frame type and settings minor id are fixed at 0 for this version.
	 */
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

	@Override
	public int getHearderSize() {
		return headerSize;
	}

	/**
	 * This layout has no software slot, so both of its getters throw.
	 */
	@Override
	public int getSwSlotAddress() {

		throw new UnsupportedOperationException();
	}

	@Override
	public int getSwSlotSize() {
		throw new UnsupportedOperationException();
	}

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

	/**
	 * Starting from the header end, each non-empty slot that lies further on becomes the
	 * candidate, and the footer begins just past it. Example: a data slot at 98 with 1000 bytes
	 * and a max slot at 1098 with 200 bytes, with no FMC data, give 1298. With all slots empty,
	 * the header size itself is returned.
	 */
	@Override
	public int getFooterAddress() {
		int lastBlockAdress = getHearderSize();
		int lastBlockSize = 0;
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

	@Override
	public int extractCoderValue(ByteBuffer coderData, int coderIndex) {
		return coderData.getInt(4 * coderIndex);
	}

	/**
	 * The timer is the fourth coder int, at offset 12, stored in thousandths, so 2500 gives 2.5.
	 */
	@Override
	public float extractTimerValue(ByteBuffer coderData) {
		return (coderData.getInt(12) / 1000.0f);
	}

	public static int getHeaderSize() {
		return HEADER_SIZE;
	}

	public static int getFrameIdAddress() {
		return 16; // ID_FRAME follows ID, frame size, header size, version and ID_SETTINGS
	}
}
