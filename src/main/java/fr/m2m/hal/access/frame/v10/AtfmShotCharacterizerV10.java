/*
 * Parses one ATFM shot laid out in the V10 frame format and records where each of its blocks lies
 * and how large it is. characterizeShot walks a running position through fixed-width header fields
 * and variable-size blocks, computing each block size from counts read earlier, and stores the
 * results in a new instance that the getters return. The extract methods decode single values from
 * buffers whose index 0 is the start of the block in question, using the counts captured during
 * parsing. Saturation data, shot statistics and the non-ATFM shot views are absent from this
 * layout and throw UnsupportedOperationException.
 */
package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

/** 
 * ATFM Shot Characterizer internal class for Frame V10 format.
 */
public class AtfmShotCharacterizerV10 extends ACharacterizer implements IAtfmShotCharacteristics {

	/**
	 * Parses at the buffer's current position. It throws IllegalStateException when the data type
	 * is not 2 and IllegalArgumentException when the depth curve length differs from the profile
	 * column count. A buffer too short for a read makes the ByteBuffer throw
	 * IndexOutOfBoundsException.
	 */
	public static IAtfmShotCharacteristics characterizeShot(final ByteBuffer shot) {
		final AtfmShotCharacterizerV10 characterizer = new AtfmShotCharacterizerV10();

		// All reads below use absolute indexes, so the buffer's own position stays where the
		// caller put it; begin anchors the block offsets.
		int position = shot.position();
		final int begin = position;

		characterizer.shotIndex = shot.getShort(position);
		position += 2;

		characterizer.sampleCount = shot.getShort(position);
		position += 2;

		// The gain block is three 4-byte ints, so gainSize always ends as 12.
		characterizer.gainAddress = position;

		// Values are read and discarded, but the read still fails if the buffer is too short.
		shot.getInt(position); // analog gain
		position += 4;

		shot.getInt(position); // numeric gain 1
		position += 4;

		shot.getInt(position); // numeric gain 2
		position += 4;

		characterizer.gainSize = position - characterizer.gainAddress;

		final int dataType = shot.getShort(position);
		position += 2;

		if (dataType != 2) {
			throw new IllegalStateException();
		}

		final int dataFlags = shot.getShort(position);
		position += 2;

		// One bit per block: bit 0 profile pixels, bit 1 profile curve, bit 2 specimen pixels, bit
		// 3 horizontal echo and bit 4 vertical echo; for example, 0x0009 sets profile pixels and
		// horizontal echo.
		characterizer.hasProfilePixel = (dataFlags & 0x0001) == 0x0001;
		characterizer.hasProfileCurve = (dataFlags & 0x0002) == 0x0002;
		characterizer.hasSpecimenPixel = (dataFlags & 0x0004) == 0x0004;
		characterizer.hasSpecimenHEcho = (dataFlags & 0x0008) == 0x0008;
		characterizer.hasSpecimenVEcho = (dataFlags & 0x0010) == 0x0010;

		characterizer.profileColumnCount = shot.getShort(position);
		position += 2;

		characterizer.profileRowCount = shot.getShort(position);
		position += 2;

		// The profile pixel block takes 4 bytes per pixel and is stepped over whatever the flag
		// says; for example, 10 columns by 20 rows give 800 bytes.
		characterizer.profilePixelDataAddress = position - begin;
		characterizer.profilePixelDataSize = 4 * characterizer.profileColumnCount
				* characterizer.profileRowCount;
		position += characterizer.profilePixelDataSize;

		final int depthCurveSize = shot.getShort(position);
		position += 2;

		// The curve holds one value per profile column, so a different length aborts parsing.
		if (depthCurveSize != characterizer.profileColumnCount) {
			throw new IllegalArgumentException();
		}

		shot.getFloat(position); // float preceding the depth curve, skipped
		position += 4;

		// The curve is depthCurveSize 4-byte floats and starts after the skipped float.
		characterizer.profileCurveDataAddress = position - begin;
		characterizer.profileCurveDataSize = 4 * depthCurveSize;
		position += characterizer.profileCurveDataSize;

		characterizer.specimenColumnCount = shot.getShort(position);
		position += 2;

		characterizer.specimenRowCount = shot.getShort(position);
		position += 2;

		// Like the profile pixels, the specimen pixel block is always stepped over at 4 bytes per
		// pixel.
		characterizer.specimenPixelDataAddress = position - begin;
		characterizer.specimenPixelDataSize = 4 * characterizer.specimenColumnCount
				* characterizer.specimenRowCount;
		position += characterizer.specimenPixelDataSize;

		// Echo blocks take space only when their flag is set. Each entry takes 8 bytes, a 4-byte
		// value plus a 4-byte slot holding the index; for example, 64 columns give 512 bytes.
		if (characterizer.hasSpecimenHEcho) {
			characterizer.hEchoDataAddress = position - begin;
			characterizer.hEchoDataSize = 4 * 2 * characterizer.specimenColumnCount;
			position += characterizer.hEchoDataSize;
		} else {
			// Integer.MIN_VALUE marks an absent block and the getters return it as is, so check
			// hasSpecimenHEcho before using these.
			characterizer.hEchoDataAddress = Integer.MIN_VALUE;
			characterizer.hEchoDataSize = Integer.MIN_VALUE;
		}

		if (characterizer.hasSpecimenVEcho) {
			characterizer.vEchoDataAddress = position - begin;
			characterizer.vEchoDataSize = 4 * 2 * characterizer.specimenRowCount;
			position += characterizer.vEchoDataSize;
		} else {
			characterizer.vEchoDataAddress = Integer.MIN_VALUE;
			characterizer.vEchoDataSize = Integer.MIN_VALUE;
		}

		// Total bytes consumed, which a caller can add to reach the next shot; with every count
		// zero and no echo flags it is 34.
		characterizer.shotSize = position - begin;

		return characterizer;
	}

