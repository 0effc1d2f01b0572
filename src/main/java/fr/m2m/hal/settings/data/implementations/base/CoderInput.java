package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ECoderTopDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.ICoderInput;

/**
 * Settings of a coder input.
 */
public class CoderInput implements ICoderInput {

    public ECoderTopDetectionMode topDetectionMode = ECoderTopDetectionMode.QUADRATURE;

    public boolean isInverted;

    public CoderInput() {
    }

    public CoderInput(ECoderTopDetectionMode topDetectionMode, boolean isInverted) {
        this.topDetectionMode = topDetectionMode;
        this.isInverted = isInverted;
    }

    @Override
    public ECoderTopDetectionMode getTopDetectionMode() {
        return topDetectionMode;
    }

    @Override
    public boolean isInverted() {
        return isInverted;
    }
}
