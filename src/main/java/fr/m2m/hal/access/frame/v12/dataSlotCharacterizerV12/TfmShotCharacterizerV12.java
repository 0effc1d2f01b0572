/*
 * Parses a TFM-type shot from a ByteBuffer into an object that records the offsets and sizes of
 * its gain, pixel and statistics blocks, relative to the shot start. characterizeShot moves one
 * running position through the header, a statistics block that wraps the image dimensions and the
 * pixel block, and a trailing HV status word. The pixel format and column count captured during
 * parsing are reused by extractPixelValue, and hvStatusAddress is reused by extractShotHVStatus.
 * The echo and saturation getters throw UnsupportedOperationException, and their has methods
 * return false.
 */
package fr.m2m.hal.access.frame.v12.dataSlotCharacterizerV12;

import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

public class TfmShotCharacterizerV12 implements ITfmShotCharacteristics {

	public static ITfmShotCharacteristics characterizeShot(ByteBuffer shot) {
		TfmShotCharacterizerV12 characterizer = new TfmShotCharacterizerV12();

		int position = shot.position();
		final int begin = position;

		{
			{
				characterizer.shotIndex = shot.getShort(position);
				position += SHORT_SIZE;

				characterizer.sampleCount = shot.getShort(position);
				position += SHORT_SIZE;
			}
			{
				// The gain block is three ints, so gainSize comes out as 12.
				characterizer.gainAddress = position - begin;
				shot.getInt(position);
				position += INT_SIZE;
				shot.getInt(position);
				position += INT_SIZE;
				shot.getInt(position);
				position += INT_SIZE;
				characterizer.gainSize = position - begin - characterizer.gainAddress;
			}
			int shotType = shot.getShort(position);
			position += SHORT_SIZE;
			// A TFM shot must carry type 1, and any other value throws IllegalStateException.
			if (shotType != 1 ) {
				throw new IllegalStateException();
			}
			{
				// As parsed here, the statistics block starts with the duration word and runs
				// through the dimensions and the pixel data, up to and including the HV status
				// word.
				characterizer.shotStatisticsDataAddress = position - begin;

				shot.getShort(position);
				position += SHORT_SIZE;

				// The dimensions are read signed and are later multiplied together to size the
				// pixel block.
				characterizer.columnCount = shot.getShort(position);
				position += SHORT_SIZE;
				characterizer.rowCount = shot.getShort(position);
				position += SHORT_SIZE;
			}
			{
				// the pixel data block starts with its format code
				characterizer.pixelDataAddress = position - begin;
				
				// The format code selects the byte size of each pixel. The block is the 2-byte
				// code plus columnCount * rowCount pixels, so 4 columns by 3 rows of 2-byte pixels
				// take 2 + 24 = 26 bytes.
				EDataFormat format = EDataFormat.getDataFormat(shot.getShort(position));
				characterizer.pixelDataFormat = format;
				position += SHORT_SIZE;
				
				position += characterizer.columnCount
								* characterizer.rowCount * format.getByteSize();
				
				characterizer.pixelDataSize = position - begin
						- characterizer.pixelDataAddress;
			}
			{
				shot.getShort(position);
				// This address is relative to the statistics block, not to the shot, because
				// extractShotHVStatus reads it from a buffer that holds that block.
				characterizer.hvStatusAddress = position - begin
						- characterizer.shotStatisticsDataAddress;
				position += SHORT_SIZE;

				// The statistics size covers everything from the duration word through the HV
				// status word.
				characterizer.shotStatisticsDataSize =
				position - begin - characterizer.shotStatisticsDataAddress;
			}
		}

		characterizer.shotSize = position - begin;

		return characterizer;
	}

	private static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;
	private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;

	private TfmShotCharacterizerV12() {
	}

	private int shotIndex;

	@Override
	public int getShotIndex() {
		return shotIndex;
	}

	private int shotSize;

	@Override
	public int getShotSize() {
		return shotSize;
	}

	@Override
	public boolean hasGainInfo() {
		return true;
	}

	private int gainAddress;

	@Override
	public int getGainDataAddress() {
		return gainAddress;
	}

	private int gainSize;

	@Override
	public int getGainDataSize() {
		return gainSize;
	}

	@Override
	public EnumShotType getShotType() {
		return EnumShotType.TFM;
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

	private int sampleCount;

	@Override
	public int getSampleCount() {
		return sampleCount;
	}

	private int columnCount;

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	private int rowCount;

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public boolean hasPixelData() {
		return true;
	}

	private int pixelDataAddress;

	@Override
	public int getPixelDataAddress() {
		return pixelDataAddress;
	}

	private int pixelDataSize;

	@Override
	public int getPixelDataSize() {
		return pixelDataSize;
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
	public boolean hasShotStatistics() {
		return true;
	}

	private int shotStatisticsDataAddress;

	@Override
	public int getShotStatisticsDataAddress() {
		return shotStatisticsDataAddress;
	}

	private int shotStatisticsDataSize;

	@Override
	public int getShotStatisticsDataSize() {
		return shotStatisticsDataSize;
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
	 * Offset of the HV status word from the start of the statistics block.
	 */
	private int hvStatusAddress;

	private EDataFormat pixelDataFormat;

	@Override
	public EDataFormat getPixelDataFormat() {
		return pixelDataFormat;
	}

	@Override
	public float extractGainAna(ByteBuffer gainData) {
		return gainData.getInt(0) / 100f;
	}

	@Override
	public float extractGainNum1(ByteBuffer gainData) {
		return gainData.getInt(INT_SIZE) / 100f;
	}

	@Override
	public float extractGainNum2(ByteBuffer gainData) {
		return gainData.getInt(INT_SIZE * 2) / 100f;
	}

	@Override
	public float extractPixelValue(ByteBuffer pixelData, int columnIndex,
			int rowIndex) {
		// Pixels are stored row by row after the 2-byte format code. With 4 columns, column 2 of
		// row 1 is pixel 6, read at byte 2 + 6 * byteSize. Formats other than INT16 and INT32
		// throw UnsupportedOperationException.
		switch (pixelDataFormat) {
		case INT16:
			return pixelData.getShort(SHORT_SIZE
					+ (columnIndex + rowIndex * columnCount)
					* pixelDataFormat.getByteSize());
		case INT32:
			return pixelData.getInt(SHORT_SIZE
					+ (columnIndex + rowIndex * columnCount)
					* pixelDataFormat.getByteSize());
		default:
			throw new UnsupportedOperationException();
		}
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
		// The duration is the first word of the statistics block, divided by 1000000.
		return (shotStatisticsBuffer.getShort(0) / 1000000f);
	}

	@Override
	public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
		short hvStatus = shotStatisticsBuffer.getShort(hvStatusAddress);
		// Bit 0 of the word at hvStatusAddress gives the HV status.
		return (hvStatus & 0x0001) == 0x0001;
	}

}
