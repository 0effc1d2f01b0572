/*
 * Describes a software slot with no header, salvos or images, through the shared instance that
 * get() returns. isEmpty is true, the has-checks are false, and the salvo and image id sets are
 * empty; the header, address, size, format and extraction methods throw
 * UnsupportedOperationException. Because getSalvoIds is empty, a caller that walks salvos and then
 * their images reaches none of the throwing per-salvo methods. The two header getters take no id
 * at all, so no empty set keeps a caller away from them.
 */
package fr.m2m.hal.access.frame.standard;

import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.swSlot.ISwSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

public class EmptySwSlotCharacteristics implements ISwSlotCharacteristics {
	/**
	 * Created eagerly when the class initialises; it is the only field, so the object has no state
	 * to share or guard.
	 */
	private static final EmptySwSlotCharacteristics instance = new EmptySwSlotCharacteristics();
	
	public static ISwSlotCharacteristics get() {
		return instance;
	}
		

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public int getSwHeaderAddress() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSwHeaderSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractFrameGenerationDuration(ByteBuffer swHeaderBuffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasFrameStatistics() {
		return false;
	}

	@Override
	public int getFrameStatisticsDataAddress() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFrameStatisticsDataSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Integer> getSalvoIds() {
		return Collections.emptySet();
	}

	@Override
	public int getSalvoSize(int salvoId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSalvoAddress(int salvoId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasGainData(int salvoId) {
		return false;
	}
	
	@Override
	public int getGainDataAddress(int salvoId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getGainDataSize(int salvoId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Integer> getImageIds(int salvoId) {
		return Collections.emptySet();
	}

	@Override
	public int getImageAddress(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getImageSize(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getColumnCount(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getRowCount(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasPixelData(int salvoId, int imageId) {
		return false;
	}

	@Override
	public boolean hasHEcho(int salvoId, int imageId) {
		return false;
	}

	@Override
	public boolean hasVEcho(int salvoId, int imageId) {
		return false;
	}

	@Override
	public boolean hasImageStatistics(int salvoId, int dataId) {
		return false;
	}

	@Override
	public int getImageStatisticsDataAddress(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getImageStatisticsDataSize(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPixelDataAddress(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPixelDataSize(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EDataFormat getPixelDataFormat(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getHEchoDataAddress(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getHEchoDataSize(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EDataFormat getHEchoValueDataFormat(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EDataFormat getHEchoIndexDataFormat(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getVEchoDataAddress(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getVEchoDataSize(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EDataFormat getVEchoValueDataFormat(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EDataFormat getVEchoIndexDataFormat(int salvoId, int imageId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGainAna(int salvoId, ByteBuffer gainData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGainNum1(int salvoId, ByteBuffer gainData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGainNum2(int salvoId, ByteBuffer gainData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractImageHVStatus(int salvoId, int imageId, ByteBuffer imageStatisticsBuffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractImageDuration(int salvoId, int imageId, ByteBuffer imageStatisticsBuffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractPixelValue(int salvoId, int imageId, ByteBuffer pixelData, int columnIndex, int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractHEchoValue(int salvoId, int imageId, ByteBuffer hEchoData, int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractHEchoRowIndex(int salvoId, int imageId, ByteBuffer hEchoData, int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractVEchoValue(int salvoId, int imageId, ByteBuffer vEchoData, int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractVEchoColumnIndex(int salvoId, int imageId, ByteBuffer vEchoData, int rowIndex) {
		throw new UnsupportedOperationException();
	}
}
