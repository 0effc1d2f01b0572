/*
 * Answers per-salvo and per-image layout queries for a SwSlot by delegating to the
 * ISalvoCharacteristics that a subclass returns from getSalvoCharacteristics, and to the image
 * characteristics that object hands out. Addresses are built in layers. The salvo's address from
 * getSalvoAddress comes first, then the image's offset inside the salvo, then the block's offset
 * inside the image. Sizes, counts, flags, formats and extracted values pass through unchanged. No
 * state is held here, and every call looks the salvo up again, so results follow whatever the
 * subclass returns at call time.
 */
package fr.m2m.hal.access.frame.swSlot;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.EDataFormat;

import java.nio.ByteBuffer;
import java.util.Set;

/** 
 * Basis class for SwSlot Characterizer
 */
public abstract class ASwSlotCharacterizer extends ACharacterizer implements ISwSlotCharacteristics {

	@Override
	public boolean hasGainData(final int salvoId) {
		return getSalvoCharacteristics(salvoId).hasGainData();
	}

	@Override
	public int getGainDataAddress(final int salvoId) {
		// The salvo characteristics give the gain block's offset inside the salvo, and adding the
		// salvo's address makes it slot-wide; for example, a salvo at 1000 with gain at 8 gives
		// 1008.
		return getSalvoAddress(salvoId)
				+ getSalvoCharacteristics(salvoId).getGainDataAddress();
	}

	@Override
	public int getGainDataSize(final int salvoId) {
		// Sizes are not offsets, so unlike the address no salvo address is added.
		return getSalvoCharacteristics(salvoId).getGainDataSize();
	}

	@Override
	public Set<Integer> getImageIds(final int salvoId) {
		// The set comes straight from the salvo characteristics; no copy is made here.
		return getSalvoCharacteristics(salvoId).getImageIds();
	}

	@Override
	public int getImageAddress(final int salvoId, final int imageId) {
		// Image offsets are relative to their salvo, so the salvo address is added; the
		// image-level block addresses below add a third term on top of this sum.
		return getSalvoAddress(salvoId)
				+ getSalvoCharacteristics(salvoId).getImageAddress(imageId);
	}

	@Override
	public int getImageSize(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageSize(imageId);
	}

	@Override
	public int getColumnCount(final int salvoId, final int imageId) {
		// Column and row counts, flags, sizes and formats come from the image characteristics for
		// imageId within that salvo, with no address arithmetic.
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getColumnCount();
	}

	@Override
	public int getRowCount(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getRowCount();
	}

	@Override
	public boolean hasPixelData(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.hasPixelData();
	}

	@Override
	public boolean hasHEcho(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.hasHEcho();
	}

	@Override
	public boolean hasVEcho(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.hasVEcho();
	}

	@Override
	public boolean hasImageStatistics(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.hasImageStatistics();
	}

	@Override
	public int getImageStatisticsDataAddress(final int salvoId, final int imageId) {
		// Three-level sum of salvo address, image offset inside the salvo and statistics offset
		// inside the image, for example 1000 + 200 + 16 = 1216. getSalvoCharacteristics is called
		// twice here, so it must give consistent answers for the same salvoId.
		return getSalvoAddress(salvoId)
				+ getSalvoCharacteristics(salvoId).getImageAddress(imageId)
				+ getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
						.getImageStatisticsDataAddress();
	}

	@Override
	public int getImageStatisticsDataSize(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getImageStatisticsDataSize();
	}

	@Override
	public int getPixelDataAddress(final int salvoId, final int imageId) {
		// Same three-level sum as the statistics address, ending with the pixel block's offset
		// inside the image.
		return getSalvoAddress(salvoId)
				+ getSalvoCharacteristics(salvoId).getImageAddress(imageId)
				+ getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
						.getPixelDataAddress();
	}

	@Override
	public int getPixelDataSize(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getPixelDataSize();
	}

	@Override
	public EDataFormat getPixelDataFormat(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getPixelDataFormat();
	}

