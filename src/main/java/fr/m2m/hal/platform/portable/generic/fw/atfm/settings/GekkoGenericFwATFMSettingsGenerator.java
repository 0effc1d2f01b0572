/*
 * Builds the settings buffer for an ATFM firmware and estimates per-trigger timing for it, on top
 * of a settings buffer writer supplied by a subclass. configure must run first: it stores the full
 * settings in an aggregator, fills the writer with defaults and then with values from
 * SettingsComputerATFM, and writes frame layout, trigger, coder, gains and one timeslot per active
 * emission channel. The configurePartial overloads then merge partial settings into that
 * aggregator and rewrite only the affected fields. exportSettings writes the buffer to disk, and
 * updateSettings stamps an id and pushes the whole buffer to the data provider. The static
 * getAcquisitionInformation path needs no instance state and derives frame size, shot count and
 * two trigger-duration estimates from the ATFM settings alone.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.AcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALTooManyData;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupFileReader;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IGroupGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.MappingGroup;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingsGroup;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataATFMAgregator;
import fr.m2m.hal.settings.data.interfaces.agregator.IFullSettingsDataATFMAgregator;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The type parameter lets subclasses keep their own writer type, which getSetter returns without a
 * cast; subclasses must supply initializePulseVoltage.
 */
