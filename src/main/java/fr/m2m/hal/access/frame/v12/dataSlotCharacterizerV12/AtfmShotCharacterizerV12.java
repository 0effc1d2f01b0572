/*
 * Measures the byte layout of one ATFM shot and then answers questions about it. characterizeShot
 * walks the shot once with absolute reads, so the buffer's own position is left unchanged. It
 * records counts, flags and the offset and size of each data block, and the returned instance
 * serves them through getters. The extract methods take a separate buffer holding just one block
 * from offset 0, and decode it using the counts captured during the walk. They therefore only make
 * sense on blocks from the same shot.
 */
package fr.m2m.hal.access.frame.v12.dataSlotCharacterizerV12;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

public class AtfmShotCharacterizerV12 extends ACharacterizer implements IAtfmShotCharacteristics {

	/**
	 * The walk reads, in order: shot index, sample count, gain block, shot type, the first
	 * statistics word, the flag bitmap, the profile header, pixels and curve, the specimen header
	 * and pixels, the optional column and row echo blocks, and the HV status word. A shot type
	 * other than 2 throws IllegalStateException. A curve count that differs from the profile
	 * column count throws IllegalArgumentException.
	 */
	public static IAtfmShotCharacteristics characterizeShot(ByteBuffer shot) {
		AtfmShotCharacterizerV12 characterizer = new AtfmShotCharacterizerV12();
		int position = shot.position();
		final int begin = position;

		characterizer.shotIndex = shot.getShort(position);
		position += 2;

		characterizer.sampleCount = shot.getShort(position);
		position += 2;

		// The gain block is 12 bytes of three ints, which extractGainAna, extractGainNum1 and
		// extractGainNum2 read at offsets 0, 4 and 8.
		characterizer.gainAddress = position;
		/* Gain block: three int values (analog, numeric 1, numeric 2) */
		shot.getInt(position);
		position += 4;
		shot.getInt(position);
		position += 4;
		shot.getInt(position);
		position += 4;
		characterizer.gainSize = position - characterizer.gainAddress;

		int shotType = shot.getShort(position);
		position += 2;
		// Only type 2 passes; any other value throws before anything further is read.
		if (shotType != 2) {
			throw new IllegalStateException();
		}
		/* ShotStatistics */
		shot.getShort(position);
		// The statistics block starts at this word, which extractShotDuration reads at offset 0.
		// The block runs on through all the image data up to the HV status word.
		characterizer.shotStatisticsDataAddress = position - begin;
		position += 2;

		int bitmap = shot.getShort(position);
		position += 2;
		// Each bit sets one flag, but only the two echo bits change the layout below. Pixel and
		// curve blocks are skipped by their computed size whatever their bits say.
		characterizer.hasProfilePixel = (bitmap & 0x0001) == 0x0001;
		characterizer.hasProfileCurve = (bitmap & 0x0002) == 0x0002;
		characterizer.hasSpecimenPixel = (bitmap & 0x0004) == 0x0004;
		characterizer.hasSpecimenRowEcho = (bitmap & 0x0008) == 0x0008;
		characterizer.hasSpecimenColumnEcho = (bitmap & 0x0010) == 0x0010;

		/* BScanHeaderIE */
		/* ProfileHeaderSE */
		characterizer.profileColumnCount = shot.getShort(position);
		position += 2;
		characterizer.profileRowCount = shot.getShort(position);
		position += 2;
		characterizer.profilePixelDataAddress = position - begin;
		// Four bytes per pixel, so 10 columns by 20 rows gives 800 bytes.
		characterizer.profilePixelDataSize = characterizer.profileColumnCount * characterizer.profileRowCount * 4;
		position += characterizer.profilePixelDataSize;
		/* ProfileCurveSE */
		int profileCurveSize = shot.getShort(position);
		position += 2;
		// One curve depth per profile column, so the two counts must match.
		if (profileCurveSize != characterizer.profileColumnCount) {
			throw new IllegalArgumentException();
		}
		// A 4-byte float sits between the count and the depths; it is stepped over and not kept.
		shot.getFloat(position);
		position += 4;
		characterizer.profileCurveDataAddress = position - begin;
		characterizer.profileCurveDataSize = profileCurveSize * 4;
		position += characterizer.profileCurveDataSize;
		/* SpecimenHeaderSE */
		characterizer.specimenColumnCount = shot.getShort(position);
		position += 2;
		characterizer.specimenRowCount = shot.getShort(position);
		position += 2;
		characterizer.specimenPixelDataAddress = position - begin;
		characterizer.specimenPixelDataSize = characterizer.specimenColumnCount * characterizer.specimenRowCount * 4;
		position += characterizer.specimenPixelDataSize;
		if (characterizer.hasSpecimenColumnEcho) {
			characterizer.columnEchoDataAddress = position - begin;
			// Each echo entry is 8 bytes: an int value, then an index short in the next 4-byte
			// slot. With 10 columns that makes 80 bytes.
			characterizer.columnEchoDataSize = characterizer.specimenColumnCount * 2 * 4;
			position += characterizer.columnEchoDataSize;
		} else {
			// Integer.MIN_VALUE marks an absent block in both address and size, so callers check
			// hasSpecimenHEcho before using them.
			characterizer.columnEchoDataAddress = Integer.MIN_VALUE;
			characterizer.columnEchoDataSize = Integer.MIN_VALUE;
		}
		if (characterizer.hasSpecimenRowEcho) {
			characterizer.rowEchoDataAddress = position - begin;
			// Same 8-byte entry layout as the column echo, one entry per specimen row.
			characterizer.rowEchoDataSize = characterizer.specimenRowCount * 2 * 4;
			position += characterizer.rowEchoDataSize;
		} else {
			characterizer.rowEchoDataAddress = Integer.MIN_VALUE;
			characterizer.rowEchoDataSize = Integer.MIN_VALUE;
		}

		/* ShotStatistics */
		shot.getShort(position);
		// This offset is relative to the statistics block, not to the shot, because
		// extractShotHVStatus reads from a buffer that begins at the statistics block.
		characterizer.hvStatusAddress = position - begin - characterizer.shotStatisticsDataAddress;
		position += 2;

		// The size spans from the first statistics word to the end of the HV status word,
		// including all the image data between them.
		characterizer.shotStatisticsDataSize = position - begin - characterizer.shotStatisticsDataAddress;

		// Total bytes walked from the shot's start.
		characterizer.shotSize = position - begin;

		return characterizer;
	}

