/*
 * Parses a TFM shot record into offsets and sizes, then decodes values from buffers positioned at
 * those offsets. characterizeShot walks the record once with absolute reads and stores each
 * section's offset from the record start, except the HV status offset, which is relative to the
 * statistics block. Optional pixel and echo sections get Integer.MIN_VALUE as both address and
 * size when their flag bit is clear. The extract methods index from 0, so each expects a buffer
 * that starts at the matching section.
 */
package fr.m2m.hal.access.frame.v11;

import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

public class TfmShotCharacterizerV11 implements ITfmShotCharacteristics {
	
   private static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;
   private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;

   /**
    * Layout from the record start: index at 0, sample count at 2, gains at 4, type at 16,
    * statistics at 18 (version, columns, rows, flags), then the optional sections and the HV
    * status. Throws IllegalStateException when the type code is not 1.
    */
   public static ITfmShotCharacteristics characterizeShot(ByteBuffer shot) {
      TfmShotCharacterizerV11 characterizer = new TfmShotCharacterizerV11();

      int position = shot.position();
      int begin = position;

      characterizer.shotIndex = shot.getShort(position); position += SHORT_SIZE;
      characterizer.sampleCount = shot.getShort(position); position += SHORT_SIZE;

      // The gain block begins at offset 4 and holds three 32-bit gains, so gainSize comes out as
      // 12.
      characterizer.gainAddress = position - begin;
      int ganaAna = shot.getInt(position); position += INT_SIZE;
      int ganNum1 = shot.getInt(position); position += INT_SIZE;
      int ganNum2 = shot.getInt(position); position += INT_SIZE;

      characterizer.gainSize = position - begin - characterizer.gainAddress;

      int shotType = shot.getShort(position); position += SHORT_SIZE;
      if (shotType != 1) {
         throw new IllegalStateException();
      }

      int statisticStructVersion = shot.getShort(position);
      // The statistics block starts at offset 18 with its version short. hvStatusAddress and the
      // statistics size are measured from this point.
      characterizer.shotStatisticsDataAddress = position - begin; position += SHORT_SIZE;
      
      characterizer.columnCount = shot.getShort(position); position += SHORT_SIZE;
      characterizer.rowCount = shot.getShort(position); position += SHORT_SIZE;

      // Bit 0 enables the pixel data, bit 1 the horizontal echo and bit 2 the vertical echo. The
      // sections follow in that order, each present only when its bit is set. For example, flag 5
      // gives pixels and a vertical echo.
      int flag = shot.getShort(position); position += SHORT_SIZE;
      characterizer.hasPixelData = (flag & 0x01) == 0x01;
      characterizer.hasHEcho = (flag & 0x02) == 0x02;
      characterizer.hasVEcho = (flag & 0x04) == 0x04;

      if (characterizer.hasPixelData) {
         characterizer.pixelDataAddress = position - begin;
         // Pixels are 32-bit, so 4 columns by 3 rows take 4*3*4 = 48 bytes, and the next section
         // begins 48 bytes later.
         characterizer.pixelDataSize = characterizer.columnCount * characterizer.rowCount * INT_SIZE;
         position += characterizer.pixelDataSize;
      } else {
         // Integer.MIN_VALUE marks an absent section; hasPixelData tells whether these fields hold
         // a real offset.
         characterizer.pixelDataAddress = Integer.MIN_VALUE;
         characterizer.pixelDataSize = Integer.MIN_VALUE;
      }

      if (characterizer.hasHEcho) {
         characterizer.hEchoDataAddress = position - begin;
         // Each column has two 32-bit slots: a value, then a slot whose first two bytes hold a row
         // index. This is the layout that extractHEchoValue and extractHEchoRowIndex read.
         characterizer.hEchoDataSize = characterizer.columnCount * 2 * INT_SIZE;
         position += characterizer.hEchoDataSize;
      } else {
         characterizer.hEchoDataAddress = Integer.MIN_VALUE;
         characterizer.hEchoDataSize = Integer.MIN_VALUE;
      }

      if (characterizer.hasVEcho) {
         characterizer.vEchoDataAddress = position - begin;
         // Same pair layout as the horizontal echo, but with one pair per row and a column index
         // in the second slot.
         characterizer.vEchoDataSize = characterizer.rowCount * 2 * INT_SIZE;
         position += characterizer.vEchoDataSize;
      } else {
         characterizer.vEchoDataAddress = Integer.MIN_VALUE;
         characterizer.vEchoDataSize = Integer.MIN_VALUE;
      }

      short hvStatus = shot.getShort(position);
      // With no optional sections, the HV status sits at record offset 26, so this offset is 26 -
      // 18 = 8.
      characterizer.hvStatusAddress = position - begin - characterizer.shotStatisticsDataAddress;
      position += SHORT_SIZE;

      // The statistics block runs from the version through the HV status. With no optional
      // sections it spans 28 - 18 = 10 bytes.
      characterizer.shotStatisticsDataSize = position - begin - characterizer.shotStatisticsDataAddress;

      // The shot size comes from the parsed layout, not from a stored field. With no optional
      // sections it is 28 bytes.
      characterizer.shotSize = position - begin;

      return characterizer;
   }

   private int shotIndex;
   private int shotSize;

   private int columnCount;
   private int rowCount;

   private boolean hasPixelData;
   private boolean hasHEcho;
   private boolean hasVEcho;

   /**
    * Offsets are measured from the record start, or hold Integer.MIN_VALUE when the section is
    * absent.
    */
   private int pixelDataAddress;
   private int pixelDataSize;
   private int vEchoDataAddress;
   private int vEchoDataSize;
   private int hEchoDataAddress;
   private int hEchoDataSize;

   private int gainAddress;
   private int gainSize;

