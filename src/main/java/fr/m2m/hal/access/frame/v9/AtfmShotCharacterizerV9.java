/*
 * Maps the layout of one ATFM shot held in a byte buffer. A shot holds a profile image, a profile
 * depth curve with one float per profile column, a specimen image and optional specimen echo
 * tables. The static factory walks these sections once, checks the type and the curve length, and
 * stores each section's offset from the shot start and its byte length. The getters return those
 * values, and the extract methods read single values from a buffer whose index 0 is the matching
 * section's start. Gain, statistics and saturation sections are absent; they report false or throw
 * UnsupportedOperationException.
 */
package fr.m2m.hal.access.frame.v9;

import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

public class AtfmShotCharacterizerV9 implements IAtfmShotCharacteristics {

    private static final int SHORT_SIZE = 2;
    private static final int INT_SIZE = 4;
    private static final int FLOAT_SIZE = 4;

    /**
     * Uses absolute gets from shot.position(), leaving the position unchanged. The order is:
     * index, sample count and type shorts; profile column and row shorts; profile pixel ints; a
     * depth count short; one float; the depth floats; specimen column and row shorts; specimen
     * pixel ints; an echo flag short. The two echo tables follow when bit 0 of the flag is set.
     */
    public static IAtfmShotCharacteristics characterizeShot(final ByteBuffer shot) {
        final AtfmShotCharacterizerV9 shotCharacterization = new AtfmShotCharacterizerV9();
        final int shotAddress = shot.position();
        int address = shotAddress;
        shotCharacterization.shotIndex = shot.getShort(address);
        address += SHORT_SIZE; // shotIndex
        shotCharacterization.sampleCount = shot.getShort(address);
        address += SHORT_SIZE;
        final int shotType = shot.getShort(address);
        address += SHORT_SIZE;

        // Anything but type 2 is rejected before any section is sized.
        if (shotType != 2) {
            throw new IllegalStateException();
        }

        // profile pixel data section
        shotCharacterization.profileColumnCount = shot.getShort(address);
        address += SHORT_SIZE;
        shotCharacterization.profileRowCount = shot.getShort(address);
        address += SHORT_SIZE;
        // The profile pixels start at offset 10, after five shorts.
        shotCharacterization.profilePixelDataAddress = address - shotAddress;
        // At four bytes per pixel, 16 columns by 8 rows give 512 bytes.
        shotCharacterization.profilePixelDataSize = shotCharacterization.profileColumnCount * shotCharacterization.profileRowCount * INT_SIZE;
        address += shotCharacterization.profilePixelDataSize;

        // profile curve
        final int depthCount = shot.getShort(address);
        address += SHORT_SIZE;
        // The curve must give exactly one depth per profile column. A mismatch throws
        // IllegalArgumentException, whereas a wrong type throws IllegalStateException.
        if (depthCount != shotCharacterization.profileColumnCount) {
            throw new IllegalArgumentException();
        }
        // The address still advances past this float, so the curve section begins after it.
        shot.getFloat(address); // float value read and ignored
        address += FLOAT_SIZE;
        shotCharacterization.profileCurveDataAddress = address - shotAddress;
        // With 16 depths the curve takes 16*4 = 64 bytes.
        shotCharacterization.profileCurveDataSize = depthCount * FLOAT_SIZE;
        address += shotCharacterization.profileCurveDataSize;

        // specimen pixel data section
        shotCharacterization.specimenColumnCount = shot.getShort(address);
        address += SHORT_SIZE;
        shotCharacterization.specimenRowCount = shot.getShort(address);
        address += SHORT_SIZE;
        // With the 16 by 8 profile, the specimen pixels start at 10 + 512 + 2 + 4 + 64 + 4 = 596.
        shotCharacterization.specimenPixelDataAddress = address - shotAddress;
        // A 32 by 20 specimen takes 32*20*4 = 2560 bytes.
        shotCharacterization.specimenPixelDataSize = shotCharacterization.specimenColumnCount * shotCharacterization.specimenRowCount * INT_SIZE;
        address += shotCharacterization.specimenPixelDataSize;

        // echo data section
        final int echoFlag = shot.getShort(address);
        address += SHORT_SIZE;

        // Only bit 0 is tested. This one flag drives both hasSpecimenHEcho and hasSpecimenVEcho.
        shotCharacterization.hasEcho = ((echoFlag & 1) == 1);
        if (shotCharacterization.hasEcho) {
            // The column table, exposed as the H echo, comes first; the row table, exposed as the
            // V echo, comes second. With 32 columns and 20 rows they take 256 and 160 bytes.
            shotCharacterization.columnEchoDataAddress = address - shotAddress;
            // 2 because each echo entry holds a value int followed by an index int
            shotCharacterization.columnEchoDataSize = shotCharacterization.specimenColumnCount * 2 * INT_SIZE;
            address += shotCharacterization.columnEchoDataSize;
            shotCharacterization.rowEchoDataAddress = address - shotAddress;
            // 2 because each echo entry holds a value int followed by an index int
            shotCharacterization.rowEchoDataSize = shotCharacterization.specimenRowCount * 2 * INT_SIZE;
            address += shotCharacterization.rowEchoDataSize;
        } else {
            // Integer.MIN_VALUE marks absent tables and is not a usable offset or length.
            shotCharacterization.columnEchoDataAddress = Integer.MIN_VALUE;
            shotCharacterization.columnEchoDataSize = Integer.MIN_VALUE;
            shotCharacterization.rowEchoDataAddress = Integer.MIN_VALUE;
            shotCharacterization.rowEchoDataSize = Integer.MIN_VALUE;
        }

        // complete shot size
        shotCharacterization.shotSize = address - shotAddress;
        // For the example, the size is 596 + 2560 + 2 + 256 + 160 = 3574 bytes with echo and 3158
        // without.
        return shotCharacterization;
    }

