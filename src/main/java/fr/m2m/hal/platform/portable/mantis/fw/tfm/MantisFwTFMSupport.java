/*
 * Assembles the Mantis TFM firmware support. The public constructor creates TFM properties and
 * platform tools sized from the platform properties. It then calls the private constructor, which
 * passes FirmwareGenericSupport the firmware root, those properties, a MantisFwTFMTools and a
 * MantisFwTFMSettingsGenerator that reads groups.csv and settings.csv under the same root. The
 * tools object and the generator share the same properties and tools instances.
 */
package fr.m2m.hal.platform.portable.mantis.fw.tfm;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.properties.MantisFwTFMProperties;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.settings.MantisFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.tools.MantisFwTFMTools;

import java.io.File;

/**
 * TFM support for Mantis.
 */
public class MantisFwTFMSupport extends FirmwareGenericSupport
{
    /**
     * Passes the emulation flag first, then the platform's maximum PA channel counts in the order
     * total, reception, emission.
     */
    public static IPlatformTools createPlatformTools(boolean useEmulation, final IPlatformProperties platformProperties)
    {
        return new GekkoGenericFwTFMPlatformTools(useEmulation,
                platformProperties.getCountOfPAChannelMax(),
                platformProperties.getCountOfPAChannelReceptionMax(),
                platformProperties.getCountOfPAChannelEmissionMax());
    }

    public static IHALFirmwareProperties createFwProperties(File fwRoot)
    {
        MantisFwTFMProperties fwProperties = new MantisFwTFMProperties();

        // Both property files are read from the firmware root into one object, which is returned
        // through its IHALFirmwareProperties view.
        fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));

        return fwProperties;
    }

    /**
     * Constructor.
     * @param fwRoot Directory where executable and configuration file are located
     * @param settingsAjuster Adjust settings
     * @param dataProvider dataProvider flag to identify hidden official properties
     * @param platformProperties set of platform tweakable properties
     * @param emulation set to true if the platform should be emulated
     */
    public MantisFwTFMSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties, boolean emulation)
    {
        // Delegating to the private constructor lets one properties object and one tools object be
        // handed to both MantisFwTFMTools and the settings generator.
        this(fwRoot, settingsAjuster, dataProvider, platformProperties, new MantisFwTFMProperties(), createPlatformTools(emulation, platformProperties));
    }

    private MantisFwTFMSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties, IGekkoFwTFMProperties fwProperties, IPlatformTools tools)
    {
        super(fwRoot,
                fwProperties,
                new MantisFwTFMTools(fwProperties, tools),
                new MantisFwTFMSettingsGenerator(fwProperties, new File(fwRoot, "groups.csv"), new File(fwRoot, "settings.csv"), settingsAjuster, tools, dataProvider, platformProperties));
    }
}
