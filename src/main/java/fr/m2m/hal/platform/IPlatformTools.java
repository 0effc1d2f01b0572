package fr.m2m.hal.platform;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Platform computations shared by the firmware settings generators and the host.
 */
public interface IPlatformTools {

	/** Digitized sample count for a sampling frequency (MHz) and a depth (us); even. */
	int computeDigitSampleCount(double samplingFrequency, double depth);

	/** Sample count of a gate of the given depth once decimated by {@code gateDecimationFactor}. */
	int computeGateSampleCount(double samplingFrequency, double gateDepth, int gateDecimationFactor);

	/** Default FIR band {min, max} for a transducer central frequency. */
	double[] computeDefaultFIRFreqMinMax(double transducerCentralFrequency, boolean tofd);

	double computeCentralFrequency(double pulseWidth);

	double computePulseWidth(double centralFrequency);

	/** True when both apertures fit the channels and the MUX of the platform. */
	boolean checkAperture(Set<Integer> channelEmission, Set<Integer> channelReception);

	ByteBuffer allocateBuffer(int capacity);

	void releaseBuffer(ByteBuffer buffer);
}