	private int shotIndex;

	private int shotSize;

	private boolean hasProfilePixel;

	private int profileColumnCount;

	private int profileRowCount;

	private int profilePixelDataAddress;

	private int profilePixelDataSize;

	private boolean hasProfileCurve;

	private int profileCurveDataAddress;

	private int profileCurveDataSize;

	private boolean hasSpecimenPixel;

	private int specimenColumnCount;

	private int specimenRowCount;

	private int specimenPixelDataAddress;

	private int specimenPixelDataSize;

	private boolean hasSpecimenHEcho;

	private int hEchoDataAddress;

	private int hEchoDataSize;

	private boolean hasSpecimenVEcho;

	private int vEchoDataAddress;

	private int vEchoDataSize;

	private int gainAddress;

	private int gainSize;

	private int sampleCount;

	/**
	 * Instances come only from characterizeShot, which fills every field.
	 */
	private AtfmShotCharacterizerV10() {

	}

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
		return true;
	}

	@Override
	public int getGainDataAddress() {
		return gainAddress;
	}

	@Override
	public int getGainDataSize() {
		return gainSize;
	}

	@Override
	public IShotCharacteristics.EnumShotType getShotType() {
		return IShotCharacteristics.EnumShotType.ATFM;
	}

	@Override
	public IGateShotCharacteristics getGateShotCharacteristics() {
		// Only the ATFM view exists for this shot; the other typed views throw.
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

	@Override
	public boolean hasProfilePixelData() {
		return hasProfilePixel;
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
		return hasProfileCurve;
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
		return hasSpecimenPixel;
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
		return hasSpecimenHEcho;
	}

	@Override
	public int getHEchoDataAddress() {
		return hEchoDataAddress;
	}

	@Override
	public int getHEchoDataSize() {
		return hEchoDataSize;
	}

	@Override
	public boolean hasSpecimenVEcho() {
		return hasSpecimenVEcho;
	}

	@Override
	public int getVEchoDataAddress() {
		return vEchoDataAddress;
	}

	@Override
	public int getVEchoDataSize() {
		return vEchoDataSize;
	}

	@Override
	public int getSampleCount() {
		return sampleCount;
	}

	@Override
	public boolean hasChannelSaturationData() {
		// This layout has no saturation or shot statistics blocks, so the has-methods report false
		// and the matching address, size and extract methods throw.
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
		// Gains are stored as ints scaled by 100 and read at offsets 0, 4 and 8 of the gain block;
		// for example, 1250 gives 12.5.
		return gainData.getInt(0) / 100.0F;
	}

	@Override
	public float extractGainNum1(final ByteBuffer gainData) {
		return gainData.getInt(4) / 100.0F;
	}

	@Override
	public float extractGainNum2(final ByteBuffer gainData) {
		return gainData.getInt(8) / 100.0F;
	}

	@Override
	public boolean extractShotHVStatus(final ByteBuffer shotStatisticsBuffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractShotDuration(final ByteBuffer shotStatisticsBuffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractProfilePixelValue(final ByteBuffer profilePixelData,
			final int columnIndex, final int rowIndex) {
		// Pixels are row-major 4-byte ints converted to float; with 10 columns, column 3 of row 2
		// sits at 4 * (2 * 10 + 3) = 92.
		return profilePixelData.getInt(4 * (rowIndex * profileColumnCount + columnIndex));
	}

	@Override
	public float extractProfileCurveDepth(final ByteBuffer profileCurveData, final int columnIndex) {
		return profileCurveData.getFloat(4 * columnIndex);
	}

	@Override
	public float extractSpecimenPixelValue(final ByteBuffer specimenPixelData,
			final int columnIndex, final int rowIndex) {
		return specimenPixelData.getInt(4 * (rowIndex * specimenColumnCount + columnIndex));
	}

	@Override
	public float extractSpecimenHEchoValue(final ByteBuffer hEchoData, final int columnIndex) {
		// The entry for a column starts at 8 * columnIndex and begins with its 4-byte int value.
		return hEchoData.getInt(4 * (2 * columnIndex));
	}

	@Override
	public int extractSpecimenHEchoRowIndex(final ByteBuffer hEchoData, final int columnIndex) {
		// The index is a 2-byte short at the start of the entry's second 4-byte word; for example,
		// column 5 reads bytes 44 and 45.
		return hEchoData.getShort(4 * (2 * columnIndex + 1));
	}

	@Override
	public float extractSpecimenVEchoValue(final ByteBuffer vEchoData, final int rowIndex) {
		// Vertical echo entries mirror the horizontal ones but are indexed by row, with the value
		// at 8 * rowIndex and the column index as a short at 8 * rowIndex + 4.
		return vEchoData.getInt(4 * (2 * rowIndex));
	}

	@Override
	public int extractSpecimenVEchoColumnIndex(final ByteBuffer vEchoData, final int rowIndex) {
		return vEchoData.getShort(4 * (2 * rowIndex + 1));
	}
}
