package fr.m2m.hal.fw.tools;

import fr.m2m.hal.fw.tools.atfm.IFwATFMTools;
import fr.m2m.hal.fw.tools.standard.IFwStandardTools;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformTools;

/**
 * Tools of a firmware.
 */
public interface IHALFirmwareTools {

    /** @return the platform tools these firmware tools rely on. */
    IPlatformTools getPlatformTools();

    /**
     * @return these tools seen as TFM firmware tools.
     * @throws UnsupportedOperationException if they are not TFM firmware tools.
     */
    default IFwTFMTools asFwTFMTools() {
        if (this instanceof IFwTFMTools) {
            return (IFwTFMTools) this;
        }
        throw new UnsupportedOperationException("Not TFM firmware tools: " + getClass().getName());
    }

    /**
     * @return these tools seen as standard firmware tools.
     * @throws UnsupportedOperationException if they are not standard firmware tools.
     */
    default IFwStandardTools asFwStandardTools() {
        if (this instanceof IFwStandardTools) {
            return (IFwStandardTools) this;
        }
        throw new UnsupportedOperationException("Not standard firmware tools: " + getClass().getName());
    }

    /**
     * @return these tools seen as ATFM firmware tools.
     * @throws UnsupportedOperationException if they are not ATFM firmware tools.
     */
    default IFwATFMTools asFwATFMTools() {
        if (this instanceof IFwATFMTools) {
            return (IFwATFMTools) this;
        }
        throw new UnsupportedOperationException("Not ATFM firmware tools: " + getClass().getName());
    }
}
