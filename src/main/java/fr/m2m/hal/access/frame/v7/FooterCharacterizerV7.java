/*
 * Reads the 2-byte end-of-frame word of a frame footer and derives how many padding bytes remain
 * up to the frame's declared size. Padding is always reported as present. Frame statistics are not
 * supported, so their accessors throw UnsupportedOperationException.
 */
package fr.m2m.hal.access.frame.v7;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;

import java.nio.ByteBuffer;

public class FooterCharacterizerV7 extends ACharacterizer implements IFooterCharacteristics
{
	// Facteurs d'échelle.
	private static final int	SHORT_SIZE	= Short.SIZE / Byte.SIZE;

	// Interface.
	private int	footerPaddingSize;

	public static IFooterCharacteristics characterizeFooter(final ByteBuffer footer, final int footerAddress, final int frameSize)
	{
		// Création d'une nouvelle instance.
		FooterCharacterizerV7 characterizer = new FooterCharacterizerV7();

		// Offset (en octets) de départ (doit être conservé).
		int origin, offset;
		origin = offset = footer.position();

		// Mot de fin de trame (ignoré).
		footer.getShort(offset);
		// Only the word's 2-byte width is used and its value is discarded. For example, with the
		// view at position 0, footerAddress 1000 and frameSize 1024, offset becomes 2 and the
		// padding is 1024 - 1002 = 22 bytes.
		offset += SHORT_SIZE;

		// Calcul des informations de padding.
		characterizer.footerPaddingSize = frameSize - (footerAddress + offset);

		// On retourne le résultat.
		return (characterizer);
	}

	@Override
	public boolean hasFooterPadding()
	{
		return (true);
	}

	@Override
	public int getFooterPaddingSize()
	{
		return (this.footerPaddingSize);
	}

	@Override
	public boolean hasFrameStatistics()
	{
		return (false);
	}

	@Override
	public int getFrameStatisticsDataAddress() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public int getFrameStatisticsDataSize() throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}

	@Override
	public float extractFrameDuration(ByteBuffer frameStatisticsBuffer) throws UnsupportedOperationException
	{
		throw (new UnsupportedOperationException());
	}
}
