// Stand-in for fr.hcm.client.IHCMSystem (client of the instrument's hardware-control service, HCM;
// not available here): the members that the HAL calls.
package fr.hcm.client;

import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;

public interface IHCMSystem {

    boolean initialize();

    boolean isFullyInitialized();

    void terminate();

    /** Stops the HCM toggle application (system-tray helper of the instrument). */
    void terminateToggleApp();

    /** Name of the unit (its serial name). */
    String getSystemName();

    boolean setPowerSaveMode(EnumPowerSaveMode mode);

    /** Available physical memory, in KiB. */
    long getAvailablePhysicalMemorySize();

    /** Available paging-file (commit) space, in KiB. */
    long getAvailablePagingFileSize();
}
