/*
 * Parses the fixed layout of one TFM shot into byte offsets and sizes. The layout is a header of
 * five 16-bit values (shot index, sample count, block count, columns, rows), a columns-by-rows
 * grid of 32-bit pixels, a flag word, then optional horizontal and vertical echo arrays.
 * characterizeShot builds and fills an instance. The getters return what it recorded, and the
 * extract methods read values from buffers that start at each section. Gain, statistics,
 * saturation and the gate, ATFM and FMC views are not handled and throw
 * UnsupportedOperationException.
 */
package fr.m2m.hal.access.frame.v6;

import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * The private constructor leaves characterizeShot as the only way to get an instance, and no
 * method changes the fields afterwards.
 */
public class TfmShotCharacterizerV6 implements ITfmShotCharacteristics
{
	// Facteurs d'échelle.
	private static final int	SHORT_SIZE	= 2;
	private static final int	INT_SIZE	= SHORT_SIZE * 2;

	// Interface.
	private int					shotIndex;
	/**
	 * Bytes from the shot's first byte to the end of the last section read, echoes included when
	 * present.
	 */
	private int					shotSize;
	private int					columnCount;
	private int					rowCount;
	private boolean				hasEcho;
	/**
	 * Addresses are byte offsets relative to the shot's starting position, not buffer indices.
	 */
	private int					pixelDataAddress;
	private int					pixelDataSize;
	/**
	 * Echo addresses and sizes hold Integer.MIN_VALUE when the flag word says there are no echoes.
	 */
	private int					vEchoDataAddress;
	private int					vEchoDataSize;
	private int					hEchoDataAddress;
	private int					hEchoDataSize;
	private int					sampleCount;

	/**
	 * Walks the shot with absolute reads, adding each section's size to offset so every address is
	 * the sum of the sizes before it; header values follow the buffer's byte order and are read as
	 * signed 16-bit numbers.
	 */
	public static ITfmShotCharacteristics characterizeShot(final ByteBuffer shot)
	{
		// Nouvelle instance.
		TfmShotCharacterizerV6 characterizer = new TfmShotCharacterizerV6();

		// Offset (en octets) que l'on ne conservera pas.
		int origin, offset;
		// Absolute getShort calls never move the buffer's position, so origin stays the shot's
		// first byte throughout.
		origin = offset = shot.position();

		// Indice du tir.
		characterizer.shotIndex = shot.getShort(offset);
		offset += SHORT_SIZE;

		// Nombre d'échantillons.
		characterizer.sampleCount = shot.getShort(offset);
		offset += SHORT_SIZE;

		// Déclaration des différents blocks.
		int blocksCount = shot.getShort(offset);
		// Any block count other than exactly one makes the next check throw IllegalStateException
		// before the grid dimensions are read.
		offset += SHORT_SIZE;

		// On s'attend à un unique bloc.
		if (blocksCount != 1) throw (new IllegalStateException());

		// Nombre de colonnes.
		characterizer.columnCount = shot.getShort(offset);
		offset += SHORT_SIZE;

		// Nombre de lignes.
		characterizer.rowCount = shot.getShort(offset);
		offset += SHORT_SIZE;

		// Adresse et taille des données de signal.
		characterizer.pixelDataAddress = offset - origin;
		// For example 4 columns by 3 rows gives 4 * 3 * 4 = 48 bytes, putting the flag word at
		// offset 58.
		characterizer.pixelDataSize = characterizer.columnCount * characterizer.rowCount * INT_SIZE;
		offset += characterizer.pixelDataSize;

		// Présence des échos.
		int lienParamData = shot.getShort(offset);
		offset += SHORT_SIZE;

		// Only bit 0 of the flag word is tested; it switches both echo arrays together, so
		// hasHEcho and hasVEcho always agree.
		characterizer.hasEcho = (lienParamData & 0x00000001) == 0x00000001;
		if (characterizer.hasEcho)
		{
			// Adresse et taille des échos horizontaux.
			characterizer.hEchoDataAddress = offset - origin;
			// One int per column: 16 bytes starting at offset 60 in the 4 by 3 example.
			characterizer.hEchoDataSize = characterizer.columnCount * INT_SIZE;
			offset += characterizer.hEchoDataSize;

			// Adresse et taille des échos verticaux.
			characterizer.vEchoDataAddress = offset - origin;
			// Vertical echoes follow with one int per row: 12 bytes at offset 76 in the example,
			// making the shot 88 bytes long, or 60 without echoes.
			characterizer.vEchoDataSize = characterizer.rowCount * INT_SIZE;
			offset += characterizer.vEchoDataSize;
		}
		else
		{
			// Pas d'échos.
			characterizer.hEchoDataAddress = Integer.MIN_VALUE;
			// These values only mark absent echoes; check hasHEcho or hasVEcho before using them
			// as offsets or sizes.
			characterizer.hEchoDataSize = Integer.MIN_VALUE;

			// Pas d'échos.
			characterizer.vEchoDataAddress = Integer.MIN_VALUE;
			characterizer.vEchoDataSize = Integer.MIN_VALUE;
		}

		// Taille totale du tir.
		characterizer.shotSize = offset - origin;

		// On rend la main.
		return (characterizer);
	}

