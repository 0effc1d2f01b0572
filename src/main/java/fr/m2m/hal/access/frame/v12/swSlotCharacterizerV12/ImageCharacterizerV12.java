/*
 * Parses one image of a software slot: an 8-byte header of id, column count, row count and a data
 * type bit field, then a 2-byte statistics word. Up to three optional blocks follow in fixed
 * order: pixels, horizontal echo and vertical echo. Each present block starts with a format short
 * and is sized from that format's byte size and the image dimensions, so each block's offset
 * depends on the blocks before it. characterizeImage records offsets from the image start and the
 * total size, and the extract methods read from sub-buffers that begin at a block's offset.
 */
package fr.m2m.hal.access.frame.v12.swSlotCharacterizerV12;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.swSlot.IImageCharacteristics;

import java.nio.ByteBuffer;

public class ImageCharacterizerV12 extends ACharacterizer implements IImageCharacteristics
{

    public static IImageCharacteristics characterizeImage(ByteBuffer image)
    {
        ImageCharacterizerV12 characterizer = new ImageCharacterizerV12();

        int begin = image.position();
        int position = begin;

        characterizer.imageId = image.getShort(position);
        position += 2;

        characterizer.columnCount = image.getShort(position);
        position += 2;

        characterizer.rowCount = image.getShort(position);
        position += 2;

        int dataType = image.getShort(position);
        position += 2;

        // Bit 0 flags pixel data, bit 1 the horizontal echo and bit 2 the vertical echo; for
        // example, a data type of 5 has pixels and a vertical echo but no horizontal echo.
        characterizer.hasPixelData = (dataType & (1 << 0)) == (1 << 0);
        characterizer.hasHEcho = (dataType & (1 << 1)) == (1 << 1);
        characterizer.hasVEcho = (dataType & (1 << 2)) == (1 << 2);

        // Statistics sit at offset 8 of the image, ahead of all optional blocks.
        characterizer.imageStatisticsDataAddress = position - begin;
        position += 2;
        characterizer.imageStatisticsDataSize = position - characterizer.imageStatisticsDataAddress;

        if (characterizer.hasPixelData)
        {
            // The pixel block is a format short followed by columns × rows values; for example, 10
            // columns by 4 rows in a format of byte size 2 advance 2 + 80 bytes.
            characterizer.pixelDataAddress = position - begin;
            characterizer.pixelDataFormat = EDataFormat.getDataFormat(image.getShort(position));
            position += 2;
            position += characterizer.columnCount * characterizer.rowCount * characterizer.pixelDataFormat.getByteSize();
            characterizer.pixelDataSize = position - characterizer.pixelDataAddress;
        } else
        {
            // Integer.MIN_VALUE marks an absent block, and the matching format field stays null.
            characterizer.pixelDataAddress = Integer.MIN_VALUE;
            characterizer.pixelDataSize = Integer.MIN_VALUE;
        }

        if (characterizer.hasHEcho)
        {
            // The horizontal echo holds a value format short, one value per column, an index
            // format short and one index per column.
            characterizer.hEchoDataAddress = position - begin;
            characterizer.hEchoValueDataFormat = EDataFormat.getDataFormat(image.getShort(position));
            position += 2;
            position += characterizer.columnCount * characterizer.hEchoValueDataFormat.getByteSize();
            characterizer.hEchoIndexDataFormat = EDataFormat.getDataFormat(image.getShort(position));
            position += 2;
            position += characterizer.columnCount * characterizer.hEchoIndexDataFormat.getByteSize();
            characterizer.hEchoDataSize = position - characterizer.hEchoDataAddress;
        } else
        {
            characterizer.hEchoDataAddress = Integer.MIN_VALUE;
            characterizer.hEchoDataSize = Integer.MIN_VALUE;
        }

        if (characterizer.hasVEcho)
        {
            // The vertical echo has the same shape as the horizontal one, with one entry per row
            // instead of per column.
            characterizer.vEchoDataAddress = position - begin;
            characterizer.vEchoValueDataFormat = EDataFormat.getDataFormat(image.getShort(position));
            position += 2;
            position += characterizer.rowCount * characterizer.vEchoValueDataFormat.getByteSize();
            characterizer.vEchoIndexDataFormat = EDataFormat.getDataFormat(image.getShort(position));
            position += 2;
            position += characterizer.rowCount * characterizer.vEchoIndexDataFormat.getByteSize();
            characterizer.vEchoDataSize = position - characterizer.vEchoDataAddress;

        } else
        {
            characterizer.vEchoDataAddress = Integer.MIN_VALUE;
            characterizer.vEchoDataSize = Integer.MIN_VALUE;
        }

        // The size covers the header, statistics and all present blocks, so a caller can step to
        // the next image by it.
        characterizer.imageSize = position - begin;

        return characterizer;
    }

    private int imageId;
    private int columnCount;
    private int rowCount;

    private boolean hasPixelData;
    private boolean hasHEcho;
    private boolean hasVEcho;

    private EDataFormat pixelDataFormat;
    private EDataFormat hEchoValueDataFormat;
    private EDataFormat hEchoIndexDataFormat;
    private EDataFormat vEchoValueDataFormat;
    private EDataFormat vEchoIndexDataFormat;

    private int pixelDataAddress;
    private int pixelDataSize;
    private int hEchoDataAddress;
    private int hEchoDataSize;
    private int vEchoDataAddress;
    private int vEchoDataSize;
    private int imageSize;
    private int imageStatisticsDataAddress;
    private int imageStatisticsDataSize;