	@Override
	public int getHEchoDataAddress(final int salvoId, final int imageId) {
		// Same three-level sum, ending with the horizontal echo block's offset inside the image.
		return getSalvoAddress(salvoId)
				+ getSalvoCharacteristics(salvoId).getImageAddress(imageId)
				+ getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
						.getHEchoDataAddress();
	}

	@Override
	public int getHEchoDataSize(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getHEchoDataSize();
	}

	@Override
	public EDataFormat getHEchoValueDataFormat(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getHEchoValueDataFormat();
	}

	@Override
	public EDataFormat getHEchoIndexDataFormat(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getHEchoIndexDataFormat();
	}

	@Override
	public int getVEchoDataAddress(final int salvoId, final int imageId) {
		// Same three-level sum, ending with the vertical echo block's offset inside the image.
		return getSalvoAddress(salvoId)
				+ getSalvoCharacteristics(salvoId).getImageAddress(imageId)
				+ getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
						.getVEchoDataAddress();
	}

	@Override
	public int getVEchoDataSize(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getVEchoDataSize();
	}

	@Override
	public EDataFormat getVEchoValueDataFormat(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getVEchoValueDataFormat();
	}

	@Override
	public EDataFormat getVEchoIndexDataFormat(final int salvoId, final int imageId) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.getVEchoIndexDataFormat();
	}

	@Override
	public float extractGainAna(final int salvoId, final ByteBuffer gainData) {
		// The buffer is handed on untouched; which bytes hold each gain is decided by the salvo
		// characteristics, not here.
		return getSalvoCharacteristics(salvoId).extractGainAna(gainData);
	}

	@Override
	public float extractGainNum1(final int salvoId, final ByteBuffer gainData) {
		return getSalvoCharacteristics(salvoId).extractGainNum1(gainData);
	}

	@Override
	public float extractGainNum2(final int salvoId, final ByteBuffer gainData) {
		return getSalvoCharacteristics(salvoId).extractGainNum2(gainData);
	}

	@Override
	public float extractImageDuration(final int salvoId, final int imageId,
			final ByteBuffer imageStatisticsBuffer) {
		// Image-level extraction resolves the salvo first, then the image inside it, and passes
		// the buffer to that image's characteristics.
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.extractImageDuration(imageStatisticsBuffer);
	}

	@Override
	public boolean extractImageHVStatus(final int salvoId, final int imageId,
			final ByteBuffer imageStatisticsBuffer) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.extractImageHVStatus(imageStatisticsBuffer);
	}

	@Override
	public float extractPixelValue(final int salvoId, final int imageId,
			final ByteBuffer pixelData, final int columnIndex, final int rowIndex) {
		// Column and row indexes are forwarded unchecked; any bounds checking is left to the image
		// characteristics or the ByteBuffer read.
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.extractPixelValue(pixelData, columnIndex, rowIndex);
	}

	@Override
	public float extractHEchoValue(final int salvoId, final int imageId,
			final ByteBuffer hEchoData, final int columnIndex) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.extractHEchoValue(hEchoData, columnIndex);
	}

	@Override
	public int extractHEchoRowIndex(final int salvoId, final int imageId,
			final ByteBuffer hEchoData, final int columnIndex) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.extractHEchoRowIndex(hEchoData, columnIndex);
	}

	@Override
	public float extractVEchoValue(final int salvoId, final int imageId,
			final ByteBuffer vEchoData, final int rowIndex) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.extractVEchoValue(vEchoData, rowIndex);
	}

	@Override
	public int extractVEchoColumnIndex(final int salvoId, final int imageId,
			final ByteBuffer vEchoData, final int rowIndex) {
		return getSalvoCharacteristics(salvoId).getImageCharacteristics(imageId)
				.extractVEchoColumnIndex(vEchoData, rowIndex);
	}

	/**
	 * Single hook that every method above goes through to find a salvo; a null result would make
	 * each of them throw NullPointerException.
	 */
	protected abstract ISalvoCharacteristics getSalvoCharacteristics(final int salvoId);
}
