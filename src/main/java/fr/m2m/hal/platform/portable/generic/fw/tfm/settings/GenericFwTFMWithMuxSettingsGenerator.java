/*
 * Configures a TFM firmware settings buffer for platforms where several real reception channels
 * share one mux entry. It wraps the input so each timeslot is split into ones with at most one
 * channel per mux entry. It sizes the writer's per-timeslot mux state from the split data, then
 * lets the parent configure it. Finally it walks the split timeslots again, numbered across all
 * TFM salvoes, to check the mux rule and write each one's real active channels and aperture.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter.FullSettingsDataTFMMuxOverwritter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.tools.SettingsGeneratorDataTools;

public abstract class GenericFwTFMWithMuxSettingsGenerator<SettingsBufferWriter extends IGenericFwTFMWithMuxSettingsBufferWriter>
		extends GekkoGenericFwTFMSettingsGenerator<SettingsBufferWriter> {

	public GenericFwTFMWithMuxSettingsGenerator(IPlatformProperties platformProperties,
			IGekkoFwTFMProperties fwProperties, ISettingsAjuster settingsAjuster, IPlatformTools tools,
			IFwTFMTools fwTools, IDataProvider dataProvider,
			IAcquisitionInformationGenerator acquisitionInformationGenerator, SettingsBufferWriter settingsBufferWriter) {
		super(platformProperties, fwProperties, settingsAjuster, tools, fwTools, dataProvider,
				acquisitionInformationGenerator, settingsBufferWriter);

	}

	@Override
	protected void configureInternal(IFullSettingsDataGeneric fullData) {

		// The same platform count is passed as both the real and the expected mux size, so the
		// split uses the platform's mux width; every later step reads this wrapped data, not
		// fullData.
		IFullSettingsDataGeneric data = new FullSettingsDataTFMMuxOverwritter(fullData,
				getPlatormProperties().getCountOfMUXPAChannelReceptionMax(),
				getPlatormProperties().getCountOfMUXPAChannelReceptionMax());

		// Counted on the wrapped data, so the size includes the extra timeslots made by the split;
		// this runs before super.configureInternal.
		getSetter().resetMuxConstraint(SettingsGeneratorDataTools.totalTimeslotCount(data));

		super.configureInternal(data);
		// Position of the timeslot across all TFM salvoes in order, used as the timeslot index for
		// every setter call below.
		int timeslotIdxGlobal = 0;
		for (ISalvoBase salvoBase : data.getSalvoes()) {
			if (salvoBase instanceof ISalvoTFM) {
				ISalvoTFM salvoTFM = (ISalvoTFM) salvoBase;
				// ****************************
				// TIMESLOTS
				// ****************************
				for (int timeslotIdx = 0; timeslotIdx < salvoTFM.getTimeslotCount(); timeslotIdx++) {
					ITimeslotTFM timeslotTFM = salvoTFM.getTimeslot(timeslotIdx);
					if (!checkMux(salvoTFM, timeslotTFM)) {
						throw new HALSettingsGeneratorDataInvalidException("Bad MUX sum active channel configuration "
								+ "(Try to enable two real channels connected on the same mux entry)!");
					}

					int sumAperture = timeslotTFM.getReceptionActiveChannels().size();
					for (int chIdx : salvoTFM.getTimeslot(timeslotIdx).getReceptionActiveChannels()) {
						// Logical channels are turned into real channel numbers through the
						// reception transducer mapping before being flagged active.
						getSetter().set_dynamicParam_ftp_rx_activ_ch(timeslotIdxGlobal,
								salvoTFM.getTransducerReception().getChannelMapping(chIdx), true);
					}
					getSetter().set_dynamicParam_sum_aperture(timeslotIdxGlobal, sumAperture);
					timeslotIdxGlobal++;
				}

			}
		}
	}

	/**
	 * Returns false as soon as two active channels map to real channels on the same mux entry.
	 * With 16 mux entries, real channels 3 and 19 both give 3 % 16 = 3, so the second finds its
	 * bit already set and fails.
	 */
	private boolean checkMux(ISalvoTFM salvoTFM, ITimeslotTFM timeslotTFM) {
		long muxChannels = 0;
		for (int idx : timeslotTFM.getReceptionActiveChannels()) {
			int channelIdx = salvoTFM.getTransducerReception().getChannelMapping(idx);
			int muxChannelIdx = channelIdx % getPlatormProperties().getCountOfMUXPAChannelReceptionMax();
			long muxChannelFlag = 1l << muxChannelIdx;
			if ((muxChannels & muxChannelFlag) != 0L) {
				return false;
			}
			muxChannels |= muxChannelFlag;
		}
		return true;
	}
}