    /**
     * These fields are assigned only inside characterizeShot and have no setters, so an instance
     * does not change afterwards.
     */
    private int shotIndex;
    private int shotSize;
    private int profileColumnCount;
    private int profileRowCount;
    private int profilePixelDataAddress;
    private int profilePixelDataSize;
    private int profileCurveDataAddress;
    private int profileCurveDataSize;
    /**
     * The specimen counts size the specimen image and both echo tables. The profile counts size
     * only the profile image and, through the depth check, the curve.
     */
    private int specimenColumnCount;
    private int specimenRowCount;
    private int specimenPixelDataAddress;
    private int specimenPixelDataSize;
    private boolean hasEcho;
    private int columnEchoDataAddress;
    private int columnEchoDataSize;
    private int rowEchoDataAddress;
    private int rowEchoDataSize;
    private int sampleCount;

    /**
     * Constructeur
     * 
     */
    private AtfmShotCharacterizerV9() {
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
     * No gain, saturation or statistics sections exist in this layout. Their has-methods return
     * false, and the related accessors throw.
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
        return IShotCharacteristics.EnumShotType.ATFM;
    }

    /**
     * Only the ATFM view is available; the gate, TFM and FMC views throw.
     */
    @Override
    public IGateShotCharacteristics getGateShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITfmShotCharacteristics getTfmShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IAtfmShotCharacteristics getAtfmShotCharcteristics() {
        return this;
    }

    @Override
    public IFmcShotCharacteristics getFmcShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    /**
     * Always true because the factory always sizes the profile image, the curve and the specimen
     * image.
     */
    @Override
    public boolean hasProfilePixelData() {
        return true;
    }

    @Override
    public int getProfileColumnCount() {
        return this.profileColumnCount;
    }

    @Override
    public int getProfileRowCount() {
        return this.profileRowCount;
    }

    @Override
    public int getProfilePixelDataAddress() {
        return this.profilePixelDataAddress;
    }

    @Override
    public int getProfilePixelDataSize() {
        return this.profilePixelDataSize;
    }

    @Override
    public boolean hasProfileCurve() {
        return true;
    }

    @Override
    public int getProfileCurveDataAddress() {
        return this.profileCurveDataAddress;
    }

