/*
 * Parses a whole frame by reading the header first and then using the addresses it gives to pass
 * sub-buffer views to the data slot, max slot and footer characterizers. The header must come
 * first, because every later section's offset and the frame size come from it. The FMC data slot
 * and the software slot are always the shared empty implementations. Header addresses come from
 * one static HeaderAddressesV8 instance.
 */
package fr.m2m.hal.access.frame.v8;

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

/**
 * Implementation of IFrameCharacteristics for Default frame format V8.
 */
public class FrameCharacterizerV8 extends AFrameCharacterizer implements
		IFrameCharacteristics {

	public static IFrameCharacteristics characterizeFrame(ByteBuffer frame) {
		FrameCharacterizerV8 characterizer = new FrameCharacterizerV8();
		int iBase = frame.position();
		int i = iBase;
		characterizer.headerInfo = HeaderCharacterizerV8
				.characterizeHeader(subBufferView(frame, i));
		// Header addresses are offsets from the frame start, so iBase is added to turn them into
		// buffer indices.
		i = iBase + characterizer.headerInfo.getDataSlotAddress();
		characterizer.dataSlotInfo = DataSlotCharacterizerV8
				.characterizeDataSlot(subBufferView(frame, i));
		// A max slot size of zero or less means there is no max slot, so the empty placeholder is
		// stored instead of parsing one.
		if (characterizer.headerInfo.getMaxSlotSize() > 0) {
	            i = iBase + characterizer.headerInfo.getMaxSlotAddress();
	            characterizer.maxSlotInfo = MaxSlotCharacterizerV8.characterizeMaxSlot(subBufferView(frame, i)) ;
		}
		else {
	        characterizer.maxSlotInfo = EmptyMaxSlotCharacteristics.get();
		}
		i = iBase + characterizer.headerInfo.getFooterAddress();
		// The footer receives its offset from the frame start and the header's frame size, which
		// it needs to compute the trailing padding.
		characterizer.footerInfo = FooterCharacterizerV8
				.characterizeFooter(subBufferView(frame, i), i - iBase,
						characterizer.headerInfo.getFrameSize());
		return characterizer;
	}

	private FrameCharacterizerV8() {
	}

	private IHeaderCharacteristics headerInfo;
	private IDataSlotCharacteristics dataSlotInfo;
	private IMaxSlotCharacteristics maxSlotInfo;
	private IFooterCharacteristics footerInfo;

	/**
	 * This value is static, so all frames share the same address table.
	 */
	private static final IHeaderAddresses headerAddresses = new HeaderAddressesV8();

	@Override
	protected IHeaderCharacteristics getHeaderCharacteristics() {
		return headerInfo;
	}

	@Override
	protected IDataSlotCharacteristics getDataSlotCharacteristics() {
		return dataSlotInfo;
	}

	@Override
	protected IMaxSlotCharacteristics getMaxSlotCharacteristics() {
		return maxSlotInfo;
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
		return footerInfo;
	}

	@Override
	public IHeaderAddresses getHeaderAddresses() {
		return headerAddresses;
	}
}
