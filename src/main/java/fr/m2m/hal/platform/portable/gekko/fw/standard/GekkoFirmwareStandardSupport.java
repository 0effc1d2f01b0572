/*
 * Builds the standard-firmware support for the Gekko platform. The public constructor loads the
 * firmware properties from the firmware root folder and builds platform tools sized by the
 * platform's PA channel limits. It then hands both to a private constructor, which passes them on
 * to the generic firmware support, the standard tools and the settings generator. The settings
 * generator also reads groups.csv and settings.csv from the same root, so every object built here
 * shares one properties instance and one tools instance.
 */
package fr.m2m.hal.platform.portable.gekko.fw.standard;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.standard.properties.GekkoFwStandardProperties;
import fr.m2m.hal.platform.portable.gekko.fw.standard.settings.GekkoNormalFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.gekko.fw.standard.tools.GekkoFwStandardTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoFirmwareStandardSupport extends FirmwareGenericSupport {
    /**
     * Static, so it can be called inside the this(...) arguments before the instance exists. The
     * three channel counts go in this order: overall maximum, reception maximum, emission maximum.
     */
    public static IPlatformTools createPlatformTools(final boolean useEmulation, final IPlatformProperties platformProperties) {
        return new GekkoGenericFwStandardPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax());
    }

    public static IGekkoGenericFwStandardProperties createFwProperties(final File fwRoot) {
        final GekkoFwStandardProperties fwProperties = new GekkoFwStandardProperties();
        // Both files are read from fwRoot, with fw.properties passed first and
        // fw_auto_generated.properties second. How they combine is decided by
        // GekkoFwStandardProperties.load.
        fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
        return fwProperties;
    }

    public GekkoFirmwareStandardSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
                                        final IPlatformProperties platformProperties, final boolean useEmulation) {
        // Delegating here creates the properties and tools once, so the firmware tools and the
        // settings generator both get the same instances.
        this(fwRoot, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwRoot),
                createPlatformTools(useEmulation, platformProperties));
    }

    private GekkoFirmwareStandardSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
                                         final IPlatformProperties platformProperties, final IGekkoGenericFwStandardProperties fwProperties,
                                         final IPlatformTools tools) {
        // The dataProvider and settingsAjuster go only to the settings generator. The CSV files
        // must sit directly in fwRoot, and the group file is passed before the settings file.
        super(fwRoot, fwProperties,
                new GekkoFwStandardTools(fwProperties, tools), new GekkoNormalFwStandardSettingsGenerator(
                platformProperties,fwProperties,
                new File(fwRoot, "groups.csv"),  new File(fwRoot, "settings.csv"),
                settingsAjuster, tools, dataProvider
        ));
    }
}
