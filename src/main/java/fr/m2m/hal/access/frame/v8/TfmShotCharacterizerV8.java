/*
 * Maps the layout of one TFM shot held in a byte buffer and then serves as that shot's read-only
 * description. The static factory walks the header, the pixel grid and the optional echo tables
 * once, storing each section's offset from the shot start and its byte length. The getters return
 * those stored values. The extract methods read single values from a buffer whose index 0 is the
 * start of the matching section. Sections this layout lacks (gain, statistics, saturation) report
 * false or throw UnsupportedOperationException.
 */
package fr.m2m.hal.access.frame.v8;

import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

public class TfmShotCharacterizerV8 implements ITfmShotCharacteristics {

    private static final int SHORT_SIZE = 2;
    private static final int INT_SIZE = 4;

    /**
     * Reads with absolute gets from shot.position() onward, so the buffer's position is left
     * unchanged. The layout is five shorts (index, sample count, type, column count, row count),
     * then columns*rows ints of pixels, then an echo flag short. When bit 0 of the flag is set, a
     * horizontal table of columnCount entries and a vertical table of rowCount entries follow,
     * each entry eight bytes.
     */
    public static ITfmShotCharacteristics characterizeShot(final ByteBuffer shot) {
        final TfmShotCharacterizerV8 shotCharacterization = new TfmShotCharacterizerV8();
        final int shotAddress = shot.position();
        int address = shotAddress;
        shotCharacterization.shotIndex = shot.getShort(address);
        address += SHORT_SIZE; // shotIndex
        shotCharacterization.sampleCount = shot.getShort(address);
        address += SHORT_SIZE;
        final int shotType = shot.getShort(address);
        address += SHORT_SIZE;

        // The type check runs before the counts are read, so another shot type's layout is never
        // sized as TFM.
        if (shotType != 1) {
            throw new IllegalStateException();
        }
        shotCharacterization.columnCount = shot.getShort(address);
        address += SHORT_SIZE;
        shotCharacterization.rowCount = shot.getShort(address);
        address += SHORT_SIZE;

        // pixel data section
        shotCharacterization.pixelDataAddress = address - shotAddress;
        // Pixel data starts at offset 10, after the five header shorts. At four bytes per pixel,
        // 64 columns by 32 rows give 64*32*4 = 8192 bytes.
        shotCharacterization.pixelDataSize = shotCharacterization.columnCount * shotCharacterization.rowCount * INT_SIZE;
        address += shotCharacterization.pixelDataSize;

        // echo data section
        final int echoFlag = shot.getShort(address);
        address += SHORT_SIZE;

        // Only bit 0 of the flag short is tested. A single flag governs both tables, which is why
        // hasHEcho and hasVEcho return the same field.
        shotCharacterization.hasEcho = ((echoFlag & 1) == 1);
        if (shotCharacterization.hasEcho) {
            // The horizontal table directly follows the flag, and the vertical table follows it.
            // With 64 columns and 32 rows they take 64*8 = 512 and 32*8 = 256 bytes.
            shotCharacterization.hEchoDataAddress = address - shotAddress;
            // 2 because each echo entry holds a value int followed by an index int
            shotCharacterization.hEchoDataSize = shotCharacterization.columnCount * 2 * INT_SIZE;
            address += shotCharacterization.hEchoDataSize;
            shotCharacterization.vEchoDataAddress = address - shotAddress;
            // 2 because each echo entry holds a value int followed by an index int
            shotCharacterization.vEchoDataSize = shotCharacterization.rowCount * 2 * INT_SIZE;
            address += shotCharacterization.vEchoDataSize;
        } else {
            // Integer.MIN_VALUE marks absent tables. These are not usable offsets or lengths, so
            // check hasHEcho or hasVEcho before using them.
            shotCharacterization.hEchoDataAddress = Integer.MIN_VALUE;
            shotCharacterization.hEchoDataSize = Integer.MIN_VALUE;
            shotCharacterization.vEchoDataAddress = Integer.MIN_VALUE;
            shotCharacterization.vEchoDataSize = Integer.MIN_VALUE;
        }

        // complete shot size
        shotCharacterization.shotSize = address - shotAddress;
        // For the 64 by 32 example, the size is 10 + 8192 + 2 + 512 + 256 = 8972 bytes with echo
        // and 8204 without.
        return shotCharacterization;
    }

