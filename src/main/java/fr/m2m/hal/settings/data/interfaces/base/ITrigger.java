package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Acquisition trigger settings.
 */
public interface ITrigger {

    /** @return the trigger type. */
    ETriggerType getType();

    /** @return true if the coder inhibition is active (CONTINUE mode). */
    boolean isInhibActive();

    /** @return the timer frequency (Hz), used in TIMER mode. */
    double getTimerFrequency();

    /** @return the coder step count between two acquisitions (coder modes). */
    int getCoderStep();

    /** @return the visualization timer frequency (Hz). */
    double getVisualizationTimerFrequency();
}
