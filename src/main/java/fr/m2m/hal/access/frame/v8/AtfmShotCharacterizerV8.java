/*
 * Parses one ATFM shot record held in a ByteBuffer and records where each section starts and how
 * long it is, as byte offsets from the buffer's position at parse time. characterizeShot moves a
 * cursor through the fields in a fixed order: header shorts, profile pixels, profile curve,
 * specimen pixels, then the optional column and row echo arrays. It ends with the total shot size.
 * The getters expose these offsets and counts. The extract methods read single values from a
 * buffer that begins at the matching section. Gain, saturation and statistics sections report
 * false from their has-method, and their getters throw UnsupportedOperationException.
 */
package fr.m2m.hal.access.frame.v8;

import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Implementation of IAtfmShotCharacteristics in Default frame format, V8.
 */
public class AtfmShotCharacterizerV8 implements IAtfmShotCharacteristics {

    private static final int SHORT_SIZE = 2;
    private static final int INT_SIZE = 4;
    private static final int FLOAT_SIZE = 4;

    /**
     * Reads only with absolute indices, so the buffer's position is left unchanged and every
     * address is relative to iBase. For example, a profile of 4 columns by 3 rows puts the pixel
     * data at offset 10 (five 2-byte header shorts) with a size of 4*3*4 = 48 bytes.
     */
    public static IAtfmShotCharacteristics characterizeShot(ByteBuffer shot) {
        AtfmShotCharacterizerV8 characterizer = new AtfmShotCharacterizerV8();
        int iBase = shot.position();
        int i = iBase;
        characterizer.shotIndex = shot.getShort(i);
        i += SHORT_SIZE; // Shot Index

        characterizer.sampleCount = shot.getShort(i);
        i += SHORT_SIZE; // Amplitude sample count
        int shotType = shot.getShort(i);
        i += SHORT_SIZE; // Shot Type
        // Any shot type code other than 2 stops parsing with IllegalStateException, so only shots
        // of that type can be characterized here.
        if (shotType != 2) {
            throw new IllegalStateException();
        }

        characterizer.profileColumnCount = shot.getShort(i);
        i += SHORT_SIZE; // Column count
        characterizer.profileRowCount = shot.getShort(i);
        i += SHORT_SIZE; // Row count
        // The address is taken before the pixels are skipped, so it points at the first pixel
        // rather than past the section.
        characterizer.profilePixelDataAddress = i - iBase;
        characterizer.profilePixelDataSize = characterizer.profileColumnCount
                * characterizer.profileRowCount * INT_SIZE; // Pixels
        i += characterizer.profilePixelDataSize;

        // The curve section holds a short length, one float depth increment, then length floats,
        // and its length must equal the profile column count.
        int curveDataLength = shot.getShort(i);
        i += SHORT_SIZE; // curve data length.
        if (curveDataLength != characterizer.profileColumnCount) {
            // Profile read's number of values is different from that of pixels.
            throw new IllegalArgumentException();
        }
        // The depth increment is stepped over so that the curve address lands on the first curve
        // value.
        shot.getFloat(i);
        i += FLOAT_SIZE; // curve data depth inc.
        // Continuing the 4-column example: the length sits at 58, the float at 60, the curves
        // start at 64, and they take 4*4 = 16 bytes.
        characterizer.profileCurveDataAddress = i - iBase;
        characterizer.profileCurveDataSize = curveDataLength * FLOAT_SIZE;
        i += characterizer.profileCurveDataSize;

        characterizer.specimenColumnCount = shot.getShort(i);
        i += SHORT_SIZE; // Column count
        characterizer.specimenRowCount = shot.getShort(i);
        i += SHORT_SIZE; // Row count
        characterizer.specimenPixelDataAddress = i - iBase;
        characterizer.specimenPixelDataSize = characterizer.specimenColumnCount
                * characterizer.specimenRowCount * INT_SIZE; // Pixels
        i += characterizer.specimenPixelDataSize;

        // Only bit 0 of the options short is tested; when it is set, both the column echo array
        // and the row echo array follow.
        int options = shot.getShort(i);
        i += SHORT_SIZE; // presence of echo data
        characterizer.hasEcho = (options & 1) == 1 ? true : false;
        if (characterizer.hasEcho) {
            characterizer.columnEchoDataAddress = i - iBase;
            // Each column stores two 4-byte slots (value, position), so 8 bytes per column; for
            // example, 5 columns give 40 bytes.
            characterizer.columnEchoDataSize = characterizer.specimenColumnCount
                    * 2 * INT_SIZE; // ( value , position ) * columnCount
            i += characterizer.columnEchoDataSize;
            characterizer.rowEchoDataAddress = i - iBase;
            characterizer.rowEchoDataSize = characterizer.specimenRowCount * 2
                    * INT_SIZE; // ( value , position ) * rowCount
            i += characterizer.rowEchoDataSize;
        } else {
            // Without echo data, Integer.MIN_VALUE marks all four echo fields, so callers should
            // check hasSpecimenHEcho or hasSpecimenVEcho before using them.
            characterizer.columnEchoDataAddress = Integer.MIN_VALUE;
            characterizer.columnEchoDataSize = Integer.MIN_VALUE;
            characterizer.rowEchoDataAddress = Integer.MIN_VALUE;
            characterizer.rowEchoDataSize = Integer.MIN_VALUE;
        }

        // The shot size covers every byte walked, echo included when present, so a caller can step
        // from this shot to the next record.
        characterizer.shotSize = i - iBase;
        return characterizer;
    }