    /**
     * These fields are assigned only inside characterizeShot and have no setters, so an instance
     * does not change after the factory returns.
     */
    private int shotIndex;
    private int shotSize;
    private int columnCount;
    private int rowCount;

    private boolean hasEcho;
    private int pixelDataAddress;
    private int pixelDataSize;
    private int vEchoDataAddress;
    private int vEchoDataSize;
    private int hEchoDataAddress;
    private int hEchoDataSize;
    private int sampleCount;

    /**
     * Constructeur
     * 
     */
    private TfmShotCharacterizerV8() {
        // donothing
    }

    @Override
    public int getShotIndex() {
        return this.shotIndex;
    }

    @Override
    public int getShotSize() {
        return this.shotSize;
    }

    /**
     * Gain, statistics and saturation sections are absent here. Their has-methods return false,
     * and their address, size and extract methods throw.
     */
    @Override
    public boolean hasGainInfo() {
        return false;
    }

    @Override
    public int getGainDataAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getGainDataSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IShotCharacteristics.EnumShotType getShotType() {
        return IShotCharacteristics.EnumShotType.TFM;
    }

    /**
     * Only the TFM view is available; the gate, ATFM and FMC views throw.
     */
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
    public int getPixelDataAddress() {
        return this.pixelDataAddress;
    }

    @Override
    public int getPixelDataSize() {
        return this.pixelDataSize;
    }

    /**
     * Always true because the factory always reserves the pixel section, which is zero bytes long
     * when either count is zero.
     */
    @Override
    public boolean hasPixelData() {
        return true;
    }

    @Override
    public boolean hasHEcho() {
        return this.hasEcho;
    }

    @Override
    public boolean hasVEcho() {
        return this.hasEcho;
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

    /**
     * INT32 matches the four-byte getInt reads in extractPixelValue.
     */
    @Override
    public EDataFormat getPixelDataFormat() {
        return EDataFormat.INT32;
    }

    @Override
    public float extractGainAna(final ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractGainNum1(final ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractGainNum2(final ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    /**
     * Indexing is row-major. Column 3 of row 2 with 64 columns reads at (2*64+3)*4 = 524. The int
     * is widened to float, which rounds values beyond 2^24 in magnitude.
     */
    @Override
    public float extractPixelValue(final ByteBuffer pixelData, final int columnIndex, final int rowIndex) {
        return pixelData.getInt((rowIndex * this.columnCount + columnIndex) * INT_SIZE);
    }

    /**
     * The entry for column c starts at c*8, so column 5 reads its value int at byte 40.
     */
    @Override
    public float extractHEchoValue(final ByteBuffer hEchoData, final int columnIndex) {
        // 2 because each echo entry holds a value int followed by an index int
        return hEchoData.getInt(2 * columnIndex * INT_SIZE);
    }

    /**
     * Column 5 reads the short at (2*5+1)*4 = 44. Which half of the index int that short holds
     * depends on the buffer's byte order.
     */
    @Override
    public int extractHEchoRowIndex(final ByteBuffer hEchoData, final int columnIndex) {
        // the index is read as a short at the start of the entry's second int
        return hEchoData.getShort((2 * columnIndex + 1) * INT_SIZE);
    }

    /**
     * The entry for row r starts at r*8, so row 5 reads its value int at byte 40.
     */
    @Override
    public float extractVEchoValue(final ByteBuffer vEchoData, final int rowIndex) {
        // 2 because each echo entry holds a value int followed by an index int
        return vEchoData.getInt(2 * rowIndex * INT_SIZE);
    }

    /**
     * Row 5 reads the short at (2*5+1)*4 = 44, the first two bytes of that entry's index int.
     */
    @Override
    public int extractVEchoColumnIndex(final ByteBuffer vEchoData, final int rowIndex) {
        // the index is read as a short at the start of the entry's second int
        return vEchoData.getShort((2 * rowIndex + 1) * INT_SIZE);
    }

    @Override
    public float extractShotDuration(final ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean extractShotHVStatus(final ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

}
