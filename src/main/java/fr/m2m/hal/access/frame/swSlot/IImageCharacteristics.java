/*
 * Describes where one image's data sits and how to decode it. It gives the image's size, its
 * column and row counts, and flags for pixel data, horizontal and vertical echoes and statistics.
 * For each of those regions it gives the address, size and data formats. The extract methods read
 * single values from a buffer holding one region: pixels by column and row, the H echo by column
 * and the V echo by row.
 */
package fr.m2m.hal.access.frame.swSlot;

import fr.m2m.hal.access.frame.EDataFormat;

import java.nio.ByteBuffer;

/**
 * One image of a SW slot salvo.
 */
public interface IImageCharacteristics {

	Integer getImageId();
	int getImageSize();
	int getColumnCount();
	int getRowCount();
	boolean hasPixelData();
	boolean hasHEcho();
	boolean hasVEcho();
	boolean hasImageStatistics();
	int getImageStatisticsDataAddress();
	int getImageStatisticsDataSize();
	int getPixelDataAddress();
	int getPixelDataSize();
	EDataFormat getPixelDataFormat();
	int getHEchoDataAddress();
	int getHEchoDataSize();
	EDataFormat getHEchoValueDataFormat();
	EDataFormat getHEchoIndexDataFormat();
	int getVEchoDataAddress();
	int getVEchoDataSize();
	EDataFormat getVEchoValueDataFormat();
	EDataFormat getVEchoIndexDataFormat();
	float extractImageDuration(ByteBuffer imageStatisticsBuffer);
	boolean extractImageHVStatus(ByteBuffer imageStatisticsBuffer);
	float extractPixelValue(ByteBuffer pixelData, int columnIndex, int rowIndex);
	float extractHEchoValue(ByteBuffer hEchoData, int columnIndex);
	int extractHEchoRowIndex(ByteBuffer hEchoData, int columnIndex);
	float extractVEchoValue(ByteBuffer vEchoData, int rowIndex);
	int extractVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex);
}
