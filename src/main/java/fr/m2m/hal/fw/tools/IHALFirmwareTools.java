package fr.m2m.hal.fw.tools;

import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;

/**
 * Tools of a firmware.
 */
public interface IHALFirmwareTools {

    /** @return these tools seen as TFM firmware tools (they must be). */
    default IFwTFMTools asFwTFMTools() {
        // Throws ClassCastException for tools that are not TFM tools.
        return (IFwTFMTools) this;
    }
}
