/*
 * Wires up firmware support for the ATFM mode of a Salamander unit. Construction loads the
 * firmware properties from two files under the firmware root and creates emulation-aware platform
 * tools sized from the platform's channel limits. It then hands both, together with the tools and
 * settings generator built from them, to the generic firmware support base. The static helpers
 * expose the same property loading, tool creation and acquisition-information lookup to callers
 * outside a constructor.
 */
package fr.m2m.hal.platform.portable.salamander.fw.atfm;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.atfm.properties.GenericFwATFMProperties;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.atfm.tools.GekkoGenericFwATFMPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.atfm.settings.SalamanderSettingsGeneratorATFM;
import fr.m2m.hal.platform.portable.salamander.fw.atfm.tools.SalamanderFwATFMTools;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;

public class SalamanderFwATFMSupport extends FirmwareGenericSupport {

        /**
         * Both property files are read from the firmware root, the hand-written one first and the
         * generated one second.
         */
        private static final String FW_PROPERTIES_FILENAME = "fw.properties";
    private static final String FW_AUTO_GENERATED_PROPERTIES_FILENAME = "fw_auto_generated.properties";

    /**
     * The settings generator receives these two CSV files from the firmware root.
     */
    private static final String FW_SETTINGS_CSV_FILENAME = "settings.csv";
    private static final String FW_SETTINGS_GROUP_CSV_FILENAME = "groups.csv";

    public SalamanderFwATFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider, final IPlatformProperties platformProperties, final boolean useEmulation) {
            // Java allows no local variables before this(), so the properties and tools are built
            // here as arguments and passed on. The private constructor can then give the same
            // instances to both the tools and the settings generator.
            this(fwRoot, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwRoot), createPlatformTools(useEmulation, platformProperties));
    }

        private SalamanderFwATFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider, final IPlatformProperties platformProperties, final IGenericFwATFMProperties fwProperties, final IPlatformTools plateformTools) {
            // Both the tools wrapper and the settings generator receive the identical fwProperties
            // and plateformTools objects, so they work from one configuration.
            super(
                            fwRoot,
                            fwProperties,
                            new SalamanderFwATFMTools(fwProperties, plateformTools),
                            new SalamanderSettingsGeneratorATFM(platformProperties, fwProperties, settingsAjuster, new File(fwRoot, FW_SETTINGS_GROUP_CSV_FILENAME), new File(fwRoot, FW_SETTINGS_CSV_FILENAME), plateformTools, dataProvider));
    }

    /**
     * Loads the two property files into a fresh object each time it is called, so repeated calls
     * do not share state.
     */
    public static IGenericFwATFMProperties createFwProperties(final File fwRoot) {
            final GenericFwATFMProperties fwProperties = new GenericFwATFMProperties();
            fwProperties.load(new File(fwRoot, FW_PROPERTIES_FILENAME), new File(fwRoot, FW_AUTO_GENERATED_PROPERTIES_FILENAME));
            return fwProperties;
    }

    public static IPlatformTools createPlatformTools(final boolean useEmulation, final IPlatformProperties platformProperties) {
    		// The tools are sized by the platform's maximum total, reception and emission
    		// phased-array channel counts.
    		return new GekkoGenericFwATFMPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax());
    }

    /**
     * Delegates unchanged to the Gekko generic ATFM generator, with no Salamander-specific
     * adjustment.
     */
    public static IAcquisitionInformation getAcquisitionInformation(final IPlatformProperties platformProperties, final IHALFirmwareProperties fwProperties, final IPlatformTools tools, final IFullSettingsData fullSettingsGeneratorData) {
            return GekkoGenericFwATFMSettingsGenerator.getAcquisitionInformation(platformProperties, fwProperties, tools, fullSettingsGeneratorData);
    }
}
