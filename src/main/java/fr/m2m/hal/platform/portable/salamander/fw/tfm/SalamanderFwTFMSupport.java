package fr.m2m.hal.platform.portable.salamander.fw.tfm;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.properties.SalamanderFwTFMProperties;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.settings.SalamanderFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.tools.SalamanderFwTFMTools;

import java.io.File;

/**
 * This is the TFM firmware support implementation for Salamander.
 * It is based on the Gekko TFM generic implementation.
 * 
 *
 */
public class SalamanderFwTFMSupport extends FirmwareGenericSupport {

    /**
     * Creates platform tools access layers.
     * 
     * @param useEmulation - True if emulation is enabled
     * @param platformProperties - A reference to Platform Properties implementation whose interface is {@link IPlatformProperties}
     * 
     * @return Platform Tools, not null.
     */
    public static IPlatformTools createPlatformTools(boolean useEmulation, IPlatformProperties platformProperties) {
        // The tools are sized from the platform's channel limits. The arguments are passed as
        // total, then reception, then emission channel maximum.
        return new GekkoGenericFwTFMPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(),platformProperties.getCountOfPAChannelEmissionMax());
    }

    /**
     * Returns the Firmware properties.
     * 
     * @param fwRoot - the firmware root path, never null.
     * @return Firmware Properties, never null.
     */
    public static IHALFirmwareProperties createFwProperties(File fwRoot) {
        final SalamanderFwTFMProperties fwProperties = new SalamanderFwTFMProperties();
        fwProperties.load( new File(fwRoot, "fw.properties") , new File(fwRoot, "fw_auto_generated.properties"));
        return fwProperties;
    }

    /**
     * Default constructor.
     * 
     * @param fwRoot - the firmware root path, never null.
     * @param settingsAjuster - A reference to the settings ajuster for the given platform, never null.
     * @param dataProvider - A reference to the dataProvider, never null.
     * @param platformProperties - A reference to the platform properties , never null.
     * @param useEmulation - True if emulation is enabled.
     */
    public SalamanderFwTFMSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties,
            boolean useEmulation) {
        // The public constructor always passes hr as false. Only subclasses can set it, through
        // the protected constructors.
        this(fwRoot, settingsAjuster, dataProvider, platformProperties, new SalamanderFwTFMProperties(), createPlatformTools(useEmulation, platformProperties),false);
    }

    protected SalamanderFwTFMSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties,
            boolean useEmulation, boolean hr) {
        this(fwRoot, settingsAjuster, dataProvider, platformProperties, new SalamanderFwTFMProperties(), createPlatformTools(useEmulation, platformProperties),hr);
    }
    
    protected SalamanderFwTFMSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties,
            IGekkoFwTFMProperties fwProperties, IPlatformTools tools, boolean hr) {
        // groups.csv and settings.csv are expected directly under fwRoot. The base class and the
        // settings generator each end up with their own SalamanderFwTFMTools instance, both built
        // over the same properties and platform tools.
        super(fwRoot, fwProperties,
                new SalamanderFwTFMTools(fwProperties, tools),
                new SalamanderFwTFMSettingsGenerator(fwProperties, new File(fwRoot, "groups.csv"), new File(fwRoot, "settings.csv"),
                        settingsAjuster, tools, dataProvider,platformProperties,hr));
    }

}
