/*
 * Parses one ATFM shot (type 2) in the V11 layout and records where its gain, profile, specimen,
 * echo and statistics blocks lie, so callers can slice the buffer and decode values with the
 * extract methods. characterizeShot is the only factory. It walks the shot once with absolute
 * reads from the buffer's position, using the SHORT_SIZE and INT_SIZE constants from
 * ACharacterizer. The profile pixel, profile curve and specimen pixel blocks are always laid out
 * and skipped, whatever their flag bits say. Only the two specimen echo blocks can be absent, and
 * then their address and size are Integer.MIN_VALUE. Statistics cover the span from the shot
 * status short to the trailing HV status short, and extractShotHVStatus depends on the offset
 * recorded inside that span.
 */
package fr.m2m.hal.access.frame.v11;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

public class AtfmShotCharacterizerV11 extends ACharacterizer implements IAtfmShotCharacteristics {

    /**
     * Shot number from the header, sign-extended from 16 bits.
     */
    private int shotIndex;

    private int shotSize;

    private boolean hasProfilePixel;
    private int     profileColumnCount;
    private int     profileRowCount;
    /**
     * Profile, curve, specimen and echo addresses are offsets counted from the shot start.
     */
    private int     profilePixelDataAddress;
    private int     profilePixelDataSize;

    private boolean hasProfileCurve;
    private int     profileCurveDataAddress;
    private int     profileCurveDataSize;

    private boolean hasSpecimenPixel;
    private int     specimenColumnCount;
    private int     specimenRowCount;
    private int     specimenPixelDataAddress;
    private int     specimenPixelDataSize;

    /**
     * Column echo is exposed through the H echo getters and row echo through the V echo getters.
     */
    private boolean hasSpecimenColumnEcho;
    private int     columnEchoDataAddress;
    private int     columnEchoDataSize;

    private boolean hasSpecimenRowEcho;
    private int     rowEchoDataAddress;
    private int     rowEchoDataSize;

    private int     gainAddress;
    private int     gainSize;

    private int     sampleCount;

    /**
     * shotStatisticsDataAddress is the offset of the shot status short; hvStatusAddress is
     * measured from that address, not from the shot start.
     */
    private int     shotStatisticsDataAddress;
    private int     shotStatisticsDataSize;
    private int     hvStatusAddress;

