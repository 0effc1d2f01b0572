package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Settings of a coder input.
 */
public interface ICoderInput {

    /** @return how the input counts its steps. */
    ECoderTopDetectionMode getTopDetectionMode();

    /** @return true if the counting direction is inverted. */
    boolean isInverted();
}
