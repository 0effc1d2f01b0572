/*
 * Parses the header of one TFM shot (type 1) from a byte buffer and keeps the offsets and sizes of
 * its gain, pixel and echo blocks, so later readers can slice the buffer and decode values through
 * the extract methods. The static characterizeShot is the only way to build an instance. It walks
 * the shot once with absolute reads starting at the buffer's position, and the getters then just
 * return what it recorded. Blocks flagged absent get Integer.MIN_VALUE as address and size.
 * Features this shot type lacks (statistics, saturation, other shot kinds) answer false or throw
 * UnsupportedOperationException.
 */
package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

public class TfmShotCharacterizerV10 implements ITfmShotCharacteristics {

    private static final int SHORT_SIZE = 2;
    private static final int INT_SIZE = 4;

    /**
     * Shot number as read from the shot header, sign-extended from a 16-bit field.
     */
    private int shotIndex;

    private int shotSize;

    private int columnCount;
    private int rowCount;
    private boolean hasPixelData;
    private boolean hasHEcho;
    private boolean hasVEcho;
    /**
     * Block offsets below are counted from the shot start; each address and size pair is
     * Integer.MIN_VALUE when its flag bit is clear.
     */
    private int     pixelDataAddress;
    private int     pixelDataSize;
    private int     vEchoDataAddress;
    private int     vEchoDataSize;
    private int     hEchoDataAddress;
    private int     hEchoDataSize;

    /**
     * The gain region is the three 4-byte ints right after the sample count, so gainSize always
     * ends up as 12.
     */
    private int     gainAddress;
    private int     gainSize;

    private int     sampleCount;

    /**
     * Create an instance of shot characteristics associated with the provided shot buffer.
     * 
     * @param shot Shot data buffer. Updated position is buffer read index
     * @return Shot characteristics
     */
    public static ITfmShotCharacteristics characterizeShot(ByteBuffer shot) {
        TfmShotCharacterizerV10 characterizer = new TfmShotCharacterizerV10();
        // Every read below is an absolute get at an offset from this starting position. The layout
        // is fixed: 24 header bytes, then the pixel, H echo and V echo blocks in that order, each
        // present only if flagged.
        final int begin = shot.position();
        int readIndex = begin;

        characterizer.shotIndex = shot.getShort(readIndex); // Shot number
        readIndex += SHORT_SIZE;
        characterizer.sampleCount = shot.getShort(readIndex); // Samples number
        readIndex += SHORT_SIZE;

        // The gain region begins after the two leading shorts; extractGainAna, extractGainNum1 and
        // extractGainNum2 read its ints at offsets 0, 4 and 8.
        characterizer.gainAddress = readIndex;
        final int laserEnergy = shot.getInt(readIndex); // Laser energy
        readIndex += INT_SIZE;
        final int timeSinceStart = shot.getInt(readIndex); // Elapsed time since scanner start
        readIndex += INT_SIZE;
        final int pdbAddress = shot.getInt(readIndex); // address property data block
        readIndex += INT_SIZE;
        characterizer.gainSize = readIndex - characterizer.gainAddress;

        final int shotType = (int)shot.getShort(readIndex); // Shot type
        readIndex += SHORT_SIZE;

        // Rejects a shot of any other type; ShotCharacterizerV10 routes type 1 here.
        if (shotType != 1) {
            throw new IllegalStateException();
        }

        characterizer.columnCount = (int)shot.getShort(readIndex); // Column number
        readIndex += SHORT_SIZE;
        characterizer.rowCount = (int)shot.getShort(readIndex); // Row number
        readIndex += SHORT_SIZE;

        final int pdbFlag = (int)shot.getShort(readIndex); // Property data block flag
        readIndex += SHORT_SIZE;

        // Bit 0 flags pixel data, bit 1 the horizontal echo and bit 2 the vertical echo; the short
        // is sign-extended, but these low bits are unaffected.
        characterizer.hasPixelData = ((pdbFlag & 0x00000001) == 0x00000001);
        characterizer.hasHEcho = ((pdbFlag & 0x00000002) == 0x00000002);
        characterizer.hasVEcho = ((pdbFlag & 0x00000004) == 0x00000004);

        // Order matters: each block's address is the running offset after the blocks before it, so
        // an absent block takes no space. Example: 64 columns, 32 rows and all flags set give
        // pixel data at 24 with 8192 bytes, H echo at 8216 with 512 bytes, V echo at 8728 with 256
        // bytes, and a shot size of 8984.
        if (characterizer.hasPixelData) {
            characterizer.pixelDataAddress = readIndex - begin;
            characterizer.pixelDataSize = characterizer.columnCount * characterizer.rowCount * INT_SIZE;
            readIndex += characterizer.pixelDataSize;
        } else {
            characterizer.pixelDataAddress = Integer.MIN_VALUE;
            characterizer.pixelDataSize = Integer.MIN_VALUE;
        }

        if (characterizer.hasHEcho) {
            characterizer.hEchoDataAddress = readIndex - begin;
            // Each column holds an 8-byte entry: an int echo value, then the row index, read as a
            // short from the entry's second 4-byte slot.
            characterizer.hEchoDataSize = characterizer.columnCount * 2 * INT_SIZE;
            readIndex += characterizer.hEchoDataSize;
        } else {
            characterizer.hEchoDataAddress = Integer.MIN_VALUE;
            characterizer.hEchoDataSize = Integer.MIN_VALUE;
        }

        if (characterizer.hasVEcho) {
            characterizer.vEchoDataAddress = readIndex - begin;
            characterizer.vEchoDataSize = characterizer.rowCount * 2 * INT_SIZE;
            readIndex += characterizer.vEchoDataSize;
        } else {
            characterizer.vEchoDataAddress = Integer.MIN_VALUE;
            characterizer.vEchoDataSize = Integer.MIN_VALUE;
        }

        // Total bytes consumed from the start; a caller walking several shots steps by this
        // amount.
        characterizer.shotSize = readIndex - begin;

        return characterizer;
    }