   private int sampleCount;

   private int shotStatisticsDataAddress;
   private int shotStatisticsDataSize;

   /**
    * This offset is relative to the statistics block, not to the record.
    */
   private int hvStatusAddress;

   /**
    * Instances come only from characterizeShot.
    */
   private TfmShotCharacterizerV11() {
   }

   @Override
   public int getShotIndex() {
      return this.shotIndex;
   }

   @Override
   public int getShotSize() {
      return this.shotSize;
   }

   @Override
   public boolean hasGainInfo() {
      return true;
   }

   @Override
   public int getGainDataAddress() {
      return this.gainAddress;
   }

   @Override
   public int getGainDataSize() {
      return this.gainSize;
   }

   @Override
   public IShotCharacteristics.EnumShotType getShotType() {
      return IShotCharacteristics.EnumShotType.TFM;
   }

   /**
    * The object describes only a TFM shot, so the accessors for other shot types throw.
    */
   @Override
   public IGateShotCharacteristics getGateShotCharacteristics() {
      throw new UnsupportedOperationException();
   }

   @Override
   public ITfmShotCharacteristics getTfmShotCharacteristics() {
      return this;
   }

   @Override
   public IAtfmShotCharacteristics getAtfmShotCharcteristics() {
      throw new UnsupportedOperationException();
   }

   @Override
   public IFmcShotCharacteristics getFmcShotCharacteristics() {
      throw new UnsupportedOperationException();
   }

   @Override
   public int getSampleCount() {
      return this.sampleCount;
   }

   @Override
   public int getColumnCount() {
      return this.columnCount;
   }

   @Override
   public int getRowCount() {
      return this.rowCount;
   }

   @Override
   public boolean hasPixelData() {
      return this.hasPixelData;
   }

   @Override
   public int getPixelDataAddress() {
      return this.pixelDataAddress;
   }

   @Override
   public int getPixelDataSize() {
      return this.pixelDataSize;
   }

   @Override
   public boolean hasVEcho() {
      return this.hasVEcho;
   }

   @Override
   public int getVEchoDataAddress() {
      return this.vEchoDataAddress;
   }

   @Override
   public int getVEchoDataSize() {
      return this.vEchoDataSize;
   }

   @Override
   public boolean hasHEcho() {
      return this.hasHEcho;
   }

   @Override
   public int getHEchoDataAddress() {
      return this.hEchoDataAddress;
   }

   @Override
   public int getHEchoDataSize() {
      return this.hEchoDataSize;
   }

   @Override
   public boolean hasShotStatistics() {
      return true;
   }

   @Override
   public int getShotStatisticsDataAddress() {
      return this.shotStatisticsDataAddress;
   }

   @Override
   public int getShotStatisticsDataSize() {
      return this.shotStatisticsDataSize;
   }

   /**
    * This layout has no saturation data, so the address and size getters for both saturation kinds
    * throw.
    */
   @Override
   public boolean hasChannelSaturationData() {
      return false;
   }

   @Override
   public int getChannelSaturationDataAddress() {
      throw new UnsupportedOperationException();
   }

   @Override
   public int getChannelSaturationDataSize() {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean hasSampleSaturationData() {
      return false;
   }

   @Override
   public int getSampleSaturationDataAddress() {
      throw new UnsupportedOperationException();
   }

   @Override
   public int getSampleSaturationDataSize() {
      throw new UnsupportedOperationException();
   }

   @Override
   public EDataFormat getPixelDataFormat() {
      return EDataFormat.INT32;
   }

   /**
    * Gains are stored as integers scaled by 100, so a stored 250 gives 2.5. The buffer must start
    * at the gain block.
    */
   @Override
   public float extractGainAna(ByteBuffer gainData) {
      return gainData.getInt(0) / 100.f;
   }

   @Override
   public float extractGainNum1(ByteBuffer gainData) {
      return gainData.getInt(4) / 100.f;
   }

   @Override
   public float extractGainNum2(ByteBuffer gainData) {
      return gainData.getInt(8) / 100.f;
   }

   /**
    * Pixels are stored row by row. With 4 columns, column 1 of row 2 is read at (2*4+1)*4 = 36.
    */
   @Override
   public float extractPixelValue(ByteBuffer pixelData, int columnIndex, int rowIndex) {
      return pixelData.getInt((rowIndex * columnCount + columnIndex) * INT_SIZE);
   }

   @Override
   public float extractHEchoValue(ByteBuffer hEchoData, int columnIndex) {
      return hEchoData.getInt(2 * columnIndex * INT_SIZE);
   }

   @Override
   public int extractHEchoRowIndex(ByteBuffer hEchoData, int columnIndex) {
      // The index is the 16-bit value at the start of the pair's second slot. For column 3 that is
      // byte (2*3+1)*4 = 28.
      return hEchoData.getShort((2 * columnIndex + 1) * INT_SIZE);
   }

   @Override
   public float extractVEchoValue(ByteBuffer vEchoData, int rowIndex) {
      return vEchoData.getInt(2 * rowIndex * INT_SIZE);
   }

   @Override
   public int extractVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex) {
      return vEchoData.getShort((2 * rowIndex + 1) * INT_SIZE);
   }

   @Override
   public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
      // The buffer must start at the statistics block. The 16-bit value at its offset 0 is divided
      // by 1,000,000, so 20000 gives 0.02.
      return shotStatisticsBuffer.getShort(0) / 1000000.f;
   }

   @Override
   public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
      // HV status is bit 0 of the short found hvStatusAddress bytes into the statistics buffer.
      short hvStatus = shotStatisticsBuffer.getShort(this.hvStatusAddress);
      return (hvStatus & 0x01) == 0x01;
   }
}
