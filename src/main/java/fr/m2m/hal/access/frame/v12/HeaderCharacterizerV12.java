/*
 * Parses the fixed header of a version-12 frame. It checks the start marker 0xFFCEACEA and the
 * version, throwing IllegalStateException on a mismatch. It then reads the frame size, type,
 * settings ids and frame id, and notes the position of the coder block. Last come the address and
 * size pairs for the data slot, FMC slot, software slot and footer, which FrameCharacterizerV12
 * uses to locate each part. The getters return the stored values; the flags and max-slot getters
 * throw.
 */
package fr.m2m.hal.access.frame.v12;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;

import java.nio.ByteBuffer;

public class HeaderCharacterizerV12 extends ACharacterizer implements IHeaderCharacteristics {

   private static final int VERSION = 12;
   /**
    * This matches the parsed layout: 20 bytes of fixed fields, 24 bytes of coder values and eight
    * 4-byte address and size fields, so 20 + 24 + 32 = 76.
    */
   private static final int HEADER_SIZE = 76;

   private static final int CODER_COUNT = 6;

   public static IHeaderCharacteristics characterizeHeader(ByteBuffer header) {
      HeaderCharacterizerV12 characterizer = new HeaderCharacterizerV12();
      int position = header.position();
      
      int ID = header.getInt(position); position += 4;
      // The literal is a negative int, and it matches the raw 32-bit read directly without
      // masking.
      if (ID != 0xFFCEACEA) {
         throw new IllegalStateException();
      }
      characterizer.frameSize = header.getInt(position);
      position += 4;
      characterizer.frameType = header.getShort(position);
      position += 2;
      int version = header.getShort(position); position += 2;
      if (version != VERSION) {
         throw new IllegalStateException();
      }
      characterizer.settingsMajorId = header.getShort(position); position += 2;
      characterizer.settingsMinorId = header.getShort(position); position += 2;
      characterizer.frameId = header.getInt(position); position += 4;

      // The start position is not subtracted, so this address and headerSize include it. With the
      // buffer position at 0, the coder block begins at 20.
      characterizer.coderDataAddress = position;
      // There are six coder values; extractCoderValue reads them in 4-byte steps.
      characterizer.coderDataSize = CODER_COUNT * INT_SIZE;
      position += characterizer.coderDataSize;

      characterizer.dataSlotAddress = header.getInt(position); position += 4;
      characterizer.dataSlotSize = header.getInt(position); position += 4;
      characterizer.fmcSlotAddress = header.getInt(position); position += 4;
      characterizer.fmcSlotSize = header.getInt(position); position += 4;
      characterizer.swSlotAddress = header.getInt(position); position += 4;
      characterizer.swSlotSize = header.getInt(position); position += 4;
      characterizer.footerAddress = header.getInt(position); position += 4;
      characterizer.footerSize = header.getInt(position); position += 4;
      
      // This equals 76, the HEADER_SIZE value, when the buffer position is 0.
      characterizer.headerSize = position;
      return characterizer;

   }

   private int frameSize;
   private int frameType;
   private int settingsMajorId;
   private int settingsMinorId;
   private int frameId;
   private int coderDataAddress;
   private int coderDataSize;
   private int dataSlotAddress;
   private int dataSlotSize;
   private int fmcSlotAddress;
   private int fmcSlotSize;
   private int swSlotAddress;
   private int swSlotSize;
   private int footerAddress;
   private int footerSize;
  private int headerSize;
   private HeaderCharacterizerV12() {
   }

   @Override
   public int getHearderSize() {
      return headerSize;
   }

   @Override
   public int getFrameVersion() {
      return VERSION;
   }

   @Override
   public int getFrameId() {
      return this.frameId;
   }

   @Override
   public int getFrameType() {
      return this.frameType;
   }

   @Override
   public int getSettingsMajorId() {
      return this.settingsMajorId;
   }

   @Override
   public int getSettingsMinorId() {
      return settingsMinorId;
   }

   @Override
   public int getFrameSize() {
      return this.frameSize;
   }

   @Override
   public int getFlags() {
      // This frame version has no flags field.
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the fixed constant, which is usable before parsing; getHearderSize returns the size
    * measured during the parse.
    */
   public static int getHeaderSize() {
      return HEADER_SIZE;
   }

   @Override
   public int getCoderCount() {
      return CODER_COUNT;
   }

   @Override
   public int getCoderDataAddress() {
      return this.coderDataAddress;
   }

   @Override
   public int getCoderDataSize() {
      return this.coderDataSize;
   }

   @Override
   public int getDataSlotAddress() {
      return this.dataSlotAddress;
   }

   @Override
   public int getDataSlotSize() {
      return this.dataSlotSize;
   }

   @Override
   public int getFmcDataSlotAddress() {
      return this.fmcSlotAddress;
   }

   @Override
   public int getFmcDataSlotSize() {
      return this.fmcSlotSize;
   }
   @Override
   public int getMaxSlotAddress() {
      throw new UnsupportedOperationException();
   }

   @Override
   public int getMaxSlotSize() {
      throw new UnsupportedOperationException();
   }
   @Override
   public int getSwSlotAddress() {
      return this.swSlotAddress;
   }

   @Override
   public int getSwSlotSize() {
      return this.swSlotSize;
   }

   @Override
   public int getFooterAddress() {
      return this.footerAddress;
   }

   @Override
   public int getFooterSize() {
      return this.footerSize;
   }

   @Override
   public int extractCoderValue(ByteBuffer coderData, int coderIndex) {
      // The buffer must start at the coder block, and coderIndex runs from 0 to 5. For example,
      // index 2 reads bytes 8 to 11.
      return coderData.getInt(coderIndex * 4);
   }

   @Override
   public float extractTimerValue(ByteBuffer coderData) {
      // The coder value at index 3 is divided by 1000, so a stored 5000 gives 5.0.
      return coderData.getInt(4 * 3) / 1000.f;
   }

   /**
    * Marker 4 + size 4 + type 2 + version 2 + two settings ids 2 + 2 = byte 16.
    */
   public static int getFrameIdAddress() {
      return 16;
   }

}