	private int shotIndex;
	private int shotSize;

	private int gainAddress;
	private int gainSize;

	private int sampleCount;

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

	private boolean hasSpecimenColumnEcho;
	private int columnEchoDataAddress;
	private int columnEchoDataSize;

	private boolean hasSpecimenRowEcho;
	private int rowEchoDataAddress;
	private int rowEchoDataSize;

	private int shotStatisticsDataAddress;
	private int shotStatisticsDataSize;
	private int hvStatusAddress;

	/**
	 * Instances come only from characterizeShot, which fills every field.
	 */
	private AtfmShotCharacterizerV12() {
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
		/* info always present */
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

	/**
	 * Only the ATFM view is available here; getAtfmShotCharcteristics returns this instance, and
	 * the other views throw.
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
		return hasSpecimenColumnEcho;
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
		return hasSpecimenRowEcho;
	}

	@Override
	public int getVEchoDataAddress() {
		return rowEchoDataAddress;
	}

	@Override
	public int getVEchoDataSize() {
		return rowEchoDataSize;
	}

	/**
	 * Gains are stored as hundredths, so a raw 2550 gives 25.5.
	 */
	@Override
	public float extractGainAna(ByteBuffer gainData) {
		return gainData.getInt(0) / 100.0f;
	}

	@Override
	public float extractGainNum1(ByteBuffer gainData) {
		return gainData.getInt(4) / 100.0f;
	}

	@Override
	public float extractGainNum2(ByteBuffer gainData) {
		return gainData.getInt(8) / 100.0f;
	}

	@Override
	public int getSampleCount() {
		return sampleCount;
	}

	/**
	 * This shot carries no channel or sample saturation data, and the matching address and size
	 * getters throw.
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
	public boolean hasShotStatistics() {
		return true;
	}

	@Override
	public int getShotStatisticsDataAddress() {
		return shotStatisticsDataAddress;
	}

	@Override
	public int getShotStatisticsDataSize() {
		return shotStatisticsDataSize;
	}

	@Override
	public float extractProfilePixelValue(ByteBuffer profilePixelData, int columnIndex, int rowIndex) {
		// Pixels are row-major. With 10 columns, column 3 of row 2 is at (2*10+3)*4 = 92; the int
		// is widened to float.
		return profilePixelData.getInt((rowIndex * profileColumnCount + columnIndex) * 4);
	}

	@Override
	public float extractProfileCurveDepth(ByteBuffer profileCurveData, int columnIndex) {
		// One float per profile column, 4 bytes apart.
		return profileCurveData.getFloat(columnIndex * 4);
	}

	@Override
	public float extractSpecimenPixelValue(ByteBuffer specimenPixelData, int columnIndex, int rowIndex) {
		return specimenPixelData.getInt((rowIndex * specimenColumnCount + columnIndex) * 4);
	}

	@Override
	public float extractSpecimenHEchoValue(ByteBuffer hEchoData, int columnIndex) {
		// The entry for column i starts at 8*i. For column 3, the value is at 24 and the row index
		// at 28.
		return hEchoData.getInt(2 * columnIndex * 4);
	}

	@Override
	public int extractSpecimenHEchoRowIndex(ByteBuffer hEchoData, int columnIndex) {
		return hEchoData.getShort((2 * columnIndex + 1) * 4);
	}

	@Override
	public float extractSpecimenVEchoValue(ByteBuffer vEchoData, int rowIndex) {
		// Same layout as the column echo, indexed by row.
		return vEchoData.getInt(2 * rowIndex * 4);
	}

	@Override
	public int extractSpecimenVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex) {
		return vEchoData.getShort((2 * rowIndex + 1) * 4);
	}

	@Override
	public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
		// The raw short is divided by 1,000,000, so 500 gives 0.0005.
		return shotStatisticsBuffer.getShort(0) / 1_000_000.0f;
	}

	@Override
	public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
		// The buffer must start at the statistics block, since hvStatusAddress is relative to it;
		// only bit 0 of the word counts.
		short status = shotStatisticsBuffer.getShort(hvStatusAddress);
		return (status & 0x01) == 0x01;
	}
}
