package fr.m2m.hal.exceptions;

/** Settings data that the settings generator cannot turn into a settings buffer. */
public class HALSettingsGeneratorDataInvalidException extends HALException {

    /**
     * Parent of HALTooManyData, so catching this also catches that.
     */
    public HALSettingsGeneratorDataInvalidException(String message) {
        super(message);
    }
}
