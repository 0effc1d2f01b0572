package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

/**
 * Acquisition trigger settings.
 */
public class Trigger implements ITrigger {

    /**
     * A new trigger is a TIMER trigger, and it uses timerFrequency, which defaults to 50 Hz.
     */
    public ETriggerType type = ETriggerType.TIMER;

    public boolean isInhibActive;

    /** Timer frequency (Hz), TIMER mode. */
    public double timerFrequency = 50.;

    /** Coder steps between two acquisitions, coder modes. */
    public int coderStep = 1;

    /** Visualization timer frequency (Hz). */
    public double visualizationTimerFrequency = 25.;

    /**
     * Defaults: TIMER at 50 Hz, coder step 1, visualization timer at 25 Hz, inhibition off.
     */
    public Trigger() {
    }

    /**
     * @param type           trigger type.
     * @param timerFrequency timer frequency (Hz).
     */
    public Trigger(ETriggerType type, double timerFrequency) {
        // This constructor leaves coderStep and visualizationTimerFrequency at their defaults.
        this.type = type;
        this.timerFrequency = timerFrequency;
    }

    @Override
    public ETriggerType getType() {
        return type;
    }

    @Override
    public boolean isInhibActive() {
        return isInhibActive;
    }

    @Override
    public double getTimerFrequency() {
        return timerFrequency;
    }

    @Override
    public int getCoderStep() {
        return coderStep;
    }

    @Override
    public double getVisualizationTimerFrequency() {
        return visualizationTimerFrequency;
    }
}
