package fr.m2m.hal.settings.data.interfaces.base;

/**
 * TFM image column filter (software post-processing). The ordinal is passed to the processing engine.
 */
public enum EFilterMode {
    /** No filter (ordinal 0). */
    OFF,
    /** Column high pass filter with the salvo's coefficients (ordinal 1). */
    COLUMN_HIGH_PASS
}
