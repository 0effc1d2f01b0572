/*
 * Specializes the TFM settings generator for the Gekko normal variant. The constructor builds an
 * acquisition information generator that receives the hr flag and a PA_64 buffer writer mapped
 * from the group and settings CSV files. The overridden hooks delegate pulse voltage and width
 * setup to the PA-only helpers of GekkoNormalFwGenericSettingsGeneratorTools.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

public class GekkoNormalFwTFMSettingsGenerator extends GekkoGenericFwTFMSettingsGenerator<GekkoNormalFwTFMSettingsBufferWriter> {
    public GekkoNormalFwTFMSettingsGenerator(final IPlatformProperties platformProperties, final IGekkoFwTFMProperties fwProperties,
                                             final File settingsGroupCsv, final File settingsCsv,
                                             final ISettingsAjuster settingsAjuster,
                                             final IPlatformTools tools,
                                             final IFwTFMTools fwTools,
                                             final IDataProvider dataProvider,
                                             final boolean hr) {
        // createBufferMapperSupport is an argument to super, so it must be static. hr reaches only
        // the acquisition information generator, and fwTools goes to the parent.
        super(platformProperties, fwProperties, settingsAjuster, tools, fwTools, dataProvider,
                new GekkoGenericFwTFMAcquisitionInformationGenerator(platformProperties, fwProperties, tools, hr),
                new GekkoNormalFwTFMSettingsBufferWriter(createBufferMapperSupport(settingsGroupCsv, settingsCsv), fwProperties, platformProperties));
    }

    /**
     * The setter bound here is only the PA setter interface, so the PA-only voltage helper must be
     * used; the full helper needs a conversion setter as well.
     */
    @Override
    protected <T extends IChunkDigitizationPASetter> void initializePulseVoltage(final T setter,
                                                                                 final IFullSettingsDataGeneric data,
                                                                                 final ISettingsAjuster settingsAjuster) {
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltagePAOnly(setter, data, settingsAjuster);
    }

    /**
     * Uses the same PA-only bound as the voltage hook and delegates to the PA-only width helper,
     * with no settings adjuster involved.
     */
    @Override
    protected <T extends IChunkDigitizationPASetter> void initializePulseWidth(final T setter, final IFullSettingsDataGeneric data) {
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseWidthPAOnly(setter, data);
    }
}
