/*
 * Computes sizes and timings for the standard firmware: a fixed frame header size, the byte size
 * of the per-shot data block, and zero for the FMC and software blocks. The per-shot size adds
 * emission and reception records, then walks salvoes, timeslots, gates and decimation factors,
 * adding a record for each enabled signal or peak plus optional saturation bits. Trigger
 * processing duration is estimated either from gate sample counts and fixed clock constants, or
 * from the salvo's PRF. Sample counts come from the tools object given to the parent constructor.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericAcquisitionInformationGenerator;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class GekkoGenericFwStandardAcquisitionInformationGenerator extends
                GekkoGenericFwGenericAcquisitionInformationGenerator
{

    // *****************************************************************
    // Static attributes
    // *****************************************************************
    private static final int FRAME_HEADER_SIZE = 76;

    // *****************************************************************
    // Constructor
    // *****************************************************************
    public GekkoGenericFwStandardAcquisitionInformationGenerator(
                                                                 IPlatformProperties platformProperties,
                                                                 IHALFirmwareProperties fwProperties,
                                                                 IPlatformTools tools)
    {
        super(platformProperties, fwProperties, tools);
    }

    /**
     * Every frame produced by this firmware is assumed to start with a 76-byte header.
     */
    @Override
    public int getFrameHeaderSize()
    {
        return FRAME_HEADER_SIZE;
    }

    /**
     * Get the data block size for a data structure of any size.
     * 
     * @param _data
     *            data structure filled with the settings
     * 
     * @return size in byte of the data block
     */
    @Override
    public int getShotBlockSize(IFullSettingsData _data)
    {
        // The cast throws ClassCastException for settings that are not the generic kind, so
        // callers must pass generic settings.
        IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) _data;

        int result = 0;

        // Stays true unless at least one gate has a signal enabled for some decimation factor or
        // has peak enabled; otherwise the whole block is reported as 0 bytes.
        boolean noData = true;
        // Emission
        /* id 0x00 */
        result += Byte.BYTES + Float.BYTES + Float.BYTES + Float.BYTES + Short.BYTES + Short.BYTES
                        + Float.BYTES;

        // Reception
        /* id 0x01 */
        result += Byte.BYTES;

        // Data
        if (data.getSalvoes() != null)
        {
            // Only plain ISalvo entries are sized, and any other salvo kind aborts with an
            // exception. Before this loop, emission counts 21 bytes (1+4+4+4+2+2+4) and reception
            // counts 1, for 22 fixed bytes.
            for (ISalvoBase salvoBase : data.getSalvoes())
            {
                if (salvoBase instanceof ISalvo)
                {
                    ISalvo salvo = (ISalvo) salvoBase;

                    // The reception sampling frequency drives both the gate sample counts and the
                    // saturation bit count below.
                    double samplingFrequency = salvo.getTransducerReception()
                                    .getSamplingFrequency();

                    // For each timeslot
                    //
                    for (int timeslotIdx : MathUtil.count(salvoBase.getTimeslotCount()))
                    {
                        /* id 0x02 */
                        result += Short.BYTES + Short.BYTES + Short.BYTES + Integer.BYTES + Integer.BYTES
                                  + Integer.BYTES + Short.BYTES + Short.BYTES + Short.BYTES;

                        // For the depth max of all gates
                        double depthMax = 0;

                        // Gates
                        for (IGate gate : salvo.getGates())
                        {
                            // Each timeslot has already added a 24-byte header
                            // (2+2+2+4+4+4+2+2+2). Every decimation factor with its signal enabled
                            // then adds its own record, so one gate can count several times.
                            for (int decimationFactor : gate.getDecimationFactors())
                            {
                                if (gate.isSignalEnabled(decimationFactor))
                                {
                                    noData = false;

                                    // Depth max for this factor
                                    if (gate.getLength(timeslotIdx) > depthMax)
                                    {
                                        // depthMax follows only signal-enabled gates, so a gate
                                        // that has only peak enabled never widens the saturation
                                        // array.
                                        depthMax = gate.getLength(timeslotIdx);
                                    }

                                    // Example: 100 samples add a 16-byte record header
                                    // (1+4+4+4+1+1+1) plus 200 sample bytes, 216 bytes in all.
                                    int sampleCount = getTools().computeGateSampleCount(
                                                    samplingFrequency,
                                                    gate.getLength(timeslotIdx),
                                                    decimationFactor);

                                    /* id 0x04 */
                                    result += Byte.BYTES
                                              + Float.BYTES
                                              + Float.BYTES
                                              + Float.BYTES
                                              + Byte.BYTES
                                              + Byte.BYTES
                                              + Byte.BYTES;

                                    /* id 0x05 */
                                    result += sampleCount * Short.BYTES;
                                }
                            }

                            // A peak adds one record per gate per timeslot, whatever its
                            // decimation factors: a 14-byte header (1+4+4+4+1) plus one 2-byte
                            // value, 16 bytes.
                            if (gate.isPeakEnabled())
                            {
                                noData = false;

                                // Each peak is coded on a short
                                int sampleCount = 1;

                                /* id 0x04 */
                                result += Byte.BYTES
                                          + Float.BYTES
                                          + Float.BYTES
                                          + Float.BYTES
                                          + Byte.BYTES;

                                /* id 0x05 */
                                result += sampleCount * Short.BYTES;
                            }
                        }

                        /* id 0x03 */
                        if (data.isSaturationDetectionEnabled())
                        {
                            // The product is truncated toward zero, so any fraction of a sample is
                            // dropped before the bit count.
                            int nbEch = (int) (depthMax * samplingFrequency);

                            // One bit per sample, rounded up to whole bytes.
                            int satBitArraySize = nbEch / 8;
                            satBitArraySize = nbEch % 8 == 0 ? satBitArraySize : satBitArraySize + 1;
                            // Rounded up again to an even byte count so that the array ends on a
                            // short boundary.
                            satBitArraySize = satBitArraySize % 2 == 0 ? satBitArraySize
                                            : satBitArraySize + 1; // Align to short

                            // Two ints follow the bit array. Example: nbEch 20 gives 2 bytes, then
                            // 3 from the remainder, then 4 for evenness, so 12 bytes. After this,
                            // every timeslot adds 2 more padding bytes.
                            result += satBitArraySize + Integer.BYTES + Integer.BYTES;
                        }

                        // Align on 2 bytes
                        result += Short.BYTES;
                    }
                }
                else if (salvoBase instanceof ISalvoTFM)
                {
                    // TFM salvoes are recognised but have no layout in this firmware, so sizing
                    // fails instead of returning a wrong size.
                    throw new HALSettingsGeneratorDataInvalidException("Unsupported type of salvo "
                                    + '"' + salvoBase.getClass() + '"');
                }
                else
                {
                    throw new HALSettingsGeneratorDataInvalidException("Unknown type of salvo "
                                    + '"' + salvoBase.getClass() + '"');
                }
            }
        }

        if (noData == true)
        {
            // The emission, reception and timeslot bytes counted above are discarded when no gate
            // produces data.
            return 0;
        }

        return result;
    }

    /**
     * Get the FMC data block size for a data structure of any size.
     * 
     * @param data
     *            data structure filled with the settings
     * 
     * @return size in byte of the FMC data block
     */
    @Override
    public int getFMCBlockSize(IFullSettingsData data)
    {
        // No FMC block is produced by this firmware, so its size is always 0.
        return 0;
    }

    /**
     * Get the softwares or additional data block size for a data structure of any size.
     * 
     * @param _data
     *            data structure filled with the settings
     * @return size in byte of the softwares or additional data block
     */
    @Override
    public int getSwBlockSize(IFullSettingsData _data)
    {
        // No software or additional data block is produced, so its size is always 0.
        return 0;
    }

    // *****************************************************************
    // Protected methods
    // *****************************************************************
    @Override
    protected double computeProcessTriggerDuration(IFullSettingsDataGeneric data, int salvoIdx)
    {
        /*
         * Standard board firmware implementation-----------------------------------
         * 
         * Digit trigger duration: Tdigit = gate_calculation_duration + digit_depth + digit_delay
         * + digit_average + data_transmission_duration + 5 * 10 us cosnt = digit_average_factor +
         * data_transmission_microinst_count
         * 
         * Signal trigger duration: Tsignal = gate_calculation_duration + signal_depth +
         * digit_delay + signal_average + data_transmission_duration + 5 * 10 us cosnt =
         * signal_average_factor + data_transmission_microinst_count + signal_downsampling_factor
         * signal_depth = TBD ...-----------------------------------
         */

        ISalvo salvo = (ISalvo) data.getSalvoes().get(salvoIdx);
        // Each timeslot's terms are summed, multiplied by the average step, and the total is
        // divided by 1000 on return. The cast above throws for a salvo that is not an ISalvo.
        double freqEch = salvo.getTransducerReception().getSamplingFrequency();
        boolean saturation = data.isSaturationDetectionEnabled();

        // Fixed constants of the formula: analogDelay is added once per timeslot, and periodClock
        // scales sample counts (once) and gate counts (squared).
        int analogDelay = 5500;
        int periodClock = 10;

        // Counts list entries, duplicates included, and is 0 when no C-scan list is set.
        int cscanCount = salvo.getGateIdUsedForCScan() != null ? salvo.getGateIdUsedForCScan().size() : 0;

        double totalDuration = 0;

        // For each timeslot
        //
        for (int timeslotIdx : MathUtil.count(salvo.getTimeslotCount()))
        {
            // Sampling depth scaled by 1000 serves as the worst-case digitisation delay.
            double digitDelay = salvo.getSamplingDepth() * 1000; // Theorical, worst case
            // The full sampling depth at decimation factor 1 gives the undecimated sample count.
            double digitDepth = getTools().computeGateSampleCount(freqEch,
                                                                  salvo.getSamplingDepth(),
                                                                  1);
            // The counters reset for each timeslot because gate lengths, and so sample counts, can
            // differ per timeslot.
            int signalGateCount = 0;
            int peakGateCount = 0;
            int gateIdx = 0;
            int totalSampleCount = 0;

            int cscanSampleCount = 0;

            // Count the gates and their samples
            //
            for (IGate gate : salvo.getGates())
            {
                for (int decimationFactor : gate.getDecimationFactors())
                {
                    if (gate.isSignalEnabled(decimationFactor))
                    {
                        // Like the block size, each enabled decimation factor counts as a separate
                        // signal gate.
                        signalGateCount++;
                        totalSampleCount += getTools().computeGateSampleCount(freqEch,
                                                                              gate.getLength(timeslotIdx),
                                                                              decimationFactor);
                    }
                }

                if (gate.isPeakEnabled())
                {
                    peakGateCount++;
                }

                if (salvo.getGateIdUsedForCScan() != null)
                {
                    for (int idUsed : salvo.getGateIdUsedForCScan())
                    {
                        // Matches against the gate's position in the salvo's gate list, which
                        // gateIdx tracks, so duplicate ids count more than once.
                        if (idUsed == gateIdx)
                        {
                            cscanSampleCount++;
                        }
                    }
                }

                // Incremented for every gate, including gates with nothing enabled, so positions
                // stay aligned with the list.
                gateIdx++;
            }

            // With saturation detection on, the digitDepth term doubles. Each signal or peak gate
            // adds 100 (10×10), each sample adds 10, each C-scan match adds 10 and each C-scan
            // list entry adds 100.
            totalDuration += (analogDelay
                              + digitDelay + digitDepth * periodClock * (saturation == true ? 2 : 1) + totalSampleCount
                              * periodClock + (signalGateCount + peakGateCount) * periodClock
                              * periodClock + cscanSampleCount * periodClock + cscanCount
                              * periodClock * periodClock)
                             * salvo.getTransducerReception().getAverageMode().getStep(); // TODO
                                                                                          // lissage
        }

        // The accumulated total is scaled down by 1000.
        return totalDuration / 1000;
    }

    @Override
    protected double computeProcessTriggerDurationFromPRF(IFullSettingsDataGeneric data, int salvoIdx)
    {
        // Estimates duration from the repetition rate instead of from gate contents. Example: PRF
        // 1000 gives a period of 0.001, and with 4 timeslots and average step 2 the result is
        // 0.008. A PRF of 0 yields infinity through double division.
        ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);

        // Convert from frequency to period
        double shotDuration = 1.0 / salvoBase.getPRF();

        return shotDuration * salvoBase.getTimeslotCount()
               * salvoBase.getTransducerReception().getAverageMode().getStep(); // TODO lissage
    }

    @Override
    protected double getPRFShotUT(ISalvoBase salvoBase)
    {
        // The inverted quantity is twice the sum of sampling delay, offset and depth, i.e. the
        // round trip over the whole sampled range.
        double prfTimeslot = 1
                             / ((salvoBase.getSamplingDelay() + salvoBase.getSamplingDelayOffset() + salvoBase.getSamplingDepth()) * 2);
        // Convert to microseconds
        prfTimeslot = prfTimeslot * 1e6;

        return prfTimeslot;
    }

}
