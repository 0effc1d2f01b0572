/*
 * Flattens the SW slot layout into one interface keyed by salvo id and image id. It covers the
 * slot's empty flag, the SW header and frame statistics regions, and each salvo's size, address
 * and gain data. It also covers each image's dimensions, regions and formats. The extract methods
 * match those of the salvo and image descriptions, with the ids passed first. A region runs from
 * its address to its address plus its size, counted from the slot start.
 */
package fr.m2m.hal.access.frame.swSlot;

import fr.m2m.hal.access.frame.EDataFormat;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Layout of a software (SW) slot: salvos of post-processed images. Addresses are byte offsets from the slot start.
 */
public interface ISwSlotCharacteristics {

	boolean isEmpty();
	int getSwHeaderAddress();
	int getSwHeaderSize();
	/**
	 * Decodes the frame generation duration from a buffer that holds the SW header region, which
	 * is located by getSwHeaderAddress and getSwHeaderSize.
	 */
	float extractFrameGenerationDuration(ByteBuffer swHeaderBuffer);
	boolean hasFrameStatistics();
	int getFrameStatisticsDataAddress();
	int getFrameStatisticsDataSize();
	/**
	 * The ids accepted by the per-salvo getters below; getImageIds then gives the image ids that
	 * are valid within one of these salvos.
	 */
	Set<Integer> getSalvoIds();
	int getSalvoSize(int salvoId);
	int getSalvoAddress(int salvoId);
	boolean hasGainData(int salvoId);
	int getGainDataAddress(int salvoId);
	int getGainDataSize(int salvoId);
	Set<Integer> getImageIds(int salvoId);
	int getImageAddress(int salvoId, int imageId);
	int getImageSize(int salvoId, int imageId);
	int getColumnCount(int salvoId, int imageId);
	int getRowCount(int salvoId, int imageId);
	boolean hasPixelData(int salvoId, int imageId);
	boolean hasHEcho(int salvoId, int imageId);
	boolean hasVEcho(int salvoId, int imageId);
	boolean hasImageStatistics(int salvoId, int dataId);
	int getImageStatisticsDataAddress(int salvoId, int imageId);
	int getImageStatisticsDataSize(int salvoId, int imageId);
	int getPixelDataAddress(int salvoId, int imageId);
	int getPixelDataSize(int salvoId, int imageId);
	EDataFormat getPixelDataFormat(int salvoId, int imageId);
	int getHEchoDataAddress(int salvoId, int imageId);
	int getHEchoDataSize(int salvoId, int imageId);
	EDataFormat getHEchoValueDataFormat(int salvoId, int imageId);
	EDataFormat getHEchoIndexDataFormat(int salvoId, int imageId);
	int getVEchoDataAddress(int salvoId, int imageId);
	int getVEchoDataSize(int salvoId, int imageId);
	EDataFormat getVEchoValueDataFormat(int salvoId, int imageId);
	EDataFormat getVEchoIndexDataFormat(int salvoId, int imageId);
	float extractGainAna(int salvoId, ByteBuffer gainData);
	float extractGainNum1(int salvoId, ByteBuffer gainData);
	float extractGainNum2(int salvoId, ByteBuffer gainData);
	boolean extractImageHVStatus(int salvoId, int imageId, ByteBuffer imageStatisticsBuffer);
	float extractImageDuration(int salvoId, int imageId, ByteBuffer imageStatisticsBuffer);
	/**
	 * columnIndex and rowIndex pick one pixel within the grid given by getColumnCount and
	 * getRowCount for the same salvo and image.
	 */
	float extractPixelValue(int salvoId, int imageId, ByteBuffer pixelData, int columnIndex, int rowIndex);
	float extractHEchoValue(int salvoId, int imageId, ByteBuffer hEchoData, int columnIndex);
	int extractHEchoRowIndex(int salvoId, int imageId, ByteBuffer hEchoData, int columnIndex);
	float extractVEchoValue(int salvoId, int imageId, ByteBuffer vEchoData, int rowIndex);
	int extractVEchoColumnIndex(int salvoId, int imageId, ByteBuffer vEchoData, int rowIndex);
}
