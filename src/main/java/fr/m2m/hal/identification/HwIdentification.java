package fr.m2m.hal.identification;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Properties;

/**
 * Identification of the unit the HAL runs on, read from its identification record: a properties file
 * (keys Platform, MuxUS, PlatformId, CPURevision, PlatformRevision, TemperatureCutSensorRevision,
 * TouchScreenRevision, OSRevision, optional CalibrationDate yyyy-MM-dd) named by the system property
 * {@code hal.identification}, else by the environment variable {@code HAL_IDENTIFICATION}.
 * Without a record the unit is unidentified: AUTO can't be resolved, ids and revisions are -1 (0 for
 * the platform and cut-sensor revisions) and the unit is not calibrated.
 */
public final class HwIdentification {

    /**
     * Cached instance. It is replaced whenever the record location changes.
     */
    private static HwIdentification current;

    private final String location;
    private final Properties record = new Properties();

    public static synchronized HwIdentification get() {
        // The system property wins. The environment variable is only its fallback.
        String location = System.getProperty("hal.identification", System.getenv("HAL_IDENTIFICATION"));
        // String.valueOf lets a null location compare. Null to null keeps the cache, and a change
        // in either direction reloads. The method is synchronized, so concurrent callers share one
        // instance.
        if (current == null || !String.valueOf(location).equals(String.valueOf(current.location))) {
            current = new HwIdentification(location);
        }
        return current;
    }

    private HwIdentification(String location) {
        this.location = location;
        // No location means an empty record. Each getter returns its unidentified default, and
        // required keys throw.
        if (location == null) {
            return;
        }
        try (InputStream in = Files.newInputStream(new File(location).toPath())) {
            record.load(in);
        } catch (IOException e) {
            // An unreadable record is an error, unlike a missing location.
            throw new HALInternalException("Fail to read the identification record <" + location + ">", e);
        }
    }

    public EnumPlatform getPlatform() {
        // Enum valueOf throws IllegalArgumentException when the text is not a constant name.
        return EnumPlatform.valueOf(required("Platform"));
    }

    public EnumMuxUS getMuxUS() {
        return EnumMuxUS.valueOf(required("MuxUS"));
    }

    public int getPlatformId() {
        return getInt("PlatformId", -1);
    }

    public int getCPURevision() {
        return getInt("CPURevision", -1);
    }

    public int getPlatformRevision() {
        return getInt("PlatformRevision", 0);
    }

    public int getTemperatureCutSensorRevision() {
        return getInt("TemperatureCutSensorRevision", 0);
    }

    public int getTouchScreenRevision() {
        return getInt("TouchScreenRevision", -1);
    }

    public int getOSRevision() {
        return getInt("OSRevision", -1);
    }

    public boolean isCalibrated() {
        // Only the key's presence counts. getCalibrationDate parses the value.
        return record.getProperty("CalibrationDate") != null;
    }

    /** Date of the unit's calibration, null when not calibrated. */
    public Date getCalibrationDate() {
        // The date is taken as midnight in the system time zone. A value not in yyyy-MM-dd throws
        // DateTimeParseException.
        return isCalibrated() ? Date.from(LocalDate.parse(record.getProperty("CalibrationDate").trim())
                .atStartOfDay(ZoneId.systemDefault()).toInstant()) : null;
    }

    private String required(String key) {
        String value = record.getProperty(key);
        if (value == null) {
            throw new HALInternalException("Unit not identified: no <" + key + "> (identification record: "
                    + location + ")");
        }
        // Surrounding whitespace is trimmed before the enum lookup.
        return value.trim();
    }

    private int getInt(String key, int unidentified) {
        String value = record.getProperty(key);
        // Integer.decode takes decimal, 0x hex and leading-0 octal, so "0x10" is 16 and "010" is
        // 8. Other text throws NumberFormatException.
        return value == null ? unidentified : Integer.decode(value.trim());
    }
}
