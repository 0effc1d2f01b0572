/*
 * Fills the pulse-voltage and pulse-width registers of phased-array (PA) and conventional setters
 * from settings data. The public generic methods pass one setter object in both roles, or null for
 * the conventional role in the PA-only variants, and then hand off to private helpers. The voltage
 * helper first walks every salvo to gather one voltage per group of 16 PA channels and one shared
 * conventional voltage, throwing on any conflict. Only after that does it linearize each voltage
 * through the settings adjuster and write it as a rounded integer. Pulse width is written per
 * timeslot, with the timeslots of successive salvoes numbered one after another. The ATFM overload
 * instead copies a single transducer voltage to four PA groups, with no linearization.
 */
package fr.m2m.hal.platform.portable.gekko.fw;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.Set;

public class GekkoNormalFwGenericSettingsGeneratorTools {

    private GekkoNormalFwGenericSettingsGeneratorTools() {
        // This is a utility class that should never be instantiated.
    }

    /**
     * The type bound lets a single object serve as both the PA setter and the conventional setter,
     * so both kinds of voltage register can be written.
     */
    public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(T setter,
            IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
        initializePulseVoltage(data, setter, setter, settingsAjuster);
    }

    /**
     * The conventional setter passed on is null, so every salvo in the data must use a
     * phased-array transducer; otherwise the conventional write would go through that null setter.
     */
    public static <T extends IChunkDigitizationPASetter> void initializePulseVoltagePAOnly(T setter,
            IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
        initializePulseVoltage(data, setter, null, settingsAjuster);
    }

    /**
     * In ATFM there is only one emission transducer, so there is nothing to check for conflicts
     * and the adjuster's linearization is not applied.
     */
    public static <T extends IChunkDigitizationPASetter> void initializePulseVoltage(T setter,
            IFullSettingsDataATFM data) {

        final ITransducerEmission transducer = data.getTransducerEmission();
        final double pvPA = transducer.getPulseTension();

        // Gekko has various groups of channels, but in ATFM all channels will have the same voltage.
        // So the voltage parameters for PA of all groups is copied on each registers.
        for (int idxGrp = 0; idxGrp < 4; idxGrp++) {
            // The raw tension is rounded to the nearest integer, e.g. 99.6 becomes 100, and the
            // same value is written to groups 0 through 3.
            setter.set_staticParam_hv_pulse_voltage_pa(idxGrp, (int) Math.round(pvPA));
        }

    }

    /**
     * Works in two passes. The first pass validates and gathers voltages and writes nothing, so a
     * conflict throws before any register has been touched. The second pass linearizes and writes.
     * If getSalvoes() is null, no register is written at all.
     */
    private static void initializePulseVoltage(IFullSettingsDataGeneric data, IChunkDigitizationPASetter setterPA,
            IChunkDigitizationConvSetter setterConv, ISettingsAjuster settingsAjuster) {

        // One pulse voltage per group of 16 PA channels; -1 means the group is unused.
        final double[] pvPa = { -1, -1, -1, -1 };

        // Same -1 "unused" marker as the PA groups; it is replaced by the first conventional
        // transducer's tension.
        double pvConv = -1;

        // Need to iterate on each salvo to make sure that all transducer with a specific group share the same voltage.
        if (data.getSalvoes() != null) {
            for (ISalvoBase salvo : data.getSalvoes()) {
                final ITransducerEmission transducer = salvo.getTransducerEmission();

                if (transducer.isPhasedArray()) {
                    // Need to determine which group of channels is used.
                    int minChannelMapping = Integer.MAX_VALUE;
                    // If the active channel set is empty, the bounds stay at MAX_VALUE and
                    // MIN_VALUE. The group range computed below is then empty, so that transducer
                    // claims no group.
                    int maxChannelMapping = Integer.MIN_VALUE;

                    for (int chanel : transducer.getActiveChannels()) {
                        final int channelMapping = transducer.getChannelMapping(chanel);
                        if (channelMapping < minChannelMapping) {
                            minChannelMapping = channelMapping;
                        }
                        if (channelMapping > maxChannelMapping) {
                            maxChannelMapping = channelMapping;
                        }
                    }

                    // Every group from the lowest to the highest mapped channel is claimed, even a
                    // group with no active channel in it. For example, mappings 5 and 50 give
                    // groups 0 to 3, so all four are claimed. Mappings must stay in 0..63, because
                    // group 4 and above would fall outside the four-slot array.
                    final int grpBeg = minChannelMapping / 16;
                    final int grpEnd = maxChannelMapping / 16;

                    for (int idxGrp = grpBeg; idxGrp <= grpEnd; idxGrp++) {
                        // The first transducer to claim a group sets its voltage; every later
                        // claim must match it exactly.
                        if (pvPa[idxGrp] == -1) {
                            pvPa[idxGrp] = transducer.getPulseTension();
                        } else {
                            // Check if same pulse tension than previous, because PA uses a single register for all channels of the same group.
                            if (Double.compare(pvPa[idxGrp], transducer.getPulseTension()) != 0) {
                                throw new HALSettingsGeneratorDataInvalidException("PA Transducers with different pulse tension connected on the same channel group");
                            }
                        }
                    }

                } else {
                    // All conventional transducers must share the same voltage.
                    if (pvConv == -1) {
                        pvConv = transducer.getPulseTension();
                    } else {
                        if (Double.compare(pvConv, transducer.getPulseTension()) != 0) {
                            throw new HALSettingsGeneratorDataInvalidException("All UT Transducers must have the same pulse tension");
                        }
                    }
                }
            }
        }

        // Groups still at -1 are skipped, so their registers keep whatever value they had before.
        for (int idxGrp = 0; idxGrp < pvPa.length; idxGrp++) {
            if (pvPa[idxGrp] != -1) {
                // Linearization takes the group index, so the same requested voltage can give a
                // different register value in each group.
                double ht = settingsAjuster.linearizePaHT(idxGrp, pvPa[idxGrp]);
                setterPA.set_staticParam_hv_pulse_voltage_pa(idxGrp, (int) Math.round(ht));
            }
        }
        // Only one conventional register is written, at group 0, and only if at least one
        // conventional transducer was seen.
        if (pvConv != -1) {
            final int convGrpIdx = 0; // Single conventional channel group
            double pvConvLin = settingsAjuster.linearizeConvHT(convGrpIdx, pvConv);
            setterConv.set_staticParam_hv_pulse_voltage_conv(convGrpIdx, (int) Math.round(pvConvLin));
        }

    }

