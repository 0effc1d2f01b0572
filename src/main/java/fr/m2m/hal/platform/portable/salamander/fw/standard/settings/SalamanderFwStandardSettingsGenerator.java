/*
 * Generates standard-firmware settings for this platform by extending the generic generator. It
 * uses the generic acquisition-information generator and the 128-channel buffer writer, which is
 * built from the groups and settings CSV files. Pulse voltage and width setup go to the platform's
 * shared routines. Each configure call resets the writer's mux state for the total timeslot count
 * and runs the generic configuration. It then writes the receive-override flag into every
 * timeslot.
 */
package fr.m2m.hal.platform.portable.salamander.fw.standard.settings;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.SalamanderFwGenericSettingsGeneratorTools;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.File;

public class SalamanderFwStandardSettingsGenerator
        extends GekkoGenericFwStandardSettingsGenerator<SalamanderFwStandardSettingsBufferWriter> {

    public SalamanderFwStandardSettingsGenerator(final IPlatformProperties platformProperties,
                                                 final IGekkoGenericFwStandardProperties fwProperties,
                                                 final File settingsGroupCsv,
                                                 final File settingsCsv,
                                                 final ISettingsAjuster settingsAjuster,
                                                 final IPlatformTools tools,
                                                 final IDataProvider dataProvider) {

        // The acquisition-information generator and the buffer writer are built here from the same
        // properties and tools passed to the parent.
        super(platformProperties,
                fwProperties,
                settingsAjuster,
                tools,
                dataProvider,
                new GekkoGenericFwStandardAcquisitionInformationGenerator(platformProperties, fwProperties, tools),
                new SalamanderFwStandardSettingsBufferWriter(
                        platformProperties,
                        createBufferMapperSupport(settingsGroupCsv,
                                settingsCsv)));
    }

    @Override
    protected <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(
            final T setter,
            final IFullSettingsDataGeneric data,
            final ISettingsAjuster settingsAjuster) {
        // Uses the platform routine that also takes the settings adjuster.
        SalamanderFwGenericSettingsGeneratorTools.initializePulseVoltage(setter, data, settingsAjuster);
    }

    @Override
    protected <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(
            final T setter,
            final IFullSettingsDataGeneric data) {
        // Uses the platform pulse-width routine instead of the inherited one.
        SalamanderFwGenericSettingsGeneratorTools.initializePulseWidth(setter, data);
    }

    @Override
    public void configure(final IFullSettingsData fullData) {
        final IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) fullData;
        // The same count sizes the writer's tracking arrays and bounds the override loop below.
        final int tsCount = SettingsGeneratorDataTools.totalTimeslotCount(data);
        // Reset before super.configure, so the mux and delay tracking starts empty for this
        // configuration.
        getSetter().resetMuxConstraint(tsCount);
        super.configure(data);

        // Runs after the generic configuration and writes the same data-wide flag to each
        // timeslot. With zero timeslots, nothing is written.
        for(int timeslotIdx = 0 ; timeslotIdx < tsCount ; timeslotIdx++) {
            getSetter().set_dynamicParam_pg_rx_override(timeslotIdx, data.isAlwaysRxModeEnabled());
        }
        
    }


}
