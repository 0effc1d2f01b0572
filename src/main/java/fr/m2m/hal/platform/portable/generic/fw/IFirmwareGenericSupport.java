package fr.m2m.hal.platform.portable.generic.fw;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;

import java.io.File;

/**
 * Everything the platform needs about one firmware category: its folder, its properties,
 * its tools and its settings generator.
 */
public interface IFirmwareGenericSupport {

    /** @return the firmware folder (<code>.../FW&lt;CATEGORY&gt;</code>). */
    File getFwRootFile();

    /** @return the settings generator of this firmware. */
    ISettingsGeneratorPortable getSettingsGenerator();

    /** @return the tools of this firmware. */
    IHALFirmwareTools getFwTools();

    /** @return the (loaded) properties of this firmware. */
    IHALFirmwareProperties getProperties();
}