    /**
     * The constructor is private, so instances come only from characterizeShot with all fields
     * already filled in.
     */
    private AtfmShotCharacterizerV8() {
    }

    private int shotIndex;
    private int shotSize;
    private int profileColumnCount;
    private int profileRowCount;
    private int profilePixelDataAddress;
    private int profilePixelDataSize;
    private int profileCurveDataAddress;
    private int profileCurveDataSize;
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

    @Override
    public int getShotIndex() {
        return shotIndex;
    }

    @Override
    public int getShotSize() {
        return shotSize;
    }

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

    @Override
    public IGateShotCharacteristics getGateShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITfmShotCharacteristics getTfmShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    /**
     * This object is itself the ATFM view, so it returns itself.
     */
    @Override
    public IAtfmShotCharacteristics getAtfmShotCharcteristics() {
        return this;
    }

    @Override
    public IFmcShotCharacteristics getFmcShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasProfilePixelData() {
        return true;
    }

    @Override
    public int getProfileColumnCount() {
        return profileColumnCount;
    }

    @Override
    public int getProfileRowCount() {
        return profileRowCount;
    }

    @Override
    public int getProfilePixelDataAddress() {
        return profilePixelDataAddress;
    }

    @Override
    public int getProfilePixelDataSize() {
        return profilePixelDataSize;
    }

    @Override
    public boolean hasProfileCurve() {
        return true;
    }

    @Override
    public int getProfileCurveDataAddress() {
        return profileCurveDataAddress;
    }

    @Override
    public int getProfileCurveDataSize() {
        return profileCurveDataSize;
    }

    @Override
    public boolean hasSpecimenPixelData() {
        return true;
    }

    @Override
    public int getSpecimenColumnCount() {
        return specimenColumnCount;
    }

    @Override
    public int getSpecimenRowCount() {
        return specimenRowCount;
    }

    @Override
    public int getSpecimenPixelDataAddress() {
        return specimenPixelDataAddress;
    }

    @Override
    public int getSpecimenPixelDataSize() {
        return specimenPixelDataSize;
    }

    @Override
    public boolean hasSpecimenHEcho() {
        return hasEcho;
    }

    @Override
    public int getHEchoDataAddress() {
        return columnEchoDataAddress;
    }

    @Override
    public int getHEchoDataSize() {
        return columnEchoDataSize;
    }

    @Override
    public boolean hasSpecimenVEcho() {
        return hasEcho;
    }

    @Override
    public int getVEchoDataAddress() {
        return rowEchoDataAddress;
    }

    @Override
    public int getVEchoDataSize() {
        return rowEchoDataSize;
    }

    @Override
    public int getSampleCount() {
        return sampleCount;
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
    public float extractGainAna(ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractGainNum1(ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractGainNum2(ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractProfilePixelValue(ByteBuffer profilePixelData,
            int column, int row) {
        // Pixels are stored row-major as 4-byte ints, and the int is widened to float. For
        // example, column 1, row 2 with 4 columns reads byte (2*4+1)*4 = 36 from the start of the
        // section buffer.
        return profilePixelData.getInt((row * profileColumnCount + column)
                * INT_SIZE);
    }

    @Override
    public float extractProfileCurveDepth(ByteBuffer profileCurveData,
            int index) {
        // Curve values are consecutive 4-byte floats read from index 0 of the section buffer, so
        // index 3 reads byte 12.
        return profileCurveData.getFloat(index * FLOAT_SIZE);
    }

    @Override
    public float extractSpecimenPixelValue(ByteBuffer specimenPixelData,
            int column, int row) {
        // Uses the same row-major layout as the profile, but strides by the specimen column count.
        return specimenPixelData.getInt((row * specimenColumnCount + column)
                * INT_SIZE);
    }

    @Override
    public float extractSpecimenHEchoValue(ByteBuffer hEchoData, int column) {
        // The value for column c is the first 4-byte slot of its pair, at byte 8c.
        return hEchoData.getInt(2 * column * INT_SIZE);
    }

    @Override
    public int extractSpecimenHEchoRowIndex(ByteBuffer hEchoData, int column) {
        // The position is the second slot of the pair, at 8c+4, but only a short is read there;
        // for example, column 2 reads at byte 20.
        return hEchoData.getShort((2 * column + 1) * INT_SIZE);
    }

    @Override
    public float extractSpecimenVEchoValue(ByteBuffer vEchoData, int row) {
        // The row echo array uses the same pair layout, so the value for row r sits at byte 8r.
        return vEchoData.getInt(2 * row * INT_SIZE);
    }

    @Override
    public int extractSpecimenVEchoColumnIndex(ByteBuffer vEchoData, int row) {
        // The column index for row r is read as a short from byte 8r+4.
        return vEchoData.getShort((2 * row + 1) * INT_SIZE);
    }

    @Override
    public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

}
