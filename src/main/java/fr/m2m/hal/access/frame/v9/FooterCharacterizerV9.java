/*
 * Describes a frame footer that carries only padding. The factory steps past one leading short and
 * treats the rest of the frame as padding. Frame statistics are absent, so their accessors throw.
 */
package fr.m2m.hal.access.frame.v9;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;

import java.nio.ByteBuffer;

public class FooterCharacterizerV9 extends ACharacterizer implements IFooterCharacteristics {

    private int footerPaddingSize;

    public static IFooterCharacteristics characterizeFooter(final ByteBuffer frameFooter, final int footerAddress, final int frameSize) {
        final FooterCharacterizerV9 thisObject = new FooterCharacterizerV9();
        final int begin = frameFooter.position();
        int address = begin;
        frameFooter.getShort(address);
        address += Short.SIZE / Byte.SIZE;
        // The padding runs from footerAddress plus the bytes read to frameSize. For example, a
        // 1000-byte frame with footerAddress 990 and the buffer at position 0 gives 1000 - (990 +
        // 2) = 8 bytes.
        thisObject.footerPaddingSize = frameSize - (footerAddress + address);
        return thisObject;
    }

    @Override
    public boolean hasFooterPadding() {
        return true;
    }

    @Override
    public int getFooterPaddingSize() {
        return this.footerPaddingSize;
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
    public float extractFrameDuration(final ByteBuffer frameStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

}
