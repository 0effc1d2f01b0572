// Stand-in for fr.hcm.client.HCMSystem (client of the instrument's hardware-control service, HCM;
// not available here). Reads this machine instead of the instrument: system name = host name;
// available physical memory = MemAvailable of /proc/meminfo; available paging file = MemAvailable +
// SwapFree (Windows counts RAM in the paging-file figure), in KiB; falls back to the JVM's
// OperatingSystemMXBean elsewhere. The power-save mode is only kept.
package fr.hcm.client;

import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class HCMSystem implements IHCMSystem {

    private static final Path MEMINFO = Paths.get("/proc/meminfo");
    private static final Path HOSTNAME = Paths.get("/proc/sys/kernel/hostname");

    private volatile boolean initialized = false;
    private volatile EnumPowerSaveMode powerSaveMode = EnumPowerSaveMode.PSM_None;

    @Override
    public synchronized boolean initialize() {
        initialized = true;
        return true;
    }

    @Override
    public boolean isFullyInitialized() {
        return initialized;
    }

    @Override
    public synchronized void terminate() {
        initialized = false;
    }

    @Override
    public void terminateToggleApp() {
        // no toggle application on this machine
    }

    @Override
    public String getSystemName() {
        try {
            if (Files.isReadable(HOSTNAME)) {
                String name = Files.readString(HOSTNAME).trim();
                if (!name.isEmpty()) {
                    return name;
                }
            }
        } catch (IOException e) {
            // next source
        }
        for (String env : new String[] {"COMPUTERNAME", "HOSTNAME"}) {
            String name = System.getenv(env);
            if (name != null && !name.isBlank()) {
                return name.trim();
            }
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    @Override
    public boolean setPowerSaveMode(EnumPowerSaveMode mode) {
        if (mode == null) {
            return false;
        }
        powerSaveMode = mode;
        return true;
    }

    @Override
    public EnumPowerSaveMode getPowerSaveMode() {
        return powerSaveMode;
    }

    @Override
    public long getAvailablePhysicalMemorySize() {
        Map<String, Long> mem = readMeminfoKiB();
        Long kib = mem.containsKey("MemAvailable") ? mem.get("MemAvailable") : mem.get("MemFree");
        return kib != null ? kib : osBean().getFreeMemorySize() / 1024L;
    }

    @Override
    public long getAvailablePagingFileSize() {
        Map<String, Long> mem = readMeminfoKiB();
        Long avail = mem.containsKey("MemAvailable") ? mem.get("MemAvailable") : mem.get("MemFree");
        Long swap = mem.get("SwapFree");
        if (avail != null && swap != null) {
            return avail + swap;
        }
        com.sun.management.OperatingSystemMXBean os = osBean();
        return (os.getFreeMemorySize() + os.getFreeSwapSpaceSize()) / 1024L;
    }

    /** The kB fields of /proc/meminfo (one snapshot); empty when unavailable. */
    private static Map<String, Long> readMeminfoKiB() {
        Map<String, Long> res = new HashMap<>();
        try {
            for (String line : Files.readAllLines(MEMINFO)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String[] parts = line.substring(colon + 1).trim().split("\\s+");
                    try {
                        res.put(line.substring(0, colon), Long.parseLong(parts[0]));
                    } catch (NumberFormatException e) {
                        // not a number: skip
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // not Linux, or unreadable
        }
        return res;
    }

    private static com.sun.management.OperatingSystemMXBean osBean() {
        return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }
}
