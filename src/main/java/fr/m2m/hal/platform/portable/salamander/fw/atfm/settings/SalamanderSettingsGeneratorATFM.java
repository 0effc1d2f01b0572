/*
 * Generates ATFM settings for this platform by reusing the generic generator with the 128-channel
 * buffer writer defined alongside it. The writer is built from the firmware's groups and settings
 * CSV files. Pulse voltage setup uses the platform's PA-only routine. Before each configuration,
 * the writer's per-timeslot mux state is reset and sized to the number of active emission
 * channels.
 */
package fr.m2m.hal.platform.portable.salamander.fw.atfm.settings;

import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.SalamanderFwGenericSettingsGeneratorTools;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

import java.io.File;

public class SalamanderSettingsGeneratorATFM
        extends GekkoGenericFwATFMSettingsGenerator<SalamanderFwATFMSettingsBufferWriter> {
    public SalamanderSettingsGeneratorATFM(final IPlatformProperties platformProperties,
                                           final IGenericFwATFMProperties gekkoFWATFMProperties,
                                           final ISettingsAjuster settingsAjuster,
                                           final File fwSettingsGroupsCsv,
                                           final File fwSettingsCsv,
                                           final IPlatformTools tools,
                                           final IDataProvider dataProvider) {
        // The writer is created here, so each generator owns its own writer and that writer's mux
        // state.
        super(platformProperties,
                gekkoFWATFMProperties,
                settingsAjuster,
                tools,
                dataProvider,
                new SalamanderFwATFMSettingsBufferWriter(platformProperties, createBufferMapperSupport(fwSettingsGroupsCsv, fwSettingsCsv)));
    }

    @Override
    protected <T extends IChunkDigitizationPASetter> void initializePulseVoltage(final T setter,
                                                                                 final IFullSettingsDataATFM data) {
        // Uses the PA-only pulse-voltage initialisation instead of the inherited one.
        SalamanderFwGenericSettingsGeneratorTools.initializePulseVoltagePAOnly(setter, data);
    }

    @Override
    public void configure(final IFullSettingsData fullData) {
        final IFullSettingsDataATFM data = (IFullSettingsDataATFM) fullData;
        // The timeslot count is the size of the transducer emission's active channel list. An
        // empty list gives zero timeslots.
        final int totalTimeslotCount = data.getTransducerEmission().getActiveChannels().size();
        // Runs before super.configure, so each configuration starts with empty masks instead of
        // state carried over from a previous run.
        getSetter().resetMuxConstraint(totalTimeslotCount);
        super.configure(data);
    }


}
