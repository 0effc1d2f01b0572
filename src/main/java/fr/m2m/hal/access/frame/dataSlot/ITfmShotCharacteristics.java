/*
 * TFM image of one shot: columns by rows pixels, plus H echoes per column and V echoes per row.
 * Each part has a has flag, an address and a size. getPixelDataFormat gives the format of the
 * pixels that extractPixelValue decodes.
 */
package fr.m2m.hal.access.frame.dataSlot;

import fr.m2m.hal.access.frame.EDataFormat;

import java.nio.ByteBuffer;

/**
 * A shot holding a TFM image (pixels, H/V echoes).
 */
public interface ITfmShotCharacteristics extends IShotCharacteristics {

	int getColumnCount();
	int getRowCount();
	boolean hasPixelData();
	int getPixelDataAddress();
	int getPixelDataSize();
	boolean hasVEcho();
	int getVEchoDataAddress();
	int getVEchoDataSize();
	boolean hasHEcho();
	int getHEchoDataAddress();
	int getHEchoDataSize();
	EDataFormat getPixelDataFormat();
	float extractPixelValue(ByteBuffer pixelData, int columnIndex, int rowIndex);
	float extractHEchoValue(ByteBuffer hEchoData, int columnIndex);
	int extractHEchoRowIndex(ByteBuffer hEchoData, int columnIndex);
	float extractVEchoValue(ByteBuffer vEchoData, int rowIndex);
	int extractVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex);
}
