/*
 * Parses a whole frame, beginning with its header, which gives the size and frame-relative address
 * of each optional slot and the footer. Each slot whose size is above zero is parsed at the frame
 * offset plus its header address. A slot of size zero or less gets a placeholder from the matching
 * Empty…Characteristics class. The footer is always parsed last, and the software slot is always
 * reported empty. The getters only hand back what the factory stored, and the header address table
 * is a single static instance shared by every frame.
 */
package fr.m2m.hal.access.frame.v11;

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
 * Class used for characterizing a frame when frame V1 & V1.1 is used
 *  
 */
public class FrameCharacterizerV11 extends AFrameCharacterizer implements IFrameCharacteristics
{
	/*
	 * Sub data characteristics
	 */
	private IHeaderCharacteristics headerInfo;
	/**
	 * Each of these is assigned exactly once, in characterizeFrame.
	 */
	private IDataSlotCharacteristics dataSlotInfo;
	private IMaxSlotCharacteristics maxSlotInfo;
	private IDataSlotCharacteristics fmcDataSlotInfo;
	private IFooterCharacteristics footerInfo;
	
	/*
	 * On constants addresses on header
	 */
	private static final IHeaderAddresses headerAddresses = new HeaderAddressesV11();
	
	/*
	 * Factory
	 */
	public static IFrameCharacteristics characterizeFrame( ByteBuffer frame )
	{
		FrameCharacterizerV11 characterizer = new FrameCharacterizerV11();
		
		// Absolute offset
		int frameOffset = frame.position();
		int absoluteOffset = frameOffset;
		
		// Header
		characterizer.headerInfo = HeaderCharacterizerV11.characterizeHeader(subBufferView(frame, absoluteOffset));
		
		// Data slot
		if ( characterizer.headerInfo.getDataSlotSize() > 0 )
		{
			// absoluteOffset is recomputed from frameOffset for every slot rather than
			// accumulated, so the slots may appear in the buffer in any order.
			absoluteOffset = frameOffset + characterizer.headerInfo.getDataSlotAddress();
			characterizer.dataSlotInfo = DataSlotCharacterizerV11.characterizeDataSlot(subBufferView(frame, absoluteOffset));
		}
		else
		{
			characterizer.dataSlotInfo = EmptyDataSlotCharacteristics.get();
		}
		
		// Max slot
		if ( characterizer.headerInfo.getMaxSlotSize() > 0 )
		{
			absoluteOffset = frameOffset + characterizer.headerInfo.getMaxSlotAddress();
			characterizer.maxSlotInfo = MaxSlotCharacterizerV11.characterizeMaxSlot(subBufferView(frame, absoluteOffset));
		}
		else
		{
			characterizer.maxSlotInfo = EmptyMaxSlotCharacteristics.get();
		}
		
		// FMC Data slot
		if ( characterizer.headerInfo.getFmcDataSlotSize() > 0 )
		{
			absoluteOffset = frameOffset + characterizer.headerInfo.getFmcDataSlotAddress();
			// The FMC slot uses its own parser, DataSlotFMCCharacterizerV11, which reads a fixed
			// single-salvo layout rather than the regular data slot layout.
			characterizer.fmcDataSlotInfo = DataSlotFMCCharacterizerV11.characterizeDataSlot(subBufferView(frame, absoluteOffset));
		}
		else
		{
			characterizer.fmcDataSlotInfo = EmptyDataSlotCharacteristics.get();
		}
		
		// Footer
		absoluteOffset = frameOffset + characterizer.headerInfo.getFooterAddress();
		// The footer receives its offset within the frame and the frame size so it can compute
		// trailing padding. For a 1000-byte frame with the footer at 900, the padding is
		// 1000-(900+6)=94.
		characterizer.footerInfo = FooterCharacterizerV11.characterizeFooter(subBufferView(frame, absoluteOffset), absoluteOffset - frameOffset, characterizer.headerInfo.getFrameSize());
		
		return characterizer;
	}

	/*
	 * Private constructor to force factory usage
	 */
	private FrameCharacterizerV11()
	{
		
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getHeaderCharacteristics()
	 */
	@Override
	protected IHeaderCharacteristics getHeaderCharacteristics()
	{
		return headerInfo;
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getDataSlotCharacteristics()
	 */
	@Override
	protected IDataSlotCharacteristics getDataSlotCharacteristics()
	{
		return dataSlotInfo;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getMaxSlotCharacteristics()
	 */
	@Override
	protected IMaxSlotCharacteristics getMaxSlotCharacteristics()
	{
		return maxSlotInfo;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getFmcDataSlotCharacteristics()
	 */
	@Override
	protected IDataSlotCharacteristics getFmcDataSlotCharacteristics()
	{
		return fmcDataSlotInfo;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getSwSlotCharacteristics()
	 */
	@Override
	protected ISwSlotCharacteristics getSwSlotCharacteristics()
	{
		// This frame version has no software slot, so a placeholder is returned without any
		// parsing.
		return EmptySwSlotCharacteristics.get();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getFooterCharacteristics()
	 */
	@Override
	protected IFooterCharacteristics getFooterCharacteristics()
	{
		return footerInfo;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see fr.m2m.hal.access.frame.AFrameCharacterizer#getHeaderAddresses()
	 */
	@Override
	public IHeaderAddresses getHeaderAddresses()
	{
		// The same static instance serves every frame, because these header addresses do not
		// depend on the buffer contents.
		return headerAddresses;
	}
}
