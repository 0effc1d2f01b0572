/*
 * Parses the fixed layout of one TFM shot from a byte buffer and exposes the result through
 * ITfmShotCharacteristics. characterizeShot is the only way to build an instance. It reads five
 * signed 16-bit header words at absolute offsets from the buffer's current position and checks the
 * type word. It then records where the int32 pixel grid starts and how long the shot is, with
 * every stored offset relative to the shot's first byte. Gain, echoes, statistics and saturation
 * are reported absent, and their accessors throw UnsupportedOperationException.
 */
package fr.m2m.hal.access.frame.v5;

import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Implementation by HV 05.xx of {@link ITfmShotCharacteristics}.
 */
public class TfmShotCharacterizerV5 implements ITfmShotCharacteristics {

	/**
	 * Byte widths of a header word and of one pixel; the offsets and sizes below are built from
	 * them.
	 */
	private static final int SHORT_SIZE = 2;
	private static final int INT_SIZE = 4;

	/**
	 * Analyze the shot buffer and compute its characteristics.
	 * @param shot buffer view begining at the first byte of the shot.
	 * @return {@link ITfmShotCharacteristics} computed.
	 */
	public static ITfmShotCharacteristics characterizeShot(ByteBuffer shot) {
		TfmShotCharacterizerV5 characterizer = new TfmShotCharacterizerV5();

		// Absolute getShort calls leave the buffer's own position untouched, so only the local
		// cursor moves and offsets are taken against begin. Each word is a signed short widened to
		// int, so a stored value above 32767 reads as negative.
		int position = shot.position();
		int begin = position;

		characterizer.shotIndex = shot.getShort(position); position += SHORT_SIZE;
		characterizer.sampleCount = shot.getShort(position); position += SHORT_SIZE;
		int type = shot.getShort(position); position += SHORT_SIZE;
		// Only type 1 is accepted; any other value stops parsing with an IllegalStateException
		// before any size is computed.
		if (type != 0x01) {
			throw new IllegalStateException();
		}
		characterizer.columnCount = shot.getShort(position); position += SHORT_SIZE;
		characterizer.rowCount = shot.getShort(position); position += SHORT_SIZE;
		// The pixel grid starts right after the five header words, so this offset is always 10.
		characterizer.pixelDataAddress = (position - begin);
		// Pixels are 4-byte integers; for example 64 columns by 32 rows give 8192 bytes.
		characterizer.pixelDataSize = characterizer.columnCount * characterizer.rowCount * INT_SIZE;
		position += characterizer.pixelDataSize;

		// Header plus pixels: with the 64 by 32 example the shot spans 10 + 8192 = 8202 bytes,
		// which callers can use to reach the next shot.
		characterizer.shotSize = (position - begin);

		return characterizer;
	}

	/**
	 * Private so that instances only come from characterizeShot, which fills every field.
	 */
	private TfmShotCharacterizerV5() {
	}

	private int shotIndex;
	private int shotSize;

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
	public EnumShotType getShotType() {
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

	private int columnCount;
	private int rowCount;
	private int pixelDataAddress;
	private int pixelDataSize;

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public boolean hasPixelData() {
		return true;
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
	public boolean hasHEcho() {
		return false;
	}

	@Override
	public int getHEchoDataAddress() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getHEchoDataSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasVEcho() {
		return false;
	}

	@Override
	public int getVEchoDataAddress() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getVEchoDataSize() {
		throw new UnsupportedOperationException();
	}

	private int sampleCount;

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
	public EDataFormat getPixelDataFormat() {
		// Matches the 4-byte integer reads done by extractPixelValue.
		return EDataFormat.INT32;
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
	public float extractPixelValue(ByteBuffer pixelData, int columnIndex, int rowIndex) {
		// Pixels are row-major: with 64 columns, column 3 of row 2 sits at (2 * 64 + 3) * 4 = 524.
		// The index is absolute from the buffer's index 0, so pixelData must begin at the pixel
		// grid. The int read is widened to float on return.
		return pixelData.getInt((rowIndex * columnCount + columnIndex) * INT_SIZE);
	}

	@Override
	public float extractHEchoValue(ByteBuffer hEchoData, int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractHEchoRowIndex(ByteBuffer hEchoData, int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractVEchoValue(ByteBuffer vEchoData, int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
		throw new UnsupportedOperationException();
	}

}
