package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Acquisition trigger type.
 */
public enum ETriggerType {
    /** Free running: acquisitions follow each other as fast as possible. */
    CONTINUE,
    /** Acquisitions triggered by a software timer. */
    TIMER,
    /** Acquisitions triggered by coder 1 steps. */
    CODER_INPUT_1,
    /** Acquisitions triggered by coder 2 steps. */
    CODER_INPUT_2,
    /** Acquisitions triggered by coder 3 steps. */
    CODER_INPUT_3
}
