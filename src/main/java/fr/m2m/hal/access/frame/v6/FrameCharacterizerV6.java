/*
 * Builds the characteristics of a whole frame by parsing its header first. The header's offsets
 * are then used to locate the data slot, the optional max slot and the footer, each parsed through
 * a sub-buffer view starting at that section. All header offsets are relative to the frame's first
 * byte, so each is added to begin before use. The FMC data slot and the SW slot always come back
 * as shared empty instances.
 */
package fr.m2m.hal.access.frame.v6;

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
 * Implementation by HV 06.xx of {@link IFrameCharacteristics}.
 */
public class FrameCharacterizerV6 extends AFrameCharacterizer implements IFrameCharacteristics {

	/**
	 * Analyze the provided frame buffer and compute its characteristics.
	 * @param frame buffer view of the frame begining with its first byte.
	 * @return {@link IFrameCharacteristics} computed.
	 */
	public static IFrameCharacteristics characterizeFrame(ByteBuffer frame) {
        FrameCharacterizerV6 characterizer = new FrameCharacterizerV6();

		int begin = frame.position();
		int position = begin;

		frame.position(begin);
		characterizer.headerInfo = HeaderCharacterizerV6.characterizeHeader(subBufferView(frame, position));

		// The header must be parsed first because it alone gives the offsets used for every later
		// section.
		position = begin + characterizer.headerInfo.getDataSlotAddress();
		characterizer.dataSlotInfo = DataSlotCharacterizerV6.caracteriseDataSlot(subBufferView(frame, position));

		// A max slot is parsed only when the header reports a positive size; otherwise the shared
		// empty instance is used.
		if (characterizer.headerInfo.getMaxSlotSize() > 0) {
			position = begin + characterizer.headerInfo.getMaxSlotAddress();
			characterizer.maxSlotInfo = MaxSlotCharacterizerV6.characterizeMaxSlot(subBufferView(frame, position));
		}
		else {
			characterizer.maxSlotInfo = EmptyMaxSlotCharacteristics.get();
		}

		position = begin + characterizer.headerInfo.getFooterAddress();
		// The footer receives its own offset within the frame and the total frame size, so it can
		// work out the padding left after it.
		characterizer.footerInfo = FooterCharacterizerV6.characterizeFooter(
		        subBufferView(frame, position), position - begin, characterizer.headerInfo.getFrameSize());

		return characterizer;
	}


	private IHeaderCharacteristics headerInfo;
	private IDataSlotCharacteristics dataSlotInfo;
	private IMaxSlotCharacteristics maxSlotInfo;
	private IFooterCharacteristics footerInfo;

	/**
	 * Holds no per-frame data and is shared by every frame this class parses.
	 */
	private static final IHeaderAddresses headerAddresses = new HeaderAddressesV6();

	private FrameCharacterizerV6() {
	}

	@Override
	public IHeaderAddresses getHeaderAddresses() {
		return headerAddresses;
	}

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

}
