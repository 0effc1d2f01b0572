package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

/**
 * Memory and FIFO watch of the acquisition.
 */
public interface IHealthMonitor {

	/** True when free memory is below the reserve. */
	boolean memoryOverloadDetected();

	/** True when {@code bufferSize} bytes can be allocated without going below the memory reserve. */
	boolean canAllocateNativeBuffer(int bufferSize);

	/** True when the frame FIFOs exceed their caps (frames must then be dropped). */
	boolean streamOverloadDetected();
}
