/*
 * Describes a shot whose type field is 1 by locating its optional pixel, horizontal-echo and
 * vertical-echo sections. characterizeShot reads a twelve-byte header of six shorts with absolute
 * gets. It then lays the sections out back to back in that fixed order, recording offsets relative
 * to the shot start. The extract methods decode values from buffers that begin at a section's
 * first byte. Gain, statistics and saturation data are reported absent, and their getters and
 * extractors throw UnsupportedOperationException, as do the accessors for other shot kinds.
 */
package fr.m2m.hal.access.frame.v9;

import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

public class TfmShotCharacterizerV9 implements ITfmShotCharacteristics {
	
	private static final int SHORT_SIZE = 2;
	private static final int INT_SIZE = 4;
	
	private int shotIndex;
	private int shotSize;
	private int columnCount; 
	private int rowCount;
	private boolean hasPixelData;
	private boolean hasHEcho;
	private boolean hasVEcho;
	/**
	 * Absent sections hold Integer.MIN_VALUE for address and size, so check the matching has flag
	 * before using these.
	 */
	private int pixelDataAddress; 
	private int pixelDataSize;
	private int vEchoDataAddress;
	private int vEchoDataSize;
	private int hEchoDataAddress;
	private int hEchoDataSize;
	private int sampleCount;
	
	public static ITfmShotCharacteristics characterizeShot(final ByteBuffer shot) {
		TfmShotCharacterizerV9 characterizer = new TfmShotCharacterizerV9();
		int position = shot.position();
		final int begin = position;	
		characterizer.shotIndex = shot.getShort(position);
		position += SHORT_SIZE;
		characterizer.sampleCount = shot.getShort(position);
		position += SHORT_SIZE;
		final int type = shot.getShort(position);
		position += SHORT_SIZE;
		// Rejects headers of any other shot type, so a direct call on a gate or ATFM shot fails
		// instead of reading the wrong layout.
		if (type != 1) {
			throw new IllegalStateException();
		}
		characterizer.columnCount = shot.getShort(position);
		position += SHORT_SIZE;
		characterizer.rowCount = shot.getShort(position);
		position += SHORT_SIZE;
		final int flags = shot.getShort(position);
		position += SHORT_SIZE;
		// Bits 0, 1 and 2 of the flags enable the pixel, horizontal-echo and vertical-echo
		// sections. Other bits are ignored.
		characterizer.hasPixelData = ((flags & 0x00000001) == 1);
		characterizer.hasHEcho = ((flags & 0x00000002) == 2);
		characterizer.hasVEcho = ((flags & 0x00000004) == 4);
		// Worked example with 4 columns, 3 rows and flags 7: pixel data sits at 12 with size 48,
		// horizontal echoes at 60 with size 32, and vertical echoes at 92 with size 24, for a shot
		// size of 116.
		if (characterizer.hasPixelData) {
			characterizer.pixelDataAddress = position - begin;
			characterizer.pixelDataSize = characterizer.columnCount * characterizer.rowCount * INT_SIZE;
			position += characterizer.pixelDataSize;
		} else {
			// A missing section consumes no bytes, so later sections move up.
			characterizer.pixelDataAddress = Integer.MIN_VALUE;	
			characterizer.pixelDataSize = Integer.MIN_VALUE;
		}	
		if (characterizer.hasHEcho) {
			characterizer.hEchoDataAddress = position - begin;
			// Each column has an eight-byte entry: an int value followed by a row index slot.
			characterizer.hEchoDataSize = characterizer.columnCount * 2 * INT_SIZE;
			position += characterizer.hEchoDataSize;
		} else {
			characterizer.hEchoDataAddress = Integer.MIN_VALUE;	
			characterizer.hEchoDataSize = Integer.MIN_VALUE;
		}
		if (characterizer.hasVEcho) {
			characterizer.vEchoDataAddress = position - begin;
			characterizer.vEchoDataSize = characterizer.rowCount * 2 * INT_SIZE;
			position += characterizer.vEchoDataSize;
		} else {
			characterizer.vEchoDataAddress = Integer.MIN_VALUE;	
			characterizer.vEchoDataSize = Integer.MIN_VALUE;
		}
		// This is the byte count from the shot start to the end of its last present section.
		characterizer.shotSize = position - begin; 
		return characterizer;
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
		// Always false, and the gain address, size and extract methods throw.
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

	@Override
	public IGateShotCharacteristics getGateShotCharacteristics() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ITfmShotCharacteristics getTfmShotCharacteristics() {
		// The TFM view is this same object.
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
		return columnCount;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public int getPixelDataAddress() {
		return pixelDataAddress;
	}

	@Override
	public int getPixelDataSize() {
		return pixelDataSize;
	}

	@Override
	public boolean hasPixelData() {
		return hasPixelData;
	}

	@Override
	public boolean hasVEcho() {
		return hasVEcho;
	}

	@Override
	public boolean hasHEcho() {
		return hasHEcho;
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
	public int getHEchoDataAddress() {
		return hEchoDataAddress;
	}

	@Override
	public int getHEchoDataSize() {
		return hEchoDataSize;
	}

	@Override
	public int getSampleCount() {
		return sampleCount;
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

	@Override
	public float extractGainAna(final ByteBuffer gainData) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public EDataFormat getPixelDataFormat() {
		return EDataFormat.INT32;
	}

	@Override
	public float extractGainNum1(final ByteBuffer gainData) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGainNum2(final ByteBuffer gainData) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractPixelValue(final ByteBuffer pixelData, final int columnIndex, final int rowIndex) {
		// Pixels are row-major int32 values read from index zero of the buffer. With 4 columns,
		// column 1 of row 2 is at (2 × 4 + 1) × 4 = 36.
		return pixelData.getInt((rowIndex*columnCount + columnIndex) * INT_SIZE);
	}

	@Override
	public float extractHEchoValue(final ByteBuffer hEchoData, final int columnIndex) {
		return hEchoData.getInt(2 * columnIndex * INT_SIZE);	
	}

	@Override
	public int extractHEchoRowIndex(final ByteBuffer hEchoData, final int columnIndex) {
		// The row index is a signed short in the first two bytes of the second four-byte slot, so
		// column c reads at 8c + 4. It is not masked, so values above 32767 come back negative.
		return hEchoData.getShort((2 * columnIndex + 1) * INT_SIZE);
	}

	@Override
	public float extractVEchoValue(final ByteBuffer vEchoData, final int rowIndex) {
		return vEchoData.getInt(2 * rowIndex * INT_SIZE);
	}

	@Override
	public int extractVEchoColumnIndex(final ByteBuffer vEchoData, final int rowIndex) {
		// Rows use the same layout: the value is at 8r and the column index is a signed short at
		// 8r + 4.
		return vEchoData.getShort((2 * rowIndex + 1) * INT_SIZE);
	}

	@Override
	public float extractShotDuration(final ByteBuffer shotStatisticsBuffer) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractShotHVStatus(final ByteBuffer shotStatisticsBuffer) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Instances come only from characterizeShot.
	 */
	private TfmShotCharacterizerV9() {
	}

}
