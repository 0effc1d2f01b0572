package fr.m2m.hal;

import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformConnection;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * A platform (instrument) as a host sees it: identity, firmware selection and opening,
 * settings, acquisition, coders, monitoring, and the frame services of its data files.
 */
public interface IPlatform extends IPlatformFrameServices {

	// Identity and information
	EnumPlatform getPlatform();

	/** Serial name of the system. */
	String getSN();

	EnumMuxUS getMuxUS();

	IPlatformProperties getProperties();

	IHCMSystem getHCMSystem();

	boolean isSwVersionIdCompatible(VersionTools.VersionId id);

	int getHardwareTimestamp();

	/** Free space (bytes) of the file system holding the temporary root (acquisition file). */
	long getStorageFreeSpace();

	// Firmware catalogue
	boolean isFirmwareAvailable(EnumFirmwareCategory category);

	/**
	 * Catalogue lookup for any category. The no-argument getters below refer to the selected
	 * firmware.
	 */
	IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category);

	IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category);

	// Firmware selection
	void selectFirmware(EnumFirmwareCategory category);

	void unselectFirmware();

	boolean isFirmwareSelected();

	/**
	 * Opens the firmware chosen by selectFirmware.
	 */
	void openFirmware();

	void closeFirmware();

	boolean isFirmwareOpened();

	/**
	 * Category of the selected firmware.
	 */
	EnumFirmwareCategory getFirmwareCategory();

	IHALFirmwareProperties getFirmwareProperties();

	IHALFirmwareTools getFirmwareTools();

	// Settings and acquisition
	ISettingsGeneratorPortable getSettingsGenerator();

	/** Offline acquisition information of any firmware category, whatever the firmware opened. */
	IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData fullSettingsGeneratorData);

	IPlatformAcquisitionEngine getAcquisitionEngine();

	// Coders
	void resetAllCoders();

	boolean resetCoder(int inputId);

	boolean incrementCoderValue(int inputId, int value);

	boolean decrementCoderValue(int inputId, int value);

	int[] getCoderValues(int[] coder);

	int getCoderValue(int inputId);

	void setCoderValue(int inputId, int value);

	void setCoderValues(int[] coders);

	// Hardware monitoring
	void startHardwareMonitoring(File logDirectory, int refreshPeriod);

	void stopHardwareMonitoring();

	boolean isHardwareMonitoringRunning();

	// Buffers and lifecycle
	void exportAllBuffers(File rootFolder);

	/**
	 * Buffers from allocateBuffer are returned with releaseBuffer.
	 */
	ByteBuffer allocateBuffer(int capacity);

	void releaseBuffer(ByteBuffer buffer);

	IPlatformConnection getPlatformConnnection();

	void dispose();
}
