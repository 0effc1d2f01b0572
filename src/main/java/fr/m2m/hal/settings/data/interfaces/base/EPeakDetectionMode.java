/*
 * Lists the five ways a peak gate can pick its detected peak, with no fields or behavior of its
 * own.
 */
package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Peak gate detection mode.
 */
public enum EPeakDetectionMode {
    PEAK_MAX,
    PEAK_MAX_THRESHOLD_CROSSING,
    FIRST_PEAK,
    FIRST_PEAK_THRESHOLD_CROSSING,
    LAST_PEAK
}
