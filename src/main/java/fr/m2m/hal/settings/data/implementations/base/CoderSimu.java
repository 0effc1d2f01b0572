package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;

/**
 * Coder simulation settings for the 3 coders (0-based index).
 */
public class CoderSimu implements ICoderSimu {

    public final boolean[] simuEnabled = new boolean[3];

    public final boolean[] directionInverted = new boolean[3];

    /** Simulated step frequency (Hz). */
    public final double[] frequencies = {1., 1., 1.};

    @Override
    public boolean isSimuEnabled(int coderIdx) {
        return simuEnabled[coderIdx];
    }

    @Override
    public boolean isDirectionInverted(int coderIdx) {
        return directionInverted[coderIdx];
    }

    @Override
    public double getFrequence(int coderIdx) {
        return frequencies[coderIdx];
    }
}
