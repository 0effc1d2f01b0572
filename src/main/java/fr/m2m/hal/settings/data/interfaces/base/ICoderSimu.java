package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Coder simulation settings (per 0-based coder index).
 */
public interface ICoderSimu {

    /**
     * True if the coder of this 0-based index is simulated.
     */
    boolean isSimuEnabled(int coderIdx);

    boolean isDirectionInverted(int coderIdx);

    /** @return the simulated step frequency (Hz). */
    double getFrequence(int coderIdx);
}
