// Stand-in for fr.cea.impact.core.LogSettings (CEA "impact" library, not available here):
// console logging helpers, only the members that the HAL calls.
package fr.cea.impact.core;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LogSettings {

    /** Shared chronometer used by the HAL for one-off timings. */
    public static final Chrono chrono = new Chrono();

    private static final Set<String> condPrinted = ConcurrentHashMap.newKeySet();

    private LogSettings() {
    }

    /** Prints the calling class and method (trace of a call). */
    public static void printLn() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // [0] getStackTrace, [1] printLn, [2] caller
        String where = stack.length > 2
                ? simpleName(stack[2].getClassName()) + "." + stack[2].getMethodName() + "()"
                : "?";
        System.out.println(where);
    }

    public static void printLn(String message) {
        System.out.println(message);
    }

    /** Prints the message only the first time since the last {@link #resetCond(String)} of this key. */
    public static void printLnCond(String key, String message) {
        if (condPrinted.add(key)) {
            System.out.println(key + ": " + message);
        }
    }

    /** Lets the next {@link #printLnCond(String, String)} of this key print again. */
    public static void resetCond(String key) {
        condPrinted.remove(key);
    }

    /**
     * Size in bytes as a short text with a binary prefix and no unit, e.g. "512 ", "1.50 Ki",
     * "3.00 Mi" (callers append "B").
     */
    public static String convertByteSizeToString(long size) {
        final String[] prefixes = {"", "Ki", "Mi", "Gi", "Ti"};
        double value = size;
        int i = 0;
        while (Math.abs(value) >= 1024.0 && i < prefixes.length - 1) {
            value /= 1024.0;
            i++;
        }
        if (i == 0) {
            return size + " ";
        }
        return String.format(Locale.ROOT, "%.2f %s", value, prefixes[i]);
    }

    private static String simpleName(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? className : className.substring(dot + 1);
    }

    /** Wall-clock chronometer. */
    public static final class Chrono {
        private volatile long startNs = System.nanoTime();
        private volatile long stopNs = startNs;

        public void start() {
            startNs = System.nanoTime();
            stopNs = startNs;
        }

        public void stop() {
            stopNs = System.nanoTime();
        }

        /** Milliseconds between the last start and stop. */
        public double getDeltaMs() {
            return (stopNs - startNs) / 1.0e6;
        }

        /** "label: 12.345 ms" for the last start/stop. */
        public String getDeltaMsStr(String label) {
            return String.format(Locale.ROOT, "%s: %.3f ms", label, getDeltaMs());
        }
    }
}
