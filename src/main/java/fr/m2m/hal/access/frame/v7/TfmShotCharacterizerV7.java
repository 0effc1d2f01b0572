/*
 * Parses the header of a TFM shot and records where its pixel grid and optional horizontal and
 * vertical echo arrays lie, as byte offsets from the shot start, then answers the
 * shot-characteristics queries from those fields. characterizeShot is the only way to build an
 * instance and uses absolute reads, so the buffer position is left unchanged. Gain, statistics and
 * saturation are reported absent and their accessors throw UnsupportedOperationException, so
 * callers check the has* methods first. The extract methods read from buffers whose index 0 is the
 * start of the relevant data block.
 */
package fr.m2m.hal.access.frame.v7;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

public class TfmShotCharacterizerV7 extends ACharacterizer implements ITfmShotCharacteristics{

	private static final int SHORT_SIZE = 2;
	private static final int INT_SIZE = 4;

	public static ITfmShotCharacteristics characterizeShot(ByteBuffer shot) {
		TfmShotCharacterizerV7 c = new TfmShotCharacterizerV7();
		int b = shot.position();
		int p = shot.position();
		c.shotIndex = shot.getShort(p);
		p+=SHORT_SIZE;
		/* sampleCount */ c.sampleCount = shot.getShort(p); p+=SHORT_SIZE;
		int type = shot.getShort(p); p+=SHORT_SIZE;
		if (type!=1) {
			throw new IllegalStateException();
		}
		c.columnCount = shot.getShort(p); p+=SHORT_SIZE;
		c.rowCount = shot.getShort(p); p+=SHORT_SIZE;
		// After the 10-byte header comes a row-major grid of 4-byte pixels, then a flags short.
		// Example: 4 columns by 3 rows gives pixelDataAddress 10, pixelDataSize 48 and the flags
		// at offset 58.
		c.pixelDataAddress = p-b;
		c.pixelDataSize = c.columnCount*c.rowCount*INT_SIZE;
		p+=c.pixelDataSize;

		int flags = shot.getShort(p); p+=SHORT_SIZE;
		// Only bit 0 of the flags is tested, and it governs both echo arrays together, which is
		// why hasHEcho and hasVEcho return the same field.
		c.hasEcho = ((flags&0x0001)==0x0001);
		if (c.hasEcho) {
			c.hEchoDataAddress = p-b;
			// Each echo entry is 8 bytes, an int value followed by a row or column index.
			// Continuing the example, the horizontal array sits at 60 with size 32 and the
			// vertical one at 92 with size 24.
			c.hEchoDataSize = c.columnCount*2*INT_SIZE;
			p+=c.hEchoDataSize;
			c.vEchoDataAddress = p-b;
			c.vEchoDataSize = c.rowCount*2*INT_SIZE;
			p+=c.vEchoDataSize;
		} else {
			// Integer.MIN_VALUE marks absent echo arrays; their getters return it rather than
			// throwing, so check hasHEcho or hasVEcho first.
			c.hEchoDataAddress = Integer.MIN_VALUE;
			c.hEchoDataSize = Integer.MIN_VALUE;
			c.vEchoDataAddress = Integer.MIN_VALUE;
			c.vEchoDataSize = Integer.MIN_VALUE;
		}

		// Total bytes consumed: 116 in the echo example, 60 without echoes.
		c.shotSize = p-b;
		return c;
	}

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
	 * Private, so instances come only from characterizeShot, which fills every field.
	 */
	private TfmShotCharacterizerV7() {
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
		return hasEcho;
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
	public boolean hasVEcho() {
		return hasEcho;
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
		// Row-major: pixel (column 1, row 2) in a 4-column grid is at byte (2*4+1)*4 = 36; the
		// stored int is converted to float.
		return pixelData.getInt((rowIndex*columnCount+columnIndex)*INT_SIZE);
	}

	@Override
	public float extractHEchoValue(ByteBuffer hEchoData, int columnIndex) {
		// The entry for column i starts at byte 8i, and its value is the int there.
		return hEchoData.getInt(2*columnIndex*INT_SIZE);
	}

	@Override
	public int extractHEchoRowIndex(ByteBuffer hEchoData, int columnIndex) {
		// The row index is a signed short at byte 8i+4, the first half of the entry's second
		// 4-byte slot.
		return hEchoData.getShort((2*columnIndex+1)*INT_SIZE);
	}

	@Override
	public float extractVEchoValue(ByteBuffer vEchoData, int rowIndex) {
		return vEchoData.getInt(2*rowIndex*INT_SIZE);
	}

	@Override
	public int extractVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex) {
		// Same 8-byte entry layout as the horizontal echo, indexed by row; the column index is the
		// short at byte 8i+4.
		return vEchoData.getShort((2*rowIndex+1)*INT_SIZE);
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
