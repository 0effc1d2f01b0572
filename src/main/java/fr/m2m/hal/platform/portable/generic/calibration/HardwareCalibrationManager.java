/*
 * Builds, checks and queries five calibration objects for a portable platform: conversion gain in
 * legacy and current form, conversion HT, PA gain and PA HT. Subclasses supply the legacy
 * conversion gain, PA gain and PA HT objects, while initialize builds the other two from the group
 * counts and the calibration file root. It then initializes all five in a fixed order.
 * checkCalibration compares each channel's raw and linearized bounds against platform limits and
 * settings-generator limits, gathering every violation before throwing. The linearize and
 * configure methods delegate to the matching object, and the platform's legacy-gain flag picks
 * which gain path is active.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

import java.io.File;

/**
 * The Class HardwareCalibrationManager.
 */
public abstract class HardwareCalibrationManager implements IHardwareCalibrationManager
{


	/** The calibration conversion analogic gain legacy. */
	private IHardwareCalibrationChannel calibConvGainLegacy;

	/** The calibration conversion analogic gain. */
	private IHardwareCalibrationConv calibConvGain;

	/** The calibration conversion HT. */
	private IHardwareCalibrationChannel calibConvHT;

	/** The calibration PA Gain. */
	private IHardwareCalibrationPA calibPAGain;

	/** The calibration PA HT. */
	private IHardwareCalibrationChannel calibPAHT;

	/** The initialized. */
	private boolean initialized = false;

	/** The group conv HT count. */
	private final int groupConvHTCount;

	/** The group conv gain count. */
	private final int groupConvGainCount;

	/**
	 * Supplies the conversion and per-group PA voltage limits used by checkCalibration, and the
	 * legacy conversion-gain flag read by the gain methods and toString.
	 */
	private final IPlatformProperties platformProperties;

	/**
	 * Use to store and retrieved dynamic calibration.
	 */
	private final File calibrationFileRoot;

	/**
	 * Instantiates a new hardware calibration manager.
	 *
	 * @param groupConvHTCount    the group conv HT count
	 * @param groupConvGainCount  the group conv gain count
	 * @param calibrationFileRoot the root use to manage the file
	 * @param platformProperties  the platform properties
	 */
	public HardwareCalibrationManager(final int groupConvHTCount, final int groupConvGainCount,
			final File calibrationFileRoot, final IPlatformProperties platformProperties)
	{
		super();
		// The two counts and the file root are read only when initialize builds the conversion
		// gain and conversion HT objects, so a refresh rebuilds those objects from these same
		// values.
		this.groupConvHTCount = groupConvHTCount;
		this.groupConvGainCount = groupConvGainCount;
		this.calibrationFileRoot = calibrationFileRoot;
		this.platformProperties = platformProperties;
	}

	/**
	 * Creates the hardware calibration gain conv.
	 *
	 * @return the i hardware calibration channel
	 */
	abstract protected IHardwareCalibrationChannel createHardwareCalibrationGainConvLegacy();


	/**
	 * Creates the hardware calibration gain PA.
	 *
	 * @return the i hardware calibration PA
	 */
	abstract protected IHardwareCalibrationPA createHardwareCalibrationGainPA();

	/**
	 * Creates the hardware calibration HTPA.
	 *
	 * @return the i hardware calibration channel
	 */
	abstract protected IHardwareCalibrationChannel createHardwareCalibrationHTPA();