    /**
     * Same dual-role setter as the voltage entry point; both PA and conventional pulse widths can
     * be written.
     */
    public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(T setter,
            IFullSettingsDataGeneric data) {
        initializePulseWidth(data, setter, setter);
    }

    /**
     * The conventional setter passed on is null, so this is only valid when every salvo uses a
     * phased-array transducer.
     */
    public static <T extends IChunkDigitizationPASetter> void initializePulseWidthPAOnly(T setter,
            IFullSettingsDataGeneric data) {
        initializePulseWidth(data, setter, null);
    }

    /**
     * Unlike the voltage helper, this one does not check getSalvoes() for null, so the salvo list
     * must be present.
     */
    private static void initializePulseWidth(IFullSettingsDataGeneric data, IChunkDigitizationPASetter setterPA, IChunkDigitizationConvSetter setterConv) {
        // Global timeslot index of the current salvo's first timeslot. For example, with salvoes
        // of 3 and 2 timeslots, the first salvo writes slots 0 to 2 and the second writes slots 3
        // and 4.
        int timeslotIndexOffset = 0;
        for (ISalvoBase salvo : data.getSalvoes()) {
            final ITransducerEmission transducerEmission = salvo.getTransducerEmission();
            // For PA, one pulse-width register per timeslot covers all channels, so no channel
            // mapping is needed.
            if (transducerEmission.isPhasedArray()) {
                for (int timeslotIndex = 0; timeslotIndex < salvo.getTimeslotCount(); timeslotIndex++) {
                    setterPA.set_dynamicParam_pg_pulse_width_pa(timeslotIndex + timeslotIndexOffset,
                            transducerEmission.getPulseWidth());
                }
            } else {
                for (int timeslotIndex = 0; timeslotIndex < salvo.getTimeslotCount(); timeslotIndex++) {
                    // The conventional register is addressed per channel, using the first active
                    // channel the set's iterator returns. An empty set would throw
                    // NoSuchElementException here.
                    final int activeChannel = transducerEmission.getActiveChannels().iterator().next();
                    final int channelMapping = transducerEmission.getChannelMapping(activeChannel);
                    setterConv.set_dynamicParam_pg_pulse_width_conv(timeslotIndex + timeslotIndexOffset,
                            channelMapping,
                            transducerEmission.getPulseWidth());
                }
            }
            // Advances the offset by this salvo's full timeslot count, whether the transducer was
            // PA or conventional.
            timeslotIndexOffset += salvo.getTimeslotCount();
        }
    }
}
