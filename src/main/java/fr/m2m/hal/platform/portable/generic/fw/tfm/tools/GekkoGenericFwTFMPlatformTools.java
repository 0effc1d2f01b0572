/*
 * Platform tools for the generic firmware TFM build, passing the emulation flag and channel limits
 * to the base class and overriding only the gate sample count.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.generic.AGenericPlatformTools;

public class GekkoGenericFwTFMPlatformTools extends AGenericPlatformTools {

    public GekkoGenericFwTFMPlatformTools(final boolean isEmu, final int countOfPAChannelMax,
            final int countOfPAChannelReceptionMax, final int countOfPAChannelEmissionMax) {
        super(isEmu, countOfPAChannelMax, countOfPAChannelReceptionMax, countOfPAChannelEmissionMax);
    }

    /**
     * Returns floor(gateDepth * samplingFrequency) divided by the decimation factor and rounded
     * up: 1000 samples with factor 3 give 333 plus one for the remainder, so 334. Factors below 1
     * are rejected before any division.
     */
    @Override
    public int computeGateSampleCount(final double samplingFrequency, final double gateDepth,
            final int gateDecimationFactor) {

        if (gateDecimationFactor < 1) {
            throw new HALSettingsGeneratorDataInvalidException("Invalid decimation factor (" + gateDecimationFactor + ")");
        }

        final int sampleCount = (int) (gateDepth * samplingFrequency);

        int sampleWithDecimationCount = sampleCount / gateDecimationFactor;

        if ((sampleCount % gateDecimationFactor) != 0) {
            sampleWithDecimationCount++;
        }

        return sampleWithDecimationCount;

    }
}
