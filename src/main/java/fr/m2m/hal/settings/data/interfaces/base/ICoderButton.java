package fr.m2m.hal.settings.data.interfaces.base;

/**
 * A coder input used as a button (roll-scan): a long press resets coders.
 */
public interface ICoderButton extends ICoderInput {

    /** @return the long press duration. */
    ECoderButtonLongPressDuration getLongPressDuration();

    /** @return the coder inputs reset by a long press. */
    Iterable<ECoderInput> getCoderInputResetByLongPress();
}
