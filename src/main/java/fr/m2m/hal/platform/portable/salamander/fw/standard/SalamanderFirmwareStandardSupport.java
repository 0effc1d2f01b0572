/*
 * Assembles the standard-firmware support for this platform from a firmware root directory. It
 * loads two property files from that root and builds platform tools from the platform's PA channel
 * limits. It then passes both into a firmware tools object and a settings generator that reads
 * groups.csv and settings.csv from the same root. The public constructor creates the properties
 * and tools once, then hands them to a private constructor, so both components share the same
 * instances.
 */
package fr.m2m.hal.platform.portable.salamander.fw.standard;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.standard.properties.SalamanderFwStandardProperties;
import fr.m2m.hal.platform.portable.salamander.fw.standard.settings.SalamanderFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.salamander.fw.standard.tools.SalamanderFwStandardTools;

import java.io.File;

public class SalamanderFirmwareStandardSupport
        extends FirmwareGenericSupport {

    /**
     * The emulation flag and the three channel maxima (total, reception and emission) come
     * straight from platformProperties.
     */
    public static IPlatformTools createPlatformTools(final boolean useEmulation,
                                                     final IPlatformProperties platformProperties) {
        return new GekkoGenericFwStandardPlatformTools(
                useEmulation,
                platformProperties.getCountOfPAChannelMax(),
                platformProperties.getCountOfPAChannelReceptionMax(),
                platformProperties.getCountOfPAChannelEmissionMax());
    }


    /**
     * Loads fw.properties and fw_auto_generated.properties from fwRoot into one properties object.
     * Both files are passed together in a single load call.
     */
    public static IGekkoGenericFwStandardProperties
    createFwProperties(final File fwRoot) {
        final SalamanderFwStandardProperties fwProperties = new SalamanderFwStandardProperties();
        fwProperties.load(new File(fwRoot, "fw.properties"),
                new File(fwRoot, "fw_auto_generated.properties"));
        return fwProperties;
    }

    /**
     * Delegates to the private constructor so the properties and tools are computed once and not
     * rebuilt for each component.
     */
    public SalamanderFirmwareStandardSupport(final File fwRoot,
                                             final ISettingsAjuster settingsAjuster,
                                             final IDataProvider dataProvider,
                                             final IPlatformProperties platformProperties,
                                             final boolean useEmulation) {
        this(
                fwRoot,
                settingsAjuster,
                dataProvider,
                platformProperties,
                createFwProperties(fwRoot),
                createPlatformTools(useEmulation, platformProperties));
    }

    private SalamanderFirmwareStandardSupport(final File fwRoot,
                                              final ISettingsAjuster settingsAjuster,
                                              final IDataProvider dataProvider,
                                              final IPlatformProperties platformProperties,
                                              final IGekkoGenericFwStandardProperties fwProperties,
                                              final IPlatformTools tools) {
        // The same fwProperties and tools instances go to both the firmware tools and the settings
        // generator.
        super(
                fwRoot,
                fwProperties,
                new SalamanderFwStandardTools(
                        fwProperties,
                        tools),
                new SalamanderFwStandardSettingsGenerator(
                        platformProperties,
                        fwProperties,
                        new File(fwRoot, "groups.csv"),
                        new File(fwRoot, "settings.csv"),
                        settingsAjuster,
                        tools,
                        dataProvider));

    }
}