    /**
     * Private so that instances only come from characterizeShot with every field filled.
     */
    private TfmShotCharacterizerV10() {
        // empty constructor
    }

    @Override
    public int getShotIndex() {
        return this.shotIndex;
    }

    @Override
    public int getShotSize() {
        return this.shotSize;
    }

    @Override
    public boolean hasGainInfo() {
        // The gain region is always part of this layout, so gain info is reported present.
        return true;
    }

    @Override
    public int getGainDataAddress() {
        return this.gainAddress;
    }

    @Override
    public int getGainDataSize() {
        return this.gainSize;
    }

    @Override
    public IShotCharacteristics.EnumShotType getShotType() {
        return IShotCharacteristics.EnumShotType.TFM;
    }

    @Override
    public IGateShotCharacteristics getGateShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITfmShotCharacteristics getTfmShotCharacteristics() {
        return this;
    }

    @Override
    public IAtfmShotCharacteristics getAtfmShotCharcteristics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IFmcShotCharacteristics getFmcShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getColumnCount() {
        return this.columnCount;
    }

    @Override
    public int getRowCount() {
        return this.rowCount;
    }

    @Override
    public boolean hasPixelData() {
        return this.hasPixelData;
    }

    @Override
    public int getPixelDataAddress() {
        return this.pixelDataAddress;
    }

    @Override
    public int getPixelDataSize() {
        return this.pixelDataSize;
    }

    @Override
    public boolean hasVEcho() {
        return this.hasVEcho;
    }

    @Override
    public int getVEchoDataAddress() {
        return this.vEchoDataAddress;
    }

    @Override
    public int getVEchoDataSize() {
        return this.vEchoDataSize;
    }

    @Override
    public boolean hasHEcho() {
        return this.hasHEcho;
    }

    @Override
    public int getHEchoDataAddress() {
        return this.hEchoDataAddress;
    }

    @Override
    public int getHEchoDataSize() {
        return this.hEchoDataSize;
    }

    @Override
    public int getSampleCount() {
        return this.sampleCount;
    }

    /**
     * No statistics block exists in this layout; callers must check this before the two getters
     * below, which throw.
     */
    @Override
    public boolean hasShotStatistics() {
        return false;
    }

    @Override
    public int getShotStatisticsDataAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getShotStatisticsDataSize() {
        throw new UnsupportedOperationException();
    }

    /**
     * Same pattern for both saturation kinds: false here, and the address and size getters throw.
     */
    @Override
    public boolean hasChannelSaturationData() {
        return false;
    }

    @Override
    public int getChannelSaturationDataAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getChannelSaturationDataSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasSampleSaturationData() {
        return false;
    }

    @Override
    public int getSampleSaturationDataAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSampleSaturationDataSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EDataFormat getPixelDataFormat() {
        // Pixels are stored as 4-byte signed ints, matching the columns times rows times 4 size
        // computed in characterizeShot.
        return EDataFormat.INT32;
    }

    @Override
    public float extractGainAna(ByteBuffer gainData) {
        // Gains are stored as ints in hundredths, so a stored 1250 returns 12.5; the buffer passed
        // must start at the gain region.
        return (float)gainData.getInt(0) / 100.0f;
    }

    @Override
    public float extractGainNum1(ByteBuffer gainData) {
        return (float)gainData.getInt(INT_SIZE) / 100.0f;
    }

    @Override
    public float extractGainNum2(ByteBuffer gainData) {
        return (float)gainData.getInt(2 * INT_SIZE) / 100.0f;
    }

    @Override
    public float extractPixelValue(ByteBuffer pixelData, int columnIndex, int rowIndex) {
        // Row-major indexing into a buffer that starts at the pixel block: column 3, row 2 with 64
        // columns reads the int at (2*64+3)*4 = 524.
        return (float)pixelData.getInt((rowIndex * this.columnCount + columnIndex) * INT_SIZE);
    }

    @Override
    public float extractHEchoValue(ByteBuffer hEchoData, int columnIndex) {
        return (float)hEchoData.getInt(2 * columnIndex * INT_SIZE);
    }

    @Override
    public int extractHEchoRowIndex(ByteBuffer hEchoData, int columnIndex) {
        // The row index sits 4 bytes into the column's 8-byte entry, and only its first 2 bytes
        // are read; column 5 reads offset 44.
        return (int)hEchoData.getShort((2 * columnIndex + 1) * INT_SIZE);
    }

    @Override
    public float extractVEchoValue(ByteBuffer vEchoData, int rowIndex) {
        return (float)vEchoData.getInt(2 * rowIndex * INT_SIZE);
    }

    @Override
    public int extractVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex) {
        // Same entry layout as the H echo, indexed by row instead of column.
        return (int)vEchoData.getShort((2 * rowIndex + 1) * INT_SIZE);
    }

    @Override
    public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
        // This shot type has no statistics, so both statistics extractors throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }
}
