package fr.m2m.hal.platform.portable.salamander.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMWithMuxSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMWithMuxSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.SalamanderFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.tools.SalamanderFwTFMTools;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

/**
 * This is the Salamander TFM settings generator implementation.
 * It is based on the generic TFM with mux settings generator.
 * 
 *
 */
public class SalamanderFwTFMSettingsGenerator
        extends GenericFwTFMWithMuxSettingsGenerator<GenericFwTFMWithMuxSettingsBufferWriter> {

    /**
     * Default constructor.
     * 
     * @param fwProperties - the firmware properties, never null.
     * @param settingsGroupCsv - the settings group csv file.
     * @param settingsCsv - the settings default values csv file.
     * @param settingsAjuster - A reference to the settings ajuster for the given platform, never null.
     * @param tools - A reference to the platform access tools. Never null.
     * @param dataProvider - A reference to the data provider.
     */
    public SalamanderFwTFMSettingsGenerator(IGekkoFwTFMProperties fwProperties, File settingsGroupCsv, File settingsCsv,
            ISettingsAjuster settingsAjuster, IPlatformTools tools, IDataProvider dataProvider, IPlatformProperties platformProperties, boolean hr) {
        // A new SalamanderFwTFMTools is built here from the same properties and platform tools, so
        // this generator never shares a tools instance with its caller.
        this(fwProperties, settingsGroupCsv, settingsCsv, settingsAjuster, tools, new SalamanderFwTFMTools(fwProperties, tools), dataProvider,platformProperties,hr);
    }

    /**
     * This constructor lets fwTools be created before the super call, which Java requires to be
     * the first statement.
     */
    private SalamanderFwTFMSettingsGenerator(IGekkoFwTFMProperties fwProperties, File settingsGroupCsv, File settingsCsv,
            ISettingsAjuster settingsAjuster, IPlatformTools tools, IFwTFMTools fwTools,
            IDataProvider dataProvider, IPlatformProperties platformProperties, boolean hr) {
        // The buffer writer is sized by two platform limits: the maximum multiplexed reception
        // channels and the maximum channel count. The hr flag only reaches the acquisition
        // information generator.
        super(platformProperties,
                fwProperties, settingsAjuster, tools, fwTools, dataProvider,
                new GekkoGenericFwTFMAcquisitionInformationGenerator(platformProperties, fwProperties,tools, hr),
                new GenericFwTFMWithMuxSettingsBufferWriter(
                        createBufferMapperSupport(settingsGroupCsv, settingsCsv), fwProperties, platformProperties.getCountOfMUXPAChannelReceptionMax(), platformProperties.getCountOfPAChannelMax(), platformProperties));
    }

    /**
     * Pulse voltage is set through the PA-only helper in place of the generic initialisation.
     */
    @Override
    protected <T extends IChunkDigitizationPASetter> void initializePulseVoltage(T setter, IFullSettingsDataGeneric data,
            ISettingsAjuster settingsAjuster) {
        SalamanderFwGenericSettingsGeneratorTools.initializePulseVoltagePAOnly(setter, data, settingsAjuster);
    }

    /**
     * Pulse width is set through the PA-only helper in place of the generic initialisation.
     */
    @Override
    protected <T extends IChunkDigitizationPASetter> void initializePulseWidth(T setter, IFullSettingsDataGeneric data) {
        SalamanderFwGenericSettingsGeneratorTools.initializePulseWidthPAOnly(setter, data);
    }

}
