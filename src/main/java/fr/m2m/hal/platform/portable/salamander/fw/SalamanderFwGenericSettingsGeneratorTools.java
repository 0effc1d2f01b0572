/*
 * Fills the pulse-voltage and pulse-width parameters of the firmware settings chunks for the
 * Salamander unit. The generic path scans every salvo, checks that all phased-array transducers
 * share one pulse tension and all conventional ones share another, then linearizes each through
 * the settings adjuster before writing rounded integers. An ATFM overload writes the phased-array
 * voltage directly, without linearization. Pulse-width setup is delegated unchanged to the Gekko
 * helpers.
 */
package fr.m2m.hal.platform.portable.salamander.fw;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class SalamanderFwGenericSettingsGeneratorTools {

    private SalamanderFwGenericSettingsGeneratorTools() {
    }

    /**
     * The intersection bound lets one setter object serve as both the phased-array and the
     * conventional target.
     */
    public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(final T setter, final IFullSettingsDataGeneric data, final ISettingsAjuster settingsAjuster) {
        initializePulseVoltage(data, setter, setter, settingsAjuster);
    }

    public static <T extends IChunkDigitizationPASetter> void initializePulseVoltagePAOnly(final T setter, final IFullSettingsDataGeneric data, final ISettingsAjuster settingsAjuster) {
        // No conventional setter is given, so only phased-array voltages are meant to be set on
        // this path.
        initializePulseVoltage(data, setter, null,  settingsAjuster);
    }

    public static <T extends IChunkDigitizationPASetter> void initializePulseVoltagePAOnly(final T setter, final IFullSettingsDataATFM data) {
        final ITransducerEmission transducer = data.getTransducerEmission();
        final double pvPa = transducer.getPulseTension();

        // The tension is split evenly between the two rails, indexes 0 and 1. For example 101
        // gives 50.5, which Math.round turns into 51 on each rail.
        setter.set_staticParam_hv_pulse_voltage_pa(0, (int) Math.round(pvPa / 2));
        setter.set_staticParam_hv_pulse_voltage_pa(1, (int) Math.round(pvPa / 2));
    }

    private static void initializePulseVoltage(final IFullSettingsDataGeneric data, final IChunkDigitizationPASetter setterPA, final IChunkDigitizationConvSetter setterConv, final ISettingsAjuster settingsAjuster) {
        // The value -1 marks that no transducer of that kind has been seen yet; the first one
        // found fixes the reference tension.
        double pvPa = -1;
        double pvConv = -1;

        // With no salvo list, both values stay -1 and nothing is written.
        if (data.getSalvoes() != null) {
            for (final ISalvoBase salvo : data.getSalvoes()) {
                final ITransducerEmission transducer = salvo.getTransducerEmission();
                if (transducer.isPhasedArray()) {
                    if (pvPa == -1) {
                        pvPa = transducer.getPulseTension();
                    } else {
                        // Double.compare gives an exact comparison, so 100.0 against 100.0001
                        // already counts as a mismatch and aborts generation.
                        if (Double.compare(pvPa, transducer.getPulseTension()) != 0) {
                            throw new HALSettingsGeneratorDataInvalidException("PA Transducers can not have different pulse tension");
                        }
                    }
                } else {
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

        if (pvPa != -1) {
            // Half the tension goes to each rail, and each half is linearized with its own rail
            // index before rounding.
            final double htPositive = settingsAjuster.linearizePaHT(0, pvPa / 2);
            final double htNegative = settingsAjuster.linearizePaHT(1, pvPa / 2);
            setterPA.set_staticParam_hv_pulse_voltage_pa(0, (int) Math.round(htPositive));
            setterPA.set_staticParam_hv_pulse_voltage_pa(1, (int) Math.round(htNegative));
        }

        if (pvConv != -1) {
            // All conventional transducers go to group 0, the single HT conversion group.
            final int convGrpIdx = 0;
            final double pvConvLin = settingsAjuster.linearizeConvHT(convGrpIdx, pvConv);
            setterConv.set_staticParam_hv_pulse_voltage_conv(convGrpIdx, (int) Math.round(pvConvLin));
        }
    }

    /**
     * Pulse width has no Salamander-specific rule, so the Gekko logic is reused.
     */
    public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(final T setter, final IFullSettingsDataGeneric data) {
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseWidth(setter, data);
    }

    public static <T extends IChunkDigitizationPASetter> void initializePulseWidthPAOnly(final T setter, final IFullSettingsDataGeneric data) {
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseWidthPAOnly(setter, data);
    }

}