	/**
	 * Dereferences every calibration field and toString(SettingName, int) reads calibConvHT, so
	 * initialize must have succeeded first. Each failing check appends one line to the report
	 * instead of stopping, so a single call lists all violations.
	 */
	@Override
	public void checkCalibration(final ISettingsGeneratorPortable settingsGenerator)
	{
		final StringBuilder sbStatus = new StringBuilder();

		// ----------------------------
		// CONV HT CALIBRATION
		// ----------------------------
		// check the target value for linearisation versus Min and Max controller value
		for (int i = 0; i < this.calibConvHT.getChannelCount(); i++)
		{
			// The raw calibration range must cover the platform range. For example, with a
			// platform minimum of 10 V and a calibrated minimum of 12 V, requests between 10 and
			// 12 V would fall outside the table, so an error is reported.
			if (this.platformProperties.getConvPulseTensionMin() < this.calibConvHT.getMinValue(i))
			{
				sbStatus.append("[ERROR] Calibration HT Conv #" + i + " min value (" + this.calibConvHT.getMinValue(i)
						+ ") must be <= " + this.platformProperties.getConvPulseTensionMin() + "V\n");
			}
		}
		for (int i = 0; i < this.calibConvHT.getChannelCount(); i++)
		{
			if (this.platformProperties.getConvPulseTensionMax() > this.calibConvHT.getMaxValue(i))
			{
				sbStatus.append("[ERROR] Calibration HT Conv #" + i + " max value (" + this.calibConvHT.getMaxValue(i)
						+ ") must be >= " + this.platformProperties.getConvPulseTensionMax() + "V\n");
			}
		}

		// ALSO check linearise target value for min and max constraints
		for (int i = 0; i < this.calibConvHT.getChannelCount(); i++)
		{
			// The linearized endpoints must also land inside the platform range. The raw check
			// above only proves the table covers the range, not where it maps to.
			final double minLin = this.calibConvHT.linearizeValue(i, this.calibConvHT.getMinValue(i));
			if (minLin < this.platformProperties.getConvPulseTensionMin())
			{
				sbStatus.append("[ERROR] Calibration HT Conv #" + i + " min linearized value (" + minLin
						+ ") must be >= " + this.platformProperties.getConvPulseTensionMin() + "V\n");
			}
		}
		for (int i = 0; i < this.calibConvHT.getChannelCount(); i++)
		{
			final double maxLin = this.calibConvHT.linearizeValue(i, this.calibConvHT.getMaxValue(i));
			if (maxLin > this.platformProperties.getConvPulseTensionMax())
			{
				sbStatus.append("[ERROR] Calibration HT Conv #" + i + " max value (" + maxLin + ") must be <= "
						+ this.platformProperties.getConvPulseTensionMax() + "V\n");
			}
		}

		// If setting exists, keep check but with setting value. 
		if (settingsGenerator.settingExists(toString(SettingName.CONV_HT, 0)))
		{
			// Only the index-0 name is read. With several conversion channels that name is
			// "hv_pulse_voltage_conv1", and its limits are applied to every channel in the loops
			// below.
			final double settingConvHTMin = settingsGenerator.getSettingMinValue(toString(SettingName.CONV_HT, 0));
			final double settingConvHTMax = settingsGenerator.getSettingMaxValue(toString(SettingName.CONV_HT, 0));

			for (int i = 0; i < this.calibConvHT.getChannelCount(); i++)
			{
				final double minLin = this.calibConvHT.linearizeValue(i, this.calibConvHT.getMinValue(i));
				if (minLin < settingConvHTMin)
				{
					sbStatus.append("[ERROR] Calibration HT Conv #" + i + " min linearized value (" + minLin
							+ ") must be >= " + settingConvHTMin + "V\n");
				}
			}
			for (int i = 0; i < this.calibConvHT.getChannelCount(); i++)
			{
				final double maxLin = this.calibConvHT.linearizeValue(i, this.calibConvHT.getMaxValue(i));
				if (maxLin > settingConvHTMax)
				{
					sbStatus.append("[ERROR] Calibration HT Conv #" + i + " max linearized value (" + maxLin
							+ ") must be <= " + settingConvHTMax + "V\n");
				}
			}
		}

		// ----------------------------
		// PA HT CALIBRATION
		// ----------------------------
		// check the target value for linearisation versus Min and Max controller value
		for (int i = 0; i < this.calibPAHT.getChannelCount(); i++)
		{
			// PA limits are looked up per group using the channel index, so the platform
			// properties must answer for every index below calibPAHT's channel count.
			if (this.platformProperties.getPaPulseTensionMinPerGroup(i) < this.calibPAHT.getMinValue(i))
			{
				sbStatus.append("[ERROR] Calibration HT PA #" + i + " min value (" + this.calibPAHT.getMinValue(i)
						+ ") must be <= " + this.platformProperties.getPaPulseTensionMinPerGroup(i) + "V\n");
			}
		}
		for (int i = 0; i < this.calibPAHT.getChannelCount(); i++)
		{
			if (this.platformProperties.getPaPulseTensionMaxPerGroup(i) > this.calibPAHT.getMaxValue(i))
			{
				sbStatus.append("[ERROR] Calibration HT PA #" + i + " max value (" + this.calibPAHT.getMaxValue(i)
						+ ") must be >= " + this.platformProperties.getPaPulseTensionMaxPerGroup(i) + "V\n");
			}
		}

		// ALSO check linearise target value for min and max constraints
		for (int i = 0; i < this.calibPAHT.getChannelCount(); i++)
		{
			final double minLin = this.calibPAHT.linearizeValue(i, this.calibPAHT.getMinValue(i));
			if (minLin < this.platformProperties.getPaPulseTensionMinPerGroup(i))
			{
				// These two PA messages identify the channel by getChannelName. The other messages
				// use the numeric index.
				sbStatus.append("[ERROR] Calibration HT PA #" + this.calibPAHT.getChannelName(i) + " min linearized value ("
						+ minLin + ") must be >= " + this.platformProperties.getPaPulseTensionMinPerGroup(i) + "V\n");
			}
		}
		for (int i = 0; i < this.calibPAHT.getChannelCount(); i++)
		{
			final double maxLin = this.calibPAHT.linearizeValue(i, this.calibPAHT.getMaxValue(i));
			if (maxLin > this.platformProperties.getPaPulseTensionMaxPerGroup(i))
			{
				sbStatus.append("[ERROR] Calibration HT PA #" + this.calibPAHT.getChannelName(i) + " max value ("
						+ maxLin + ") must be <= " + this.platformProperties.getPaPulseTensionMaxPerGroup(i) + "V\n");
			}
		}

		// same test but with setting instead
		for (int i = 0; i < this.calibPAHT.getChannelCount(); i++)
		{
			// Unlike the conversion HT block, there is no settingExists guard here. A setting must
			// exist for each PA channel, and it is named one-based, so channel 0 reads
			// "hv_pulse_voltage_pa1".
			final double settingPaHTMin = settingsGenerator.getSettingMinValue(toString(SettingName.PA_HT, i));
			final double minLin = this.calibPAHT.linearizeValue(i, this.calibPAHT.getMinValue(i));
			if (minLin < settingPaHTMin)
			{
				sbStatus.append("[ERROR] Calibration HT PA #" + i + " min linearized value (" + minLin + ") must be >= " + settingPaHTMin + "V\n");
			}
		}
		for (int i = 0; i < this.calibPAHT.getChannelCount(); i++)
		{
			final double settingPaHTMax = settingsGenerator.getSettingMaxValue(toString(SettingName.PA_HT, i));
			final double maxLin = this.calibPAHT.linearizeValue(i, this.calibPAHT.getMaxValue(i));
			if (maxLin > settingPaHTMax)
			{
				sbStatus.append("[ERROR] Calibration HT PA #" + i + " max linearized value (" + maxLin + ") must be <= " + settingPaHTMax + "V\n");
			}
		}

		// ----------------------------
		// CONV GAIN CALIBRATION
		// ----------------------------
		final double gainMin = 0.0;
		// The gain range is fixed at 0 to 40 here, not taken from the platform properties. These
		// gain checks run on the legacy object whatever the legacy flag says.
		final double gainMax = 40.0;

		// check the target value for linearisation versus Min and Max controller value
		for (int i = 0; i < this.calibConvGainLegacy.getChannelCount(); i++)
		{
			if (gainMin < this.calibConvGainLegacy.getMinValue(i))
			{
				sbStatus.append("[ERROR] Calibration Gain Conv #" + i + " min value (" + this.calibConvGainLegacy.getMinValue(i)
						+ ") must be <= " + gainMin + "V\n");
			}
		}
		for (int i = 0; i < this.calibConvGainLegacy.getChannelCount(); i++)
		{
			if (gainMax > this.calibConvGainLegacy.getMaxValue(i))
			{
				sbStatus.append("[ERROR] Calibration Gain Conv #" + i + " max value (" + this.calibConvGainLegacy.getMaxValue(i)
						+ ") must be >= " + gainMax + "V\n");
			}
		}

		// Check linearised value against setting
		final double settingConvGainMin = settingsGenerator.getSettingMinValue(toString(SettingName.GAIN_ANA, 0));
		final double settingConvGainMax = settingsGenerator.getSettingMaxValue(toString(SettingName.GAIN_ANA, 0));

		// GAIN_ANA ignores the index, so both bounds come from the single "daca_offset" setting
		// and are compared with every legacy channel.
		for (int i = 0; i < this.calibConvGainLegacy.getChannelCount(); i++)
		{
			final double minLin = this.calibConvGainLegacy.linearizeValue(i, this.calibConvGainLegacy.getMinValue(i));
			if (minLin < settingConvGainMin)
			{
				sbStatus.append(
						"[ERROR] Calibration Gain Conv #" + i + " min linearized value (" + minLin
								+ ") must be >= " + settingConvGainMin + "V\n");
			}
		}
		for (int i = 0; i < this.calibConvGainLegacy.getChannelCount(); i++)
		{
			final double maxLin = this.calibConvGainLegacy.linearizeValue(i, this.calibConvGainLegacy.getMaxValue(i));
			if (maxLin > settingConvGainMax)
			{
				sbStatus.append(
						"[ERROR] Calibration Gain Conv #" + i + " max linearized value (" + maxLin
								+ ") must be <= " + settingConvGainMax + "V\n");
			}
		}

		final String res = sbStatus.toString();
		// An empty report means every check passed. Otherwise the whole report is logged and then
		// carried in the exception, so callers see all violations together.
		if (!res.isEmpty())
		{

			LogSettings.printLn("\n" + res);

			throw new HALInternalException(res);
		}
	}

