/*
 * Specializes the generic ATFM settings generator for the normal Gekko firmware. The constructor
 * gives the base a buffer writer built from the groups and settings CSV mapping files, using the
 * PA_64 PA type. The only override sends pulse-voltage setup to the shared Gekko helper, which
 * writes the single transducer voltage to all four PA groups.
 */
package fr.m2m.hal.platform.portable.gekko.fw.atfm.settings;

import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

import java.io.File;

public class GekkoNormalSettingsGeneratorATFM
extends GekkoGenericFwATFMSettingsGenerator<GekkoGenericFwATFMSettingsBufferWriter> {

    public GekkoNormalSettingsGeneratorATFM(IPlatformProperties platformProperties,
            IGenericFwATFMProperties gekkoFWATFMProperties,
            ISettingsAjuster settingsAjuster,
            File fwSettingsGroupsCsv,
            File fwSettingsCsv,
            IPlatformTools tools,
            IDataProvider dataProvider) {

        // The groups CSV is passed before the settings CSV when building the buffer mapping
        // support used by the writer.
        super(platformProperties, gekkoFWATFMProperties, settingsAjuster, tools, dataProvider,
                new GekkoGenericFwATFMSettingsBufferWriter(
                        platformProperties,
                        createBufferMapperSupport(fwSettingsGroupsCsv, fwSettingsCsv),
                        Tools.EPAType.PA_64
                        ));
    }

    /**
     * Replaces the base behaviour with the Gekko helper; no linearization through the settings
     * adjuster is applied to the ATFM voltage.
     */
    @Override
    protected <T extends IChunkDigitizationPASetter> void initializePulseVoltage(T setter, IFullSettingsDataATFM data) {
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltage(setter, data);
    }
}
