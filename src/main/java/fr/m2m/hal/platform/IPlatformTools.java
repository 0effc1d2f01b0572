package fr.m2m.hal.platform;

/**
 * Platform computations shared by the firmware settings generators and the host.
 */
public interface IPlatformTools {

	/** Digitized sample count for a sampling frequency (MHz) and a depth (us); even. */
	int computeDigitSampleCount(double samplingFrequency, double depth);

	/** Sample count of a gate of the given depth once decimated by {@code gateDecimationFactor}. */
	int computeGateSampleCount(double samplingFrequency, double gateDepth, int gateDecimationFactor);
}
