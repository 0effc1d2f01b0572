package fr.m2m.hal.settings.data.interfaces.base;

/**
 * How a coder input counts its steps.
 */
public enum ECoderTopDetectionMode {
    /** Quadrature signals A/B. */
    QUADRATURE,
    /** Clock (A) and direction (B) signals. */
    CLOCK_AND_DIRECTION
}
