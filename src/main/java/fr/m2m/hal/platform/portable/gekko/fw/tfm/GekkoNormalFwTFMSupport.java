/*
 * Builds TFM firmware support for the Gekko platform through a chain of constructors. The public
 * and protected entry points create the TFM properties and platform tools. The next level derives
 * the TFM firmware tools from them, and the last passes everything to the generic firmware support
 * along with a settings generator. The hr flag only reaches the settings generator: the public
 * constructor fixes it to false, while subclasses choose it through the protected constructor.
 * Each object built shares a single properties instance, a single platform tools instance and a
 * single firmware tools instance.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.properties.GekkoFwTFMProperties;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.settings.GekkoNormalFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.tools.GekkoFwTFMTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoNormalFwTFMSupport extends FirmwareGenericSupport {
    /**
     * Static, so it can be called inside the this(...) arguments. The channel counts are passed as
     * overall maximum, reception maximum, emission maximum.
     */
    public static IPlatformTools createPlatformTools(final boolean useEmulation, final IPlatformProperties platformProperties) {
        return new GekkoGenericFwTFMPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax());
    }

    /**
     * Reads fw.properties and fw_auto_generated.properties from fwRoot, in that argument order,
     * into a new GekkoFwTFMProperties.
     */
    public static IHALFirmwareProperties createFwProperties(final File fwRoot) {
        final GekkoFwTFMProperties fwProperties = new GekkoFwTFMProperties();
        fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
        return fwProperties;
    }

    public GekkoNormalFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
                                   final IPlatformProperties platformProperties, final boolean useEmulation) {
        // hr is fixed to false on this public path.
        this(fwRoot, settingsAjuster, dataProvider, platformProperties, new GekkoFwTFMProperties(),
                createPlatformTools(useEmulation, platformProperties), false);
    }

    protected GekkoNormalFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
                            final IPlatformProperties platformProperties, final boolean useEmulation, final boolean hr) {
        // Same as the public constructor, except that the caller chooses hr.
        this(fwRoot, settingsAjuster, dataProvider, platformProperties, new GekkoFwTFMProperties(),
                createPlatformTools(useEmulation, platformProperties), hr);
    }

    private GekkoNormalFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
                                    final IPlatformProperties platformProperties, final IGekkoFwTFMProperties fwProperties,
                                    final IPlatformTools plateformTools, final boolean hr) {
        // This intermediate level lets the single GekkoFwTFMTools instance be built from the
        // properties and platform tools before the final constructor runs. Java allows no local
        // variable before a this(...) call, so the extra level is needed.
        this(fwRoot, settingsAjuster, dataProvider, platformProperties,
                fwProperties, plateformTools, new GekkoFwTFMTools(fwProperties, plateformTools), hr);
    }

    private GekkoNormalFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
                                    final IPlatformProperties platformProperties, final IGekkoFwTFMProperties fwProperties,
                                    final IPlatformTools plateformTools, final IFwTFMTools fwTools, final boolean hr) {
        // fwTools is given to the parent and to the settings generator, so both use the same
        // instance. groups.csv and settings.csv are read directly from fwRoot.
        super(fwRoot, fwProperties, fwTools, new GekkoNormalFwTFMSettingsGenerator(
                platformProperties, fwProperties,
                new File(fwRoot, "groups.csv"),  new File(fwRoot, "settings.csv"),
                settingsAjuster, plateformTools, fwTools, dataProvider, hr
        ));
    }
}
