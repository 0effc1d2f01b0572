/*
 * Reads the frame footer's 2-byte size field and works out how much padding fills the frame after
 * it; statistics are reported as absent.
 */
package fr.m2m.hal.access.frame.v8;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;

import java.nio.ByteBuffer;

/**
 * Implementation of IFooterCharacteristics for Default frame format V8.
 */
public class FooterCharacterizerV8 extends
        ACharacterizer implements IFooterCharacteristics {
    /**
     * Padding is the frame size minus the end of the size field. For example, with frameSize 1000,
     * footerAddress 990 and the buffer at position 0, i becomes 2 and the padding is 1000 - 992 =
     * 8.
     */
    public static IFooterCharacteristics characterizeFooter(
            ByteBuffer footer, int footerAddress, int frameSize) {
        FooterCharacterizerV8 characterizer = new FooterCharacterizerV8();

        int iBase = footer.position();
        int i = iBase;
        footer.getShort(i);
        i += 2; // Footer size
        characterizer.footerPaddingSize = frameSize - (footerAddress + i);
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