    /**
     * Create an instance of shot characteristics associated with the provided shot buffer.
     * 
     * @param shot Shot data buffer. Updated position is buffer read index
     * @return Shot characteristics
     */
    public static IAtfmShotCharacteristics characterizeShot(ByteBuffer shot) {
        AtfmShotCharacterizerV11 characterizer = new AtfmShotCharacterizerV11();
        final int begin = shot.position();
        int readIndex = begin;

        characterizer.shotIndex = shot.getShort(readIndex); // Shot number
        readIndex += SHORT_SIZE;
        characterizer.sampleCount = shot.getShort(readIndex); // Samples number
        readIndex += SHORT_SIZE;

        // The gain region is the three 4-byte ints after the two leading shorts; the extractGain
        // methods read them at slots 0, 1 and 2 and divide by 100.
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

        // Rejects any shot type other than ATFM (2).
        if (shotType != 2) {
            throw new IllegalStateException();
        }

        // The shot status short opens the statistics span; extractShotDuration reads it at offset
        // 0 of that span.
        int shotStatus = (int)shot.getShort(readIndex);
        characterizer.shotStatisticsDataAddress = readIndex - begin;
        readIndex += SHORT_SIZE;

        int pdbFlag = (int)shot.getShort(readIndex); // Property data block flag
        readIndex += SHORT_SIZE;

        // Flag bits: 0x01 profile pixel, 0x02 profile curve, 0x04 specimen pixel, 0x08 specimen
        // row echo, 0x10 specimen column echo. Only the last two change the layout below.
        characterizer.hasProfilePixel = ((pdbFlag & 0x00000001) == 0x00000001);
        characterizer.hasProfileCurve = ((pdbFlag & 0x00000002) == 0x00000002);
        characterizer.hasSpecimenPixel = ((pdbFlag & 0x00000004) == 0x00000004);
        characterizer.hasSpecimenRowEcho = ((pdbFlag & 0x00000008) == 0x00000008);
        characterizer.hasSpecimenColumnEcho = ((pdbFlag & 0x00000010) == 0x00000010);

        // Profile counts and pixels are read regardless of hasProfilePixel; a 10 by 8 profile
        // occupies 80 INT_SIZE slots.
        characterizer.profileColumnCount = (int)shot.getShort(readIndex); // Profile column number
        readIndex += SHORT_SIZE;
        characterizer.profileRowCount = (int)shot.getShort(readIndex); // Profile row number
        readIndex += SHORT_SIZE;
        characterizer.profilePixelDataAddress = readIndex - begin;
        characterizer.profilePixelDataSize =
            characterizer.profileColumnCount * characterizer.profileRowCount * INT_SIZE;
        readIndex += characterizer.profilePixelDataSize;

        // The curve holds one float depth per profile column, so its count must equal
        // profileColumnCount or the shot is rejected with IllegalArgumentException.
        int profileCurveSize = (int)shot.getShort(readIndex); // Profile curve number
        readIndex += SHORT_SIZE;
        if (profileCurveSize != characterizer.profileColumnCount) {
            throw new IllegalArgumentException();
        }
        // The origin value is read only to step past it; the curve data starts right after.
        float profileCoordX = shot.getFloat(readIndex); // Profile coordinate origin
        readIndex += INT_SIZE;
        characterizer.profileCurveDataAddress = readIndex - begin;
        characterizer.profileCurveDataSize = profileCurveSize * INT_SIZE;
        readIndex += characterizer.profileCurveDataSize;

        // Specimen counts and the pixel block follow unconditionally, sized as columns times rows
        // ints.
        characterizer.specimenColumnCount = (int)shot.getShort(readIndex); // Specimen column number
        readIndex += SHORT_SIZE;
        characterizer.specimenRowCount = (int)shot.getShort(readIndex); // Specimen row number
        readIndex += SHORT_SIZE;

        characterizer.specimenPixelDataAddress = readIndex - begin;
        characterizer.specimenPixelDataSize =
            characterizer.specimenColumnCount * characterizer.specimenRowCount * INT_SIZE;
        readIndex += characterizer.specimenPixelDataSize;

        // Column echo comes before row echo in the buffer even though its flag bit is the higher
        // one; each takes two INT_SIZE slots per column or row.
        if (characterizer.hasSpecimenColumnEcho) {
            characterizer.columnEchoDataAddress = readIndex - begin;
            characterizer.columnEchoDataSize = characterizer.specimenColumnCount * 2 * INT_SIZE;
            readIndex += characterizer.columnEchoDataSize;
        } else {
            characterizer.columnEchoDataAddress = Integer.MIN_VALUE;
            characterizer.columnEchoDataSize = Integer.MIN_VALUE;
        }

        if (characterizer.hasSpecimenRowEcho) {
            characterizer.rowEchoDataAddress = readIndex - begin;
            characterizer.rowEchoDataSize = characterizer.specimenRowCount * 2 * INT_SIZE;
            readIndex += characterizer.rowEchoDataSize;
        } else {
            characterizer.rowEchoDataAddress = Integer.MIN_VALUE;
            characterizer.rowEchoDataSize = Integer.MIN_VALUE;
        }

        // HV status closes the statistics span. Its offset is stored relative to the span start,
        // so it can be read from a buffer beginning at shotStatisticsDataAddress.
        short hvStatus = shot.getShort(readIndex); // HV status
        characterizer.hvStatusAddress = readIndex - begin - characterizer.shotStatisticsDataAddress;
        readIndex += SHORT_SIZE;

        // The span size covers everything from the shot status through the HV status, including
        // every block in between.
        characterizer.shotStatisticsDataSize = readIndex - begin - characterizer.shotStatisticsDataAddress;

        // Total bytes consumed from the shot start, which callers use to find the next shot.
        characterizer.shotSize = readIndex - begin;
        return characterizer;
    }

