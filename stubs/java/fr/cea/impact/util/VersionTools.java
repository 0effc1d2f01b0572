// Stand-in for fr.cea.impact.util.VersionTools (CEA "impact" library, not available here):
// parses software version strings such as "4.0.2 b5", only the members that the HAL calls.
package fr.cea.impact.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionTools {

    // "<major>.<minor>[.<hotfix>][ b<build>]", e.g. "4.0.2 b5", "3.1.13", "4.0.3b2"
    private static final Pattern VERSION = Pattern.compile(
            "\\s*[vV]?(\\d+)\\.(\\d+)(?:\\.(\\d+))?\\s*(?:[bB](?:uild)?\\s*(\\d+))?\\s*");

    private VersionTools() {
    }

    /** Parses "major.minor[.hotfix][ bBuild]"; IllegalArgumentException when it does not match. */
    public static VersionId getSoftwareVersionId(String version) {
        if (version == null) {
            throw new IllegalArgumentException("No version");
        }
        Matcher m = VERSION.matcher(version);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid software version <" + version + ">");
        }
        return new VersionId(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                m.group(3) == null ? 0 : Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
    }

    /** A software version; {@link #getId()} grows with (major, minor, hotfix, build) in that order. */
    public static final class VersionId {
        private final int major;
        private final int minor;
        private final int hotfix;
        private final int build;

        public VersionId(int major, int minor, int hotfix, int build) {
            if (major < 0 || minor < 0 || hotfix < 0 || build < 0
                    || minor > 999 || hotfix > 999 || build > 9999) {
                throw new IllegalArgumentException("Version field out of range");
            }
            this.major = major;
            this.minor = minor;
            this.hotfix = hotfix;
            this.build = build;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getHotfix() {
            return hotfix;
        }

        /** Ordered id: ((major*1000 + minor)*1000 + hotfix)*10000 + build. */
        public long getId() {
            return ((major * 1000L + minor) * 1000L + hotfix) * 10000L + build;
        }
    }
}