public abstract class GekkoGenericFwATFMSettingsGenerator<SettingsBufferWriter extends GekkoGenericFwATFMSettingsBufferWriter>
		implements ISettingsGeneratorPortable {

	/**
	 * Alignment unit for frame footers and for the buffer mapper; a frame ending at 182 is padded
	 * by 2 to end at 184.
	 */
	protected static final int SETTINGS_BUFFER_PADDING_BLOCK_SIZE = 8;
	/**
	 * Start offset of the shot block inside a frame; the lossless shot address and the footer
	 * address are both built on it.
	 */
	static final int FRAME_HEADER_SIZE = 76;
	/**
	 * Read once at class load from SettingsComputerATFM and handed to every BufferMapperSupport
	 * created here.
	 */
	protected static final int extraSettingsSize = SettingsComputerATFM.getProfilerBlockSize();
	/**
	 * Evaluates to 2 * 128 * 512 = 131072.
	 */
	protected static final int extraSettingsOffset = 2 * 0x80 * 0x200;
	
	private final IPlatformProperties platformProperties;
	private final IGenericFwATFMProperties fwProperties;
	private final ISettingsAjuster settingsAjuster;
	/**
	 * Stays null until configure runs; getCurrentSettings returns it as is, and configurePartial
	 * refuses to work while it is null.
	 */
	private IFullSettingsDataATFMAgregator agregator = null;

	private final IPlatformTools tools;
	private final IDataProvider dataProvider;
	/**
	 * Created lazily on first use by getAcquisitionInformationGenerator and reused afterwards.
	 */
	private IAcquisitionInformationGenerator acquisitionInformationGenerator;
	private final SettingsBufferWriter settingsBufferWriter;

	/**
	 * Only stores the collaborators; nothing is written to the buffer until configure is called.
	 */
	public GekkoGenericFwATFMSettingsGenerator(IPlatformProperties platformProperties, IGenericFwATFMProperties gekkoFWATFMProperties, ISettingsAjuster settingsAjuster, IPlatformTools tools, IDataProvider dataProvider, SettingsBufferWriter settingsBufferWriter) {
		super();
		this.platformProperties = platformProperties;
		fwProperties = gekkoFWATFMProperties;
		this.settingsAjuster = settingsAjuster;
		this.tools = tools;
		this.dataProvider = dataProvider;
		this.settingsBufferWriter = settingsBufferWriter;
	}

	/**
	 * Each call to the returned generator builds a new GroupFileReader or mapping list from the
	 * CSV paths; results are not cached here.
	 */
	protected static IGroupGenerator createGroupGenerator(final File settingsGroupCsv, final File settingsCsv) {
		return new IGroupGenerator() {

			@Override
			public SettingsGroup[] getSettingsGroups() {
				return new GroupFileReader(settingsGroupCsv.getAbsolutePath()).getGroups();
			}

			@Override
			public List<MappingGroup> getMappingGroups() {
				return GekkoGenericFwStandardSettingsGenerator.createMappingGroupList(settingsCsv.getAbsolutePath());
			}
			
		};
	}

	/**
	 * Combines the CSV-backed group generator with this class's padding size and the extra
	 * settings offset and size.
	 */
	protected static BufferMapperSupport createBufferMapperSupport(final File settingsGroupCsv, final File settingsCsv) {
		return new BufferMapperSupport(createGroupGenerator(settingsGroupCsv, settingsCsv), SETTINGS_BUFFER_PADDING_BLOCK_SIZE, extraSettingsOffset, extraSettingsSize);
	}

	protected SettingsBufferWriter getSetter() {
		return settingsBufferWriter;
	}

	@Override
	public IFullSettingsDataATFM getCurrentSettings() {
		return agregator;
	}

	/**
	 * Casts the settings to the ATFM type, so other implementations fail with ClassCastException.
	 * The firmware and software frame sizes are the same value, with one salvo of 64 shots and no
	 * gates. Both duration estimates are scaled by 1.02, so 1000 becomes 1020.
	 */
	public static IAcquisitionInformationEx getAcquisitionInformation(IPlatformProperties platformProperties, IHALFirmwareProperties fwProperties, IPlatformTools tools, IFullSettingsData fullSettingsGeneratorData) {

		final double tolerance = 1.02;

		final IFullSettingsDataATFM data = (IFullSettingsDataATFM) fullSettingsGeneratorData;
		final int frameSize = SettingsComputerATFM.getFrameSize(data);
		final int fwFrameSize = frameSize;
		final int swFrameSize = frameSize;
		final int salvoCount = 1;

		final int[] shotCountPerSalvo = {64};    
		// Maximum shot rate for the salvo, taken as one million divided by the sampling delay plus
		// the sampling depth.
		final double[] prfShotUTMaxPerSalvo = {1000000 / (data.getSamplingDelay() + data.getSamplingDepth())};
		final double[] processTriggerDuration = {computeProcessTriggerDuration(tools, data) * tolerance};
		final double[] processTriggerDurationFromPRF = {computeProcessTriggerDurationPRF(tools, data) * tolerance};
		final IGate[][] gates = {{}};
		final double[] digitFrequency = {data.getTransducerReception().getSamplingFrequency()};

		return createAcquisitonInformation(fwFrameSize, swFrameSize, salvoCount, shotCountPerSalvo, prfShotUTMaxPerSalvo, processTriggerDuration, processTriggerDurationFromPRF, digitFrequency, gates, platformProperties.getStorageSpeedMax(), data.getTrigger(), platformProperties.getPrfMin());
	}

	@Override
	public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) {
		// Uses the properties and tools given to the constructor; the result does not depend on
		// what configure last wrote.
		return getAcquisitionInformation(platformProperties, fwProperties, tools, fullSettingsGeneratorData);
	}

	@Override
	public IAcquisitionInformationEx getAcquisitionInformation() {
		// Reads the aggregator, so it needs a prior configure call; with a null aggregator the
		// static overload fails once it reads the settings.
		return getAcquisitionInformation(agregator);
	}

	private static AcquisitionInformation createAcquisitonInformation(int frameFwSize, int frameSwSize, int salvoCount, int[] shotCountPerSalvo, double[] prfShotUTMaxPerSalvo, double[] processTriggerDuration, double[] processTriggerDurationFromPRF, double[] digitFrequency, IGate[][] gates, double storageSpeedMax, ITrigger trigger, double platformPrfMin) {
		return new AcquisitionInformation(frameFwSize, frameSwSize, salvoCount, shotCountPerSalvo, prfShotUTMaxPerSalvo, processTriggerDuration, processTriggerDurationFromPRF, digitFrequency, gates, storageSpeedMax, trigger, platformPrfMin);
	}

	/**
	 * Sums five stages: FMC acquisition, the water and material FTP loops, profile extraction and
	 * the profile transfer. Counts are divided by the 100 clock frequency to give durations. Half
	 * the reception sampling frequency is used as the sample rate.
	 */
	private static double computeProcessTriggerDuration(IPlatformTools tools, IFullSettingsDataATFM data) {
		// Cadence de sampling
		final double samplingFrequency = data.getTransducerReception().getSamplingFrequency() / 2;
		// Nombre de canaux actifs
		final int channelCount = data.getTransducerReception().getActiveChannels().size();
		// Bande passante de la DDR
		final double ddrBandwidth = 1600;
		
		// Delay and depth are turned into sample counts at the halved rate and truncated; 12.7
		// becomes 12.
		int delayNum = (int)(data.getSamplingDelay()*samplingFrequency);   
		int	depthNum = (int)(data.getSamplingDepth()*samplingFrequency);
	
		// Fréquence de cloack micro_Blaze (en MHz)
		double processFrequency = 100;
		// Durée d'acquisition FMC (fixe)
		// chaque CH garde windowActualSample valeurs
		double fmcAcquisitionDuration =  1000000.0 * channelCount * channelCount * depthNum * 2.0 / (ddrBandwidth*1024*1024) + channelCount * depthNum / samplingFrequency + channelCount * delayNum;
		
		// Récupérer les paramètres de lignes et colonnes de sommes
		SettingsComputerATFM.SettingsATFMInformation settingsATFMInformation = SettingsComputerATFM.preComputeSettings(data);
		
		// Each count is the product of an x and a z length from the precomputed ATFM information;
		// the int counts feed the TOF durations below.
		int waterTofIntCount = settingsATFMInformation.water_length_int_x * settingsATFMInformation.water_length_int_z;
		int materialTofIntCount = settingsATFMInformation.material_length_int_x * settingsATFMInformation.material_length_int_z;
		int waterTofRawCount = settingsATFMInformation.water_length_raw_x * settingsATFMInformation.water_length_raw_z;
		int materialTofRawCount = settingsATFMInformation.material_length_raw_x * settingsATFMInformation.material_length_raw_z;
		
		// Time to read eight windows of depthNum samples; 500 samples at rate 50 gives 80.
		double readFMC = 8 * depthNum / samplingFrequency;
		
		// Durée TOFInt water
		double waterTofInt = waterTofIntCount / processFrequency;		
		// A revoir !!!!
		// Durée des FTP partiels eau (Voir Optimisation FTP)
		double processFtpWaterDuration = 0;
		// One pass per active reception channel, with i growing from 1, so later passes weigh
		// more. With zero channels the loop is skipped and this stage adds nothing.
		for (int i = 1; i <= channelCount; i++) {
			// Durée temps de transfert des tofs de N premières lignes (A lire lors de l'accés coleur par colonne)
			double nbTofPerNLine = waterTofRawCount / processFrequency * i;
			// Durée temps de transfert des N premières ligne
			double tofRow2Lines = 2 * settingsATFMInformation.water_length_raw_x * i / processFrequency;	
			// FTP/ligne(MAX(N ligne lue , temps transf 2i ligne)) + MAX(TofInt, nbTof/l(N ligne) - FTP/ligne)
			double t1 = Math.max(readFMC,tofRow2Lines);
			// The TOF transfer counts only beyond the time already spent in t1, and never below
			// the TOF integration time. Example: readFMC 80, raw x 1000 and i 1 give t1 = max(80,
			// 20) = 80. A raw count of 10000 gives 100, so t2 = max(50, 20) = 50 with an int count
			// of 5000. The pass adds 130.
			double t2 = Math.max(waterTofInt, nbTofPerNLine-t1);
			processFtpWaterDuration += t1 + t2;
		}
		
		// Durée TOFInt matériaux
		double materialTofInt = materialTofIntCount / processFrequency;
		// Durée des FTP partiels matériaux (Voir Optimisation FTP)
		// A voir aussi !!!!
		double processFtpMaterialDuration = 0;
		// Same accumulation as the water loop, using the material lengths and the material
		// integration time.
		for (int i = 1; i <= channelCount; i++) {
			// Durée temps de transfert des tofs de N premières lignes (A lire lors de l'accés coleur par colonne)
			double nbTofPerNLine = materialTofRawCount / processFrequency * i;
			// Durée temps de transfert des N premières ligne
			double tofRow2Lines = 2 * settingsATFMInformation.material_length_raw_x * i / processFrequency;	
			// FTP/ligne(MAX(N ligne lue , temps transf 2i ligne)) + MAX(TofInt, nbTof/l(N ligne) - FTP/ligne)
			double t1 = Math.max(readFMC,tofRow2Lines);
			double t2 = Math.max(materialTofInt, nbTofPerNLine-t1);
			processFtpMaterialDuration += t1 + t2;
		}
		
		// Durée profil extraction	
		double processProfilExtractionDuration = waterTofIntCount / processFrequency;
		// Durée micro Blaze transfert profil
		double microBlazeTransfertDuration = settingsATFMInformation.water_length_raw_x * 2 / processFrequency;
		
		// Durée totale d'un déclenchement
		double triggerDuration = fmcAcquisitionDuration + processFtpWaterDuration + processFtpMaterialDuration + processProfilExtractionDuration + microBlazeTransfertDuration;
		
		// Returned without the 1.02 tolerance; the caller applies it.
		return triggerDuration;
	}

	/**
	 * Same stage model as computeProcessTriggerDuration, except the window is a whole shot period
	 * at the configured PRF rather than the sampling delay and depth. delayNum is zero, so the
	 * delay term of the FMC stage drops out.
	 */
	private static double computeProcessTriggerDurationPRF(IPlatformTools tools, IFullSettingsDataATFM data) {
		// Cadence de sampling
		final double samplingFrequency = data.getTransducerReception().getSamplingFrequency() / 2;
		// Nombre de canaux actifs
		final int channelCount = data.getTransducerReception().getActiveChannels().size();
		// Bande passante de la DDR
		final double ddrBandwidth = 1600;
		
		// Length of one shot period, used as the acquisition window so the estimate follows the
		// PRF setting.
		final double shotDuration = 1 / data.getPRF();		
		int delayNum = 0;   
		int	depthNum = (int)(shotDuration*samplingFrequency);
	
		// Fréquence de cloack micro_Blaze (en MHz)
		double processFrequency = 100;
		// Durée d'acquisition FMC (fixe)
		// chaque CH garde windowActualSample valeurs
		double fmcAcquisitionDuration =  1000000.0 * channelCount * channelCount * depthNum * 2.0 / (ddrBandwidth*1024*1024) + channelCount * depthNum / samplingFrequency + channelCount * delayNum;
		
		// Récupérer les paramètres de lignes et colonnes de sommes
		SettingsComputerATFM.SettingsATFMInformation settingsATFMInformation = SettingsComputerATFM.preComputeSettings(data);
		
		// Same products as in computeProcessTriggerDuration; only depthNum differs between the two
		// estimates.
		int waterTofIntCount = settingsATFMInformation.water_length_int_x * settingsATFMInformation.water_length_int_z;
		int materialTofIntCount = settingsATFMInformation.material_length_int_x * settingsATFMInformation.material_length_int_z;
		int waterTofRawCount = settingsATFMInformation.water_length_raw_x * settingsATFMInformation.water_length_raw_z;
		int materialTofRawCount = settingsATFMInformation.material_length_raw_x * settingsATFMInformation.material_length_raw_z;
		
		// Uses the PRF-based depth, so a lower PRF makes every FTP pass at least this long.
		double readFMC = 8 * depthNum / samplingFrequency;
		
		// Durée TOFInt water
		double waterTofInt = waterTofIntCount / processFrequency;		
		// A revoir !!!!
		// Durée des FTP partiels eau (Voir Optimisation FTP)
		double processFtpWaterDuration = 0;
		// Water FTP passes as in the other estimate, but readFMC here comes from the shot period.
		for (int i = 1; i <= channelCount; i++) {
			// Durée temps de transfert des tofs de N premières lignes (A lire lors de l'accés coleur par colonne)
			double nbTofPerNLine = waterTofRawCount / processFrequency * i;
			// Durée temps de transfert des N premières ligne
			double tofRow2Lines = 2 * settingsATFMInformation.water_length_raw_x * i / processFrequency;	
			// FTP/ligne(MAX(N ligne lue , temps transf 2i ligne)) + MAX(TofInt, nbTof/l(N ligne) - FTP/ligne)
			double t1 = Math.max(readFMC,tofRow2Lines);
			// Same floor rule as the other estimate: the integration time bounds t2 from below.
			double t2 = Math.max(waterTofInt, nbTofPerNLine-t1);
			processFtpWaterDuration += t1 + t2;
		}
		
		// Durée TOFInt matériaux
		double materialTofInt = materialTofIntCount / processFrequency;
		// Durée des FTP partiels matériaux (Voir Optimisation FTP)
		// A voir aussi !!!!
		double processFtpMaterialDuration = 0;
		// Material FTP passes with the PRF-based readFMC.
		for (int i = 1; i <= channelCount; i++) {
			// Durée temps de transfert des tofs de N premières lignes (A lire lors de l'accés coleur par colonne)
			double nbTofPerNLine = materialTofRawCount / processFrequency * i;
			// Durée temps de transfert des N premières ligne
			double tofRow2Lines = 2 * settingsATFMInformation.material_length_raw_x * i / processFrequency;	
			// FTP/ligne(MAX(N ligne lue , temps transf 2i ligne)) + MAX(TofInt, nbTof/l(N ligne) - FTP/ligne)
			double t1 = Math.max(readFMC,tofRow2Lines);
			// A negative remainder is replaced by the material integration time.
			double t2 = Math.max(materialTofInt, nbTofPerNLine-t1);
			processFtpMaterialDuration += t1 + t2;
		}
		
		// Durée profil extraction	
		double processProfilExtractionDuration = waterTofIntCount / processFrequency;
		// Durée micro Blaze transfert profil
		double microBlazeTransfertDuration = settingsATFMInformation.water_length_raw_x * 2 / processFrequency;		
		
		// Durée totale d'un déclenchement
		double triggerDuration = fmcAcquisitionDuration + processFtpWaterDuration + processFtpMaterialDuration + processProfilExtractionDuration + microBlazeTransfertDuration;
		
		// Returned unscaled; getAcquisitionInformation multiplies it by the tolerance.
		return triggerDuration;
	}

	private IGenericFwATFMProperties getProperties() {
		return fwProperties;
	}

	/**
	 * Writes the lossless frame layout fields from the generator's sizes. Any frame size that is
	 * zero, negative or above the firmware maximum raises HALTooManyData, and then no layout field
	 * is written. Example: shot size 100 gives footer address 76 + 100 + 0 = 176. A footer of 6
	 * would end at 182, so 2 bytes of padding make the footer size 8 and the frame size 184.
	 */
	private void setHeader(final IFullSettingsData data) {
		final int shotSize = getAcquisitionInformationGenerator().getShotBlockSize(data);
		final int fmcSize = getAcquisitionInformationGenerator().getFMCBlockSize(data);
		final int frameSize = getAcquisitionInformationGenerator().getFwFrameSize(data);
		if((frameSize > 0) && (frameSize <= getProperties().getFrameSizeMax())) {
			final int footerAddr = getAcquisitionInformationGenerator().getFrameFooterAddress(data);
			final int footerSize = getAcquisitionInformationGenerator().getFrameFooterSize(footerAddr, true);
			// The lossless block is selected only when the shot block has a non-zero size.
			getSetter().set_staticParam_fb_lossless_block_select(shotSize != 0);
			getSetter().set_staticParam_size_frame_lossless(frameSize);
			// The FMC block size is zero here, so the shot address equals the frame header size.
			getSetter().set_staticParam_addr_shot_lossless(getAcquisitionInformationGenerator().getFrameHeaderSize() + fmcSize);
			getSetter().set_staticParam_size_shot_lossless(shotSize);
			getSetter().set_staticParam_addr_footer_lossless(footerAddr);
			getSetter().set_staticParam_size_footer_lossless(footerSize);
		}
		else {
			throw new HALTooManyData(frameSize, getProperties().getFrameSizeMax());
		}
	}

	/**
	 * Builds the generator on first call, so configure and setHeader share one instance.
	 */
	private IAcquisitionInformationGenerator getAcquisitionInformationGenerator() {

		if (acquisitionInformationGenerator == null) {
			acquisitionInformationGenerator = new IAcquisitionInformationGenerator() {

				@Override
				public int getShotBlockSize(IFullSettingsData data) {
					// Recomputes the ATFM precomputation on every call rather than caching it.
					return SettingsComputerATFM.preComputeSettings((IFullSettingsDataATFM) data).shotBlockSize;
				}

				@Override
				public int getFrameFooterAddress(IFullSettingsData data) {
					// The footer follows the header, the shot block and the FMC block, which is
					// zero here.
					return getFrameHeaderSize() + getShotBlockSize(data) + getFMCBlockSize(data);
				}

				@Override
				public int getFrameFooterSize(int frameFooterAddress, boolean useAlignment) {
					// The footer is 6 long plus padding up to the next multiple of 8. A footer at
					// 176 ends at 182, needs 2, and gets size 8; a footer at 178 ends at 184 and
					// stays at 6.
					final int size = 6;
					final int frameSizeWithoutPadding = size + frameFooterAddress;
					int paddingSize = 0;
					if (useAlignment && frameSizeWithoutPadding % SETTINGS_BUFFER_PADDING_BLOCK_SIZE != 0) {
						paddingSize = SETTINGS_BUFFER_PADDING_BLOCK_SIZE - (frameSizeWithoutPadding % SETTINGS_BUFFER_PADDING_BLOCK_SIZE);
					}
					return size + paddingSize;
				}

				@Override
				public int getFrameHeaderSize() {
					return GekkoGenericFwATFMSettingsGenerator.FRAME_HEADER_SIZE;
				}

				@Override
				public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) {
					// This generator only supplies sizes; acquisition information comes from the
					// outer class's methods.
					throw new UnsupportedOperationException();
				}

				@Override
				public int getFMCBlockSize(IFullSettingsData data) {
					return 0;
				}

				@Override
				public int getFrameSize(IFullSettingsData data) {
					// Returns the software block size, which this generator sets to zero.
					return getSwBlockSize(data);
				}

				@Override
				public int getFwFrameSize(IFullSettingsData data) {
					// The firmware frame ends where the aligned footer ends, so its size is always
					// a multiple of 8 when the footer address is non-negative.
					final int addr = getFrameFooterAddress(data);
					return addr + getFrameFooterSize(addr, true);
				}

				@Override
				public int getSwFrameSize(IFullSettingsData data) {
					// Software and firmware frames share the same layout in this mode.
					return getFwFrameSize(data);
				}

				@Override
				public int getSwBlockSize(IFullSettingsData data) {
					return 0;
				}
				
			};
		}
		return acquisitionInformationGenerator;
	}

	/**
	 * The order of steps matters. The aggregator is set first because initializeGain and
	 * initializeGainProfil iterate its emission channels. Defaults are written before
	 * SettingsComputerATFM so computed values overwrite them. setHeader can throw after earlier
	 * fields and the aggregator have already been updated.
	 */
	@Override
	public void configure(IFullSettingsData fullData) {
		IFullSettingsDataATFM data = (IFullSettingsDataATFM) fullData;

		
		this.agregator = new FullSettingsDataATFMAgregator(data);

		// One timeslot per active emission channel; the same count sizes the default
		// initialization and the per-timeslot loop.
		final int totalTimeslotCount = data.getTransducerEmission().getActiveChannels().size();

		getSetter().initializeWithDefaultValues(totalTimeslotCount);

		final SettingsComputerATFM atfmSettingsComputer = new SettingsComputerATFM(getSetter());
		atfmSettingsComputer.computeSettings(data);

		getSetter().set_staticParam_settings_version(fwProperties.getFrameVersion());
		setHeader(data);
		GekkoGenericFwStandardSettingsGenerator.initializeTrigger(getSetter(), data.getTrigger());
		GekkoGenericFwStandardSettingsGenerator.initializeCoder(getSetter(), data.getCoder());
		// The coder simulation is optional and is only written when present.
		if(data.getCoderSimu() != null) {
			GekkoGenericFwStandardSettingsGenerator.initializeCoderSimu(getSetter(), data.getCoderSimu());
		}
		settingsAjuster.configureLinearizationPASettings(getSetter());
		initializePulseVoltage(getSetter(), data);
		// Calibration is passed as a one-element list because this mode has a single transducer
		// calibration.
		GekkoGenericFwStandardSettingsGenerator.initializeTransducerCalibration(getSetter(), getSetter(), Collections.singletonList(data.getTransducerCalibration()));
		
		getSetter().set_staticParam_sq_time_slot_number(totalTimeslotCount);
		initializeGain(data.getAnalogicGainOnElementaryChannel(), data.getFirstNumericGainOnSum(), data.getSecondNumericGainOnSum());
		// The profile gain gets only the first numeric gain on the profile sum; the adjustment
		// gain is fixed at zero.
		initializeGainProfil(data.getNumericGainOnSumOfProfil(), 0);
		getSetter().set_staticParam_gl_sampling_pa(data.getTransducerReception().getSamplingFrequency());
		// A single burst is configured, and its maximum timeslot index is set to zero.
		getSetter().set_staticParam_indice_time_slot_max_rafale(1, 0);
		getSetter().set_staticParam_rafales_actives_qty(1);
		
		// Advanced once per timeslot, so timeslot i fires the i-th active emission channel in the
		// collection's iteration order. The loop bound equals the collection size, so next() is
		// called exactly as many times as there are elements.
		final Iterator<Integer> activeChEIterator = data.getTransducerEmission().getActiveChannels().iterator();

		int timeslotIdx = 0;
		for (; timeslotIdx < totalTimeslotCount; timeslotIdx++) {
			getSetter().set_dynamicParam_fb_lossless_tfm_select(timeslotIdx, 31);
			getSetter().set_dynamicParam_pg_pulse_width_pa(timeslotIdx, data.getTransducerEmission().getPulseWidth());
			getSetter().set_dynamicParam_pa_pipe_delay(timeslotIdx, fwProperties.getPAPipeDelay(), 100);
			// Every timeslot enables all active reception channels, on both the FTP receive mask
			// and the sum, through their physical channel mapping.
			for (int iCh : data.getTransducerReception().getActiveChannels()) {
				getSetter().set_dynamicParam_ftp_rx_activ_ch(timeslotIdx, data.getTransducerReception().getChannelMapping(iCh), true);
				getSetter().set_dynamicParam_sum_active_ch(timeslotIdx, data.getTransducerReception().getChannelMapping(iCh), true);				
			}
			final int realEmissionChannelIdx = data.getTransducerEmission().getChannelMapping(activeChEIterator.next());
			getSetter().set_dynamicParam_pg_activ_ch(timeslotIdx , realEmissionChannelIdx, true);
			// The sum aperture is the number of active reception channels, which is the same for
			// every timeslot.
			getSetter().set_dynamicParam_sum_aperture(timeslotIdx , data.getTransducerReception().getActiveChannels().size());
			getSetter().set_dynamicParam_sq_digit_delay(timeslotIdx, data.getSamplingDelay(), 100);
			// The digitization depth comes from the settings computer, not from the raw sampling
			// depth, so computeSettings must have run earlier in this method.
			getSetter().set_dynamicParam_sq_digit_depth(timeslotIdx, atfmSettingsComputer.getSignal_samples());		
			getSetter().set_dynamicParam_sq_prf_value(timeslotIdx, data.getPRF());		
		}
	}

	/**
	 * Items are applied in list order; if one throws, earlier items stay applied and later ones
	 * are skipped.
	 */
	@Override
	public void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
		for(IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList) {
			configurePartial(data);
		}
	}

	/**
	 * Dispatches by the first matching interface. A data stream item is rejected only when FMC is
	 * enabled; otherwise it changes neither the aggregator nor the buffer. Any other type raises
	 * HALSettingsGeneratorDataInvalidException.
	 */
	@Override
	public void configurePartial(final IPartialSettingsGeneratorData partialData) {
		if(agregator == null) {
			throw new HALSettingsGeneratorDataInvalidException("Configure with an IFullSettingsGeneratorData instance before use partial configuration.");
		} else if(partialData instanceof IPartialSettingsUT) { // before PRF, which UT extends
			configurePartial((IPartialSettingsUT)partialData);		
		} else if(partialData instanceof IPartialSettingsPRF) {
			configurePartial((IPartialSettingsPRF)partialData);
		} else if(partialData instanceof IPartialSettingsAcquisitionTrigger) {
			configurePartial((IPartialSettingsAcquisitionTrigger)partialData);
		} else if(partialData instanceof IPartialSettingsGain) {
			configurePartial((IPartialSettingsGain)partialData);
		} else if(partialData instanceof IPartialSettingsDataStreamEnabled) {			
			if(((IPartialSettingsDataStreamEnabled)partialData).isFMCEnabled()) {
				throw new HALUnsupportedOperationException("FMC mode is not supported with ATFM");
			}
		} else {
			throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
		}
	}

	/**
	 * The merge happens first so that initializePulseVoltage sees the updated values through
	 * getCurrentSettings. The timeslot count here comes from the partial data's own emission
	 * channels.
	 */
	private void configurePartial(final IPartialSettingsUT partialData) {
		agregator.setPartialSettings(partialData);
		initializePulseVoltage(getSetter(), getCurrentSettings());
		final int totalTimeslotCount = partialData.getTransducerEmission().getActiveChannels().size();
		int timeslotIdx = 0;
		for (; timeslotIdx < totalTimeslotCount; timeslotIdx++) {
			getSetter().set_dynamicParam_sq_prf_value(timeslotIdx, partialData.getPRF());	
			getSetter().set_dynamicParam_pg_pulse_width_pa(timeslotIdx, partialData.getTransducerEmission().getPulseWidth());	
		}
	}

	/**
	 * Unlike the UT overload, the timeslot count is read from the aggregator after the merge, and
	 * only the PRF field is rewritten.
	 */
	private void configurePartial(final IPartialSettingsPRF partialData) {
		agregator.setPartialSettings(partialData);
		final int totalTimeslotCount = agregator.getTransducerEmission().getActiveChannels().size();
		int timeslotIdx = 0;
		for (; timeslotIdx < totalTimeslotCount; timeslotIdx++) {
			getSetter().set_dynamicParam_sq_prf_value(timeslotIdx, partialData.getPRF());		
		}
	}

	/**
	 * Stores the gains in the aggregator and rewrites the gain fields for every active emission
	 * channel.
	 */
	private void configurePartial(final IPartialSettingsGain data) {
		agregator.setPartialSettings(data);
		initializeGain(data.getAnalogicGainOnElementaryChannel(), data.getFirstNumericGainOnSum(), data.getSecondNumericGainOnSum());
	}

	/**
	 * Rewrites trigger and coder only; the coder simulation written by configure is left
	 * unchanged.
	 */
	private void configurePartial(final IPartialSettingsAcquisitionTrigger data) {
		agregator.setPartialSettings(data);
		GekkoGenericFwStandardSettingsGenerator.initializeTrigger(getSetter(), data.getTrigger());
		GekkoGenericFwStandardSettingsGenerator.initializeCoder(getSetter(), data.getCoder());
	}

	/**
	 * Called from configure and from the UT partial update, after the aggregator holds the
	 * settings the voltage should reflect.
	 */
	protected abstract <T extends IChunkDigitizationPASetter> void initializePulseVoltage(T setter, IFullSettingsDataATFM data);

	/**
	 * Logs the three values, then writes the analog offset and both numeric sum gains once for
	 * each active emission channel in the aggregator, so configure must have set it.
	 */
	private void initializeGain(final double ana, final double numSum1, double numSum2) {
		LogSettings.printLn("ana=" + ana + " numSum1=" + numSum1 + " numSum2=" + numSum2);
		for (int timeslotSettingsIdx : agregator.getTransducerEmission().getActiveChannels()) {
			getSetter().set_dynamicParam_daca_offset(timeslotSettingsIdx, ana);
			getSetter().set_dynamicParam_dg_gain_m_value(timeslotSettingsIdx, numSum1);
			getSetter().set_dynamicParam_dg_gain_ajust_m_value(timeslotSettingsIdx, numSum2);
		}
	}
	
	/**
	 * Writes the profile (w) gain pair for each active emission channel in the aggregator,
	 * separately from the m gains in initializeGain.
	 */
	private void initializeGainProfil(double numSum1, double numSum2) {
		LogSettings.printLn(" numSum1=" + numSum1 + " numSum2=" + numSum2);
		for (int timeslotSettingsIdx : agregator.getTransducerEmission().getActiveChannels()) {
			getSetter().set_dynamicParam_dg_gain_w_value(timeslotSettingsIdx, numSum1);
			getSetter().set_dynamicParam_dg_gain_ajust_w_value(timeslotSettingsIdx, numSum2);
		}
	}

	/**
	 * Writes the binary buffer and four text exports, as full and lite variants of the current and
	 * old formats. Each file is deleted and recreated before it is written. A failure stops the
	 * sequence, so files already written remain.
	 */
	@Override
	public void exportSettings(File dstRootFolder) {
		final File binFile = new File(dstRootFolder, "HAL_settings.bin");
		final File txtFile = new File(dstRootFolder, "HAL_settings.txt");
		final File txtFileLite = new File(dstRootFolder, "HAL_settings_lite.txt");
		final File txtFileOld = new File(dstRootFolder, "HAL_settings_old.txt");
		final File txtFileOldLite = new File(dstRootFolder, "HAL_settings_oldLite.txt");
		File currentExportFile = null;
		try {
			currentExportFile = binFile;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			getSetter().writeBuffer(currentExportFile);
			
			currentExportFile = txtFile;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			getSetter().exportSettings(currentExportFile, false);
			
			currentExportFile = txtFileLite;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			getSetter().exportSettings(currentExportFile, true);
			
			currentExportFile = txtFileOld;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			getSetter().exportSettingsOld(currentExportFile, false);
			
			currentExportFile = txtFileOldLite;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			getSetter().exportSettingsOld(currentExportFile, true);
		}
		catch(Throwable t) {
			// currentExportFile is assigned before the first file operation, so it names the file
			// that was being written when the error occurred.
			throw new HALExportSettingsException(currentExportFile.getAbsolutePath(), t);
		}
	}

	@Override
	public void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId) {
		getSetter().set_staticParam_settings_id(currentSettingsMajorId, currentSettingsMinorId);
		dataProvider.updateSettings(getSetter().getBuffer(), 0, getSetter().getBuffer().capacity(), null, 0, 0);
	}

	@Override
	public void updateSettingsMapping(){
		getSetter().updateGroups();
	}

	@Override
	public double getSettingMaxValue(String name) {
		return getSetter().getSettingMaxValue(name);
	}

	@Override
	public double getSettingMinValue(String name) {
		return getSetter().getSettingMinValue(name);
	}

	@Override
	public boolean settingExists(String name){
		return getSetter().settingExists(name);
	}
 
}
