/*
 * Characterizes a version-9 frame held in a ByteBuffer by handing each region to its own
 * characterizer: the header first, then the data slot and the max slot, then the footer. Every
 * slot and footer offset comes from the parsed header and is added to the buffer's position at
 * entry, so the header must be read before anything else. Slots whose header size is zero get the
 * shared empty characteristics objects, and the overridden getters return these stored results.
 */
package fr.m2m.hal.access.frame.v9;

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

public class FrameCharacterizerV9 extends AFrameCharacterizer implements IFrameCharacteristics
{
	private IHeaderCharacteristics headerInfo;
	private IDataSlotCharacteristics dataSlotInfo;
	private IMaxSlotCharacteristics maxSlotInfo;
	private IFooterCharacteristics footerInfo;

	/**
	 * One instance shared by every characterized frame; getHeaderAddresses returns it.
	 */
	private static final IHeaderAddresses headerAddresses = new HeaderAddressesV9();

	public static IFrameCharacteristics characterizeFrame(ByteBuffer frame)
	{
		FrameCharacterizerV9 characterizer = new FrameCharacterizerV9();

		// Header offsets are relative to the frame start, so each is added to begin: with begin
		// 100 and a data slot address of 90, the data slot view starts at 100 + 90 = 190.
		int begin = frame.position();
		int position = begin;

		characterizer.headerInfo = HeaderCharacterizerV9.characterizeHeader(subBufferView(frame, position));

        // A size of zero means the frame carries no data slot, and its address is then not
        // consulted at all.
        if(characterizer.headerInfo.getDataSlotSize() > 0)
        {
            position = begin + characterizer.headerInfo.getDataSlotAddress();
            characterizer.dataSlotInfo = DataSlotCharacterizerV9.characterizeDataSlot(subBufferView(frame, position));
        }
        else
        {
            characterizer.dataSlotInfo = EmptyDataSlotCharacteristics.get();
        }

        if(characterizer.headerInfo.getMaxSlotSize() > 0)
        {
            position = begin + characterizer.headerInfo.getMaxSlotAddress();
            characterizer.maxSlotInfo = MaxSlotCharacterizerV9.characterizeMaxSlot(subBufferView(frame, position));
        }
        else
        {
            characterizer.maxSlotInfo = EmptyMaxSlotCharacteristics.get();
        }

        // The footer is always characterized. Its address is where the last non-empty block ends,
        // and it receives its offset from the frame start together with the frame size declared in
        // the header.
        position = begin + characterizer.headerInfo.getFooterAddress();
		characterizer.footerInfo = FooterCharacterizerV9.characterizeFooter(subBufferView(frame, position),
				position - begin, characterizer.headerInfo.getFrameSize());

		return characterizer;
	}

	/**
	 * Private so that instances exist only as filled in by characterizeFrame.
	 */
	private FrameCharacterizerV9()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getHeaderCharacteristics()
	 */
	@Override
	protected IHeaderCharacteristics getHeaderCharacteristics()
	{
		return headerInfo;
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getDataSlotCharacteristics()
	 */
	@Override
	protected IDataSlotCharacteristics getDataSlotCharacteristics()
	{
		return dataSlotInfo;
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getMaxSlotCharacteristics()
	 */
	@Override
	protected IMaxSlotCharacteristics getMaxSlotCharacteristics()
	{
		return maxSlotInfo;
	}

	/**
	 * Version-9 frames have no FMC data slot, so the shared empty characteristics are returned.
	 */
	@Override
	protected IDataSlotCharacteristics getFmcDataSlotCharacteristics()
	{
		return EmptyDataSlotCharacteristics.get();
	}

	/**
	 * Likewise there is no software slot here.
	 */
	@Override
	protected ISwSlotCharacteristics getSwSlotCharacteristics()
	{
		return EmptySwSlotCharacteristics.get();
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getFooterCharacteristics()
	 */
	@Override
	protected IFooterCharacteristics getFooterCharacteristics()
	{
		return footerInfo;
	}

	/* (non-Javadoc)
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getHeaderAddresses()
	 */
	@Override
	public IHeaderAddresses getHeaderAddresses()
	{
		return headerAddresses;
	}
}