    /**
     * Private: instances only come from characterizeShot.
     */
    private AtfmShotCharacterizerV11() {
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
        // The gain region is always present in this layout.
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
        return IShotCharacteristics.EnumShotType.ATFM;
    }

    /**
     * Only getAtfmShotCharcteristics returns this object; the other shot-kind accessors throw.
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
     * The has* flags mirror the flag bits, but the profile and specimen pixel and curve addresses
     * are set even when a flag is clear, because those blocks are always skipped during parsing.
     */
    @Override
    public boolean hasProfilePixelData() {
        return this.hasProfilePixel;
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
        return this.hasProfileCurve;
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
        return this.hasSpecimenPixel;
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
        // H echo here is the specimen column echo (flag bit 0x10).
        return this.hasSpecimenColumnEcho;
    }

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
        // V echo here is the specimen row echo (flag bit 0x08).
        return this.hasSpecimenRowEcho;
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
    public float extractGainAna(ByteBuffer gainData) {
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
    public int getSampleCount() {
        return this.sampleCount;
    }

    /**
     * This layout has no saturation data: both kinds report false and their getters throw.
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

    /**
     * Statistics always exist for ATFM, spanning the shot status to the HV status.
     */
    @Override
    public boolean hasShotStatistics() {
        return true;
    }

    @Override
    public int getShotStatisticsDataAddress() {
        return this.shotStatisticsDataAddress;
    }

    @Override
    public int getShotStatisticsDataSize() {
        return this.shotStatisticsDataSize;
    }

    @Override
    public float extractProfilePixelValue(ByteBuffer profilePixelData, int columnIndex, int rowIndex) {
        // Row-major over the profile grid: column 2, row 1 with 10 columns reads slot 1*10+2 = 12,
        // that is, byte 12*INT_SIZE.
        return (float)profilePixelData.getInt((rowIndex * this.profileColumnCount + columnIndex) * INT_SIZE);
    }

    @Override
    public float extractProfileCurveDepth(ByteBuffer profileCurveData, int columnIndex) {
        // Depths are stored as floats, one per column, so no int conversion is applied here.
        return profileCurveData.getFloat(columnIndex * INT_SIZE);
    }

    @Override
    public float extractSpecimenPixelValue(ByteBuffer specimenPixelData, int columnIndex, int rowIndex) {
        return (float)specimenPixelData.getInt((rowIndex * this.specimenColumnCount + columnIndex) * INT_SIZE);
    }

    @Override
    public float extractSpecimenHEchoValue(ByteBuffer hEchoData, int columnIndex) {
        // Each column echo entry is two INT_SIZE slots: the int value, then the row index read as
        // a short from the second slot; column 3 starts at slot 6.
        return (float)hEchoData.getInt(2 * columnIndex * INT_SIZE);
    }

    @Override
    public int extractSpecimenHEchoRowIndex(ByteBuffer hEchoData, int columnIndex) {
        return (int)hEchoData.getShort((2 * columnIndex + 1) * INT_SIZE);
    }

    @Override
    public float extractSpecimenVEchoValue(ByteBuffer vEchoData, int rowIndex) {
        // Row echo entries follow the same two-slot layout, indexed by row.
        return (float)vEchoData.getInt(2 * rowIndex * INT_SIZE);
    }

    @Override
    public int extractSpecimenVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex) {
        return (int)vEchoData.getShort((2 * rowIndex + 1) * INT_SIZE);
    }

    @Override
    public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
        // Reads the shot status short at the start of the statistics buffer and scales it by one
        // millionth; a stored 5000 yields 0.005.
        return (float)shotStatisticsBuffer.getShort(0) / 1000000.0f;
    }

    @Override
    public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
        // The buffer must start at shotStatisticsDataAddress for hvStatusAddress to land on the HV
        // status short; bit 0 gives the result.
        short status = shotStatisticsBuffer.getShort(this.hvStatusAddress);
        return ((status & 0x0001) == 0x0001);
    }
}
