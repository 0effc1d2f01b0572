/*
 * Parses one frame by reading its header first, then using the header's offsets to parse the data
 * slot, the optional max slot and the footer. Those offsets are relative to the frame's starting
 * position, and each section is read through a view that starts at it. The resulting
 * characteristics are stored once and handed to the base class through the protected getters. FMC
 * data and software slots are always reported through shared empty instances.
 */
package fr.m2m.hal.access.frame.v7;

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

public class FrameCharacterizerV7 extends AFrameCharacterizer implements IFrameCharacteristics
{
	// Interface du caractérisant.
	private IHeaderCharacteristics		headerInfo;
	private IDataSlotCharacteristics	dataSlotInfo;
	private IMaxSlotCharacteristics		maxSlotInfo;
	private IFooterCharacteristics		footerInfo;

	// Instance sur les adresses brutes des champs du header.
	private static final IHeaderAddresses	headerAddresses	= new HeaderAddressesV7();

	/**
	 * The header must be parsed first because every later section address, the max slot size and
	 * the frame size come from it.
	 */
	public static IFrameCharacteristics characterizeFrame(final ByteBuffer frame)
	{
		// Nouvelle instance de trame.
		FrameCharacterizerV7 characterizer = new FrameCharacterizerV7();

		// Adresse de départ de la trame (doit être conservée).
		int origin, address;
		// origin is added to each header offset, since the header gives addresses relative to the
		// frame start.
		origin = address = frame.position();

		/***************************************************************************************/
		// Entête.
		characterizer.headerInfo = HeaderCharacterizerV7.characterizeHeader(subBufferView(frame, address));

		/***************************************************************************************/
		// Données.
		address = origin + characterizer.headerInfo.getDataSlotAddress();
		characterizer.dataSlotInfo = DataSlotCharacterizerV7.characterizeDataSlot(subBufferView(frame, address));

		/***************************************************************************************/
		// MAX.
		int maxSlotSize = characterizer.headerInfo.getMaxSlotSize();
		// A max slot size of zero or less means no max slot is parsed and the shared empty
		// characteristics are used instead.
		if (maxSlotSize > 0)
		{
			// Max.
			address = origin + characterizer.headerInfo.getMaxSlotAddress();
			characterizer.maxSlotInfo = MaxSlotCharacterizerV7.characterizeMaxSlot(subBufferView(frame, address));
		}
		else
		{
			// Pas de MAX.
			characterizer.maxSlotInfo = EmptyMaxSlotCharacteristics.get();
		}

		/***************************************************************************************/
		// Footer.
		address = origin + characterizer.headerInfo.getFooterAddress();
		// The footer gets its address back relative to the frame (address - origin) so it can
		// subtract it from the frame size when working out the trailing padding.
		characterizer.footerInfo = FooterCharacterizerV7.characterizeFooter(subBufferView(frame, address), address - origin, characterizer.headerInfo.getFrameSize());

		/***************************************************************************************/
		// On rend la trame.
		return (characterizer);
	}

	private FrameCharacterizerV7()
	{
	}

	@Override
	protected IHeaderCharacteristics getHeaderCharacteristics()
	{
		return this.headerInfo;
	}

	@Override
	protected IDataSlotCharacteristics getDataSlotCharacteristics()
	{
		return this.dataSlotInfo;
	}

	@Override
	protected IMaxSlotCharacteristics getMaxSlotCharacteristics()
	{
		return this.maxSlotInfo;
	}

	@Override
	protected IDataSlotCharacteristics getFmcDataSlotCharacteristics()
	{
		return (EmptyDataSlotCharacteristics.get());
	}

	@Override
	protected ISwSlotCharacteristics getSwSlotCharacteristics()
	{
		return (EmptySwSlotCharacteristics.get());
	}

	@Override
	protected IFooterCharacteristics getFooterCharacteristics()
	{
		return this.footerInfo;
	}

	@Override
	public IHeaderAddresses getHeaderAddresses()
	{
		// One HeaderAddressesV7 instance is shared by every frame of this version.
		return headerAddresses;
	}

}
