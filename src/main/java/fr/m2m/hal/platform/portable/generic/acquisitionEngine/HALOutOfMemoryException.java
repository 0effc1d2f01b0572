package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

/**
 * Checked: no native buffer can be allocated for a new frame without eating into the memory
 * reserves of the platform properties (see {@code IHealthMonitor.canAllocateNativeBuffer}).
 */
public class HALOutOfMemoryException extends Exception {

    public HALOutOfMemoryException() {
        // Fixed message; the exception carries no requested size and no cause.
        super("Not enough memory for a new frame buffer");
    }
}
