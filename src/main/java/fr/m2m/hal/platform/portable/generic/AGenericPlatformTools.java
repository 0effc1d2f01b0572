/*
 * Shared platform helpers: conversion between pulse width and central frequency, buffer allocation
 * through the native layer, digit sample counting, and a check that emission and reception channel
 * sets fit the phased-array multiplexing limits. The constructor fixes the channel limits, which
 * checkAperture later reads. The emulation flag decides how buffers are allocated.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;
import fr.m2m.tools.FiltreFIRUtil;

import java.nio.ByteBuffer;
import java.util.Set;

public abstract class AGenericPlatformTools implements IPlatformTools {
	private final boolean isEmu;
	private final int countOfPAChannelMax;
	private final int countOfPAChannelReceptionMax;
	private final int countOfPAChannelEmissionMax;

	protected AGenericPlatformTools(final boolean isEmu, final int countOfPAChannelMax, final int countOfPAChannelReceptionMax, final int countOfPAChannelEmissionMax) {
		this.isEmu = isEmu;
		this.countOfPAChannelMax = countOfPAChannelMax;
		this.countOfPAChannelReceptionMax = countOfPAChannelReceptionMax;
		this.countOfPAChannelEmissionMax = countOfPAChannelEmissionMax;
		// Each per-direction maximum must divide the total. For example, a total of 64 with 16
		// reception channels passes, but 24 throws. A zero count makes the modulo throw
		// ArithmeticException instead.
		if(((countOfPAChannelMax % countOfPAChannelReceptionMax) != 0) || ((countOfPAChannelMax % countOfPAChannelEmissionMax) != 0))
			throw new HALInternalException("PA Channel Max/R/E count not supported !");
	}

	public double[] computeDefaultFIRFreqMinMax(final double transducerCentralFrequency, final boolean tofd) {
		return FiltreFIRUtil.computeDefaultFIRFreqMinMax(transducerCentralFrequency, tofd);
	}

	public double computeCentralFrequency(final double pulseWidth) {
		// Takes half of 1000 divided by the input. A pulse width of 50 gives 1000/50/2 = 10.
		return (1000D / (pulseWidth)) / 2D;
	}

	public double computePulseWidth(final double centralFrequency) {
		// Uses the same formula as computeCentralFrequency, so the two invert each other. A
		// frequency of 10 gives a pulse width of 50.
		return (1000D / (centralFrequency)) / 2D;
	}

	public ByteBuffer allocateBuffer(final int capacity) {
		// The native allocator receives true only when the platform is not emulated.
		return NativeMethods.BufferAllocate(capacity, !this.isEmu);
	}

	public void releaseBuffer(final ByteBuffer buffer) {
		NativeMethods.BufferRelease(buffer);
	}

	public boolean checkAperture(final Set<Integer> channelEmission, final Set<Integer> channelReception) {
		// Empty sets and sets larger than the total channel count fail before any multiplexer
		// check runs.
		if (channelEmission.isEmpty() || channelEmission.size() > this.countOfPAChannelMax)
			return false;
		if (channelReception.isEmpty() || channelReception.size() > this.countOfPAChannelMax)
			return false;

		// The multiplexer check applies only when a direction has fewer channels than the total.
		// Two channels that share a remainder are rejected: with 16 reception channels, 3 and 19
		// both map to slot 3.
		if ((this.countOfPAChannelReceptionMax < this.countOfPAChannelMax)
				&& !checkMux(this.countOfPAChannelReceptionMax, this.countOfPAChannelReceptionMax, channelReception))
			return false;

		if ((this.countOfPAChannelEmissionMax < this.countOfPAChannelMax)
				&& !checkMux(this.countOfPAChannelEmissionMax, this.countOfPAChannelEmissionMax, channelEmission))
			return false;

		return true;
	}

	/**
	 * Multiplexer exclusion check. Check if the set of channels provided can be
	 * multiplexed using modulo.
	 *
	 * @param chMuxCount multiplexer count
	 * @param modulo     modulo applied on channel number.
	 * @param channels   set of channels to check
	 * @return true = ok, false = not possible
	 */
	private static boolean checkMux(final int chMuxCount, final int modulo, final Set<Integer> channels) {
		final boolean[] chUsed = new boolean[chMuxCount];
		for (final Integer ch : channels) {
			// A channel's slot is its number modulo the multiplexer size, so a second channel
			// landing on a used slot fails the whole set.
			final int chMux = ch.intValue() % modulo;
			if (chUsed[chMux])
				return false;
			chUsed[chMux] = true;
		}
		return true;
	}

	@Override
	public int computeDigitSampleCount(final double samplingFrequency, final double depth) {
		// The cast truncates toward zero, and the next line rounds an odd count up to even. A
		// depth-times-frequency product of 1001.7 becomes 1001, then 1002.
		int samplingDepth = (int) (depth * samplingFrequency);
		samplingDepth += samplingDepth & 0x01;
		return samplingDepth;
	}
}
