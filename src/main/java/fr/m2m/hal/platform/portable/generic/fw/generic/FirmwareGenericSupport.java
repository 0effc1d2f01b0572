package fr.m2m.hal.platform.portable.generic.fw.generic;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;

import java.io.File;

/**
 * Bundles a firmware root directory with its properties, tools and settings generator; the
 * properties are loaded once, at construction.
 */
public abstract class FirmwareGenericSupport implements IFirmwareGenericSupport {

    /** Filename of all the properties of the firmware. */
	protected static final String FW_PROPERTIES_FILENAME               = "fw.properties";

	/** Filename of all the properties of the firmware, needed for generated stuff . */
	protected static final String FW_AUTO_GENERATED_PROPERTIES_FILENAME = "fw_auto_generated.properties";

	/** Name of the CSV file containing all the settings of the module in a "readable" format. */
	protected static final String FW_SETTINGS_CSV_FILENAME             = "settings.csv";
	/** Name of the CSV file containing all the settings group IDs. */
	protected static final String FW_SETTINGS_GROUP_CSV_FILENAME       = "groups.csv";

	/** Firmware root directory. */
	private final File fwRoot;

	/** Object that handle all firmware properties knowledges. */
    private final IHALFirmwareProperties fwProperties;

    /** Generator of settings for the platform. */
	private final ISettingsGeneratorPortable settingsGenerator;
	/** Object easing the computing of some information on the firmware. */
	private final IHALFirmwareTools fwTools;

    /**
     * Constructor
     * @param fwRoot Firmware root directory
     * @param fwProperties The FW properties to use
     * @param fwTools The FW tools to use
     * @param settingsGenerator Object managing the Settings Generator to use
     */
    public FirmwareGenericSupport(final File fwRoot, final IHALFirmwareProperties fwProperties, final IHALFirmwareTools fwTools,final ISettingsGeneratorPortable settingsGenerator) {
        super();
        this.fwRoot         = fwRoot;
        // Must be assigned before the load below, which calls through this field; a null value
        // makes construction throw NullPointerException.
        this.fwProperties = fwProperties;
        // Both files are resolved under fwRoot; a null fwRoot makes them relative to the working
        // directory. Loading runs before settingsGenerator and fwTools are set.
        this.fwProperties.load(new File(fwRoot, FW_PROPERTIES_FILENAME), new File(fwRoot, FW_AUTO_GENERATED_PROPERTIES_FILENAME));
        this.settingsGenerator = settingsGenerator;
        this.fwTools        = fwTools;
    }

    @Override
	public File getFwRootFile() {
		return fwRoot;
	}


	@Override
	public ISettingsGeneratorPortable getSettingsGenerator() {
	    return settingsGenerator;
	}

    @Override
    public IHALFirmwareTools getFwTools() {
        return fwTools;
    }

	/**
	 * Returns the object loaded by the constructor, not a fresh read of the files.
	 */
	@Override
	public IHALFirmwareProperties getProperties() {
		return fwProperties;
	}
}
