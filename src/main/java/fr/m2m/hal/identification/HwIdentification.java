package fr.m2m.hal.identification;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Identification of the unit the HAL runs on, read from its identification record.
 * <p>
 * The record is a Java properties file whose location is given by the system property
 * {@value #LOCATION_PROPERTY} (e.g. {@code -Dhal.identification=stubs/identification/gekko.properties}),
 * else by the environment variable {@value #LOCATION_ENV}. Keys:
 * <pre>
 * Platform=GEKKO                      EnumPlatform name (not AUTO)
 * MuxUS=MUX_64x64                     EnumMuxUS name (not MUX_AUTO)
 * PlatformId=1                        platform id passed to the device session
 * CPURevision=2                       revisions: a number, or a letter (A = 0, B = 1, ...)
 * PlatformRevision=A
 * TemperatureCutSensorRevision=B
 * TouchScreenRevision=1
 * OSRevision=1
 * CalibrationDate=2024-03-15          yyyy-MM-dd or yyyy-MM-ddTHH:mm[:ss]; absent or empty = not calibrated
 * </pre>
 * Without a record the unit is unidentified: {@link #getPlatform()} and {@link #getMuxUS()} throw (so
 * AUTO cannot be resolved), the platform id and the CPU, touch-screen and OS revisions are -1 (as in
 * emulation), the platform and temperature-cut-sensor revisions are 0 (A), and the unit is not calibrated.
 * The record is read again when its location or its modification time changes.
 */
public final class HwIdentification {

    public static final String LOCATION_PROPERTY = "hal.identification";
    public static final String LOCATION_ENV = "HAL_IDENTIFICATION";

    private static HwIdentification current;

    private final File record;
    private final long recordModified;

    private final EnumPlatform platform;
    private final EnumMuxUS muxUS;
    private final int platformId;
    private final int cpuRevision;
    private final int platformRevision;
    private final int temperatureCutSensorRevision;
    private final int touchScreenRevision;
    private final int osRevision;
    private final Date calibrationDate;

    /** The identification of this unit, from the record that the setting names (see the class comment). */
    public static synchronized HwIdentification get() {
        File record = recordLocation();
        long modified = record == null ? 0L : record.lastModified();
        if (current == null || !sameFile(current.record, record) || current.recordModified != modified) {
            current = new HwIdentification(record, modified);
        }
        return current;
    }

    /** The record file that the setting names, null when none is set. */
    public static File recordLocation() {
        String location = System.getProperty(LOCATION_PROPERTY);
        if (location == null || location.isBlank()) {
            location = System.getenv(LOCATION_ENV);
        }
        return location == null || location.isBlank() ? null : new File(location.trim());
    }

    private HwIdentification(File record, long recordModified) {
        this.record = record;
        this.recordModified = recordModified;
        if (record == null) {
            platform = null;
            muxUS = null;
            platformId = -1;
            cpuRevision = -1;
            platformRevision = 0;
            temperatureCutSensorRevision = 0;
            touchScreenRevision = -1;
            osRevision = -1;
            calibrationDate = null;
            return;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(record.toPath())) {
            p.load(in);
        } catch (IOException e) {
            throw new HALInternalException("Fail to read the identification record <" + record.getAbsolutePath()
                    + "> (set by -D" + LOCATION_PROPERTY + " or " + LOCATION_ENV + ")", e);
        }
        platform = parseEnum(p, "Platform", EnumPlatform.class);
        if (platform == EnumPlatform.AUTO) {
            throw invalid("Platform", "AUTO");
        }
        muxUS = parseEnum(p, "MuxUS", EnumMuxUS.class);
        if (muxUS == EnumMuxUS.MUX_AUTO) {
            throw invalid("MuxUS", "MUX_AUTO");
        }
        platformId = parseInt(p, "PlatformId");
        cpuRevision = parseRevision(p, "CPURevision");
        platformRevision = parseRevision(p, "PlatformRevision");
        temperatureCutSensorRevision = parseRevision(p, "TemperatureCutSensorRevision");
        touchScreenRevision = parseRevision(p, "TouchScreenRevision");
        osRevision = parseRevision(p, "OSRevision");
        calibrationDate = parseDate(p, "CalibrationDate");
    }

    public EnumPlatform getPlatform() {
        if (platform == null) {
            throw unidentified("platform");
        }
        return platform;
    }

    public EnumMuxUS getMuxUS() {
        if (muxUS == null) {
            throw unidentified("MUX");
        }
        return muxUS;
    }

    public int getPlatformId() {
        return platformId;
    }

    public int getCPURevision() {
        return cpuRevision;
    }

    public int getPlatformRevision() {
        return platformRevision;
    }

    public int getTemperatureCutSensorRevision() {
        return temperatureCutSensorRevision;
    }

    public int getTouchScreenRevision() {
        return touchScreenRevision;
    }

    public int getOSRevision() {
        return osRevision;
    }

    public boolean isCalibrated() {
        return calibrationDate != null;
    }

    /** Date of the unit's calibration, null when not calibrated. */
    public Date getCalibrationDate() {
        return calibrationDate == null ? null : new Date(calibrationDate.getTime());
    }

    @Override
    public String toString() {
        return "HwIdentification[" + (record == null ? "no record" : record.getPath()) + ": platform=" + platform
                + ", mux=" + muxUS + ", platformId=" + platformId + ", cpu=" + cpuRevision + ", platformRev="
                + platformRevision + ", tempCutSensorRev=" + temperatureCutSensorRevision + ", touchScreen="
                + touchScreenRevision + ", os=" + osRevision + ", calibrationDate=" + calibrationDate + "]";
    }

    private static boolean sameFile(File a, File b) {
        return a == null ? b == null : a.equals(b);
    }

    private HALInternalException unidentified(String what) {
        return new HALInternalException("Unit not identified: no " + what + " without an identification record"
                + " (set -D" + LOCATION_PROPERTY + "=<file> or " + LOCATION_ENV + ")");
    }

    private HALInternalException invalid(String key, String value) {
        return new HALInternalException("Invalid value <" + value + "> of <" + key
                + "> in the identification record <" + record.getPath() + ">");
    }

    private String required(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            throw new HALInternalException("Missing <" + key + "> in the identification record <" + record.getPath()
                    + ">");
        }
        return v.trim();
    }

    private <E extends Enum<E>> E parseEnum(Properties p, String key, Class<E> type) {
        String v = required(p, key);
        try {
            return Enum.valueOf(type, v);
        } catch (IllegalArgumentException e) {
            throw invalid(key, v);
        }
    }

    private int parseInt(Properties p, String key) {
        String v = required(p, key);
        try {
            return Integer.decode(v);
        } catch (NumberFormatException e) {
            throw invalid(key, v);
        }
    }

    /** A number, or a revision letter: A = 0, B = 1, ... */
    private int parseRevision(Properties p, String key) {
        String v = required(p, key);
        if (v.length() == 1 && Character.isLetter(v.charAt(0))) {
            return v.toUpperCase(Locale.ROOT).charAt(0) - 'A';
        }
        return parseInt(p, key);
    }

    private Date parseDate(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            return null;
        }
        v = v.trim();
        try {
            LocalDateTime t = v.contains("T") ? LocalDateTime.parse(v) : LocalDate.parse(v).atStartOfDay();
            return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw invalid(key, v);
        }
    }
}
