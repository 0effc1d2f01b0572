package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Averaging of the acquired A-scans (hardware average).
 */
public enum EAverageMode {
    /** No averaging. */
    DISABLED(1);

    /**
     * DISABLED maps to 1, not 0, because the register holds a shot count.
     */
    private final int step;

    EAverageMode(int step) {
        this.step = step;
    }

    /** @return the count of averaged shots (1 when disabled), written to the {@code avm_iter_nbr} register. */
    public int getStep() {
        return step;
    }
}
