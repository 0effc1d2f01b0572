/*
 * Platform tools for the standard firmware. It passes the emulation flag and channel limits
 * unchanged to the generic base, and it counts how many decimated samples fit in a gate.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.tools;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.generic.AGenericPlatformTools;

public class GekkoGenericFwStandardPlatformTools extends AGenericPlatformTools {

    public GekkoGenericFwStandardPlatformTools(boolean isEmu, int countOfPAChannelMax,
            int countOfPAChannelReceptionMax, int countOfPAChannelEmissionMax) {
        super(isEmu, countOfPAChannelMax, countOfPAChannelReceptionMax, countOfPAChannelEmissionMax);
    }

    @Override
    public int computeGateSampleCount(double samplingFrequency, double gateDepth,
            int gateDecimationFactor) {
        // A factor below 1 is rejected before any arithmetic, since zero would divide by zero in
        // the lines below.
        if (gateDecimationFactor < 1) {
            throw new HALSettingsGeneratorDataInvalidException("Invalid decimation factor ("
                    + gateDecimationFactor + ")");
        }
        // Depth times frequency is truncated to whole samples and then divided by the factor,
        // rounding up. For example, 10.5 raw samples truncate to 10; with factor 4 that gives 10/4
        // = 2, plus 1 for the remainder 2, so 3.
        int sampleCount = (int) (gateDepth * samplingFrequency);
        int sampleWithDecimationCount = sampleCount / gateDecimationFactor;
        if ((sampleCount % gateDecimationFactor) != 0) {
            sampleWithDecimationCount++;
        }
        return sampleWithDecimationCount;
    }

}
