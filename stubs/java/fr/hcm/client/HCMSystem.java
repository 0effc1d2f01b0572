// Stand-in for fr.hcm.client.HCMSystem (client of the instrument's hardware-control service, HCM;
// not available here). Reads this machine instead of the instrument: system name = host name;
// available physical memory and paging figures (MemAvailable, MemAvailable + SwapFree of /proc/meminfo) in KiB.
// The power-save mode asked for is kept (there is no hardware to put in it).
package fr.hcm.client;

import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HCMSystem implements IHCMSystem {

    private volatile boolean initialized = false;
    /** The power-save mode asked for: kept, there is no hardware to put in it. */
    private volatile EnumPowerSaveMode powerSaveMode = EnumPowerSaveMode.PSM_None;

    @Override
    public boolean initialize() {
        initialized = true;
        return true;
    }

    @Override
    public boolean isFullyInitialized() {
        return initialized;
    }

    @Override
    public void terminate() {
        initialized = false;
    }

    @Override
    public void terminateToggleApp() {
    }

    @Override
    public String getSystemName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    @Override
    public boolean setPowerSaveMode(EnumPowerSaveMode mode) {
        powerSaveMode = mode;
        return true;
    }

    @Override
    public long getAvailablePhysicalMemorySize() {
        return meminfoKiB("MemAvailable");
    }

    @Override
    public long getAvailablePagingFileSize() {
        return meminfoKiB("MemAvailable") + meminfoKiB("SwapFree");
    }

    private static long meminfoKiB(String key) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
                if (line.startsWith(key + ":")) {
                    return Long.parseLong(line.replaceAll("[^0-9]", ""));
                }
            }
        } catch (IOException e) {
            // no figure: reported as none available
        }
        return 0L;
    }
}
