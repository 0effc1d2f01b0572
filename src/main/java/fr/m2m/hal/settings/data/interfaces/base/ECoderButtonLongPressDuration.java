package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Duration of a long press on a coder button (roll-scan button) that resets coders.
 */
public enum ECoderButtonLongPressDuration {
    ;

    /**
     * Each constant carries its register value explicitly, so reordering constants does not change
     * the values written.
     */
    private final int fwValue;

    ECoderButtonLongPressDuration(int fwValue) {
        this.fwValue = fwValue;
    }

    /** @return the value written to the {@code rollscan_press_duration} register (seconds). */
    public int getFwValue() {
        return fwValue;
    }
}