	/**
	 * Initialize the different calibration tools.
	 */
	@Override
	public boolean initialize()
	{
		// Create the calibration
		if (this.calibConvGainLegacy == null)
		{
			// Only missing objects are created. After a failed call, a second initialize reuses
			// the objects already built and calls initialize on each of them again.
			this.calibConvGainLegacy = createHardwareCalibrationGainConvLegacy();
		}
		if (this.calibConvGain == null)
		{
			this.calibConvGain = new HardwareCalibrationGainConv(this.groupConvGainCount, this.calibrationFileRoot);
		}

		if (this.calibConvHT == null)
		{
			this.calibConvHT = new HardwareCalibrationHTConv(this.groupConvHTCount, this.calibrationFileRoot);
		}
		if (this.calibPAGain == null)
		{
			this.calibPAGain = createHardwareCalibrationGainPA();
		}
		if (this.calibPAHT == null)
		{
			this.calibPAHT = createHardwareCalibrationHTPA();
		}

		// Initialize it.
		if (this.calibConvGainLegacy.initialize() == false)
		{
			// Stops at the first failure, so the objects after it are not initialized and the
			// initialized flag stays false.
			return false;
		}
		if (this.calibConvGain.initialize() == false)
		{
			return false;
		}
		if (this.calibConvHT.initialize() == false)
		{
			return false;
		}
		if (this.calibPAGain.initialize() == false)
		{
			return false;
		}
		if (this.calibPAHT.initialize() == false)
		{
			return false;
		}
		// Set only after all five objects initialize successfully, which is what
		// hasBeenInitialized reports.
		this.initialized = true;
		return true;
	}

