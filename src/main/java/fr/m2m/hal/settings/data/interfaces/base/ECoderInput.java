package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Coder inputs of the instrument.
 */
public enum ECoderInput {
    /**
     * Indexes are explicit, from 0 to 4. INPUT_3 has idx 2, so its coder registers are numbered 3.
     */
    INPUT_1(0),
    INPUT_2(1),
    INPUT_3(2),
    INPUT_TRIGGER(3),
    INPUT_TIME(4);

    private final int idx;

    ECoderInput(int idx) {
        this.idx = idx;
    }

    /** @return the 0-based index of the input (coder registers are numbered from idx + 1). */
    public int getIdx() {
        return idx;
    }
}
