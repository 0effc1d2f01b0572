package fr.m2m.hal.access.frame.v6;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;

import java.nio.ByteBuffer;

/**
 * Implementation by HV 06.xx of {@link IFooterCharacteristics}.
 */
public class FooterCharacterizerV6 extends ACharacterizer implements IFooterCharacteristics {

	/**
	 * Analyze the given footer buffer and compute its characteristics.
	 * @param footer buffer view of the footer begining with its first byte.
	 * @param footerAddress position of the footer in the frame.
	 * @param frameSize total size of the frame.
	 * @return {@link IFooterCharacteristics} computed.
	 */
	public static IFooterCharacteristics characterizeFooter(ByteBuffer footer, int footerAddress, int frameSize) {
        FooterCharacterizerV6 characterizer = new FooterCharacterizerV6();

		int position = footer.position();
		int begin = position;

        // The footer's first 2 bytes are stepped over; padding is counted from after them.
        footer.getShort(position); position += Short.BYTES;   // Read and dropped.

		// Padding runs from after that short to the end of the frame. For example, with frameSize
		// 10000, footerAddress 9000 and the view at position 0: 10000 - (9000 + 2) = 998.
		characterizer.footerPaddingSize = frameSize - (footerAddress + position);

		return characterizer;
	}


	private int footerPaddingSize;

	@Override
	public boolean hasFooterPadding() {
		return true;
	}

	@Override
	public int getFooterPaddingSize() {
		return footerPaddingSize;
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
    public float extractFrameDuration(ByteBuffer frameStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }
}