	@Override
	public boolean refresh()
	{
		// Clearing every field forces initialize to rebuild all five objects through the subclass
		// factories and constructors. Any calibration data changed under the file root is then
		// reloaded, and the result of that initialize is returned.
		this.initialized = false;
		this.calibConvGainLegacy = null;
		this.calibConvGain = null;
		this.calibConvHT = null;
		this.calibPAGain = null;
		this.calibPAHT = null;
		return initialize();
	}

	@Override
	public boolean hasBeenInitialized()
	{
		return this.initialized;
	}

	@Override
	public double linearizeConvAnalogicGain(final int channelIdx, final double analogicGain)
	{
		// With the legacy flag off, the gain is returned unchanged (20.0 in, 20.0 out). Gain
		// correction is then left to the conversion setter in configureLinearizationSettings.
		if (this.platformProperties.enableGainConvCalibrationLegacy() == false)
		{
			return analogicGain;
		}
		final double anaLin = this.calibConvGainLegacy.linearizeValue(channelIdx, analogicGain);
		LogSettings.printLn("Conv ga=" + analogicGain + " lin=" + anaLin);
		return anaLin;
	}

	/**
	 * The channel index is passed straight to the calibration object. Index checking and the
	 * mapping itself happen there, and every call logs the input and result.
	 */
	@Override
	public double linearizeConvHT(final int channelIdx, final double voltage)
	{
		// Fetch the linearize value
		final double htLin = this.calibConvHT.linearizeValue(channelIdx, voltage);
		LogSettings.printLn("Conv ht=" + voltage + " lin=" + htLin);
		return htLin;
	}

