/*
 * Parses a frame footer: a 32-bit frame duration that forms the statistics block at offset 0,
 * followed by the 16-bit end marker 0xCEAC. A missing marker throws IllegalStateException. The
 * padding size is the part of the frame left after the marker, computed from the footer's offset
 * in the frame and the frame size the caller passes.
 */
package fr.m2m.hal.access.frame.v12;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;

import java.nio.ByteBuffer;

public class FooterCharacterizerV12 extends ACharacterizer implements IFooterCharacteristics {

   public static IFooterCharacteristics characterizeFooter(ByteBuffer footer, int footerAddress, int frameSize) {
      FooterCharacterizerV12 characterizer = new FooterCharacterizerV12();

      int position = footer.position();
      int begin = position;

      characterizer.frameStatiticsDataAdress = position - begin;
      int frameDuration = footer.getInt(position);
      characterizer.frameStatiticsDataSize = Integer.SIZE / Byte.SIZE;
      position += characterizer.frameStatiticsDataSize;

      short ID = footer.getShort(position);
      // As a short, the marker reads negative, so it is masked to 16 unsigned bits before the
      // comparison.
      if ((ID & 0xFFFF) != 0xCEAC) {
         throw new IllegalStateException("End of frame not detected");
      }
      position += 2;

      // With the buffer position at 0, a footer at 1000 in a 1024-byte frame leaves 1024 - (1000 +
      // 6) = 18 padding bytes.
      characterizer.footerPaddingSize = frameSize - (footerAddress + position);

      return characterizer;
   }

   private int frameStatiticsDataAdress;
   private int frameStatiticsDataSize;

   private int footerPaddingSize;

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
      return true;
   }

   @Override
   public int getFrameStatisticsDataAddress() {
      return this.frameStatiticsDataAdress;
   }

   @Override
   public int getFrameStatisticsDataSize() {
      return this.frameStatiticsDataSize;
   }

   @Override
   public float extractFrameDuration(ByteBuffer frameStatisticsBuffer) {
      // The 32-bit duration is divided by 1,000,000, so a stored 40000 gives 0.04.
      return frameStatisticsBuffer.getInt(0)/1000000.f;
   }

}
