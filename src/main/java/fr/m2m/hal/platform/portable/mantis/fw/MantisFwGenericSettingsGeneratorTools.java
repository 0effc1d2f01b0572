/*
 * Turns transducer pulse tensions from settings data into firmware high-voltage parameters, and
 * forwards pulse width setup to the Gekko helpers. The shared private method scans every salvo and
 * requires one common tension for each kind, phased array or conventional. It linearizes that
 * tension through the settings adjuster, rounds it and writes it through the matching setter. The
 * PA-only entry points serve setters that have no conventional parameters.
 */
package fr.m2m.hal.platform.portable.mantis.fw;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class MantisFwGenericSettingsGeneratorTools {

	private MantisFwGenericSettingsGeneratorTools() {}
	
	public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(T setter, IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster)
	{
		initializePulseVoltage(data, setter, setter, settingsAjuster);
	}

	public static <T extends IChunkDigitizationPASetter> void initializePulseVoltagePAOnly(T setter, IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster)
	{
		// The conventional setter is null here, and the shared method dereferences it once a
		// conventional salvo appears, so this path expects data with phased-array salvoes only.
		initializePulseVoltage(data, setter, null, settingsAjuster);
	}

	private static void initializePulseVoltage(IFullSettingsDataGeneric data, IChunkDigitizationPASetter setterPA, IChunkDigitizationConvSetter setterConv, ISettingsAjuster settingsAjuster)
	{
		// Configure default pulse voltage
		double pvPa = -1;
		// -1 means no salvo of that kind has been seen yet. The first salvo fixes the value and
		// later ones must match by Double.compare, so tensions of 100 then 100 pass but 100 then
		// 90 throw.
		double pvConv = -1;
		if (data.getSalvoes() != null) {
			for (ISalvoBase salvo : data.getSalvoes()) {
				ITransducerEmission transducer = salvo.getTransducerEmission();
				if (transducer.isPhasedArray()) {
					if (pvPa == -1)
						pvPa = transducer.getPulseTension();
					else if (Double.compare(pvPa, transducer.getPulseTension()) != 0)
						throw new HALSettingsGeneratorDataInvalidException("PA Transducers can not have different pulse tension");
				} else {
					if (pvConv == -1)
						pvConv = transducer.getPulseTension();
					else if (Double.compare(pvConv, transducer.getPulseTension()) != 0)
						throw new HALSettingsGeneratorDataInvalidException("All UT Transducers must have the same pulse tension");
				}
			}
		}
		if (pvPa !=   -1) {
			// Linearize PA HT - 2 groups
			double htPositive = settingsAjuster.linearizePaHT(0, pvPa);
			double htNegative = settingsAjuster.linearizePaHT(1, pvPa);
			setterPA.set_staticParam_hv_pulse_voltage_pa(0, (int) Math.round(htPositive));
			setterPA.set_staticParam_hv_pulse_voltage_pa(1, (int) Math.round(htNegative));
		}
		if (pvConv != -1) {
			int convGrpIdx = 0;

			// Linearize Conv HT - 1 groups
			double pvConvLin = settingsAjuster.linearizeConvHT(convGrpIdx, pvConv);
			setterConv.set_staticParam_hv_pulse_voltage_conv(convGrpIdx, (int) Math.round(pvConvLin));
		}
	}

	public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(T setter, IFullSettingsDataGeneric data)
	{
		GekkoNormalFwGenericSettingsGeneratorTools.initializePulseWidth(setter, data);
	}

	public static <T extends IChunkDigitizationPASetter> void initializePulseWidthPAOnly(T setter, IFullSettingsDataGeneric data)
	{
		GekkoNormalFwGenericSettingsGeneratorTools.initializePulseWidthPAOnly(setter, data);
	}
}
