/*
 * Generic ATFM platform tools: the emulation flag and PA channel limits go unchanged to the
 * generic parent, and both sample-count computations are refused.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.tools;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.portable.generic.AGenericPlatformTools;

public class GekkoGenericFwATFMPlatformTools  extends AGenericPlatformTools{

	public GekkoGenericFwATFMPlatformTools(boolean isEmu, int countOfPAChannelMax, int countOfPAChannelReceptionMax,
			int countOfPAChannelEmissionMax) {
		super(isEmu, countOfPAChannelMax, countOfPAChannelReceptionMax, countOfPAChannelEmissionMax);
	}

	/**
	 * Gate and digit sample counts are not computed here; each of the two overrides throws
	 * HALUnsupportedOperationException for any input.
	 */
	@Override
	public int computeGateSampleCount(double samplingFrequency, double gateDepth, int gateDecimationFactor) {
		throw new HALUnsupportedOperationException();
	}

	@Override
	public int computeDigitSampleCount(double samplingFrequency, double depth) {
		throw new HALUnsupportedOperationException();
	}
}
