package fr.m2m.hal.access.frame.v11;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;

import java.nio.ByteBuffer;

/**
 * Class used for characterizing a footer when frame V1 and V1.1 is used
 *
 */
public class FooterCharacterizerV11 extends ACharacterizer implements IFooterCharacteristics
{
	/*
	 * Frame statistics data address & size 
	 */
	private int frameStatiticsDataAdress;
	private int frameStatiticsDataSize;
	
	/*
	 * Footer data padding size for raw timed frame 
	 */
	private int footerPaddingSize;

	/*
	 * Factory 
	 */
	public static IFooterCharacteristics characterizeFooter( ByteBuffer footer, int dataFrameOffset, int frameSize )
	{
		// The footer is a 4-byte frame statistics word followed by a 2-byte CRC. dataFrameOffset
		// is the footer offset from the frame start, and frameSize is the full frame length.
		FooterCharacterizerV11 characterizer = new FooterCharacterizerV11();
		
		int absoluteOffset = footer.position();
		int addressOffset = absoluteOffset; 
		
		// Frame statistics
		characterizer.frameStatiticsDataAdress = absoluteOffset - addressOffset;
		footer.getInt(absoluteOffset);
		characterizer.frameStatiticsDataSize = 4;
		absoluteOffset += characterizer.frameStatiticsDataSize;
		
		// CRC
		footer.getShort(absoluteOffset);
		// The CRC is skipped. Padding is whatever follows the footer: with position 0, frameSize
		// 1000 and footer offset 900, it is 1000-(900+6) = 94.
		absoluteOffset += 2;
		
		// Compute size of padding
		characterizer.footerPaddingSize = frameSize - (dataFrameOffset + absoluteOffset);
		
		return characterizer;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.IFooterCharacteristics#hasFrameStatistics()
	 */
	@Override
	public boolean hasFrameStatistics()
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.IFooterCharacteristics#getFrameStatisticsDataAddress()
	 */
	@Override
	public int getFrameStatisticsDataAddress()
	{
		return frameStatiticsDataAdress;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.IFooterCharacteristics#getFrameStatisticsDataSize()
	 */
	@Override
	public int getFrameStatisticsDataSize()
	{
		return frameStatiticsDataSize;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.IFooterCharacteristics#getFooterPaddingSize()
	 */
	@Override
	public int getFooterPaddingSize()
	{
		return footerPaddingSize;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.IFooterCharacteristics#hasFooterPadding()
	 */
	@Override
	public boolean hasFooterPadding()
	{
		return true;
	}

	@Override
	public float extractFrameDuration( ByteBuffer frameStatisticsData )
	{
		// The raw 32-bit count is divided by 1,000,000, so 2500000 gives 2.5.
		return frameStatisticsData.getInt(0)/1000000.f;
	}
}