	private TfmShotCharacterizerV6()
	{
	}

	@Override
	public int getShotIndex()
	{
		return (this.shotIndex);
	}

	@Override
	public int getShotSize()
	{
		return (this.shotSize);
	}

	@Override
	public boolean hasGainInfo()
	{
		return (false);
	}

	@Override
	public int getGainDataAddress() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public int getGainDataSize() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public EnumShotType getShotType()
	{
		return (IShotCharacteristics.EnumShotType.TFM);
	}

	@Override
	public IGateShotCharacteristics getGateShotCharacteristics() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public ITfmShotCharacteristics getTfmShotCharacteristics()
	{
		return (this);
	}

	@Override
	public IAtfmShotCharacteristics getAtfmShotCharcteristics() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public IFmcShotCharacteristics getFmcShotCharacteristics() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public int getColumnCount()
	{
		return (this.columnCount);
	}

	@Override
	public int getRowCount()
	{
		return (this.rowCount);
	}

	@Override
	public int getPixelDataAddress()
	{
		return (this.pixelDataAddress);
	}

	@Override
	public int getPixelDataSize()
	{
		return (this.pixelDataSize);
	}

	@Override
	public boolean hasPixelData()
	{
		// Pixel data is reported present even when columns or rows are zero and its size is 0.
		return (true);
	}

	@Override
	public boolean hasHEcho()
	{
		return (this.hasEcho);
	}

	@Override
	public boolean hasVEcho()
	{
		return (this.hasEcho);
	}

	@Override
	public int getVEchoDataAddress()
	{
		return (this.vEchoDataAddress);
	}

	@Override
	public int getVEchoDataSize()
	{
		return (this.vEchoDataSize);
	}

	@Override
	public int getHEchoDataAddress()
	{
		return (this.hEchoDataAddress);
	}

	@Override
	public int getHEchoDataSize()
	{
		return (this.hEchoDataSize);
	}

	@Override
	public int getSampleCount()
	{
		return (this.sampleCount);
	}

	@Override
	public boolean hasShotStatistics()
	{
		return (false);
	}

	@Override
	public int getShotStatisticsDataAddress() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public int getShotStatisticsDataSize() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public boolean hasChannelSaturationData()
	{
		return (false);
	}

	@Override
	public int getChannelSaturationDataAddress() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public int getChannelSaturationDataSize() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public boolean hasSampleSaturationData()
	{
		return (false);
	}

	@Override
	public int getSampleSaturationDataAddress() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public int getSampleSaturationDataSize() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public EDataFormat getPixelDataFormat()
	{
		return (EDataFormat.INT32);
	}

	@Override
	public float extractGainAna(ByteBuffer gainData) throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public float extractGainNum1(ByteBuffer gainData) throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public float extractGainNum2(ByteBuffer gainData) throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public float extractPixelValue(ByteBuffer pixelDataBuffer, int column, int row)
	{
		// Row-major index from position 0 of the given buffer, which must start at the first
		// pixel: column 1, row 2 with 4 columns reads the int at (2 * 4 + 1) * 4 = 36.
		return ((float) pixelDataBuffer.getInt((row * this.columnCount + column) * INT_SIZE));
	}

	@Override
	public float extractHEchoValue(ByteBuffer hEchoDataBuffer, int column)
	{
		// Reads the int at column * 4, counted from the start of the horizontal echo section.
		return ((float) hEchoDataBuffer.getInt(column * INT_SIZE));
	}

	@Override
	public int extractHEchoRowIndex(ByteBuffer hEchoDataBuffer, int column)
	{
		// No row index is read from the echo section, so every column reports 0.
		return (0);
	}

	@Override
	public float extractVEchoValue(ByteBuffer vEchoDataBuffer, int row)
	{
		// Same scheme as extractHEchoValue, indexed by row.
		return ((float) vEchoDataBuffer.getInt(row * INT_SIZE));
	}

	@Override
	public int extractVEchoColumnIndex(ByteBuffer vEchoDataBuffer, int row)
	{
		return (0);
	}

	@Override
	public float extractShotDuration(ByteBuffer shotStatisticsBuffer) throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

}
