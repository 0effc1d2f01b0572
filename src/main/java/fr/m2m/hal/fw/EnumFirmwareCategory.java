package fr.m2m.hal.fw;

/**
 * Firmware categories of the portable platforms.
 * <p>
 * The firmware folder of a category is {@code "FW" + name()} under the platform root
 * (e.g. {@code FWSTANDARD}, {@code FWTFM}, {@code FWATFM}, {@code FWTFM_HR}).
 */
public enum EnumFirmwareCategory {
    /** Standard (gates / peaks) firmware. */
    STANDARD,
    /** Total Focusing Method firmware. */
    TFM,
    /** Adaptive TFM firmware (profiler + TFM). */
    ATFM,
    /** High resolution TFM firmware (offline acquisition information only). */
    TFM_HR
}
