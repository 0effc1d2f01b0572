/*
 * Turns full and partial acquisition settings into a firmware parameter buffer and a
 * time-of-flight (TOF) table, then hands both to a data provider. A full configure wraps
 * boost-enabled salvoes in an emission decimator and writes the generic settings through the
 * parent. It then flattens every salvo's timeslots into one global timeslot index range and writes
 * per-timeslot emission, reception, gain, FMC gate and TFM image parameters. Meanwhile each
 * salvo's converted TOF table is copied into a shared direct buffer. Most partial updates look up
 * one salvo in the current settings, recompute its global timeslot range and rewrite only the
 * affected fields. updateSettings sends both buffers, and exportSettings writes each salvo's TOF
 * slice to files; both use the TOF buffer left by the last full configure.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tfm.settings.decimation.FullSettingsDataGenericSalvoAgregator;
import fr.m2m.hal.fw.tfm.settings.decimation.SalvoTFMEmissionDecimator;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.ITFMAreaPropertiesInternal;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.base.FIROff;
import fr.m2m.hal.settings.data.implementations.base.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.base.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsuleur de la Fw TFMProc Gekko.<br>
 * 
 */
public abstract class GekkoGenericFwTFMSettingsGenerator<SettingsBufferWriter extends IGenericFwTFMSettingsBufferWriter> extends GekkoGenericFwGenericSettingsGenerator<SettingsBufferWriter, IGekkoFwTFMProperties> 
{
	/**
	 * Supplies the PA linearization settings and the pulse voltage adjustment, both during full
	 * configuration and during transducer emission partial updates.
	 */
	private final ISettingsAjuster settingsAjuster;
	/**
	 * Receives the settings buffer and the TOF buffer in updateSettings.
	 */
	private final IDataProvider dataProvider;
	/**
	 * Converts sampling frequency and depth into sample counts for the digitizer depth and the FMC
	 * gate width.
	 */
	protected final IPlatformTools tools;
	/**
	 * Converts TOF tables to firmware layout, computes TFM digital gains and exports TOF tables.
	 */
	private final IFwTFMTools fwTools;

	/**
	 * Direct buffer reallocated on every full configure with one fixed-size block per salvo; it
	 * stays null until then. Its position is shared state that configureInternal and both export
	 * helpers move before writing or slicing.
	 */
	private ByteBuffer tfmTOF = null; // Last setup TFM TOF
	
	/**
	 * Keeps the adjuster, tools and data provider for later configure and partial calls;
	 * everything else goes to the parent generator.
	 */
	public GekkoGenericFwTFMSettingsGenerator(
			final IPlatformProperties platformProperties, 
			IGekkoFwTFMProperties fwProperties, 
			final ISettingsAjuster settingsAjuster,
			final IPlatformTools tools,
			final IFwTFMTools fwTools,
			final IDataProvider dataProvider,
			final IAcquisitionInformationGenerator acquisitionInformationGenerator,
			final SettingsBufferWriter settingsBufferWriter)
	{
		// The parent receives the acquisition information generator, the buffer writer and both
		// property sets.
		super(acquisitionInformationGenerator, settingsBufferWriter, fwProperties, platformProperties);
		this.settingsAjuster = settingsAjuster;
		this.dataProvider = dataProvider;
		this.tools = tools;
		this.fwTools = fwTools; 
	}
	
	/**
	 * @return Les outils associes au Fw.
	 */
	protected IFwTFMTools getFwTFMTools() 
	{
		// Subclasses reach the TFM tools through this accessor rather than the private field.
		return fwTools;
	}
	
	/**
	 * Stamps the settings id into the buffer before sending it, so the data provider always
	 * receives the id given here.
	 */
	@Override
	public void updateSettings(final short currentSettingsMajorId, final short currentSettingsMinorId)
	{
		// Must precede the send below, otherwise the previous id would be transmitted.
		getSetter().set_staticParam_settings_id(currentSettingsMajorId, currentSettingsMinorId);
		// Sends the whole settings buffer from 0 to its capacity, plus the whole TOF buffer; with
		// no full configure yet, the TOF length is passed as 0.
		this.dataProvider.updateSettings(
				getSetter().getBuff(),
				0,
				getSetter().getBuff().capacity(),
				tfmTOF, 0, tfmTOF != null?tfmTOF.capacity():0);
	}
	