    @Override
    public Integer getImageId()
    {
        return imageId;
    }

    @Override
    public int getImageSize()
    {
        return imageSize;
    }

    @Override
    public int getColumnCount()
    {
        return columnCount;
    }

    @Override
    public int getRowCount()
    {
        return rowCount;
    }

    @Override
    public boolean hasPixelData()
    {
        return hasPixelData;
    }

    @Override
    public boolean hasHEcho()
    {
        return hasHEcho;
    }

    @Override
    public boolean hasVEcho()
    {
        return hasVEcho;
    }

    @Override
    public boolean hasImageStatistics()
    {
        return true;
    }

    @Override
    public int getImageStatisticsDataAddress()
    {
        return imageStatisticsDataAddress;
    }

    @Override
    public int getImageStatisticsDataSize()
    {
        return imageStatisticsDataSize;
    }

    @Override
    public int getPixelDataAddress()
    {
        return pixelDataAddress;
    }

    @Override
    public int getPixelDataSize()
    {
        return pixelDataSize;
    }

    @Override
    public EDataFormat getPixelDataFormat()
    {
        return pixelDataFormat;
    }

    @Override
    public int getHEchoDataAddress()
    {
        return hEchoDataAddress;
    }

    @Override
    public int getHEchoDataSize()
    {
        return hEchoDataSize;
    }

    @Override
    public EDataFormat getHEchoValueDataFormat()
    {
        return hEchoValueDataFormat;
    }

    @Override
    public EDataFormat getHEchoIndexDataFormat()
    {
        return hEchoIndexDataFormat;
    }

    @Override
    public int getVEchoDataAddress()
    {
        return vEchoDataAddress;
    }

    @Override
    public int getVEchoDataSize()
    {
        return vEchoDataSize;
    }

    @Override
    public EDataFormat getVEchoValueDataFormat()
    {
        return vEchoValueDataFormat;
    }

    @Override
    public EDataFormat getVEchoIndexDataFormat()
    {
        return vEchoIndexDataFormat;
    }

    
    
	@Override
	public float extractImageDuration(ByteBuffer imageStatisticsBuffer)
	{
		// The low 15 bits divided by 1,000,000 give the duration; bit 15 holds the HV flag read
		// below.
		return (short)(imageStatisticsBuffer.getShort(0) & 0x7FFF)/1000000f;
	}

	@Override
	public boolean extractImageHVStatus(ByteBuffer imageStatisticsBuffer)
	{
		return (imageStatisticsBuffer.getShort(0) & 0x8000) == 0x8000;
	}



	@Override
	public float extractPixelValue(ByteBuffer pixelData,int columnIndex, int rowIndex)
	{
		// Values are row-major after the 2-byte format short; for example, with 10 columns, column
		// 3 of row 2 is element 23, at 2 + 23 × byte size. Only INT16 and INT32 are decoded, and
		// any other format throws. Without pixel data the format is null, and the switch throws
		// NullPointerException.
		switch (pixelDataFormat) {
		case INT16:
			return pixelData.getShort(2 + (rowIndex*columnCount+columnIndex)*pixelDataFormat.getByteSize());
		case INT32:
			return pixelData.getInt(2 + (rowIndex*columnCount+columnIndex)*pixelDataFormat.getByteSize());	
		default:
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public float extractHEchoValue(ByteBuffer hEchoData,int columnIndex)
	{
		// Offset 2 skips the value format short, so column c is at 2 + c × value byte size.
		switch (hEchoValueDataFormat) {
		case INT16:
            return hEchoData.getShort(2 + columnIndex*hEchoValueDataFormat.getByteSize());
		case INT32:
			return hEchoData.getInt(2 + columnIndex*hEchoValueDataFormat.getByteSize());
		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public int extractHEchoRowIndex(ByteBuffer hEchoData,int columnIndex)
	{
	    // Skips the value format short and all column values; for example, 10 columns of byte size
	    // 4 give 42, and the extra 2 below skips the index format short.
	    int hEchoValueoffset = 2 + columnCount*hEchoValueDataFormat.getByteSize();
		// Row indices are decoded only as INT16.
		switch (hEchoIndexDataFormat)
		{
		case INT16:
			return hEchoData.getShort(hEchoValueoffset + 2 + columnIndex*hEchoIndexDataFormat.getByteSize());
		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public float extractVEchoValue(ByteBuffer vEchoData,int rowIndex)
	{
		switch (vEchoValueDataFormat)
		{
		case INT16:
			return vEchoData.getShort(2 + rowIndex*vEchoValueDataFormat.getByteSize());
		case INT32:
			return vEchoData.getInt(2 + rowIndex*vEchoValueDataFormat.getByteSize());
		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public int extractVEchoColumnIndex(ByteBuffer vEchoData,int rowIndex)
	{
	    // Same skip as for the horizontal echo, but sized by rows; the index values then start 2
	    // bytes further on.
	    int vEchoValueoffset = 2 + rowCount*vEchoValueDataFormat.getByteSize();
		switch (vEchoIndexDataFormat)
		{
		case INT16:
			return vEchoData.getShort(vEchoValueoffset + 2 + rowIndex*vEchoIndexDataFormat.getByteSize());
		default:
			throw new UnsupportedOperationException();
		}
	}


}
