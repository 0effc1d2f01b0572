/*
 * Builds a frame description by parsing the header first and then using its offsets and sizes to
 * find the other parts. The data slot, FMC data slot and software slot are each parsed only when
 * the header gives them a positive size; otherwise the shared empty characteristics take their
 * place. The footer is always parsed, at the header's footer address, and receives that address
 * and the frame size so it can compute the padding. The getters hand these parsed parts to the
 * AFrameCharacterizer base class. A max slot is not part of this frame version.
 */
package fr.m2m.hal.access.frame.v12;

import fr.m2m.hal.access.frame.AFrameCharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderAddresses;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;
import fr.m2m.hal.access.frame.standard.EmptyDataSlotCharacteristics;
import fr.m2m.hal.access.frame.standard.EmptySwSlotCharacteristics;
import fr.m2m.hal.access.frame.swSlot.ISwSlotCharacteristics;
import fr.m2m.hal.access.frame.v12.dataSlotCharacterizerV12.DataSlotCharacterizerV12;
import fr.m2m.hal.access.frame.v12.fmcDataSlotCharacterizerV12.DataSlotFMCCharacterizerV12;
import fr.m2m.hal.access.frame.v12.swSlotCharacterizerV12.SwSlotCharacterizerV12;

import java.nio.ByteBuffer;

public class FrameCharacterizerV12 extends AFrameCharacterizer implements IFrameCharacteristics {
   public static IFrameCharacteristics characterizeFrame(ByteBuffer frame) {
      FrameCharacterizerV12 characterizer = new FrameCharacterizerV12();
      // Header addresses are offsets from this starting position, so each part's view begins at
      // begin plus its address.
      int begin = frame.position();
      int position = begin;
       
      characterizer.headerInfo = HeaderCharacterizerV12.characterizeHeader(AFrameCharacterizer.subBufferView(frame, position));
        // A zero or negative size skips parsing altogether and substitutes the empty
        // characteristics.
        if(characterizer.headerInfo.getDataSlotSize()>0){
          position = begin+characterizer.headerInfo.getDataSlotAddress();
          characterizer.dataSlotInfo = DataSlotCharacterizerV12.characterizeDataSlot(AFrameCharacterizer.subBufferView(frame, position));
        }
        else{
          characterizer.dataSlotInfo=EmptyDataSlotCharacteristics.get();
        }
        if(characterizer.headerInfo.getFmcDataSlotSize()>0){
          position = begin+characterizer.headerInfo.getFmcDataSlotAddress();
          characterizer.fmcDataSlotInfo = DataSlotFMCCharacterizerV12.characterizeDataSlot(AFrameCharacterizer.subBufferView(frame, position));
        }
        else{
          characterizer.fmcDataSlotInfo=EmptyDataSlotCharacteristics.get();
        }
        if(characterizer.headerInfo.getSwSlotSize()>0){
          position = begin+characterizer.headerInfo.getSwSlotAddress();
          characterizer.swSlotInfo = SwSlotCharacterizerV12.characterizeSwSlot(AFrameCharacterizer.subBufferView(frame, position));
      }
      else{
         characterizer.swSlotInfo=EmptySwSlotCharacteristics.get();
      }
      // The footer is parsed unconditionally, and its marker check throws IllegalStateException
      // when the footer address is off. The header parse also throws on a wrong start marker or
      // version.
      position = begin+characterizer.headerInfo.getFooterAddress();
      characterizer.footerInfo = FooterCharacterizerV12.characterizeFooter(AFrameCharacterizer.subBufferView(frame, position), characterizer.headerInfo.getFooterAddress(), characterizer.headerInfo.getFrameSize());
 
      return characterizer;
   }

   private IHeaderCharacteristics headerInfo;
    private IDataSlotCharacteristics dataSlotInfo;
    private IDataSlotCharacteristics fmcDataSlotInfo;
    private ISwSlotCharacteristics swSlotInfo;
    private IFooterCharacteristics footerInfo;

   /**
    * A single static addresses object is shared by every frame and returned by getHeaderAddresses.
    */
   private static final IHeaderAddresses headerAddresses = new HeaderAddressesV12();

   private FrameCharacterizerV12() {
   }

   @Override
   protected IHeaderCharacteristics getHeaderCharacteristics() {
      return this.headerInfo;
   }

   @Override
   protected IDataSlotCharacteristics getDataSlotCharacteristics() {
      return this.dataSlotInfo;
   }

   @Override
   protected IMaxSlotCharacteristics getMaxSlotCharacteristics() {
      // The header characterizer also throws for the max slot's address and size.
      throw new UnsupportedOperationException();
   }

   @Override
   protected IDataSlotCharacteristics getFmcDataSlotCharacteristics() {
      return this.fmcDataSlotInfo;
   }

   @Override
   protected ISwSlotCharacteristics getSwSlotCharacteristics() {
      return this.swSlotInfo;
   }

   @Override
   protected IFooterCharacteristics getFooterCharacteristics() {
      return this.footerInfo;
   }

   @Override
   public IHeaderAddresses getHeaderAddresses() {
      return headerAddresses;
   }
}
