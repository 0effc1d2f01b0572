/*
 * Configures the generic TFM-with-mux settings generator for Mantis. The public constructor builds
 * a MantisFwTFMTools from the same properties and platform tools. The private constructor hands
 * the base class a GekkoGenericFwTFMAcquisitionInformationGenerator and a
 * GenericFwTFMWithMuxSettingsBufferWriter over the CSV-defined buffer mapping. Pulse voltage and
 * width setup go to PA-only helpers in MantisFwGenericSettingsGeneratorTools. setTFMDimensions
 * copies a salvo's TOF and pixel grid sizes into each timeslot of a given range.
 */
package fr.m2m.hal.platform.portable.mantis.fw.tfm.settings;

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
import fr.m2m.hal.platform.portable.mantis.fw.MantisFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.tools.MantisFwTFMTools;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

/**
 * Mantis-TFM implementation of {@link ISettingsGenerator}.
 */
public class MantisFwTFMSettingsGenerator extends GenericFwTFMWithMuxSettingsGenerator<GenericFwTFMWithMuxSettingsBufferWriter>
{
    /**
     * Constructor.
     * @param fwProperties Properties of FW concerning TFM mode.
     * @param settingsGroupCsv Buffer mapping static and dynamic parameters to match a java structure
     * @param settingsCsv Buffer mapping static and dynamic parameters
     * @param settingsAjuster Adjust settings
     * @param tools Generic tools object used to manage conversion
     * @param dataProvider an entity providing acquisition and command setting datas
     * @param platformProperties platform properties
     */
    public MantisFwTFMSettingsGenerator(IGekkoFwTFMProperties fwProperties, File settingsGroupCsv, File settingsCsv, ISettingsAjuster settingsAjuster, IPlatformTools tools, IDataProvider dataProvider, IPlatformProperties platformProperties)
    {
        // One MantisFwTFMTools is built here from the same properties and platform tools and
        // passed down to the base class.
        this(fwProperties, settingsGroupCsv, settingsCsv, settingsAjuster, tools, new MantisFwTFMTools(fwProperties, tools), dataProvider, platformProperties);
    }

    private MantisFwTFMSettingsGenerator(IGekkoFwTFMProperties fwProperties, File settingsGroupCsv, File settingsCsv, ISettingsAjuster settingsAjuster, IPlatformTools tools, IFwTFMTools fwTools, IDataProvider dataProvider, IPlatformProperties platformProperties)
    {
        // The buffer writer gets the platform's maximum PA reception channels, then its maximum PA
        // channels, over a mapping that createBufferMapperSupport builds from the groups and
        // settings CSV files.
        super(platformProperties,
                fwProperties,
                settingsAjuster,
                tools,
                fwTools,
                dataProvider,
                new GekkoGenericFwTFMAcquisitionInformationGenerator(platformProperties, fwProperties, tools, false),
                new GenericFwTFMWithMuxSettingsBufferWriter(createBufferMapperSupport(settingsGroupCsv, settingsCsv), fwProperties, platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelMax(), platformProperties));
    }

    @Override
    protected <T extends IChunkDigitizationPASetter> void initializePulseVoltage(T setter, IFullSettingsDataGeneric data,
            ISettingsAjuster settingsAjuster)
    {
        // Pulse voltage goes through the shared PA-only Mantis helper, which also receives the
        // settings adjuster.
        MantisFwGenericSettingsGeneratorTools.initializePulseVoltagePAOnly(setter, data, settingsAjuster);      
    }

    @Override
    protected <T extends IChunkDigitizationPASetter> void initializePulseWidth(T setter, IFullSettingsDataGeneric data)
    {
        // Pulse width likewise uses the shared PA-only helper, without the adjuster.
        MantisFwGenericSettingsGeneratorTools.initializePulseWidthPAOnly(setter, data);
    }

    @Override
    protected void setTFMDimensions(ISalvoTFM salvo, int timeslotSettingIdxMin, int timeslotSettingIdxMax)
    {
        // Aperture a1 takes the salvo's TOF grid and a2 its pixel grid; the Y counts go to the z
        // parameters.
        final int pixel_qty_x_1 = salvo.getTofXCount();
        final int pixel_qty_x_2 = salvo.getPixelXCount();
        final int pixel_qty_zA_1 = salvo.getTofYCount();
        final int pixel_qty_zA_2 = salvo.getPixelYCount();
        
        // Both bounds are inclusive and each timeslot in range gets identical values; nothing is
        // written if min exceeds max.
        for(int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; ++timeslotSettingsIdx)
        {
            getSetter().set_dynamicParam_ftp_pixel_qty_x_a1(timeslotSettingsIdx, pixel_qty_x_1);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_a1(timeslotSettingsIdx, pixel_qty_zA_1);
    
            getSetter().set_dynamicParam_ftp_pixel_qty_x_a2(timeslotSettingsIdx, pixel_qty_x_2);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_a2(timeslotSettingsIdx, pixel_qty_zA_2);

            // Pixel totals are computed as int products of the grid sides, so a 64 x 32 TOF grid
            // gives 2048 for a1.
            getSetter().set_dynamicParam_ftp_pixel_qty_a1(timeslotSettingsIdx, pixel_qty_x_1 * pixel_qty_zA_1);
            getSetter().set_dynamicParam_ftp_pixel_qty_a2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_zA_2);
        }
    }
}
