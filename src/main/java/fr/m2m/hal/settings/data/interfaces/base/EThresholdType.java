package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Peak gate threshold type.
 */
public enum EThresholdType {
    /**
     * These constants have no explicit value, so any use of ordinal() depends on this order.
     */
    ABSOLUTE,
    NEGATIVE,
    POSITIVE
}
