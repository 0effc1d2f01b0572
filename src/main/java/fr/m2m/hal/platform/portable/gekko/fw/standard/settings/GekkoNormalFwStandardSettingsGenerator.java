/*
 * Specializes the standard-firmware settings generator for the Gekko normal variant. The
 * constructor wires in an acquisition information generator and a PA_64 buffer writer whose mapper
 * is built from the group and settings CSV files. The two overridden hooks hand pulse voltage and
 * pulse width setup to the shared GekkoNormalFwGenericSettingsGeneratorTools helpers. The type
 * argument ties the parent to GekkoNormalFwStandardSettingsBufferWriter as its writer type.
 */
package fr.m2m.hal.platform.portable.gekko.fw.standard.settings;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

public class GekkoNormalFwStandardSettingsGenerator extends GekkoGenericFwStandardSettingsGenerator<GekkoNormalFwStandardSettingsBufferWriter> {
    public GekkoNormalFwStandardSettingsGenerator(final IPlatformProperties platformProperties,
                                                  final IGekkoGenericFwStandardProperties fwProperties,
                                                  final File settingsGroupCsv, final File settingsCsv,
                                                  final ISettingsAjuster settingsAjuster, final IPlatformTools tools,
                                                  final IDataProvider dataProvider) {
        // createBufferMapperSupport runs as an argument to super, so it must be static. The
        // acquisition information generator and the writer receive the same platform and firmware
        // properties as the parent.
        super(platformProperties, fwProperties, settingsAjuster, tools, dataProvider,
                new GekkoGenericFwStandardAcquisitionInformationGenerator(platformProperties, fwProperties, tools),
                new GekkoNormalFwStandardSettingsBufferWriter(platformProperties, createBufferMapperSupport(settingsGroupCsv, settingsCsv)));
    }

    /**
     * The setter must implement both the PA and the conversion setter interfaces, so the full
     * helper is used here, not the PA-only one that the TFM generator calls. The settings adjuster
     * is passed through as given.
     */
    @Override
    protected <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(final T setter,
                                                                                                                final IFullSettingsDataGeneric data,
                                                                                                                final ISettingsAjuster settingsAjuster) {
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltage(setter, data, settingsAjuster);
    }

    /**
     * Uses the same two-interface bound as the voltage hook and delegates to the full pulse-width
     * helper. Unlike voltage setup, it takes no settings adjuster.
     */
    @Override
    protected <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(final T setter,
                                                                                                              final IFullSettingsDataGeneric data) {
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseWidth(setter, data);
    }
}
