package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ECoderInput;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderInput;

import java.util.EnumMap;
import java.util.Map;

/**
 * Coder settings: the settings of each used input (an empty coder uses no input).
 */
public class Coder implements ICoder {

    /**
     * Unused inputs are simply absent, so getCoderInput returns null for them.
     */
    public final Map<ECoderInput, ICoderInput> inputs = new EnumMap<>(ECoderInput.class);

    @Override
    public ICoderInput getCoderInput(ECoderInput input) {
        return inputs.get(input);
    }
}
