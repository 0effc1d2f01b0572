/*
 * Reads a version 5 footer, a 2-byte word whose value is not kept, and works out how many padding
 * bytes follow it up to the frame's end. Frame statistics are not available, and their accessors
 * throw UnsupportedOperationException.
 */
package fr.m2m.hal.access.frame.v5;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;

import java.nio.ByteBuffer;

public class FooterCharacterizerV5 extends ACharacterizer implements IFooterCharacteristics {
	public static IFooterCharacteristics characterizeFooter(ByteBuffer footer, int footerAddress, int frameSize) {
		FooterCharacterizerV5 characterizer = new FooterCharacterizerV5();
		int footerBufferAddress = footer.position();
		final int begin = footerBufferAddress;
		@SuppressWarnings("unused")
		int magicWord = footer.getShort(footerBufferAddress);
		footerBufferAddress += Short.BYTES;
		
		// Padding is the frame size minus the end of the footer word. With frameSize 1000,
		// footerAddress 990 and a view starting at position 0, the cursor is 2, so the padding is
		// 1000 - 992 = 8.
		characterizer.footerPaddingSize = frameSize - (footerAddress + footerBufferAddress);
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
