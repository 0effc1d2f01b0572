package fr.m2m.hal.access.frame.v8;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;

import java.nio.ByteBuffer;

/**
 * An implementation of {@link IHeaderCharacteristics} dedicated to frame of format version 8.
 */
public class HeaderCharacterizerV8 extends ACharacterizer implements IHeaderCharacteristics {

    /**
     * The version handled by this implementation.
     */
    private final static int VERSION = 8;

    /**
     * The size of the header.
     */
    private final static int HEADER_SIZE = 100;

    /**
     * The number of coders.
     */
    private final static int CODER_COUNT = 5;

    /**
     * The number of analogs.
     */
    private final static int ANALOG_COUNT = 16;

    /**
     * The settings major id.
     */
    private short settingsMajorId;

    /**
     * The frame size.
     */
    private int frameSize;

    /**
     * The frame id.
     */
    private int frameId;

    /**
     * The coder data address.
     */
    private int coderDataAddress;

    /**
     * The coder data size.
     */
    private int coderDataSize;

    /**
     * The data slot address.
     */
    private int dataSlotAddress;

    /**
     * The data slot size.
     */
    private int dataSlotSize;

    /**
     * The max slot address.
     */
    private int maxSlotAddress;

    /**
     * The max slot size.
     */
    private int maxSlotSize;

    /**
     * The flags.
     */
    private int flags;

    /**
     * The header size.
     */
    private int headerSize;

    /**
     * Characterizes a frame header.
     * 
     * @param header The header bytes.
     * @return The corresponding header characteristics.
     */
    public static IHeaderCharacteristics characterizeHeader(ByteBuffer header) {
        // allocate characterizer
        HeaderCharacterizerV8 characterizer = new HeaderCharacterizerV8();
        // characterize header
        int position = header.position();
        int ID = header.getInt(position);
        // Magic value at the start of a frame; any other first int rejects the buffer.
        if (ID != -3232534) {
            throw new IllegalStateException();
        }
        position += 4;
        characterizer.frameSize = header.getInt(position);
        position += 4;
        // Read as a signed short, so ids above 32767 come back negative.
        characterizer.frameId = header.getShort(position);
        position += 2;
        int version = header.getShort(position);
        position += 2;
        // Only format version 8 is accepted; other versions need their own characterizer.
        if (version != VERSION) {
            throw new IllegalStateException();
        }
        characterizer.settingsMajorId = header.getShort(position);
        position += 2;

        // characterize coders data
        characterizer.coderDataAddress = position;
        // 5 coders of 4 bytes each give 20 bytes. The address is the absolute buffer position, not
        // an offset from the header start.
        characterizer.coderDataSize = CODER_COUNT * 4;
        position += characterizer.coderDataSize;
        // skip analogs data
        for (int analogIndex = 0; analogIndex < ANALOG_COUNT; analogIndex++) {
            // 16 analogs of 2 bytes each: 32 bytes skipped.
            position += 2;
        }
        // read slots characteristics
        characterizer.dataSlotAddress = header.getInt(position);
        position += 4;
        characterizer.dataSlotSize = header.getInt(position);
        position += 4;
        characterizer.maxSlotAddress = header.getInt(position);
        position += 4;
        characterizer.maxSlotSize = header.getInt(position);
        position += 4;
        // skip unused data
        header.getInt(position);
        position += 4;
        header.getInt(position);
        position += 4;
        header.getInt(position);
        position += 4;
        header.getInt(position);
        position += 4;

        // read flags
        characterizer.flags = header.getShort(position);
        position += 2;

        // retrieve position
        characterizer.headerSize = position;
        // headerSize is the absolute buffer position. Starting from 0, the fields add up to
        // 4+4+2+2+2+20+32+16+16+2 = 100 bytes, the value of HEADER_SIZE.
        return characterizer;
    }

    /**
     * Creates new characterizer.
     */
    private HeaderCharacterizerV8() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFrameVersion() {
        return VERSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFrameId() {
        return this.frameId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFrameType() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSettingsMajorId() {
        return this.settingsMajorId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSettingsMinorId() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFrameSize() {
        return this.frameSize;
    }

    /**
     * Returns the size of a header in this frame version.
     * 
     * @return The size of a header.
     */
    public static int getHeaderSize() {
        return HEADER_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCoderDataAddress() {
        return this.coderDataAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCoderDataSize() {
        return this.coderDataSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDataSlotAddress() {
        return this.dataSlotAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDataSlotSize() {
        return this.dataSlotSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxSlotAddress() {
        return this.maxSlotAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxSlotSize() {
        return this.maxSlotSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFmcDataSlotAddress() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFmcDataSlotSize() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFlags() {
        return this.flags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCoderCount() {
        return CODER_COUNT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int extractCoderValue(ByteBuffer coderData, int coderIndex) {
        // Coder i is at byte 4i of the coder data, so indexes 0 to 4 cover the 20 bytes.
        return coderData.getInt(coderIndex * 4);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float extractTimerValue(ByteBuffer coderData) {
        // The fourth coder word, scaled by one million, e.g. 2500000 gives 2.5.
        return ((float) coderData.getInt(12)) / 1000000.f;
    }

    /**
     * Returns address of the field containing the frame identifier.
     * 
     * @return The address of the identifier of the frame.
     */
    public static int getFrameIdAddress() {
        // The 4-byte magic and the 4-byte frame size come first, so the frame id is at byte 8.
        return 8;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHearderSize() {
        return this.headerSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSwSlotAddress() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSwSlotSize() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFooterAddress() {
        // The footer follows whichever non-empty block starts last. E.g. a header of 100, a data
        // slot at 100 of size 400 and a max slot at 500 of size 64 give 564. With no non-empty
        // block, it follows the header.
        int lastBlockAdress = getHearderSize();
        int lastBlockSize = 0;
        // check the data slot size before the data slot address
        if (getDataSlotSize() != 0 && getDataSlotAddress() >= lastBlockAdress) {
            lastBlockAdress = getDataSlotAddress();
            lastBlockSize = getDataSlotSize();
        }
        // On equal addresses the data slot is kept, because this test is strict.
        if (getMaxSlotSize() != 0 && getMaxSlotAddress() > lastBlockAdress) {
            lastBlockAdress = getMaxSlotAddress();
            lastBlockSize = getMaxSlotSize();
        }
        // The size test comes first, so the throwing getFmcDataSlotAddress is never reached while
        // getFmcDataSlotSize returns 0.
        if (getFmcDataSlotSize() != 0 && getFmcDataSlotAddress() > lastBlockAdress) {
            lastBlockAdress = getFmcDataSlotAddress();
            lastBlockSize = getFmcDataSlotSize();
        }
        return lastBlockAdress + lastBlockSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFooterSize() {
        throw new UnsupportedOperationException();
    }
}
