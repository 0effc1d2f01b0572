/*
 * Reads the type code from the head of a shot record and hands the same buffer to one of four
 * per-type characterizers chosen by that code. The other header fields are read on the way to the
 * code.
 */
package fr.m2m.hal.access.frame.v11;

import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class ShotCharacterizerV11 {

   private static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;
   private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;

   public static IShotCharacteristics charaterizeShot(ByteBuffer shot, boolean saturationEnabled) {
      // The absolute gets below leave the buffer's position unchanged, so the chosen characterizer
      // parses the record again from its start.
      int position = shot.position();

      int shotIndex = shot.getShort(position); position += SHORT_SIZE;
      // Masking with 0xFFFF reads the size as unsigned, so a stored 0x8000 gives 32768 rather than
      // -32768.
      int shotSize = shot.getShort(position) & 0xFFFF; position += SHORT_SIZE;//Fix signe negatif
       int shotDuration = shot.getInt(position); position += INT_SIZE;
       int digitalOffsetAddress = shot.getInt(position); position += INT_SIZE;
       int sampleCount = shot.getInt(position); position += INT_SIZE;

       // The type code sits at byte 16 (2+2+4+4+4). Codes 0 to 3 select a characterizer and any
       // other code throws UnsupportedOperationException.
       int shotType = shot.getShort(position); position += SHORT_SIZE;

      switch (shotType) {
      case 0:
         return GateShotCharacterizerV11.characterizeShot(shot, saturationEnabled);
      case 1:
         return TfmShotCharacterizerV11.characterizeShot(shot);
      case 2:
         return AtfmShotCharacterizerV11.characterizeShot(shot);
      case 3:
         return FmcShotCharacterizerV11.characterizeShot(shot);
      default:
         throw new UnsupportedOperationException();
      }
   }

}
