/*
 * Assembles Mantis standard firmware support from a firmware directory. It loads the firmware
 * properties files and builds platform tools sized from the platform's PA channel limits. It hands
 * both, with a tools wrapper and a settings generator that reads groups.csv and settings.csv, to
 * the generic firmware support.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.standard.properties.MantisFwStandardProperties;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.MantisFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.mantis.fw.standard.tools.MantisFwStandardTools;

import java.io.File;

public class MantisFwStandardSupport extends FirmwareGenericSupport {

	public MantisFwStandardSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties, boolean useEmulation) {
		// Static helpers build the properties and tools so that one instance of each can pass
		// through the private constructor and be shared by the tools wrapper and the settings
		// generator, which a direct super call could not do.
		this(fwRoot, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwRoot), createPlatformTools(useEmulation, platformProperties));
	}

	private MantisFwStandardSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties, IGekkoGenericFwStandardProperties fwProperties, IPlatformTools tools) {
		super(fwRoot,
				fwProperties,
				new MantisFwStandardTools(fwProperties, tools),
				new MantisFwStandardSettingsGenerator(platformProperties, fwProperties, new File(fwRoot, "groups.csv"), new File(fwRoot, "settings.csv"), settingsAjuster, tools, dataProvider));
	}
	
	public static IGekkoGenericFwStandardProperties createFwProperties(File fwRoot) {
		MantisFwStandardProperties fwProperties = new MantisFwStandardProperties();
		fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
		return fwProperties;
	}

	public static IPlatformTools createPlatformTools(boolean useEmulation, IPlatformProperties platformProperties) {
		return new GekkoGenericFwStandardPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax());
	}
}
