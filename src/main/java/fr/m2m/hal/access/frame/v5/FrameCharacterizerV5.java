/*
 * Builds a description of a whole version 5 frame. It parses the header first, then uses the
 * header's offsets, all relative to the frame start, to parse the data slot, the optional max slot
 * and the footer, each on a view starting at its offset. The header must come first because every
 * later step takes its address and sizes from it. The FMC data slot and software slot are always
 * reported as the shared empty instances, so the base class sees a frame with neither.
 */
package fr.m2m.hal.access.frame.v5;

import fr.m2m.hal.access.frame.AFrameCharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderAddresses;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;
import fr.m2m.hal.access.frame.standard.EmptyDataSlotCharacteristics;
import fr.m2m.hal.access.frame.standard.EmptyMaxSlotCharacteristics;
import fr.m2m.hal.access.frame.standard.EmptySwSlotCharacteristics;
import fr.m2m.hal.access.frame.swSlot.ISwSlotCharacteristics;

import java.nio.ByteBuffer;

public class FrameCharacterizerV5 extends AFrameCharacterizer implements IFrameCharacteristics {
	public static IFrameCharacteristics characterizeFrame(ByteBuffer frame) {
		FrameCharacterizerV5 caracterizer = new FrameCharacterizerV5();
		int begin = frame.position();
		int frameAddress = begin;
		caracterizer.headerCharacteristics = HeaderCharacterizerV5.characterizeHeader(subBufferView(frame, frameAddress));
		
		frameAddress = begin + caracterizer.headerCharacteristics.getDataSlotAddress();
		caracterizer.dataSlotCharacteristics = DataSlotCharacterizerV5.characterizeDataSlot(subBufferView(frame, frameAddress));

		// A max slot size of zero or less means the frame has no max slot, and the shared empty
		// characteristics are used instead.
		if (caracterizer.headerCharacteristics.getMaxSlotSize() > 0) {
			frameAddress = begin + caracterizer.headerCharacteristics.getMaxSlotAddress();
			caracterizer.maxSlotCharacteristics = MaxSlotCharacterizerV5.characterizeMaxSlot(subBufferView(frame, frameAddress));
		} else {
			caracterizer.maxSlotCharacteristics = EmptyMaxSlotCharacteristics.get();
		}
		
		frameAddress = begin + caracterizer.headerCharacteristics.getFooterAddress();
		// frameAddress - begin is the footer's offset within the frame. The footer needs it, along
		// with the frame size, to compute its padding.
		caracterizer.footerCharacteristics = FooterCharacterizerV5.characterizeFooter(subBufferView(frame, frameAddress), frameAddress - begin, caracterizer.headerCharacteristics.getFrameSize());
		return caracterizer;
	}
	
	private IHeaderCharacteristics headerCharacteristics;
	private IDataSlotCharacteristics dataSlotCharacteristics;
	private IMaxSlotCharacteristics maxSlotCharacteristics;
	private IFooterCharacteristics footerCharacteristics;
	
	private FrameCharacterizerV5() {
	}
	
	@Override
	protected IHeaderCharacteristics getHeaderCharacteristics() {
		return headerCharacteristics;
	}
	
	@Override
	protected IDataSlotCharacteristics getDataSlotCharacteristics() {
		return dataSlotCharacteristics;
	}
	
	@Override
	protected IMaxSlotCharacteristics getMaxSlotCharacteristics() {
		return maxSlotCharacteristics;
	}
	
	@Override
	protected IDataSlotCharacteristics getFmcDataSlotCharacteristics() {
		return EmptyDataSlotCharacteristics.get();
	}
	
	@Override
	protected ISwSlotCharacteristics getSwSlotCharacteristics() {
		return EmptySwSlotCharacteristics.get();
	}
	
	@Override
	protected IFooterCharacteristics getFooterCharacteristics() {
		return footerCharacteristics;
	}
	
	@Override
	public IHeaderAddresses getHeaderAddresses() {
		return headerAddresses;
	}
	
	/**
	 * One header-address object is shared by every V5 frame, since it is built without any frame
	 * input.
	 */
	private static final IHeaderAddresses headerAddresses = new HeaderAddressesV5();
}