	/**
	 * Builds acquisition information from the same decimator-wrapped view that configure uses, so
	 * boost-enabled salvoes are reported with their decimated emission.
	 */
	@Override
	public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) 
	{
		// The cast throws ClassCastException for settings that are not the generic kind.
		IFullSettingsDataGeneric fullDataGeneric = (IFullSettingsDataGeneric)fullSettingsGeneratorData; 
		
		return getAcquisitionInformationGenerator().getAcquisitionInformation(createSettingsWithEmissionDecimator(fullDataGeneric));
	}
	
	/**
	 * Uses the settings held by the parent as current.
	 */
	@Override
	public IAcquisitionInformationEx getAcquisitionInformation() 
	{
		return getAcquisitionInformation(getCurrentSettings());
	}

	/**
	 * Create a full settings data agregator, embed it with emission decimator.<br>
	 * 
	 * @param fullData 
	 * 			Full settings data.
	 * @return 
	 * 			New full settings data.
	 */
	public static IFullSettingsDataGeneric createSettingsWithEmissionDecimator(IFullSettingsDataGeneric fullData)
	{
		// Every salvo is cast to ISalvoTFM, so a non-TFM salvo throws ClassCastException. A new
		// aggregator is returned even when no salvo has boost, and an empty salvo list gives an
		// empty aggregator over the same data.
		IFullSettingsDataGeneric data = fullData;
		
		// Add a Salvo decimator in case of Boost is enabled.
		List<ISalvoBase> salvoes = new ArrayList<>();
		// Keeps salvo order, so salvo indices in the wrapped data match those of the source.
		for(ISalvoBase aSalvo : data.getSalvoes())
		{
			ISalvoTFM salvoTFM = (ISalvoTFM) aSalvo;
			// With boost on, the salvo is wrapped with a factor of 4; otherwise the original
			// object is kept unchanged.
			if(salvoTFM.isBoostEnabled() == true)
			{
				// Update emission for salvo with Boost enabled.
				salvoes.add(new SalvoTFMEmissionDecimator(salvoTFM, 4));
			}
			else
			{
				salvoes.add(salvoTFM);
			}
		}
		
		// The aggregator presents the source data with the rebuilt salvo list in place of the
		// original one.
		data = new FullSettingsDataGenericSalvoAgregator(data, salvoes);
		
		return data;
	}
	
	/**
	 * Final, so every full configure goes through the decimator wrapping before configureInternal;
	 * subclasses customize configureInternal instead.
	 */
	@Override
	public final void configure(IFullSettingsData _fullData) 
	{
		// Fails with ClassCastException for non-generic settings.
		IFullSettingsDataGeneric fullData = (IFullSettingsDataGeneric)_fullData;
		
		// Replacing the local means the parent and every later step see the decimated emission.
		fullData = createSettingsWithEmissionDecimator(fullData);

		// Receives the wrapped data.
		configureInternal(fullData);
	}
	
	/**
	 * @return Offset de depart des TOF dans le bloc TOF du Fw.
	 */
	protected int getBlockTOFOffset()
	{
		// Offset added to every firmware TOF offset written per timeslot; the local buffer index
		// subtracts it again, so the buffer itself always starts at 0.
		return 0;
	}
	
	/**
	 * Permet de configurer le Fw d'un encodeur.<br>
	 * 
	 * @param fullData
	 * 			Les parametres d'acquisition.
	 * @throws HALInternalException
	 * 			Si la configuration n'est pas valide.
	 */
	protected void configureInternal(IFullSettingsDataGeneric fullData)
	{
		// First add generic configuration.
		super.configure(fullData);

		// From here on, data is the decimator-wrapped settings received from configure.
		final IFullSettingsDataGeneric data = fullData;
		
		// With no salvo, configure is called again on a copy that holds one placeholder salvo.
		// That recursion wraps it and runs this method with a non-empty list, so the header fields
		// still get written. The return skips the rest for the empty data.
		if(data.getSalvoes().isEmpty() == true)
		{
			this.configure(createSettingsHeaderOnly(data)); // Configure settings header only (in case of no salvo is present)
			return;
		}
		
		// Sum of timeslots over all salvoes; for example salvoes of 3 and 5 timeslots give 8
		// settings timeslots, indexed 0 to 7.
		int totalTimeslotCount = SettingsGeneratorDataTools.totalTimeslotCount(data);

		// Configuration generale.
		getSetter().initializeWithDefaultValues(totalTimeslotCount);
		
		// The frame version comes from the firmware properties, not from the settings data.
		getSetter().set_staticParam_frame_version((short) getProperties().getFrameVersion());
		
		// Block info is rewritten here and again after each data stream partial update.
		initializeBlockInfo(data);

		// Parametre 
		getSetter().set_staticParam_sq_time_slot_number(totalTimeslotCount);

		// Initialise les informations contextuelles.
		GekkoGenericFwStandardSettingsGenerator.initializeTrigger(getSetter(), data.getTrigger());	
		
		// Initialise le codeur.
		GekkoGenericFwStandardSettingsGenerator.initializeCoder(getSetter(), data.getCoder());
		
		// Initialise les proprietes du simulateur de codeur.
		if(data.getCoderSimu() != null)
		{
			// Skipped when no coder simulator is given, leaving the value set by the default
			// initialization.
			GekkoGenericFwStandardSettingsGenerator.initializeCoderSimu(getSetter(), data.getCoderSimu());
		}

		// Configure la linearisation PA.
		this.settingsAjuster.configureLinearizationPASettings(getSetter());

		// Initialise la tension des pulses.
		initializePulseVoltage(getSetter(), data, this.settingsAjuster);
		
		// Initialise la calibration des transducteurs.
		initializeTransducerCalibration(getSetter(), data.getTransducerCalibrations());
		
		// Analyse des salvos.
		boolean enableIIR = data.getSalvoes().size() > 0 ? data.getSalvoes().get(0).isIirFilterEnabled() : true;
		// The IIR flag is one static parameter for all timeslots, so every salvo must match the
		// first one; any difference throws before the flag is written.
		for(int salvoIdx = 0; salvoIdx < data.getSalvoes().size(); salvoIdx++)
		{
			if(enableIIR != data.getSalvoes().get(salvoIdx).isIirFilterEnabled())
			{
				throw new HALInvalidValueException("IIR Enabled must be uniq for all salvoes !");
			}
		}
		// The list is non-empty at this point, so this is the first salvo's flag.
		getSetter().set_staticParam_iir_e(enableIIR);
		
		// Running global index of the first timeslot of the current salvo.
		int offsetTimeslot = 0;
		// The salvo count is written both as the active salvo count and as the TFM image count,
		// one image per salvo.
		getSetter().set_staticParam_rafales_actives_qty(data.getSalvoes().size());
		getSetter().set_staticParam_tfm_img_qty(data.getSalvoes().size());

		// Firmware-side offset of the current salvo's emission TOF table; it starts at the block
		// offset and grows by one per-salvo block.
		int offsetTofE = getBlockTOFOffset();
		int offsetTofR = 0;
		// Running total of timeslots up to and including the current salvo.
		int salvoLastTimeslot = 0;
		
		// Bytes per salvo: TOF count × 2 × channel count × 2. For example 1000 TOFs and 64
		// channels give 256000 bytes, with room for separate emission and reception tables.
		int fwTFMTofSizePerSalvo = getProperties().getTFMTofFwCountMax()*2*getPlatormProperties().getCountOfPAChannelMax() * 2;
		// Reallocated at each full configure: 2 salvoes of 256000 bytes give a 512000-byte direct
		// buffer.
		tfmTOF = ByteBuffer.allocateDirect(fwTFMTofSizePerSalvo*data.getSalvoes().size());
		for(int salvoIdx = 0; salvoIdx < data.getSalvoes().size(); salvoIdx++)
		{
			ISalvoTFM aSalvo = (ISalvoTFM) data.getSalvoes().get(salvoIdx);
			
			// The pulse width feeds both the pipe delay and the PA pulse width of every timeslot
			// of this salvo.
			double pulseWidth = aSalvo.getTransducerEmission().getPulseWidth();
			// Reception sampling frequency, used for the sample count, the delays and the FMC gate
			// width.
			double samplingFrequency = aSalvo.getTransducerReception().getSamplingFrequency();
			// Only phased-array reception is accepted.
			if(aSalvo.getTransducerReception().isPhasedArray() == true)
			{
				// A static parameter, so each salvo overwrites it and the last salvo's frequency
				// is what remains.
				getSetter().set_staticParam_gl_sampling_pa(samplingFrequency);
			}
			else
			{
				// Raised before any timeslot of this salvo is written.
				throw new HALSettingsGeneratorDataInvalidException("Conventional transducer not supported !");
			}
			
			// Gains cover the salvo's inclusive global range; for salvoes of 3 and 5 timeslots the
			// second one uses 3 to 7.
			initializeGain(aSalvo,offsetTimeslot,offsetTimeslot + aSalvo.getTimeslotCount()-1);

			// First pass over the salvo's timeslots: digitizer, PRF, delays and channel
			// activation.
			for(int timeslotIdx = 0; timeslotIdx < aSalvo.getTimeslotCount(); timeslotIdx++)
			{
				// Looked up by the local index, while settings are written at the global index
				// below.
				ITimeslotTFM timeslot = aSalvo.getTimeslot(timeslotIdx);

				// Local index shifted by the timeslots of earlier salvoes.
				int timeslotSettingsIdx = offsetTimeslot + timeslotIdx;

				// The same count is recomputed for each timeslot since it depends only on salvo
				// values.
				int samplingDepth = tools.computeDigitSampleCount(samplingFrequency, aSalvo.getSamplingDepth());
				getSetter().set_dynamicParam_sq_digit_depth(timeslotSettingsIdx, samplingDepth);

				// Every timeslot of the salvo shares the salvo PRF; the PRF partial update
				// rewrites this same field.
				getSetter().set_dynamicParam_sq_prf_value(timeslotSettingsIdx, aSalvo.getPRF());

				if(aSalvo.getTransducerEmission().isPhasedArray() == true)
				{
					// The delay combines the firmware latency and a pulse term; see
					// getPAPipeDelay.
					getSetter().set_dynamicParam_pa_pipe_delay(timeslotSettingsIdx, getPAPipeDelay(pulseWidth, getProperties(), timeslot), samplingFrequency);
				}
				else
				{
					// Reached only with conventional emission.
					throw new HALSettingsGeneratorDataInvalidException("Conventional transducer not supported !");
				} 

				if(aSalvo.getTransducerEmission().isPhasedArray() == true)
				{
					// The pulse width is written in PA form only.
					getSetter().set_dynamicParam_pg_pulse_width_pa(timeslotSettingsIdx, pulseWidth);
				}
                else
                {                	
					throw new HALSettingsGeneratorDataInvalidException("Conventional transducer not supported !");
                } 

				// Reset activation des voies PA
				for(Integer integer : MathUtil.count(getPlatormProperties().getCountOfPAChannelEmissionMax()))
				{
					// Every emission channel up to the platform maximum is cleared first, so
					// channels enabled by a previous configure do not stay active.
					int realChannel = integer;
					getSetter().set_dynamicParam_pg_activ_ch(timeslotSettingsIdx, realChannel, false);
				}

				// Activate les voies en emission.
				for(Integer integer : timeslot.getEmissionActiveChannels())
				{
					int channel = integer;
					// Logical channel indices are turned into hardware channels through the
					// emission mapping before activation.
					channel = aSalvo.getTransducerEmission().getChannelMapping(channel);

					getSetter().set_dynamicParam_pg_activ_ch(timeslotSettingsIdx, channel, true);
				}

				// Reset activation des voies PA
				for(Integer integer : MathUtil.count(getPlatormProperties().getCountOfPAChannelReceptionMax()))
				{
					int realChannel = integer;
					// Every reception channel up to the platform maximum is cleared for the same
					// reason.
					getSetter().set_dynamicParam_sum_active_ch(timeslotSettingsIdx, realChannel, false);
				} 

				// Voies actives PA
				for(Integer integer : timeslot.getReceptionActiveChannels())
				{
					int channel = integer;
					// Reception channels are mapped in the same way through the reception mapping.
					channel = aSalvo.getTransducerReception().getChannelMapping(channel);
					getSetter().set_dynamicParam_sum_active_ch(timeslotSettingsIdx, channel, true);
				}
				
				// Delay emission qui pourront servir au TFM.
				for(Integer integer : timeslot.getEmissionActiveChannels())
				{
					// The delay is read with the logical index but written at the mapped hardware
					// index.
					int channelIdx = integer;
					
					int realChannelIdx = channelIdx;
					if(aSalvo.getTransducerEmission().isPhasedArray() == true)
					{
						realChannelIdx = aSalvo.getTransducerEmission().getChannelMapping(channelIdx);
					}
					
					// Delays are written only for active emission channels; the others keep
					// whatever value the buffer already holds.
					getSetter().set_dynamicParam_loisRetardEmission_pa(timeslotSettingsIdx, realChannelIdx, timeslot.getEmissionDelay(channelIdx));
				}

				// The sum aperture is the number of active reception channels, for example 16 for
				// a 16-element reception.
				int aperture = timeslot.getReceptionActiveChannels().size();
				getSetter().set_dynamicParam_sum_aperture(timeslotSettingsIdx, aperture);
			}
			
			// Second stage, which depends on the salvo interface type; only the ISalvoTFM branch
			// writes settings.
			if (aSalvo instanceof ISalvo)
			{				
				throw new HALSettingsGeneratorDataInvalidException("Unsupported type of salvo \"" + aSalvo.getClass() + "\"");
			}
			else if(aSalvo instanceof ISalvoTFM)
			{
				// The salvo's own FMC flag drives the gate setup of its global timeslot range.
				final ISalvoTFM salvo = aSalvo;
						
				enableFMC(salvo, salvo.isFMCEnabled(), offsetTimeslot, offsetTimeslot + aSalvo.getTimeslotCount()-1);

				// Throws when the computed Z pixel count differs from the salvo's Y pixel count.
				setTFMDimensions(salvo, offsetTimeslot, offsetTimeslot + aSalvo.getTimeslotCount()-1);

				// After salvoes of 3 and 5 timeslots this reaches 3, then 8.
				salvoLastTimeslot += salvo.getTimeslotCount();
				
				// True if echo dynamics is enabled in X or in Z.
				boolean enableEchoDyn = mustEnableTFMEchoDyn(salvo);
				// Set for every timeslot as soon as more than one salvo exists.
				boolean enableMultiSalvoes = data.getSalvoes().size() > 1;
				boolean enablePCI = salvo.isPCIEnabled(); 
	
				// With identical emission and reception TOFs, both offsets point to the same
				// table.
				offsetTofR = offsetTofE;
				if(salvo.isTofERIdentical() == false)
				{
					// Otherwise the reception table starts one channel-by-TOF table later. With 64
					// channels and 1000 TOFs that is 128000 bytes, the second half of the salvo
					// block.
					offsetTofR = offsetTofE + getPlatormProperties().getCountOfPAChannelMax()*getProperties().getTFMTofFwCountMax() * 2;
				}

				// TOF (at this salvo's offset: one TOF only is written when E and R are identical)
				tfmTOF.position(offsetTofE - getBlockTOFOffset());
				// put advances the buffer position, and a converted table larger than the
				// remaining space raises BufferOverflowException.
				tfmTOF.put(getFwTFMTools().convertCivaTofToFWTof(salvo.getTof(), getPlatormProperties().getCountOfPAChannelMax(), getProperties().getTFMTofFwCountMax(), salvo));
				
				getSetter().set_staticParam_indice_time_slot_max_rafale(salvoIdx+1, salvoIdx);
								
				// Second pass writes the TFM processing fields for each timeslot.
				for(int timeslotIdx = 0 ; timeslotIdx < salvo.getTimeslotCount(); timeslotIdx++)
				{
					final ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIdx);
		
					int timeslotSettingsIdx = offsetTimeslot + timeslotIdx;
		
					getSetter().set_dynamicParam_ftp_opt_echoDyn(timeslotSettingsIdx, enableEchoDyn);
					getSetter().set_dynamicParam_ftp_opt_multiSalvoes(timeslotSettingsIdx, enableMultiSalvoes);
					// Count minus one, for example 63 for a 64-timeslot salvo.
					getSetter().set_dynamicParam_ftp_nbr_seq(timeslotSettingsIdx, salvo.getTimeslotCount()-1);
					getSetter().set_dynamicParam_ftp_pci_mode(timeslotSettingsIdx, enablePCI);
					// Every timeslot of a salvo gets the cumulative total up to that salvo's end:
					// 3 for the first and 8 for the second in the example above.
					getSetter().set_dynamicParam_sq_tfm_seq_tsn(timeslotSettingsIdx, salvoLastTimeslot);
					// These are firmware-side offsets that include the block offset, unlike the
					// buffer position used above.
					getSetter().set_dynamicParam_ftp_offset_tofe_tab(timeslotSettingsIdx, offsetTofE);
					getSetter().set_dynamicParam_ftp_offset_tofr_tab(timeslotSettingsIdx, offsetTofR);
		
					// Set the AScan TFM stream.
					getSetter().set_dynamicParam_fb_lossless_tfm_select(timeslotSettingsIdx, 1);
					// The same delay, sampling delay plus offset (for example 10 + 2 = 12), goes
					// to both the digitizer and the TFM processing.
					getSetter().set_dynamicParam_sq_digit_delay(timeslotSettingsIdx, salvo.getSamplingDelay() + salvo.getSamplingDelayOffset(), samplingFrequency);
					getSetter().set_dynamicParam_FTP_Digit_delay(timeslotSettingsIdx, salvo.getSamplingDelay() + salvo.getSamplingDelayOffset(), samplingFrequency);

					// With identical TOFs, each active emission channel is flagged by its logical
					// index, without mapping.
					if(salvo.isTofERIdentical() == true)
					{
						for(Integer integer : timeslot.getEmissionActiveChannels())
						{
							int channelIdx = integer;
							getSetter().set_dynamicParam_ftp_tx_activ_ch(timeslotSettingsIdx, channelIdx, true);
						}
					}
					else
					{
						// With separate TOFs, a single emission flag is set at the timeslot's TOF
						// grid index.
						getSetter().set_dynamicParam_ftp_tx_activ_ch(timeslotSettingsIdx, timeslot.getEmissionTofGridIndex(), true);	
					}
		
					for(Integer integer : timeslot.getReceptionActiveChannels())
					{
						int channelIdx = integer;
						// Reception flags use the hardware channel from the reception mapping.
						getSetter().set_dynamicParam_ftp_rx_activ_ch(timeslotSettingsIdx, salvo.getTransducerReception().getChannelMapping(channelIdx), true);
					}
				}
			}
			else
			{
				// Reached for salvo objects that implement neither interface checked above.
				throw new HALSettingsGeneratorDataInvalidException("Unknown type of salvo \"" + aSalvo.getClass() + "\"");
			}	
		
			// Advances the global timeslot base, so the next salvo starts right after this one.
			offsetTimeslot += aSalvo.getTimeslotCount();
			// Both the firmware offset and the next buffer position move by one full per-salvo
			// block, even when only the emission table was written.
			offsetTofE += fwTFMTofSizePerSalvo;
		}
	}
	
	/**
	 * Permet de configurer les dimensions de la zone du TFMProc.<br>
	 * 
	 * @remark Contient un test de compatibilite avec la zone d'imagerie TFM.
	 * 
	 * @param salvo le salvo a considerer
	 * @param timeslotSettingIdxMin
	 * 			Index de debut (compris).
	 * @param timeslotSettingIdxMax
	 * 			Index de fin (compris).
	 */
	protected void setTFMDimensions(final ISalvoTFM salvo, int timeslotSettingIdxMin, int timeslotSettingIdxMax)
	{
		// Area properties are derived from the TOF grid size and the firmware TOF maximum.
		ITFMAreaPropertiesInternal tfmAreaPropertiesInternal = AGekkoGenericFwTFMTools.computeTFMAreaPropertiesInternal(salvo.getTofXCount(), salvo.getTofYCount(), getProperties().getTFMTofCountMax());

		/*
		 * Les dimensions de la zone a imager dependent du mode de declenchement.
		 * - TOF common : D correspond au nombre total de pixel
		 *   => Za = 0
		 *   => Zb = Za + D
		 * - TOF separate 
		 *   => Za = C
		 *   => Zb = D
		 *   
		 * Les dimensions sont splittees en 2 formants 
		 * *_1 : le nombre de pixel est x*zA ou x*zB.
		 * *_2 : le nombre de pixel **(zA+1) ou **(zB+1) (Attention, dans ce cas zA = zA - 1).
		 */	 
		int pixel_qty_x_1 = tfmAreaPropertiesInternal.getTofX();
		// Zone A's second form subtracts one from its Z count as the block comment requires; zone
		// B's does not.
		int pixel_qty_x_2 = tfmAreaPropertiesInternal.getPixelX();
		int pixel_qty_zA_1 = tfmAreaPropertiesInternal.getTofZa(); 
		int pixel_qty_zA_2 = tfmAreaPropertiesInternal.getPixelZa() - 1;  
		int pixel_qty_zB_1 = tfmAreaPropertiesInternal.getTofZb(); 
		int pixel_qty_zB_2 = tfmAreaPropertiesInternal.getPixelZb();  
		// Mix zone a + b
		int pixel_qty_z_ab1 = tfmAreaPropertiesInternal.getPixelZa() + tfmAreaPropertiesInternal.getTofZb();  
		// Only this Z total is checked against the salvo; for example pixelZa 8 and pixelZb 8 must
		// add up to the Y pixel count 16 if getPixelZ is their sum.
		int pixel_qty_z_ab2 = tfmAreaPropertiesInternal.getPixelZ(); 
		
		// Raised before any pixel field is written, so a mismatch leaves the dimension fields
		// unchanged.
		if(pixel_qty_z_ab2 != salvo.getPixelYCount())
		{
			throw new HALInternalException("Invalid TFM settings !");
		}
		
		// The same dimensions go to every timeslot of the inclusive range.
		for (int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; timeslotSettingsIdx++)
		{
			getSetter().set_dynamicParam_ftp_pixel_qty_x_a1(timeslotSettingsIdx, pixel_qty_x_1);
			getSetter().set_dynamicParam_ftp_pixel_qty_z_a1(timeslotSettingsIdx, pixel_qty_zA_1);
			
			getSetter().set_dynamicParam_ftp_pixel_qty_x_a2(timeslotSettingsIdx, pixel_qty_x_2);
			getSetter().set_dynamicParam_ftp_pixel_qty_z_a2(timeslotSettingsIdx, pixel_qty_zA_2);
			
			getSetter().set_dynamicParam_ftp_pixel_qty_x_b1(timeslotSettingsIdx, pixel_qty_x_1);
			getSetter().set_dynamicParam_ftp_pixel_qty_z_b1(timeslotSettingsIdx, pixel_qty_zB_1);
			
			getSetter().set_dynamicParam_ftp_pixel_qty_x_b2(timeslotSettingsIdx, pixel_qty_x_2);
			getSetter().set_dynamicParam_ftp_pixel_qty_z_b2(timeslotSettingsIdx, pixel_qty_zB_2);
			
			// Zone A+B
			getSetter().set_dynamicParam_ftp_pixel_qty_x_ab2(timeslotSettingsIdx, pixel_qty_x_2);
			getSetter().set_dynamicParam_ftp_pixel_qty_z_ab2(timeslotSettingsIdx, pixel_qty_z_ab2); 
			
			// Products per zone: for example tofX 10 and tofZa 4 give 40 for a1, and pixelX 20
			// with pixelZa 8 gives 20 × 7 = 140 for a2.
			getSetter().set_dynamicParam_ftp_pixel_qty_a1(timeslotSettingsIdx, pixel_qty_x_1*pixel_qty_zA_1);
			getSetter().set_dynamicParam_ftp_pixel_qty_b1(timeslotSettingsIdx, pixel_qty_x_1*pixel_qty_zB_1);
			getSetter().set_dynamicParam_ftp_pixel_qty_a2(timeslotSettingsIdx, pixel_qty_x_2*pixel_qty_zA_2);
			getSetter().set_dynamicParam_ftp_pixel_qty_b2(timeslotSettingsIdx, pixel_qty_x_2*pixel_qty_zB_2);
			getSetter().set_dynamicParam_ftp_pixel_qty_ab1(timeslotSettingsIdx, pixel_qty_x_1*pixel_qty_z_ab1);
			getSetter().set_dynamicParam_ftp_pixel_qty_ab2(timeslotSettingsIdx, pixel_qty_x_2*pixel_qty_z_ab2);
		}
	}
	
	/**
	 * Create a minimal settings data used only by settings header. 
	 * Used to configure settings data in case of no salvo is present in data.   
	 * 
	 * @param data
	 * 			Source settings data.
	 * @return Minimal settings data with one fake salvo.
	 */
	private FullSettingsDataGeneric createSettingsHeaderOnly(IFullSettingsDataGeneric data)
	{
		// Parametre
		FullSettingsDataGeneric fakeData = new FullSettingsDataGeneric(data); 
		
		{
			// Create one Salvo just to settings header properties. 
			SalvoTFM fakeSalvo = new SalvoTFM(2); // Allocate only 2 timeslot
			
			// Every value of the placeholder salvo is fixed. pixelYCount must equal the Z pixel
			// count that setTFMDimensions derives from the 2 × 2 TOF grid, or configuration
			// throws.
			fakeSalvo.fir = new FIROff();
			fakeSalvo.prf = 0.002;
			fakeSalvo.samplingDelay = 0.0;
			fakeSalvo.samplingDepth = 5.0;
			fakeSalvo.tofXCount = 2;
			fakeSalvo.tofYCount = 2;
			fakeSalvo.pixelXCount = 8;
			fakeSalvo.pixelYCount = 8;
			// 8 bytes, a 2 × 2 grid of 2-byte values.
			ByteBuffer fakeBuffer = ByteBuffer.allocate(2*2*2);
			fakeSalvo.tof = fakeBuffer; 
			fakeSalvo.isPixelDataEnabled = true;
			// Identical TOFs mean only one TOF region is used and emission flags follow the
			// channel indices.
			fakeSalvo.isTOFERIdentical = true;
			
			// Added to the copy, so the source data keeps its empty salvo list.
			fakeData.salvoes.add(fakeSalvo);
			
			TransducerEmission fakeTransducerEmission = new TransducerEmission();
			// Two emission channels with identity mapping, so logical and hardware indices are the
			// same.
			fakeTransducerEmission.activeChannels.add(0);// N° Channels.
			fakeTransducerEmission.activeChannels.add(1);// N° Channels.
			fakeTransducerEmission.channelsMapping.put(0, 0);
			fakeTransducerEmission.channelsMapping.put(1, 1);
			fakeTransducerEmission.isPhasedArray = true;
			fakeTransducerEmission.pulseTension = 20.;
			fakeTransducerEmission.pulseWidth = 0.;
			fakeTransducerEmission.centralFrequency = 0.;
			fakeSalvo.transducerEmission = fakeTransducerEmission;
			
			TransducerReception fakeTransducerReception = new TransducerReception();
			fakeTransducerReception.averageMode = EAverageMode.DISABLED;
			// Reception mirrors emission with channels 0 and 1 and averaging disabled.
			fakeTransducerReception.activeChannels.add(0);// N° Channels.
			fakeTransducerReception.activeChannels.add(1);// N° Channels.
			fakeTransducerReception.channelsMapping.put(0, 0);
			fakeTransducerReception.channelsMapping.put(1, 1);
			fakeTransducerReception.isPhasedArray = true;
			fakeTransducerReception.samplingFrequency = 100.0;
			fakeTransducerReception.tofd = false;
			fakeSalvo.transducerReception = fakeTransducerReception;
			
			// Just create two timeslot to completely fill the salvo.
			TimeslotTFM fakeTimeslot1 = new TimeslotTFM();
			// Each timeslot fires one channel and receives on both, giving an aperture of 2 and a
			// VM aperture of 1.
			fakeTimeslot1.emissionActiveChannels.add(0);// N° Channels.
			fakeTimeslot1.receptionActiveChannels.add(0);// N° Channels.
			fakeTimeslot1.receptionActiveChannels.add(1);// N° Channels.
			// Both array slots are filled because the salvo was built for exactly 2 timeslots.
			fakeSalvo.timeslots[0] = fakeTimeslot1;
			
			TimeslotTFM fakeTimeslot2 = new TimeslotTFM();
			fakeTimeslot2.emissionActiveChannels.add(1);// N° Channels.
			fakeTimeslot2.receptionActiveChannels.add(0);// N° Channels.
			fakeTimeslot2.receptionActiveChannels.add(1);// N° Channels.
			fakeSalvo.timeslots[1] = fakeTimeslot2;
		}
		
		return fakeData;
	}
	
	private boolean mustEnableTFMEchoDyn(final ISalvoTFM salvo) 
	{		
		// True when either axis has echo dynamics.
		return salvo.isEchoDynXEnabled() || salvo.isEchoDynZEnabled();
	}

    /**
     * Initialise la calibration des transducteurs.<br>
     * 
     * @param data
     * 			Parametres des calibrations des transducteurs.
     */
    public static void initializeTransducerCalibration(IChunkTransducerCalibrationPASetter setterPA, final List<ITransducerCalibration> data)
    {
    	// Null calibration data leaves the calibration gains untouched.
    	if(data == null)
    	{
    		return;
    	}
    	
        int channelIdx;

        // Later calibrations overwrite the gain of any channel they share with earlier ones.
        for (ITransducerCalibration tc : data)
        {
    		if(tc.isPhasedArray() == true)
    		{
    			for (Integer integer : tc.getActiveChannels())
    			{
    				channelIdx = integer;
    				// The channel index is used as given, without a channel mapping.
    				setterPA.set_staticParam_cg_gain_channel_ch(channelIdx, tc.getBalancingGain(channelIdx));
    			}
    		}
    		else
    		{
    			// A conventional calibration throws, but gains of earlier PA calibrations in the
    			// list are already written.
    			throw new HALSettingsGeneratorDataInvalidException("Conventional transducer not supported !");
    		}
        }
    }
	
	/**
	 * Permet de configurer le gain d'un salvo.<br>
	 * 
	 * @param data
	 * 		Parametre de gain a appliquer.
	 */
	private void configurePartial(IPartialSettingsGain data)
	{
		// The salvo comes from the current settings, so the gain is applied to the layout set by
		// the last full configure.
		ISalvoBase aSalvo = getCurrentSettings().getSalvoes().get(data.getSalvoIdx());

		// Global start index is the sum of the timeslot counts of the preceding salvoes; for salvo
		// 1 after a 3-timeslot salvo it is 3.
		int timeslotSettingsIdxMin = 0;
		for(int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); salvoIdx++)
		{
			timeslotSettingsIdxMin += getCurrentSettings().getSalvoes().get(salvoIdx).getTimeslotCount();
		}
		int timeslotSettingsIdxMax = timeslotSettingsIdxMin + aSalvo.getTimeslotCount()-1;
		
		// Gains come from the partial data rather than from the salvo, while the salvo still
		// supplies boost and PCI.
		initializeGain(aSalvo, data.getAnalogicGainOnElementaryChannel(), data.getFirstNumericGainOnSum(), data.getSecondNumericGainOnSum(), timeslotSettingsIdxMin, timeslotSettingsIdxMax);
	}
	
	/**
	 * Permet de configurer le gain d'un salvo avec la notion d'indice de timeslot dans le buffer de settings.<br>
	 * 
	 * @param aSalvo
	 * 			Salvo dont les parametres de gains seront initialises.
	 * @param timeslotSettingIdxMin
	 * 			Index de debut (compris).
	 * @param timeslotSettingIdxMax
	 * 			Index de fin (compris).
	 */
	private void initializeGain(ISalvoBase aSalvo, double ana, double numSum1, double numSum2, int timeslotSettingIdxMin, int timeslotSettingIdxMax)
	{
		// Casts the salvo to ISalvoTFM, so only TFM salvoes with PA reception pass.
		if(aSalvo.getTransducerReception().isPhasedArray() == true)
		{
			boolean pciEnabled = ((ISalvoTFM)aSalvo).isPCIEnabled();
			// The digital gains take boost and PCI into account, even when the raw values written
			// below are zeroed.
			ITFMDigitalGains digitalGains = getFwTFMTools().computeTFMDigitalGains(numSum1, numSum2, ((ISalvoTFM)aSalvo).isBoostEnabled(), pciEnabled);
			
			for (int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; timeslotSettingsIdx++)
			{
				getSetter().set_dynamicParam_daca_offset(timeslotSettingsIdx, ana);
				// With PCI on, both sum gain values are written as 0 and only the scale factor
				// carries the gain.
				getSetter().set_dynamicParam_dg_gain_value(timeslotSettingsIdx, pciEnabled == true ? 0 : numSum1);
				getSetter().set_dynamicParam_dg_gain_ajust_value(timeslotSettingsIdx, pciEnabled == true ? 0 : numSum2);
	
				// Modification scale factor.
				getSetter().set_dynamicParam_tfm_data_scale_factor(timeslotSettingsIdx, digitalGains.getScaleAdjustGain());
			}
		}
		else
		{
			// Thrown before any timeslot of the range is written.
			throw new HALUnsupportedOperationException("Conventional transducer not supported by TFM Fw");
		}
	}
	
	private void initializeGain(ISalvoBase aSalvo, int timeslotSettingIdxMin, int timeslotSettingIdxMax)
	{
		// Gains read from the salvo itself, as used by full configuration.
		double ana = aSalvo.getAnalogicGainOnElementaryChannel();
		double numSum1 = aSalvo.getFirstNumericGainOnSum();
		double numSum2 = aSalvo.getSecondNumericGainOnSum();
		
		initializeGain(aSalvo, ana, numSum1, numSum2,timeslotSettingIdxMin, timeslotSettingIdxMax);		
	}
	
	/**
	 * The parent applies the generic part of the whole list first; each item is then dispatched
	 * here in list order.
	 */
	@Override
	public void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList)
	{
		super.configurePartial(partialSettingsGeneratorDataList);
		for(IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList)
		{
			configurePartialInternal(data);
		}
	}

	/**
	 * The parent handles the generic part before the TFM-specific part below.
	 */
	@Override
	public void configurePartial(final IPartialSettingsGeneratorData partialData)
	{
		// Applications des configurations partielles "generiques".
		super.configurePartial(partialData);
		
		configurePartialInternal(partialData);
	}

	/**
	 * Branch order matters: a UT update is caught before the gain and PRF checks, so an object
	 * matching several interfaces takes the first branch only.
	 */
	private void configurePartialInternal(final IPartialSettingsGeneratorData partialData) 
	{
		if(partialData instanceof IPartialSettingsAcquisitionTrigger)
		{
			// The trigger branch also reinitializes the coder.
			configurePartial((IPartialSettingsAcquisitionTrigger)partialData);
		}
		else if(partialData instanceof IPartialSettingsUT)
		{
			// The UT handler casts to the PRF type, so a UT update must also be a PRF update.
			configurePartial((IPartialSettingsUT)partialData);
		}
		else if(partialData instanceof IPartialSettingsGain)
		{
			configurePartial((IPartialSettingsGain)partialData);
		}
		else if(partialData instanceof IPartialSettingsGates)
		{
			configurePartial((IPartialSettingsGates)partialData);
		}
		else if(partialData instanceof IPartialSettingsPRF)
		{
			configurePartial((IPartialSettingsPRF)partialData);
		}
		else if(partialData instanceof IPartialSettingsDataStreamEnabled)
		{
			// FMC is rewritten first, then block info is refreshed from the current settings.
			configurePartial((IPartialSettingsDataStreamEnabled)partialData);
			
			// Priorise une refresh de la partie contextuelle.
			initializeBlockInfo(getCurrentSettings());
		}
		else if (partialData instanceof IPartialSettingsTransducerEmission)
		{
			// Recomputes pulse settings from the full current settings, not from the partial
			// values.
			configurePartial((IPartialSettingsTransducerEmission)partialData, settingsAjuster);
		}
		else
		{
			// Every type outside this list throws, including types handled by the parent.
			throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
		}
	}

	private void configurePartial(final IPartialSettingsUT partialData)
	{
		// The UT update is applied with the adjuster first, then the PRF part.
		configurePartial(partialData, settingsAjuster);
		configurePartial((IPartialSettingsPRF)partialData);
	}
	
	/**
	 * Permet de configurer la PRF de la zone a imager.<br>
	 * 
	 * @param data
	 * 			Parametres de PRF a appliquer.
	 */
	private void configurePartial(IPartialSettingsPRF data)
	{
		// Same lookup and range computation as the gain update.
		ISalvoBase aSalvo = getCurrentSettings().getSalvoes().get(data.getSalvoIdx());
	
		int timeslotSettingsIdxMin = 0;
		for(int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); salvoIdx++)
		{
			timeslotSettingsIdxMin += getCurrentSettings().getSalvoes().get(salvoIdx).getTimeslotCount();
		}
		int timeslotSettingsIdxMax = timeslotSettingsIdxMin + aSalvo.getTimeslotCount()-1;
		
		for (int timeslotSettingsIdx = timeslotSettingsIdxMin; timeslotSettingsIdx <= timeslotSettingsIdxMax; timeslotSettingsIdx++)
		{
			// Only the PRF field changes; every other timeslot field stays as written.
			getSetter().set_dynamicParam_sq_prf_value(timeslotSettingsIdx, data.getPRF());
		}
	}	
	
	private void configurePartial(final IPartialSettingsDataStreamEnabled data)
	{		
		// Indices outside 0 to salvo count minus one throw instead of being ignored.
		if(data.getSalvoIdx() >= 0 && data.getSalvoIdx() < getCurrentSettings().getSalvoes().size())
		{
			ISalvoTFM salvo = (ISalvoTFM)getCurrentSettings().getSalvoes().get(data.getSalvoIdx());
			
			int timeslotSettingsIdxMin = 0;
			for(int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); salvoIdx++)
			{
				timeslotSettingsIdxMin += getCurrentSettings().getSalvoes().get(salvoIdx).getTimeslotCount();
			}
			int timeslotSettingsIdxMax = timeslotSettingsIdxMin + salvo.getTimeslotCount()-1;
	
			// The FMC flag is read from the current settings, not from the partial data.
			enableFMC(salvo, salvo.isFMCEnabled(), timeslotSettingsIdxMin, timeslotSettingsIdxMax);
		}
		else
		{
			throw new HALSettingsGeneratorDataInvalidException("Invalid salvo index !");
		}
	}
	
	/**
	 * Configuration partielle des portes, non supportee par ce Fw.<br>
	 * 
	 * @param data
	 * 			Parametres des portes.
	 */
	private void configurePartial(IPartialSettingsGates data)
	{
		// Always throws.
		throw new HALSettingsGeneratorDataInvalidException("IPartialSettingsGates not supported !");
	}	
	
	/**
	 * Permet d'initialiser la configuration des informations contextuelle.<br>
	 * 
	 * @param data
	 * 			Parametres de declenchement et de codeur a appliquer.
	 */
	private void configurePartial(IPartialSettingsAcquisitionTrigger data)
	{
		// Information contextuelle.
		GekkoGenericFwStandardSettingsGenerator.initializeTrigger(getSetter(), data.getTrigger());
		
		// Initialise le codeur.
		GekkoGenericFwStandardSettingsGenerator.initializeCoder(getSetter(), data.getCoder());
	}
	
	/**
	 * Permet d'initialiser la configuration de l'emission des transducteurs en PA et CL.<br>
	 * 
	 * @param data
	 * 			Parametre de codage des pulses.
	 */
	private void configurePartial(IPartialSettingsTransducerEmission data, ISettingsAjuster settingsAjuster)
	{
		// Both setters are rewritten from the current settings, in this order.
		initializePulseVoltage(getSetter(), getCurrentSettings(), settingsAjuster);
		initializePulseWidth(getSetter(), getCurrentSettings());
	}
	
	/**
	 * Implemented by subclasses; called during full configuration and during transducer emission
	 * updates.
	 */
	protected abstract <T extends IChunkDigitizationPASetter> void initializePulseVoltage(T setter, IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster);
	protected abstract <T extends IChunkDigitizationPASetter> void initializePulseWidth(T setter, IFullSettingsDataGeneric data);
	
	/**
	 * Permet de calculer le Pipe Delay PA a fixer au Fw Gekko.<br>
	 * Celui-ci contient la latence de la carte ainsi que le temps liee a l'impulsion.
	 * 
	 * @param pulseWidth
	 * 			Largeur de l'impulsion electrique.
	 * @param fwProperties
	 * 			Proprietes du Fw.
	 * @param timeslot
	 * 			Timeslot contenant les donnees concernees.
	 * @return Le Pipe Delay PA du Fw Gekko.
	 */
	private static double getPAPipeDelay(final double pulseWidth, IGekkoFwTFMProperties fwProperties, final ITimeslotBase timeslot)
	{
		// Starts from the firmware pipe delay, then adds pulse and emission-delay terms.
		double result = fwProperties.getPAPipeDelay();
		
		double max = 0;
		// Only ITimeslot instances supply a maximum emission delay; other timeslots leave it at 0,
		// so the B term vanishes.
		if(timeslot instanceof ITimeslot)
		{
			max = SettingsGeneratorDataTools.getDelayEmissionMax(((ITimeslot)timeslot));
		}
		
		double centralFrequency = SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);
		
		// For example base 1.0, A 2.0 and a central frequency of 5 give 1.0 + 0.4 = 1.4 when max
		// is 0.
		result += fwProperties.getPAOffsetEmission_A()/centralFrequency + fwProperties.getPAOffsetEmission_B() * max;
		
		return result;
	}

	/**
	 * Exports the parent's files first, then three TOF files per salvo, numbered from 1.
	 */
	@Override
	public void exportSettings(File dstRootFolder)
	{
		super.exportSettings(dstRootFolder);
		
		try
		{
			// Relies on the TOF buffer from the last full configure, with one block per current
			// salvo.
			for(int i = 0; i < getCurrentSettings().getSalvoes().size(); i++)
			{
				// TOF exportation.
				File fileTofCiva = new File(dstRootFolder, "HAL_TfmTofCiva_#"+(i+1)+".csv");
				// Each file is deleted and recreated, so every export starts from an empty file.
				File fileTofFw = new File(dstRootFolder, "HAL_TfmTofFw_#"+(i+1)+".csv");
				File fileTofBin = new File(dstRootFolder, "HAL_TfmTof_#"+(i+1)+".bin");
				fileTofCiva.delete();
				fileTofCiva.createNewFile();
				fileTofFw.delete();
				fileTofFw.createNewFile();
				exportTFMTofToCSV(fileTofCiva, fileTofFw, i);
				
				// TOF BIN exportation.
				fileTofBin.delete();
				fileTofBin.createNewFile();
				exportTFMTofToBin(fileTofBin, i);
			}
		}
		catch(Throwable t)
		{
			// Any failure, including a missing TOF buffer, becomes a HALExportSettingsException
			// that keeps its cause.
			throw new HALExportSettingsException("Error during Tof export", t);
		}
	}
	
	private void exportTFMTofToCSV(File csvTofCiva, File csvTofFw, int salvoIdx)
	{
		// Exports the salvo's own TOF table first, then the firmware-format block.
		ISalvoTFM salvo = (ISalvoTFM)getCurrentSettings().getSalvoes().get(salvoIdx);
		getFwTFMTools().exportCivaTofToCSV(csvTofCiva, salvo.getTof(), salvo);
		// The block size is computed from getTFMTofCountMax, and that size is both the slice start
		// step and the slice limit.
		int fwTFMTofSizePerSalvo = getProperties().getTFMTofCountMax()*2*getPlatormProperties().getCountOfPAChannelMax() * 2;
		// Moving the shared position is what makes the slice start at this salvo's block.
		tfmTOF.position(salvoIdx*fwTFMTofSizePerSalvo);
		ByteBuffer tfmTofSalvo = tfmTOF.slice();
		// Native byte order is set on the slice only; the shared buffer's order is left as it was.
		tfmTofSalvo.order(ByteOrder.nativeOrder());
		tfmTofSalvo.limit(fwTFMTofSizePerSalvo);
		// TOF TFM format.
		{
			getFwTFMTools().exportFwTofToCSV(csvTofFw, tfmTofSalvo, getPlatormProperties().getCountOfPAChannelMax(), getProperties().getTFMTofCountMax(), salvo);
		}
	}
	
	private void exportTFMTofToBin(File binTofFw, int salvoIdx)
	{
		// Same slice as for the CSV export, written as raw bytes.
		int fwTFMTofSizePerSalvo = getProperties().getTFMTofCountMax()*2*getPlatormProperties().getCountOfPAChannelMax() * 2;
		tfmTOF.position(salvoIdx*fwTFMTofSizePerSalvo);
		ByteBuffer tfmTofSalvo = tfmTOF.slice();
		tfmTofSalvo.limit(fwTFMTofSizePerSalvo);

		if(tfmTofSalvo != null)
		{
			// TOF BIN format.
			ByteBufferTools.writeToFile(binTofFw.getAbsolutePath(),tfmTofSalvo, false);
		}
	}
	
	/** 
	 * Permet d'activer le mode FMC (Full Matrix Acquisition).<br>
	 *
	 * @param salvo
	 * 			Salvo a configurer.
	 * @param isFMCEnabled
	 * 			true-FMC enabled, false-otherwise.
	 * @param timeslotSettingIdxMin 
	 * 			Index de debut (compris) de configuration.
	 * @param timeslotSettingIdxMax 
	 * 			Index de fin (compris) de configuration. 
	 */
	private void enableFMC(final ISalvoTFM salvo, boolean isFMCEnabled, int timeslotSettingIdxMin, int timeslotSettingIdxMax)
	{
		// A static flag, so with several salvoes the last one configured sets it; a partial update
		// sets it from the updated salvo.
		getSetter().set_staticParam_sum_vm(isFMCEnabled);
		
		// Reglages VM
		for (int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; timeslotSettingsIdx++)
		{
			// The global index minus the range start gives the salvo-local timeslot.
			ITimeslotTFM timeslotTFM = salvo.getTimeslot(timeslotSettingsIdx-timeslotSettingIdxMin);
			
			// Activation VM : 1 gate, sur Aline instantanee
			if(isFMCEnabled == true)
			{
				// The VM aperture is the reception count minus one in both branches, for example
				// 15 for 16 channels.
				getSetter().set_dynamicParam_vm_aperture(timeslotSettingsIdx, (timeslotTFM.getReceptionActiveChannels().size() - 1));
				getSetter().set_dynamicParam_gate_number_stream(timeslotSettingsIdx, 1); // 1 gate per acquisition. 
				getSetter().set_dynamicParam_fb_lossless_gate_select(timeslotSettingsIdx, 1);
				
				int gateHwId = 0;
				int gateSwId = 0;
				getSetter().set_dynamicParam_w_id(timeslotSettingsIdx, gateHwId, gateSwId);
				getSetter().set_dynamicParam_w_mode(timeslotSettingsIdx, gateHwId, true, false);
				getSetter().set_dynamicParam_w_dec_factor(timeslotSettingsIdx, gateHwId, 1);// Pas de decimation.
				getSetter().set_dynamicParam_w_start_depth(timeslotSettingsIdx, gateHwId, 0); // Start sur le digSample0.
				// The gate spans the full acquisition window: the sample count is computed from
				// the sampling frequency and depth, then used for both width and result width.
				int sampleCount = tools.computeGateSampleCount(salvo.getTransducerReception().getSamplingFrequency(), salvo.getSamplingDepth(), 1);
				getSetter().set_dynamicParam_w_width(timeslotSettingsIdx, gateHwId, sampleCount); // Gate qui couvre toute la fenetre d'acquisition.
				getSetter().set_dynamicParam_w_result_width(timeslotSettingsIdx, gateHwId, sampleCount); // Pas de downsampling.
			}
			else
			{
				// FMC off keeps the same aperture but disables gate streaming.
				getSetter().set_dynamicParam_vm_aperture(timeslotSettingsIdx, (timeslotTFM.getReceptionActiveChannels().size() - 1));
				getSetter().set_dynamicParam_gate_number_stream(timeslotSettingsIdx, 0); // Aucune gate.
				getSetter().set_dynamicParam_fb_lossless_gate_select(timeslotSettingsIdx, 0);
				
				int gateHwId = 0;
				int gateSwId = 0;
				getSetter().set_dynamicParam_w_id(timeslotSettingsIdx, gateHwId, gateSwId);
				// Hardware gate 0 is kept with both mode flags false and zero decimation, width
				// and result width.
				getSetter().set_dynamicParam_w_mode(timeslotSettingsIdx, gateHwId, false, false);
				getSetter().set_dynamicParam_w_dec_factor(timeslotSettingsIdx, gateHwId, 0);
				getSetter().set_dynamicParam_w_start_depth(timeslotSettingsIdx, gateHwId, 0); // Start sur le digSample0.
				getSetter().set_dynamicParam_w_width(timeslotSettingsIdx, gateHwId, 0);
				getSetter().set_dynamicParam_w_result_width(timeslotSettingsIdx, gateHwId, 0);
			}
		}
	}
}
