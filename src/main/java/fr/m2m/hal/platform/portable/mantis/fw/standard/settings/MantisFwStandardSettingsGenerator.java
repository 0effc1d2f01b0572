/*
 * Configures Mantis standard firmware settings around the generic Gekko generator. configure
 * resets the writer's mux state and checks that each salvo pairs transducers of the same kind.
 * When conventional emission and reception use different channels, it wraps the data in an
 * overwriter. It then runs the generic configuration, sets the reception override and conventional
 * switch, and checks that active PA reception channels do not collide on a mux entry. Pulse
 * voltage and width use the Mantis helper tools.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.settings;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.MantisFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter.MantisFwStandardDataGenericOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.File;

public class MantisFwStandardSettingsGenerator extends GekkoGenericFwStandardSettingsGenerator<MantisFwStandardSettingsBufferWriter> {

	public MantisFwStandardSettingsGenerator(IPlatformProperties platformProperties, IGekkoGenericFwStandardProperties fwProperties, File settingsGroupCsv, File settingsCsv, ISettingsAjuster settingsAjuster, IPlatformTools tools, IDataProvider dataProvider) {
		super(platformProperties, fwProperties, settingsAjuster, tools, dataProvider,
				new GekkoGenericFwStandardAcquisitionInformationGenerator(platformProperties, fwProperties, tools),
				new MantisFwStandardSettingsBufferWriter(platformProperties, createBufferMapperSupport(settingsGroupCsv, settingsCsv)));
	}

	@Override
	protected <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(T setter, IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
		MantisFwGenericSettingsGeneratorTools.initializePulseVoltage(setter, data, settingsAjuster);
	}

	@Override
	protected <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(T setter, IFullSettingsDataGeneric data) {
		MantisFwGenericSettingsGeneratorTools.initializePulseWidth(setter, data);
	}
	
	@Override
	public void configure(IFullSettingsData fullData)
	{
		IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) fullData;

		// Must run before super.configure, which drives the writer's per-timeslot setters that
		// index these arrays.
		getSetter().resetMuxConstraint(SettingsGeneratorDataTools.totalTimeslotCount(data));
		
		boolean convERSeparated = false;
		boolean salvoConvPresent = false;		
		if (data.getSalvoes() != null) {
			//Determine if we have to separate ER signals for UT
			for (ISalvoBase salvoBase : data.getSalvoes()) {
				// Mixed salvoes are rejected before any setting is written.
				if (salvoBase.getTransducerEmission().isPhasedArray() != salvoBase.getTransducerReception().isPhasedArray())
					throw new HALSettingsGeneratorDataInvalidException("A salvo can not use one PA and one Conv transducer !");
				
				if (!salvoBase.getTransducerEmission().isPhasedArray()) {
					salvoConvPresent = true;
					// Only the first active channel of each conventional transducer is compared.
					final int activeChannelEmission = salvoBase.getTransducerEmission().getActiveChannels().iterator().next();
					final int activeChannelReception = salvoBase.getTransducerReception().getActiveChannels().iterator().next();
					// The flag is overwritten for each conventional salvo, so the last one decides
					// whether the signals are separated.
					convERSeparated = salvoBase.getTransducerEmission().getChannelMapping(activeChannelEmission) != salvoBase.getTransducerReception().getChannelMapping(activeChannelReception);
				}
			}
			if (salvoConvPresent && convERSeparated) {
				// The wrapped data is used both by the generic configuration and by the checks
				// that follow.
				data = new MantisFwStandardDataGenericOverwritter(data);
			}
			// End determine if we have to separate ER signals for UT
		}
		
		super.configure(data);
		
		// Applied after super.configure, from the possibly wrapped data.
		getSetter().set_staticParam_pg_rx_override(data.isAlwaysRxModeEnabled());
		if (salvoConvPresent) {
			// Written only when a conventional salvo exists; with PA-only data this method does
			// not write the switch.
			getSetter().set_staticParam_conv_er_switch(convERSeparated);
		}
		
		// Check that two active PA reception channels are not connected on the same mux entry.
		if (data.getSalvoes() != null) {
			for (int salvoIdx = 0; salvoIdx < data.getSalvoes().size(); salvoIdx++) {
				ISalvoBase aSalvo = data.getSalvoes().get(salvoIdx);
				
				for (int timeslotIdx = 0; timeslotIdx < aSalvo.getTimeslotCount(); timeslotIdx++) {
					ITimeslotBase timeslot = aSalvo.getTimeslot(timeslotIdx);
					
					// Only phased-array salvoes are checked; the earlier check guarantees their
					// reception transducer is phased array too.
					if (aSalvo.getTransducerEmission().isPhasedArray()) {
						// Check mux constraint ...
						int muxChannels = 0;
						for (int channelIdx : timeslot.getReceptionActiveChannels()) {
							final int realChannelIdx = aSalvo.getTransducerReception().getChannelMapping(channelIdx);
							// Real channels that differ by a multiple of 16 share a mux entry:
							// real channels 2 and 18 both give flag bit 2, so enabling both in one
							// timeslot throws.
							int muxChannelIdx = realChannelIdx % 16;
							int muxChannelFlag = (1 << muxChannelIdx);
							
							if ((muxChannels & muxChannelFlag) != 0)
								throw new HALSettingsGeneratorDataInvalidException("Bad MUX sum active channel configuration (Try to enable two real channels connected on the same mux entry) !");
							muxChannels |= muxChannelFlag;
						}
					}
				}
			}
		}
	}
}
