package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ECoderButtonLongPressDuration;
import fr.m2m.hal.settings.data.interfaces.base.ECoderInput;
import fr.m2m.hal.settings.data.interfaces.base.ICoderButton;

import java.util.EnumSet;
import java.util.Set;

/**
 * A coder input used as a roll-scan button.
 */
public class CoderButton extends CoderInput implements ICoderButton {

    public ECoderButtonLongPressDuration longPressDuration = ECoderButtonLongPressDuration.DURATION_2S;

    /** Coder inputs reset by a long press. */
    public final Set<ECoderInput> coderInputResetByLongPress = EnumSet.noneOf(ECoderInput.class);

    @Override
    public ECoderButtonLongPressDuration getLongPressDuration() {
        return longPressDuration;
    }

    @Override
    public Iterable<ECoderInput> getCoderInputResetByLongPress() {
        return coderInputResetByLongPress;
    }
}
