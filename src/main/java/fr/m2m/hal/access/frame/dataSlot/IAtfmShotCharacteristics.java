/*
 * An ATFM shot has five parts: profile pixels, profile curve, specimen pixels, and specimen H and
 * V echoes. Each part has a has flag, an address and a size. The extract methods decode the buffer
 * sliced at those.
 */
package fr.m2m.hal.access.frame.dataSlot;

import java.nio.ByteBuffer;

/**
 * A shot holding an ATFM profile and specimen image.
 */
public interface IAtfmShotCharacteristics extends IShotCharacteristics {

	boolean hasProfilePixelData();
	int getProfileColumnCount();
	int getProfileRowCount();
	int getProfilePixelDataAddress();
	int getProfilePixelDataSize();
	boolean hasProfileCurve();
	int getProfileCurveDataAddress();
	int getProfileCurveDataSize();
	boolean hasSpecimenPixelData();
	int getSpecimenColumnCount();
	int getSpecimenRowCount();
	int getSpecimenPixelDataAddress();
	int getSpecimenPixelDataSize();
	boolean hasSpecimenHEcho();
	int getHEchoDataAddress();
	int getHEchoDataSize();
	boolean hasSpecimenVEcho();
	int getVEchoDataAddress();
	int getVEchoDataSize();
	float extractProfilePixelValue(ByteBuffer profilePixelData, int columnIndex, int rowIndex);
	float extractProfileCurveDepth(ByteBuffer profileCurveData, int columnIndex);
	float extractSpecimenPixelValue(ByteBuffer specimenPixelData, int columnIndex, int rowIndex);
	/**
	 * H echoes are indexed by column and give back a row index. V echoes are indexed by row and
	 * give back a column index.
	 */
	float extractSpecimenHEchoValue(ByteBuffer hEchoData, int columnIndex);
	int extractSpecimenHEchoRowIndex(ByteBuffer hEchoData, int columnIndex);
	float extractSpecimenVEchoValue(ByteBuffer vEchoData, int rowIndex);
	int extractSpecimenVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex);
}