	@Override
	public double linearizePaHT(final int channelIdx, final double voltage)
	{
		// Fetch the linearize value
		final double htLin = this.calibPAHT.linearizeValue(channelIdx, voltage);
		// Same delegation as the conversion HT method, but the log line names the PA channel by
		// getChannelName.
		LogSettings.printLn("PA ht" + this.calibPAHT.getChannelName(channelIdx) + " =" + voltage + " lin=" + htLin);
		return htLin;
	}

	@Override
	public void configureLinearizationSettings(final IChunkCalibrationPASetter setter)
	{
		// PA gain linearization settings are always written, with no flag involved.
		this.calibPAGain.configureLinearizationSettings(setter);
	}

	@Override
	public void configureLinearizationSettings(final IChunkCalibrationConvSetter setter)
	{
		// The setter is filled only when the legacy flag is off, the inverse of
		// linearizeConvAnalogicGain. This way exactly one of the two gain-correction paths is
		// active at a time.
		if (this.platformProperties.enableGainConvCalibrationLegacy() == false)
		{
			this.calibConvGain.configureLinearizationSettings(setter);
		}
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("-------------------------------------------------------------\n");
		sb.append("|             Hardware calibration tables                   |\n");
		sb.append("-------------------------------------------------------------\n");
		sb.append("Calibration conv gain legacy (db2db):");
		// Requires initialize, since each calibration object is printed. The legacy table is
		// printed even when the flag marks it disabled.
		sb.append(this.platformProperties.enableGainConvCalibrationLegacy() ? "[ENABLE]\n" : "[DISABLED]\n");
		sb.append(this.calibConvGainLegacy.toString());
		sb.append("\n");
		sb.append(this.calibConvGain.toString());
		sb.append("\n");
		sb.append(this.calibConvHT.toString());
		sb.append("\n");
		sb.append(this.calibPAGain.toString());
		sb.append("\n");
		sb.append(this.calibPAHT.toString());
		sb.append("\n");
		sb.append("-------------------------------------------------------------\n");
		sb.append("-------------------------------------------------------------\n");

		return sb.toString();
	}

	/**
	 * The Enum SettingName.
	 */
	protected enum SettingName
	{

		/** The gain ana. */
		GAIN_ANA,

		/** The pa ht. */
		PA_HT,

		/** The conv ht. */
		CONV_HT
	}

	/**
	 * To string.
	 *
	 * @param settingName the setting name
	 * @param iteration   the iteration
	 * @return the string
	 */
	protected String toString(final SettingName settingName, final int iteration)
	{
		// Maps a setting kind to the name the settings generator expects. The iteration is
		// zero-based and the names are one-based, so PA_HT with iteration 0 gives
		// "hv_pulse_voltage_pa1".
		switch (settingName)
		{
			case GAIN_ANA:
				return "daca_offset";
			case PA_HT:
				return "hv_pulse_voltage_pa" + (iteration + 1);
			case CONV_HT:
				// Little special case for the conv, in case there is only one element, we don't use a number suffix
				if (this.calibConvHT.getChannelCount() > 1)
				{
					// With two conversion channels, iteration 1 gives "hv_pulse_voltage_conv2".
					// With a single channel, the name has no suffix whatever the iteration, and
					// this branch reads calibConvHT, so initialize must have run.
					return "hv_pulse_voltage_conv" + (iteration + 1);
				}
				else
				{
					return "hv_pulse_voltage_conv";
				}
			default:
				// Reached only by a constant with no case above. The three current constants all
				// return earlier.
				throw new HALUnsupportedOperationException();
		}
	}
}