    @Override
    public int getProfileCurveDataSize() {
        return this.profileCurveDataSize;
    }

    @Override
    public boolean hasSpecimenPixelData() {
        return true;
    }

    @Override
    public int getSpecimenColumnCount() {
        return this.specimenColumnCount;
    }

    @Override
    public int getSpecimenRowCount() {
        return this.specimenRowCount;
    }

    @Override
    public int getSpecimenPixelDataAddress() {
        return this.specimenPixelDataAddress;
    }

    @Override
    public int getSpecimenPixelDataSize() {
        return this.specimenPixelDataSize;
    }

    @Override
    public boolean hasSpecimenHEcho() {
        return this.hasEcho;
    }

    /**
     * The H echo accessors expose the column table, and the V echo accessors expose the row table.
     */
    @Override
    public int getHEchoDataAddress() {
        return this.columnEchoDataAddress;
    }

    @Override
    public int getHEchoDataSize() {
        return this.columnEchoDataSize;
    }

    @Override
    public boolean hasSpecimenVEcho() {
        return this.hasEcho;
    }

    @Override
    public int getVEchoDataAddress() {
        return this.rowEchoDataAddress;
    }

    @Override
    public int getVEchoDataSize() {
        return this.rowEchoDataSize;
    }

    @Override
    public int getSampleCount() {
        return this.sampleCount;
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
     * Indexing is row-major with profileColumnCount as the stride. Column 3 of row 2 with 16
     * columns reads at (2*16+3)*4 = 140.
     */
    @Override
    public float extractProfilePixelValue(final ByteBuffer profilePixelData, final int columnIndex, final int rowIndex) {
        return profilePixelData.getInt((rowIndex * this.profileColumnCount + columnIndex) * INT_SIZE);
    }

    /**
     * The depth for column 5 is the float at byte 20.
     */
    @Override
    public float extractProfileCurveDepth(final ByteBuffer profileCurveData, final int columnIndex) {
        return profileCurveData.getFloat(columnIndex * FLOAT_SIZE);
    }

    /**
     * The stride here is specimenColumnCount, not the profile count. Column 3 of row 2 with 32
     * columns reads at (2*32+3)*4 = 268.
     */
    @Override
    public float extractSpecimenPixelValue(final ByteBuffer specimenPixelData, final int columnIndex, final int rowIndex) {
        return specimenPixelData.getInt((rowIndex * this.specimenColumnCount + columnIndex) * INT_SIZE);
    }

    /**
     * The entry for column c starts at c*8; its first int is the value.
     */
    @Override
    public float extractSpecimenHEchoValue(final ByteBuffer hEchoData, final int columnIndex) {
        // 2 because each echo entry holds a value int followed by an index int
        return hEchoData.getInt(2 * columnIndex * INT_SIZE);
    }

    /**
     * Column 5 reads the short at (2*5+1)*4 = 44. Which half of the index int it holds depends on
     * the buffer's byte order.
     */
    @Override
    public int extractSpecimenHEchoRowIndex(final ByteBuffer hEchoData, final int columnIndex) {
        // the index is read as a short at the start of the entry's second int
        return hEchoData.getShort((2 * columnIndex + 1) * INT_SIZE);
    }

    /**
     * The entry for row r starts at r*8; its first int is the value.
     */
    @Override
    public float extractSpecimenVEchoValue(final ByteBuffer vEchoData, final int rowIndex) {
        // 2 because each echo entry holds a value int followed by an index int
        return vEchoData.getInt(2 * rowIndex * INT_SIZE);
    }

    /**
     * Row 5 reads the short at (2*5+1)*4 = 44, the first two bytes of that entry's index int.
     */
    @Override
    public int extractSpecimenVEchoColumnIndex(final ByteBuffer vEchoData, final int rowIndex) {
        // the index is read as a short at the start of the entry's second int
        return vEchoData.getShort((2 * rowIndex + 1) * INT_SIZE);
    }

    /**
     * Statistics are absent in this layout, so both statistics extractors throw.
     */
    @Override
    public boolean extractShotHVStatus(final ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractShotDuration(final ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

}
