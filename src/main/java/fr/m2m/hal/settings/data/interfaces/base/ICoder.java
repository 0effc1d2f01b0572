package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Coder settings.
 */
public interface ICoder {

    /**
     * @param input coder input.
     * @return the settings of this input, or null if it is not used.
     */
    ICoderInput getCoderInput(ECoderInput input);
}
