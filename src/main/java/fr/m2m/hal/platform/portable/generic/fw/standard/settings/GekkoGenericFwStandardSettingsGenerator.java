/*
 * Turns a generic description of acquisition settings into the fields of a standard firmware
 * settings buffer: salvoes, timeslots, gains, TCG curves, FIR filters, gates, trigger and coders.
 * configure resets the setter's buffer to defaults sized by the total timeslot count and writes
 * the static parameters. It then walks the salvoes, placing each salvo's timeslots at a running
 * global index. The configurePartial overloads rewrite only the affected fields, recomputing a
 * salvo's global timeslot range from the current settings' timeslot counts, so they depend on an
 * earlier configure. updateSettings stamps the settings id and sends the whole buffer to the data
 * provider. createMappingGroupList separately builds CSV-driven mapping groups with per-iteration
 * default values.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.MapKey2;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferIO;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Mapping;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.MappingFileReader;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.MappingFileReader.SettingEntry;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.MappingGroup;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter.Voie_remontee;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.base.FIROff;
import fr.m2m.hal.settings.data.implementations.base.Gate;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.implementations.base.Timeslot;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ECoderInput;
import fr.m2m.hal.settings.data.interfaces.base.ECoderTopDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderButton;
import fr.m2m.hal.settings.data.interfaces.base.ICoderInput;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITCGPoint;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;
import fr.m2m.tools.FiltreFIRUtil;
import fr.m2m.tools.FiltreFIRUtil.FIRCoeff;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class manages Gekko generic Gekko software interface configuration generation.
 * <ul>
 * <li>Transforms object generic settings into Gekko software.</li>
 * </ul>
 */
public abstract class GekkoGenericFwStandardSettingsGenerator<SettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter> extends GekkoGenericFwGenericSettingsGenerator<SettingsBufferWriter, IGekkoGenericFwStandardProperties>
{
    /**
     * Upper bound for the analog share of the gain in splitAnaFirst; any part of analog plus
     * beam-balancing gain above it is moved onto the second digital gain.
     */
    private static final double MAX_GAIN_ANA = 40.0;
    /**
     * Used both by configure and by partial updates to set linearization tables, linearize
     * conventional analog gain and feed initializePulseVoltage.
     */
    private final ISettingsAjuster settingsAjuster;
    private final IPlatformTools tools;
    /**
     * Receives the finished settings buffer in updateSettings.
     */
    private final IDataProvider dataProvider;

    /**
     * Holds one analog and two digital gains written to a timeslot; a single instance is reused
     * through settingsGainCache rather than allocated per timeslot.
     */
    private static class SettingsGain
    {
        private double ana = 0.0;
        private double numSum1 = 0.0;
        private double numSum2 = 0.0;
    }

    /**
     * Constructor.
     * 
     * @param platformProperties  Platform properties.
     * @param fwProperties        Firmware properties.
     * @param settingsAjuster     Settings ajuster.
     * @param tools               Platform tools.
     * @param dataProvider        Data provider.
     */
    public GekkoGenericFwStandardSettingsGenerator(IPlatformProperties platformProperties, IGekkoGenericFwStandardProperties fwProperties, ISettingsAjuster settingsAjuster, IPlatformTools tools, IDataProvider dataProvider, IAcquisitionInformationGenerator acquisitionInformationGenerator, SettingsBufferWriter settingsBufferWriter)
    {
        super(acquisitionInformationGenerator, settingsBufferWriter, fwProperties, platformProperties);

        // The three dependencies are stored without null checks and are first used in configure,
        // partial updates and updateSettings.
        this.settingsAjuster = settingsAjuster;
        this.tools = tools;
        this.dataProvider = dataProvider;
    }

	/**
	 * Reads the CSV mapping file once and builds one MappingGroup per group name, each with the
	 * byte and bit position of its parameters and one default buffer per default-value column. An
	 * IOException during initialize is rethrown as HALInternalException, so callers handle no
	 * checked exception.
	 */
	public static List<MappingGroup> createMappingGroupList(String settingsCsvFullFilename) {
		List<MappingGroup> mappingGroups = new ArrayList<MappingGroup>();

		MappingFileReader mappingFileReader = new MappingFileReader(settingsCsvFullFilename);
		try {
			mappingFileReader.initialize();
		} catch (IOException e) {
			throw new HALInternalException("Fail to initialize mapping configuration", e);
		}
		for (String groupName : mappingFileReader.getGroupName()) {
			List<SettingEntry> params = mappingFileReader.getEntries().get(groupName);
			MappingGroup mappingGroup = new MappingGroup(groupName);
			// Parameters are packed into 4-byte words: the first sits at byte 0 and each later one
			// whose bit offset is 0 opens the next word. Bit offsets 0, 16, 0, 8 give byte offsets
			// 0, 0, 4, 4.
			int offsetInBytes = 0;
			boolean firstParam = true;
			int defaultValuesCountMax = 0;
			for (SettingEntry param : params) {
				if (!firstParam && param.getOffsetBits() == 0)
					offsetInBytes += 4;
				Mapping mapping = new Mapping(param.getParamName(), offsetInBytes, param.getOffsetBits(), param.getNbBits(), param.getType());
				firstParam = false;
				// The group gets as many default buffers as the longest values array among its
				// parameters.
				if (param.getValues().length > defaultValuesCountMax) {
					defaultValuesCountMax = param.getValues().length;
				}
				mappingGroup.add(mapping);
			}

			// initialize default values
			ByteBuffer[] defaultBB = new ByteBuffer[defaultValuesCountMax];
			for (int timeslotIdx = 0; timeslotIdx < defaultValuesCountMax; ++timeslotIdx) {
				// Each buffer holds one iteration of the group in native byte order; its size is
				// read only after every mapping has been added, so this loop must follow the first
				// one.
				defaultBB[timeslotIdx] = ByteBuffer.allocate(mappingGroup.getIterationSizeInBytes());
				defaultBB[timeslotIdx].order(ByteOrder.nativeOrder());
			}
			for (SettingEntry param : params) {
				Mapping mapping = mappingGroup.get(param.getParamName());
				int max = param.getValues().length;
				for (int i = 0; i < defaultValuesCountMax; ++i) {
					// A parameter with fewer values repeats its first value: with A = {5} and B =
					// {1, 2, 3}, the three buffers hold A = 5, 5, 5 and B = 1, 2, 3.
					int defaultValue = i < max ? param.getValues()[i] : param.getValues()[0];
					BufferIO.putSignedCustom(defaultBB[i], mapping.getOffsetInBytes(), mapping.getOffsetInBits(), mapping.getNbBits(), defaultValue);
				}
			}
			mappingGroup.setDefaultIterationValues(defaultBB);
			mappingGroups.add(mappingGroup);
		}

		return mappingGroups;
	}

    @Override
    public void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId) {
        // The id is stamped before sending so the transmitted bytes include it; the whole buffer
        // from position 0 to its capacity is sent, not only changed fields.
        getSetter().set_staticParam_settings_id(currentSettingsMajorId, currentSettingsMinorId);
        dataProvider.updateSettings(getSetter().getBuff(), 0, getSetter().getBuff().capacity(), null,0, 0);
    }

    @Override
	public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) {
    	return getAcquisitionInformationGenerator().getAcquisitionInformation(fullSettingsGeneratorData);
    }

    @Override
	public IAcquisitionInformationEx getAcquisitionInformation() {
    	// Uses the settings last applied, so the result follows the latest configure or partial
    	// update.
    	return getAcquisitionInformation(getCurrentSettings());
    }

    /** Initializes hardware specific fields for Pulse Voltage settings. */
    protected abstract <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(T setter, IFullSettingsDataGeneric data, ISettingsAjuster ajuster);

    /** Initializes hardware specific fields for Pulse Width settings. */
    protected abstract <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(T setter, IFullSettingsDataGeneric data);

    /**
     * Builds a copy of the given settings holding one minimal salvo, so configure can still fill a
     * complete buffer when no salvo is given. It has one timeslot, channel 0 mapped to 0 on both
     * sides, phased array, FIR off, sampling delay 0 and depth 5, and one gate covering exactly
     * that window with its decimation-1 signal and its peak disabled.
     */
    private FullSettingsDataGeneric createSettingsHeaderOnly(IFullSettingsDataGeneric data) {
    	FullSettingsDataGeneric fakeData = new FullSettingsDataGeneric(data);
    	
        Salvo fakeSalvo = new Salvo(1);
        fakeSalvo.fir = new FIROff();
        fakeSalvo.prf = 0.002;
        fakeSalvo.samplingDelay = 0.;
        fakeSalvo.samplingDepth = 5.;
        fakeSalvo.beamBalancingGains = new double[1];
        
        
        fakeData.salvoes.add(fakeSalvo);
        TransducerEmission fakeTransducerEmission = new TransducerEmission();
        fakeTransducerEmission.activeChannels.add(0);
        fakeTransducerEmission.channelsMapping.put(0, 0);
        // With phased-array reception and FIR off, getFirCoeffs returns null, so the placeholder
        // salvo programs no FIR coefficients and leaves FIR disabled on its timeslot.
        fakeTransducerEmission.isPhasedArray = true;
        fakeTransducerEmission.pulseTension = 0.;
        fakeTransducerEmission.pulseWidth = 0.;
        fakeTransducerEmission.centralFrequency = 0.;
        fakeSalvo.transducerEmission = fakeTransducerEmission;
        TransducerReception fakeTransducerReception = new TransducerReception();
        fakeTransducerReception.averageMode = EAverageMode.DISABLED;
        fakeTransducerReception.activeChannels.add(0);
        fakeTransducerReception.channelsMapping.put(0, 0);
        fakeTransducerReception.isPhasedArray = true;
        fakeTransducerReception.samplingFrequency = 100.;
        fakeTransducerReception.tofd = false;
        fakeSalvo.transducerReception = fakeTransducerReception;
        Timeslot fakeTimeslot = new Timeslot();
        fakeTimeslot.emissionActiveChannels.add(0);
        fakeTimeslot.emissionDelays.put(0, 0.);
        fakeTimeslot.receptionActiveChannels.add(0);
        fakeTimeslot.receptionDelays.put(0, 0.);
        fakeSalvo.timeslots[0] = fakeTimeslot;
        Gate fakeGate = new Gate(1);
        fakeGate.id = 0;
        fakeGate.synchroId = 0;
        fakeGate.isReferentGateForSynchro = false;
        fakeGate.isSynchronized = false;
        // Threshold type and detection mode stay null; initializeGates switches on them only for
        // peak-enabled gates, and this gate has its peak disabled.
        fakeGate.thresholdType = null;
        fakeGate.peakDetectionMode = null;
        fakeGate.threshold = Double.NaN;
        fakeGate.delayTable[0] = fakeSalvo.samplingDelay;
        fakeGate.depthTable[0] = fakeSalvo.samplingDepth;
        fakeGate.decimationFactors.add(1);
        fakeGate.setSignalEnabled(1, false);
        fakeGate.setPeakEnabled(false);
        fakeSalvo.gates.add(fakeGate);
    	
    	return fakeData;
    }
    
    /** Initializes full settings. */
    @Override
    public void configure(IFullSettingsData fullData) {
        super.configure(fullData);

        IFullSettingsDataGeneric data = (IFullSettingsDataGeneric)fullData;
        
        // HEADER ONLY MODE
        if (data.getSalvoes().isEmpty()) {
        	configure(createSettingsHeaderOnly(data));
        	return;
        }
        
        int totalTimeslotCount = SettingsGeneratorDataTools.totalTimeslotCount(data);

        // Resets the buffer to defaults laid out for every timeslot of every salvo; all later
        // setters write into this layout, so it must come before them.
        getSetter().initializeWithDefaultValues(totalTimeslotCount);

        getSetter().set_staticParam_frame_version((short)getProperties().getFrameVersion());

        // Block information and saturation are derived from the whole settings before any salvo is
        // processed.
        initializeBlockInfo(data);

        initializeSaturation(data);

        getSetter().set_staticParam_sq_time_slot_number(totalTimeslotCount);

        // The IIR filter is a single static flag, so every salvo must agree with the first; a
        // mismatch aborts before trigger, coder or gains are written.
        boolean enableIIR = (data.getSalvoes().size() > 0) ? data.getSalvoes().get(0).isIirFilterEnabled() : true;
        for (int salvoIdx = 0; salvoIdx < data.getSalvoes().size(); ++salvoIdx) {
        	if (enableIIR != data.getSalvoes().get(salvoIdx).isIirFilterEnabled())
        		throw new HALInvalidValueException("IIR Enabled must be uniq for all salvoes !");
        }

        getSetter().set_staticParam_iir_e(enableIIR);

        initializeTrigger(getSetter(), data.getTrigger());

        // Coder and coder simulation are optional; when null their static fields keep the defaults
        // from initializeWithDefaultValues.
        if (data.getCoder() != null) {
            initializeCoder(getSetter(), data.getCoder());
        }

        if (data.getCoderSimu() != null) {
            initializeCoderSimu(getSetter(), data.getCoderSimu());
        }

        // Linearization tables are configured before initializePulseVoltage, which receives the
        // same ajuster.
        settingsAjuster.configureLinearizationPASettings(getSetter());
        settingsAjuster.configureLinearizationConvSettings(getSetter());

        initializePulseVoltage(getSetter(), data, settingsAjuster);

        // The same setter is passed for both the phased-array and conventional calibration roles.
        initializeTransducerCalibration(getSetter(), getSetter(), data.getTransducerCalibrations());

        // offsetTimeslot maps salvo-local timeslots to global indexes: with salvoes of 3 and 2
        // timeslots, the first uses 0..2 and the second 3..4.
        int offsetTimeslot = 0;
        getSetter().set_staticParam_rafales_actives_qty(data.getSalvoes().size());
        double samplingFrequencyPA = 0.;
        for (int salvoIdx = 0; salvoIdx < data.getSalvoes().size(); ++salvoIdx) {
            ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);

            double pulseWidth = salvoBase.getTransducerEmission().getPulseWidth();

            double samplingFrequency = salvoBase.getTransducerReception().getSamplingFrequency();

            // One FIR coefficient set per salvo, identified by the salvo index; every timeslot of
            // the salvo refers to it.
            final int firId = salvoIdx;

            FIRCoeff fir = initFir(salvoBase.getTransducerEmission(), salvoBase.getTransducerReception(), salvoBase.getFIR(), firId);

            // Phased-array salvoes share one static sampling frequency, so a later PA salvo with a
            // different value is rejected. A conventional salvo stores its frequency on the
            // hardware channel mapped from its first active channel.
            if (salvoBase.getTransducerReception().isPhasedArray()) {
            	if (samplingFrequencyPA > 0. && Double.compare(samplingFrequencyPA, samplingFrequency) != 0)
            		throw new HALInvalidValueException("gl_sampling_pa", "All PA salvoes must have the same sampling frequency");
            	samplingFrequencyPA = samplingFrequency;
                getSetter().set_staticParam_gl_sampling_pa(samplingFrequency);
            } else {
                int firstChannel = salvoBase.getTransducerReception().getActiveChannels().iterator().next();
                int channelMapping = salvoBase.getTransducerReception().getChannelMapping(firstChannel);
                getSetter().set_staticParam_gl_sampling_cv(channelMapping, samplingFrequency);
            }

            int salvoTimeslotCount = salvoBase.getTimeslotCount();

            // The upper bound is inclusive, hence the -1.
            initializeGain(salvoBase, offsetTimeslot, (offsetTimeslot + salvoTimeslotCount - 1));
            
            // This first pass runs for any salvo type. It writes FIR enable, digitized depth in
            // samples and PRF, and for phased-array emission also the PA mux, pipe delay, pulse
            // width and active emission and reception channels.
            for (int timeslotIdx : MathUtil.count(salvoTimeslotCount)) {
                final ITimeslotBase timeslot = salvoBase.getTimeslot(timeslotIdx);

                final int timeslotSettingsIdx = offsetTimeslot + timeslotIdx;

                if (fir != null) {
                    getSetter().set_dynamicParam_fir_e(timeslotSettingsIdx, true);
                    getSetter().set_dynamicParam_fir_coeff_set_id(timeslotSettingsIdx, firId);
                    getSetter().set_dynamicParam_fir_mult_coeff(timeslotSettingsIdx, fir.firMultCoeff);
                }

                // Depth is turned into a sample count by the platform tools from this salvo's
                // sampling frequency; the same count is written for every timeslot.
                int samplingDepth = tools.computeDigitSampleCount(samplingFrequency, salvoBase.getSamplingDepth());
                getSetter().set_dynamicParam_sq_digit_depth(timeslotSettingsIdx, samplingDepth);

                getSetter().set_dynamicParam_sq_prf_value(timeslotSettingsIdx, salvoBase.getPRF());

                if (salvoBase.getTransducerEmission().isPhasedArray()) {
                    getSetter().set_dynamicParam_sum_mux_pc(timeslotSettingsIdx, Voie_remontee.PA);

                    // The pipe delay depends on the timeslot's largest emission delay, so it is
                    // computed per timeslot.
                    getSetter().set_dynamicParam_pa_pipe_delay(timeslotSettingsIdx, getPAPipeDelay(pulseWidth, getProperties(), timeslot), samplingFrequency);

                    getSetter().set_dynamicParam_pg_pulse_width_pa(timeslotSettingsIdx, pulseWidth);

                    // Logical channel numbers are translated through the transducer's channel
                    // mapping before being enabled.
                    for (int channelIdx : timeslot.getEmissionActiveChannels()) {
                        int realChannelIdx = salvoBase.getTransducerEmission().getChannelMapping(channelIdx);

                        getSetter().set_dynamicParam_pg_activ_ch(timeslotSettingsIdx, realChannelIdx, true);
                    }

                    for (int channelIdx : timeslot.getReceptionActiveChannels()) {
                        int realChannelIdx = salvoBase.getTransducerReception().getChannelMapping(channelIdx);

                        getSetter().set_dynamicParam_sum_active_ch(timeslotSettingsIdx, realChannelIdx, true);
                    }
                }

                // Aperture is the number of reception channels active in this timeslot, written
                // for both PA and conventional salvoes.
                getSetter().set_dynamicParam_sum_aperture(timeslotSettingsIdx, timeslot.getReceptionActiveChannels().size());
            }

            // Only ISalvo gets full programming; any other type throws, after the first pass has
            // already written its timeslots.
            if (salvoBase instanceof ISalvo) {
                ISalvo salvo = (ISalvo)salvoBase;

                // Reception focusing starts at the largest reception delay of the salvo, computed
                // once and written for each of its timeslots.
                double startFocusDelay = SettingsGeneratorDataTools.getDelayReceptionMax(salvo);

                EAverageMode averageMode = salvo.getTransducerReception().getAverageMode();

                ESignalType signalType = salvo.getSignalType();

                // Salvo slots are numbered from 1 here and store the global index of the salvo's
                // last timeslot: salvo 0 with 3 timeslots gives (1, 2), a following salvo with 2
                // gives (2, 4).
                getSetter().set_staticParam_indice_time_slot_max_rafale(salvoIdx+1, offsetTimeslot + salvo.getTimeslotCount() - 1);

                // Gate slot mappings are computed once per salvo, so every timeslot places a given
                // gate in the same hardware slot.
                Map<Integer, Integer> peakGateIdMap = computePeakGateIdMapping(salvo.getGates());

                Map<MapKey2<Integer, Integer>, Integer> acqGateIdMap = computeAcqGateIdMapping(salvo.getTransducerReception(), salvo.getGates());

                for (int timeslotIdx = 0; timeslotIdx < salvo.getTimeslotCount(); ++timeslotIdx) {

                    ITimeslot timeslot = salvo.getTimeslot(timeslotIdx);

                    int timeslotSettingsIdx = offsetTimeslot + timeslotIdx;

                    // Digitization delay is the salvo delay plus its offset; the sampling partial
                    // update writes the same sum.
                    getSetter().set_dynamicParam_sq_digit_delay(timeslotSettingsIdx, salvo.getSamplingDelay() + salvo.getSamplingDelayOffset(), samplingFrequency);
                    
                    initializeTCG(salvo, timeslot, timeslotSettingsIdx);

                    initializeAverage(timeslotSettingsIdx, averageMode);

                    // Summation envelope mode is on only for the ENVELOPE signal type.
                    getSetter().set_sum_em(timeslotSettingsIdx, signalType == ESignalType.ENVELOPE);

                    // Phased array: emission and reception delay laws are written per physical
                    // channel, mapping each logical channel through the transducer.
                    if (salvo.getTransducerEmission().isPhasedArray()) {
                        for (int channelIdx : timeslot.getEmissionActiveChannels()) {
                            int realChannelIdx = salvo.getTransducerEmission().getChannelMapping(channelIdx);

                            getSetter().set_dynamicParam_loisRetardEmission_pa(timeslotSettingsIdx, realChannelIdx, timeslot.getEmissionDelay(channelIdx));
                        }

                        for (int channelIdx : timeslot.getReceptionActiveChannels()) {
                            int realChannelIdx = salvo.getTransducerReception().getChannelMapping(channelIdx);

                            getSetter().set_dynamicParam_st_reception_delay_ch(timeslotSettingsIdx, realChannelIdx, timeslot.getReceptionDelay(channelIdx), samplingFrequency);
                        }

                        getSetter().set_dynamicParam_st_reception_start_focus(timeslotSettingsIdx, startFocusDelay, samplingFrequency);
                    } else {
                        // Conventional: the mux selects the single physical reception channel,
                        // since getConvChannel throws unless exactly one is active. Each emitting
                        // channel then gets its own pulse width, enable flag and emission delay.
                        getSetter().set_dynamicParam_sum_mux_pc(timeslotSettingsIdx, getConvChannel(salvo.getTransducerReception()));

                        getSetter().set_dynamicParam_conv_pipe_delay(timeslotSettingsIdx, getConvPipeDelay(pulseWidth, getProperties()), samplingFrequency);

                        // The conventional control bits carry the TOFD flag of the reception.
                        getSetter().set_dynamicParam_conv_control_bits(timeslotSettingsIdx, salvo.getTransducerReception().isTofd());

                        for (int channel : timeslot.getEmissionActiveChannels()) {
                            int realChannelIdx = salvo.getTransducerEmission().getChannelMapping(channel);

                            getSetter().set_dynamicParam_pg_pulse_width_conv(timeslotSettingsIdx, realChannelIdx, pulseWidth);

                            getSetter().set_dynamicParam_pg_conv_activ_ch(timeslotSettingsIdx, realChannelIdx, true);

                            getSetter().set_dynamicParam_loisRetardEmission_cv(timeslotSettingsIdx, realChannelIdx, timeslot.getEmissionDelay(channel));
                        }
                    }

                    // Gates receive the raw sampling delay without the offset, so unsynchronized
                    // gate starts are measured from that delay.
                    initializeGates(salvo.getTransducerReception(), timeslotSettingsIdx, timeslotIdx, salvo.getGates(), salvo.getSamplingDelay(), peakGateIdMap, acqGateIdMap);
                }

                // Advanced only after both passes, so both use the same offset for this salvo.
                offsetTimeslot += salvo.getTimeslotCount();
            } else if (salvoBase instanceof ISalvoTFM) {
                throw new HALSettingsGeneratorDataInvalidException("Unsupported type of salvo \"" + salvoBase.getClass() + "\"");
            } else {
                throw new HALSettingsGeneratorDataInvalidException("Unknown type of salvo \"" + salvoBase.getClass() + "\"");
            }
        }
    }
    

    /**
     * Computes the salvo's FIR coefficients, rounds each to the nearest int (2.5 becomes 3, -2.5
     * becomes -2) and stores them under firId. When no filter applies, that set is cleared. The
     * unrounded FIRCoeff is returned so callers can read firMultCoeff.
     */
    private FIRCoeff initFir(ITransducerEmission transducerE, ITransducerReception transducerR, IFIR fir, int firId) {
        FIRCoeff firCoeff = getFirCoeffs(transducerE, transducerR, getPlatormProperties(), fir);
        
        if (firCoeff != null) {
        	int[] firCoeffInt = new int[firCoeff.coeff.length];
        	for (int i = 0; i < firCoeffInt.length; ++i) {
        		firCoeffInt[i] = (int)Math.round(firCoeff.coeff[i]);
        	}
            getSetter().set_fir_coeffs(firCoeffInt, firId);
        } else {
        	getSetter().clear_fir_coeffs(firId);
        }
        
        return firCoeff;
    }

    /**
     * Averaging is enabled for every mode except DISABLED, and the iteration count comes from the
     * mode's step.
     */
    private void initializeAverage(int timeslotSettingsIdx, EAverageMode averageMode) {
        getSetter().set_dynamicParam_avm(timeslotSettingsIdx, averageMode != EAverageMode.DISABLED);
        getSetter().set_dynamicParam_avm_iter_nbr(timeslotSettingsIdx, averageMode.getStep());
    }

    /**
     * Initialize transducer calibration.
     * 
     * @param setterPA    Phased array setter.
     * @param setterConv  Conventional setter.
     * @param data        Transducer calibration settings data.
     */
    public static void initializeTransducerCalibration(IChunkTransducerCalibrationPASetter setterPA, IChunkTransducerCalibrationConvSetter setterConv, List<ITransducerCalibration> data) {
    	// A null list leaves the calibration gains at their defaults.
    	if (data == null) {
    		return;
    	}
    	for (ITransducerCalibration tc : data) {
            if (tc.isPhasedArray()) {
                // Phased array: each active channel's balancing gain goes to its mapped hardware
                // channel.
                for (int channel : tc.getActiveChannels()) {
                    setterPA.set_staticParam_cg_gain_channel_ch(tc.getChannelMapping(channel), tc.getBalancingGain(channel));
                }
            } else {
                // Conventional: only the first active channel is programmed, on its mapped
                // channel, with the balancing gain read at index 0.
                int firstChannel = tc.getChannelMapping(tc.getActiveChannels().iterator().next());
                setterConv.set_staticParam_cg_gain_channel_conv(firstChannel, tc.getBalancingGain(0));
            }    		
    	}
    }

    /**
     * Configure gain partial settings.
     * 
     * @param data  Partial settings data.
     */
    private void configurePartial(IPartialSettingsGain data) {
    	// The timeslot range of the target salvo comes from the current settings: with counts 3,
    	// 2, 4 and salvo index 2, the range is 5..8.
    	ISalvoBase aSalvo = getCurrentSettings().getSalvoes().get(data.getSalvoIdx());
    	
    	int timeslotSettingsIdxMin = 0;
    	for (int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); ++salvoIdx) {
    		timeslotSettingsIdxMin += getCurrentSettings().getSalvoes().get(salvoIdx).getTimeslotCount();
    	}
    	// -1 because settings idx max means last one included
    	int timeslotSettingsIdxMax = timeslotSettingsIdxMin + aSalvo.getTimeslotCount() - 1;
    	
   		// Gain values come from the partial data, while the current salvo decides PA versus
   		// conventional, ana-first ordering and the timeslot count.
   		initializeGain(aSalvo, data.getAnalogicGainOnElementaryChannel(), data.getFirstNumericGainOnSum(), data.getSecondNumericGainOnSum(), data.getBeamBalancingGain(), timeslotSettingsIdxMin, timeslotSettingsIdxMax);
    }

    /**
     * Shared scratch object reused by every gain computation; after initializeGain it holds the
     * last timeslot's values, and overlapping calls would overwrite each other.
     */
    private SettingsGain settingsGainCache = new SettingsGain();

    /**
     * Initialize gain.
     * 
     * @param salvoBase                Salvo base.
     * @param ana                      Analog gain.
     * @param numSum1                  First sum numerical gain.
     * @param numSum2                  Second sum numerical gain.
     * @param beamBalancingGain        Beam balancing gains.
     * @param timeslotSettingIdxMin    First setting id.
     * @param timeslotSettingIdxMax    Last setting id.
     */
    private void initializeGain(ISalvoBase salvoBase, double ana, double numSum1, double numSum2, double[] beamBalancingGain, int timeslotSettingIdxMin, int timeslotSettingIdxMax) {

    	// Raw values are stored first so the conventional path, which replaces only ana, writes
    	// the requested digital gains unchanged.
    	settingsGainCache.ana = ana;
		settingsGainCache.numSum1 = numSum1;
		settingsGainCache.numSum2 = numSum2;
   		
   		for (int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; ++timeslotSettingsIdx) {

            if (salvoBase.getTransducerReception().isPhasedArray()) {
                // Beam-balancing gains are indexed by local timeslot, so a non-null array needs at
                // least one entry per timeslot of the salvo; null means no balancing.
                double bbGain = beamBalancingGain == null ? 0.0 : beamBalancingGain[timeslotSettingsIdx - timeslotSettingIdxMin];

                if (salvoBase.isAnaFirst()) {
                    settingsGainCache = splitAnaFirst(ana, numSum1, numSum2, bbGain, settingsGainCache);
                } else {
                    settingsGainCache = splitDigitFirst(ana, numSum1, numSum2, bbGain, settingsGainCache);
                }
            } else {
                // Conventional reception: analog gain is linearized for the hardware channel
                // mapped from the first active channel; beam balancing is not applied.
                final int chIdx = salvoBase.getTransducerReception().getChannelMapping(salvoBase.getTransducerReception().getActiveChannels().iterator().next());
                settingsGainCache.ana = settingsAjuster.linearizeConvAnalogicGain(chIdx, ana);
            }

            // Each timeslot of the range gets the three resulting gains.
            getSetter().set_dynamicParam_daca_offset(timeslotSettingsIdx, settingsGainCache.ana);
            getSetter().set_dynamicParam_dg_gain_value(timeslotSettingsIdx, settingsGainCache.numSum1);
            getSetter().set_dynamicParam_dg_gain_ajust_value(timeslotSettingsIdx, settingsGainCache.numSum2);
        }
    }

    /**
     * Reads the gain values from the salvo itself; configure uses this form, partial gain updates
     * use the explicit one.
     */
    private void initializeGain(ISalvoBase salvoBase, int timeslotSettingIdxMin, int timeslotSettingIdxMax) {
        double ana = salvoBase.getAnalogicGainOnElementaryChannel();
        double numSum1 = salvoBase.getFirstNumericGainOnSum();
        double numSum2 = salvoBase.getSecondNumericGainOnSum();
        double[] beamBalancingGains = salvoBase.getBeamBalancingGains();
        
        initializeGain(salvoBase, ana, numSum1, numSum2, beamBalancingGains, timeslotSettingIdxMin, timeslotSettingIdxMax);
    }

    /**
     * Analog first: analog plus beam-balancing gain is capped at MAX_GAIN_ANA and the excess is
     * added to the second digital gain. For example, ana 35, bb 10 and digit2 2 give ana 40 and
     * numSum2 7. A sum below zero is clamped to 0 and the digital gains pass unchanged. A null
     * cache gets a fresh object.
     */
    private SettingsGain splitAnaFirst(double anaGain, double digit1Gain, double digit2Gain, double beamBalancingGain, SettingsGain settingsGainCache) {
    	if (settingsGainCache == null) {
    		settingsGainCache = new SettingsGain();
    	}
        
        if (anaGain + beamBalancingGain > MAX_GAIN_ANA) {
            settingsGainCache.ana = MAX_GAIN_ANA;
            settingsGainCache.numSum1 = digit1Gain;
            settingsGainCache.numSum2 = anaGain + beamBalancingGain - MAX_GAIN_ANA + digit2Gain;
        } else {
            double _ana = anaGain + beamBalancingGain;
            if (_ana < 0) {
                _ana = 0.0;
            }

            settingsGainCache.ana = _ana;
            settingsGainCache.numSum1 = digit1Gain;
            settingsGainCache.numSum2 = digit2Gain;
        }
        
        return settingsGainCache;
    }

    /**
     * Digit first: the analog gain is kept as given and beam balancing is added to the first
     * digital gain; ana 20, digit1 6 and bb -2 give ana 20 and numSum1 4.
     */
    private SettingsGain splitDigitFirst(double anaGain, double digit1Gain, double digit2Gain, double beamBalancingGain, SettingsGain settingsGainCache) {
    	if (settingsGainCache == null) {
    		settingsGainCache = new SettingsGain();
    	}

    	settingsGainCache.ana = anaGain;
        settingsGainCache.numSum1 = digit1Gain + beamBalancingGain;
        settingsGainCache.numSum2 = digit2Gain;
        
        return settingsGainCache;
    }

    /**
     * Converts a TCG curve into per-segment lengths in samples and gain slopes per sample. With
     * sampling frequency 100 and points (0, 0), (1, 10), (3, 10), the step is 0.01, tof = {100,
     * 200} and slope = {0.1, 0}. Without a curve the TCG fields keep their defaults.
     */
    private void initializeTCG(ISalvo salvo, ITimeslot timeslot, int timeslotSettingsIdx) {
        double samplingStep = 1 / salvo.getTransducerReception().getSamplingFrequency();
        ITCGCurve curve = timeslot.getTCGCurve();
        if (curve != null) {
            int size = curve.getPoints().size();
            // N points give N-1 segments, so the curve needs at least one point for these arrays
            // to be allocated.
            double[] tof = new double[size - 1];
            double[] slope = new double[size - 1];

            // compute TCG data
            for (int i = 0; i < size - 1; ++i) {
                ITCGPoint currentPoint = curve.getPoints().get(i);
                ITCGPoint nextPoint = curve.getPoints().get(i + 1);
                tof[i] = (nextPoint.getTime() - currentPoint.getTime()) / samplingStep;
                slope[i] = (nextPoint.getGain() - currentPoint.getGain()) / tof[i];
            }
            getSetter().set_dynamicParam_dacd_offset(timeslotSettingsIdx, curve.getGainOffset());
            getSetter().set_dac_curve(timeslotSettingsIdx, tof, slope);
            // Each timeslot uses its own curve id, equal to its global index, so curves of
            // different timeslots never share a slot.
            getSetter().set_dynamicParam_dacd_curve_id(timeslotSettingsIdx, timeslotSettingsIdx);
            getSetter().set_dynamicParam_dacd_e(timeslotSettingsIdx, true);
            getSetter().set_dynamicParam_dacd_mode(timeslotSettingsIdx, curve.isSynchronized());
        }
    }

    @Override
    public void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
        // Base handling runs before any item is dispatched; the items are then applied in list
        // order.
        super.configurePartial(partialSettingsGeneratorDataList);

        for (IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList) {
            configurePartialInternal(data);
        }
    }

    @Override
    public void configurePartial(IPartialSettingsGeneratorData partialData) {
        super.configurePartial(partialData);
        configurePartialInternal(partialData);
    }

    /**
     * Configure partial settings.
     * 
     * @param data  Partial settings data.
     */
    private void configurePartialInternal(IPartialSettingsGeneratorData data) {
        // Dispatch takes the first matching interface, so data implementing several is handled
        // only by the earliest branch. IPartialSettingsUT is tested before IPartialSettingsGain,
        // IPartialSettingsTransducerEmission and IPartialSettingsPRF. Any unmatched type throws.
        if (data instanceof IPartialSettingsAcquisitionTrigger) {
            configurePartial((IPartialSettingsAcquisitionTrigger)data);
        } else if (data instanceof IPartialSettingsUT) {
            configurePartial((IPartialSettingsUT)data);
        } else if (data instanceof IPartialSettingsGain) {
            configurePartial((IPartialSettingsGain)data);
        } else if (data instanceof IPartialSettingsGates) {
            configurePartial((IPartialSettingsGates)data);
        } else if (data instanceof IPartialSettingsTransducerEmission) {
            configurePartial((IPartialSettingsTransducerEmission)data);
        } else if (data instanceof IPartialSettingsUT) {
            configurePartial((IPartialSettingsUT)data);
        } else if (data instanceof IPartialSettingsPRF) {
            configurePartial((IPartialSettingsPRF)data);
        } else if (data instanceof IPartialSettingsDataStreamEnabled) {
            configurePartial((IPartialSettingsDataStreamEnabled)data);
        } else if (data instanceof IPartialSettingsSampling) {
            configurePartial((IPartialSettingsSampling)data);
        } else {
            throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
        }
    }

    /**
     * Configure PRF partial settings.
     * 
     * @param data  Partial settings PRF data.
     */
    private void configurePartial(IPartialSettingsPRF data) {
        // Rewrites only the PRF of each timeslot in the salvo's global range.
        ISalvoBase salvoBase = getCurrentSettings().getSalvoes().get(data.getSalvoIdx());

        int timeslotSettingsIdxMin = 0;
        for (int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); ++salvoIdx) {
            timeslotSettingsIdxMin += getCurrentSettings().getSalvoes().get(salvoIdx).getTimeslotCount();
        }
        // -1 because settings idx max means last one included
        int timeslotSettingsIdxMax = timeslotSettingsIdxMin + salvoBase.getTimeslotCount() - 1;

        for (int timeslotSettingsIdx = timeslotSettingsIdxMin; timeslotSettingsIdx <= timeslotSettingsIdxMax; ++timeslotSettingsIdx) {
            getSetter().set_dynamicParam_sq_prf_value(timeslotSettingsIdx, data.getPRF());
        }
    }

    /**
     * Configure transducer emission.
     * 
     * @param data  Partial settings transducer emission data.
     */
    private void configurePartial(IPartialSettingsTransducerEmission data) {
        // Pulse voltage and width are recomputed from the current settings, not from the partial
        // object.
        initializePulseVoltage(getSetter(), getCurrentSettings(), settingsAjuster);

        initializePulseWidth(getSetter(), getCurrentSettings());
    }

    /**
     * Returns the global index of the salvo's first timeslot, the sum of the counts before it;
     * counts 3, 2 give 3 for salvo 1. An index past the list returns the total.
     */
    private int getFirstTimeSlot(List<ISalvoBase> salvoes, int salvoIdx) {
    	int idx = 0;
    	int firstTimeSlot = 0;
    	for (ISalvoBase salvoBase : salvoes) {
    		if (idx == salvoIdx) {
    			return firstTimeSlot;
    		}
    		firstTimeSlot += salvoBase.getTimeslotCount();
    		idx+=1;
    	}
        return firstTimeSlot;
    }
    
    /**
     * Returns the exclusive end of the salvo's range, the sum of counts up to and including it;
     * counts 3, 2 give 5 for salvo 1, so the range is 3..4.
     */
    private int getLastTimeSlot(List<ISalvoBase> salvoes, int salvoIdx) {
    	int idx = 0;
    	int lastTimeSlot = 0;
    	for (ISalvoBase salvoBase : salvoes) {
    		if (idx == salvoIdx+1) {
    			return lastTimeSlot;
    		}
    		lastTimeSlot += salvoBase.getTimeslotCount();
    		idx+=1;
    	}    	
    	return lastTimeSlot;
    }
    
    /**
     * Configure UT partial settings.
     * 
     * @param data  Partial settings UT data.
     */
    private void configurePartial(IPartialSettingsUT data) {
    	// The UT data is first applied as emission data and as PRF data, which requires the object
    	// to implement both interfaces.
    	configurePartial((IPartialSettingsTransducerEmission)data);
        configurePartial((IPartialSettingsPRF)data);
        
        final int salvoIdx = data.getSalvoIdx();
        final int firId = data.getSalvoIdx();
        // FIR settings come from the partial data's transducers and filter and replace this
        // salvo's coefficient set.
        FIRCoeff fir = initFir(data.getTransducerEmission(), data.getTransducerReception(), data.getFIR(), firId);
        int firstTimeSlot = getFirstTimeSlot(getCurrentSettings().getSalvoes(), salvoIdx);
        int lastTimeSlot = getLastTimeSlot(getCurrentSettings().getSalvoes(), salvoIdx);
        
        for (int timeslotIdx = firstTimeSlot; timeslotIdx < lastTimeSlot; ++timeslotIdx) {
            if (fir != null) {
                getSetter().set_dynamicParam_fir_e(timeslotIdx, true);
                getSetter().set_dynamicParam_fir_coeff_set_id(timeslotIdx, firId);
                getSetter().set_dynamicParam_fir_mult_coeff(timeslotIdx, fir.firMultCoeff);
            }else {
                getSetter().set_dynamicParam_fir_e(timeslotIdx, false);
                getSetter().set_dynamicParam_fir_coeff_set_id(timeslotIdx, 0);
                getSetter().set_dynamicParam_fir_mult_coeff(timeslotIdx, 0);
            }
            // Averaging follows the partial data's reception, not the current settings.
            initializeAverage(timeslotIdx, data.getTransducerReception().getAverageMode());
        }
        
    }

    /**
     * Configure acquisition & trigger partial settings.
     * 
     * @param data  Partial settings acquisition & trigger data.
     */
    private void configurePartial(IPartialSettingsAcquisitionTrigger data) {
        // The coder is initialized unconditionally here, so the partial data must provide a
        // non-null coder, unlike configure, which skips a null one.
        initializeTrigger(getSetter(), data.getTrigger());
        initializeCoder(getSetter(), data.getCoder());
    }

    /**
     * Configure gates partial settings.
     * 
     * @param data  Partial settings gates data.
     */
    private void configurePartial(IPartialSettingsGates data) {
        ISalvoBase salvoBase = getCurrentSettings().getSalvoes().get(data.getSalvoIdx());

        int timeslotSettingsIdxMin = 0;
        for (int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); ++salvoIdx) {
            timeslotSettingsIdxMin += getCurrentSettings().getSalvoes().get(salvoIdx).getTimeslotCount();
        }
        // -1 because settings idx max means last one included
        int timeslotSettingsIdxMax = timeslotSettingsIdxMin + salvoBase.getTimeslotCount() - 1;

        // Slot mappings are built from the new gate list, while reception and sampling delay come
        // from the current salvo.
        Map<Integer, Integer> peakGateIdMap = computePeakGateIdMapping(data.getGates());
        Map<MapKey2<Integer, Integer>, Integer> acqGateIdMap = computeAcqGateIdMapping(salvoBase.getTransducerReception(), data.getGates());

        for (int timeslotSettingsIdx = timeslotSettingsIdxMin; timeslotSettingsIdx <= timeslotSettingsIdxMax; ++timeslotSettingsIdx) {
            final int timeslotIdx = timeslotSettingsIdx - timeslotSettingsIdxMin;
            // Old gate slots are cleared first so a gate dropped from the list, or moved to
            // another slot, leaves no stale entry.
            setGatesParamToZero(timeslotSettingsIdx);
            initializeGates(salvoBase.getTransducerReception(), timeslotSettingsIdx, timeslotIdx, data.getGates(),
            				salvoBase.getSamplingDelay(), peakGateIdMap, acqGateIdMap);
        }

        // Block information is rebuilt from the current settings after the gates are rewritten.
        initializeBlockInfo(getCurrentSettings());
    }

    private void setGatesParamToZero(int timeslotSettingsIdx){
        // reset every signal and peak gate slot of the timeslot
        int signalGatesCount = 7;
        // Clears 7 signal slots, matching the length of maxGateResolutions, and 6 peak slots.
        int peakGatesCount = 6;
        for (int signalGateIdx = 0; signalGateIdx < signalGatesCount; ++signalGateIdx) {
            getSetter().set_dynamicParam_w_id(timeslotSettingsIdx, signalGateIdx, 0);
            getSetter().set_dynamicParam_w_mode(timeslotSettingsIdx, signalGateIdx, false, false);
            getSetter().set_dynamicParam_w_dec_factor(timeslotSettingsIdx, signalGateIdx, 0);
            getSetter().set_dynamicParam_w_start_depth(timeslotSettingsIdx, signalGateIdx, 0);
            getSetter().set_dynamicParam_w_width(timeslotSettingsIdx, signalGateIdx, 0);
            getSetter().set_dynamicParam_w_result_width(timeslotSettingsIdx, signalGateIdx, 0);
        }
        for (int peakGateIdx = 0; peakGateIdx < peakGatesCount; ++peakGateIdx) {
            getSetter().set_dynamicParam_hg_gate_mode(timeslotSettingsIdx, peakGateIdx, false, false,
                    IChunkGatePeakSetter.TypeSeuil.NEGATIF, IChunkGatePeakSetter.TypeDetection.ECHOMAX, false);
            getSetter().set_dynamicParam_hg_gate_id(timeslotSettingsIdx, peakGateIdx, 0);
            // The sync source is reset only for peak slots 1 to 5.
            if (peakGateIdx != 0) {
                getSetter().set_dynamicParam_hg_gate_sync_src(timeslotSettingsIdx, peakGateIdx, 0);
            }
            getSetter().set_dynamicParam_hg_gate_start_depth(timeslotSettingsIdx, peakGateIdx, 0);
            getSetter().set_dynamicParam_hg_gate_width(timeslotSettingsIdx, peakGateIdx, 0);
            getSetter().set_dynamicParam_hg_gate_threshold_low(timeslotSettingsIdx, peakGateIdx, 0);
            getSetter().set_dynamicParam_hg_gate_threshold_high(timeslotSettingsIdx, peakGateIdx, 0);
        }
    }

    /**
     * Configure stream enabled partial settings.
     * 
     * @param data  Partial settings stream enabled data.
     */
    private void configurePartial(IPartialSettingsDataStreamEnabled data) {
        // FMC is rejected; any other stream setting writes nothing here.
        if (data.isFMCEnabled()) {
            throw new HALUnsupportedOperationException("Standard FW does not support FMC mode.");
        }
    }

    /**
     * Configure sampling partial settings.
     * 
     * @param data  Partial settings sampling data.
     */
    private void configurePartial(IPartialSettingsSampling data) {
        ISalvoBase aSalvo = getCurrentSettings().getSalvoes().get(data.getSalvoIdx());

        int timeslotSettingsIdxMin = 0;
        for (int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); ++salvoIdx) {
            timeslotSettingsIdxMin += getCurrentSettings().getSalvoes().get(salvoIdx).getTimeslotCount();
        }
        // -1 because settings idx max means last one included
        int timeslotSettingsIdxMax = timeslotSettingsIdxMin + aSalvo.getTimeslotCount() - 1;

        double samplingFrequency = aSalvo.getTransducerReception().getSamplingFrequency();

        // Writes delay plus offset for every timeslot of the salvo, the same sum used in
        // configure.
        for (int timeslotSettingsIdx = timeslotSettingsIdxMin; timeslotSettingsIdx <= timeslotSettingsIdxMax; ++timeslotSettingsIdx) {
            double delay = aSalvo.getSamplingDelayOffset() + aSalvo.getSamplingDelay();
            getSetter().set_dynamicParam_sq_digit_delay(timeslotSettingsIdx, delay, samplingFrequency);
        }
    }

    /**
     * Assigns hardware peak slots. The first referent gate for synchronization takes slot 0, then
     * each peak-enabled non-referent gate follows in list order. Gates 5 (peak), 7 (referent), 9
     * (peak) give 7→0, 5→1, 9→2.
     */
    private Map<Integer, Integer> computePeakGateIdMapping(List<IGate> gates) {

        Map<Integer, Integer> peakGateIdMap = new HashMap<Integer, Integer>(gates.size()) {
            // get returns -1 instead of null for gates without a slot, so unboxing into int does
            // not throw.
            public Integer get(Object key) {
                Integer value = super.get(key);
                return value != null ? value : -1;
            }
        };

        int peakIdx = 0;

        for (IGate gate : gates) {
            if (gate.isReferentGateForSynchro()) {
                peakGateIdMap.put(gate.getId(), peakIdx++);
                // Only the first referent gate is mapped, and it is mapped whether or not its peak
                // is enabled.
                break;
            }
        }

        for (IGate gate : gates) {
            if (gate.isPeakEnabled() && !gate.isReferentGateForSynchro()) {
                peakGateIdMap.put(gate.getId(), peakIdx++);
            }
        }

        return peakGateIdMap;
    }

    /**
     * Sample-count capacity of each signal acquisition slot, non-increasing from slot 0; its
     * length sets the number of signal slots.
     */
    private static int[] maxGateResolutions = { 0x10000, 0x4000, 0x4000, 0x4000, 0x4000, 0x0800, 0x0800 };

    /**
     * Gives each enabled (gate id, decimation factor) pair its own signal slot, preferring the
     * smallest slot that holds the gate's maximal sample count.
     */
    private Map<MapKey2<Integer, Integer>, Integer> computeAcqGateIdMapping(ITransducerReception transducerReception, List<IGate> gates) {

        Map<MapKey2<Integer, Integer>, Integer> acqGateIdMap = new HashMap<MapKey2<Integer, Integer>, Integer>(gates.size()) {
            public Integer get(Object key) {
                Integer value = super.get(key);
                return value != null ? value : -1;
            }
        };

        boolean[] acqIdxUsed = new boolean[maxGateResolutions.length];

        for (IGate gate : gates) {
            for (int decimationFactor : gate.getDecimationFactors()) {
                if (gate.isSignalEnabled(decimationFactor)) {

                    // Sizing uses the gate's maximum length, so the slot fits every timeslot's
                    // window.
                    int gateResolution = tools.computeGateSampleCount(transducerReception.getSamplingFrequency(), gate.getMaxLength(), decimationFactor);

                    int acqIdx;
                    // Counts the leading slots large enough. For 0x3000 samples, slots 0 to 4 fit
                    // and slot 5 does not, so acqIdx ends at 5; for 0x800 all seven fit and acqIdx
                    // is 7.
                    for (acqIdx = 0; acqIdx < maxGateResolutions.length && gateResolution <= maxGateResolutions[acqIdx]; ++acqIdx)
                        ;
                    // Pre-decrements and walks down to the first free slot: 0x3000 takes slot 4,
                    // the next such gate slot 3, and so on. If the walk reaches a used slot 0, no
                    // slot is left and it throws.
                    for (; acqIdxUsed[--acqIdx];) {
                        if (acqIdx <= 0) {
                            throw new HALSettingsGeneratorDataInvalidException("Can not find available signal gate");
                        }
                    }
                    acqIdxUsed[acqIdx] = true;
                    acqGateIdMap.put(new MapKey2<Integer, Integer>(gate.getId(), decimationFactor), acqIdx);
                }
            }
        }

        return acqGateIdMap;
    }

    /**
     * Initialize gates.
     * 
     * @param transducerReception    Transducer reception.
     * @param timeslotSettingsIdx    Timeslot settings id.
     * @param timeslotIdx            Time slot index
     * @param gates                  Gates.
     * @param samplingDelay          Sampling delay.
     * @param peakGateIdxMap         Peak gate Index map.
     * @param acqGateIdxMap          Acquisition gate Index map.
     */
    private void initializeGates(ITransducerReception transducerReception,
                                 int timeslotSettingsIdx,
                                 int timeslotIdx,
                                 List<IGate> gates,
                                 double samplingDelay,
                                 Map<Integer, Integer> peakGateIdxMap,
                                 Map<MapKey2<Integer, Integer>, Integer> acqGateIdxMap) {
        double samplingFrequency = transducerReception.getSamplingFrequency();

        // Both accumulate over all gates and are written once after the loop.
        int hardGateCount = 0;
        int maskGateSelect = 0;

        for (IGate gate : gates) {
            int firstEch = 0;
            int nbEchs = 0;
            // Window width in samples at full rate for this timeslot's gate length.
            nbEchs = tools.computeGateSampleCount(samplingFrequency, gate.getLength(timeslotIdx), 1);
            
            // Synchronized gates start relative to their synchronization, others relative to the
            // sampling delay. Start 2.5, delay 2.0 and frequency 100 give sample 50; the cast
            // truncates toward zero.
            if (gate.isSynchronized()) {
                firstEch = (int)(gate.getStart(timeslotIdx) * samplingFrequency);
            } else {
                firstEch = (int)((gate.getStart(timeslotIdx) - samplingDelay) * samplingFrequency);
            }

            // A start before the digitized window is moved to 0 and the width shortened by the
            // same amount: start sample -10 with 30 samples becomes 0 with 20. A width driven
            // below 0 becomes 0.
            if (firstEch < 0) {
            	LogSettings.printLn("HAL Warning: Gate delay can not be smaller than digit delay!");
                nbEchs += firstEch; firstEch = 0;
                if (nbEchs < 0) {
                    nbEchs = 0;
                }
            }

            for (int decimationFactor : gate.getDecimationFactors()) {
                if (gate.isSignalEnabled(decimationFactor)) {
                    // The slot comes from computeAcqGateIdMapping for the same pair, so both stay
                    // consistent.
                    int acqIdx = acqGateIdxMap.get(new MapKey2<Integer, Integer>(gate.getId(), decimationFactor));

                    int nbEchWithDecimation = tools.computeGateSampleCount(samplingFrequency, gate.getLength(timeslotIdx), decimationFactor);

                    getSetter().set_dynamicParam_w_id(timeslotSettingsIdx, acqIdx, gate.getId());

                    getSetter().set_dynamicParam_w_mode(timeslotSettingsIdx, acqIdx, true, gate.isSynchronized());

                    getSetter().set_dynamicParam_w_dec_factor(timeslotSettingsIdx, acqIdx, decimationFactor);

                    getSetter().set_dynamicParam_w_start_depth(timeslotSettingsIdx, acqIdx, firstEch);

                    getSetter().set_dynamicParam_w_width(timeslotSettingsIdx, acqIdx, nbEchs);

                    // Start and width are at full rate; the result width is the sample count after
                    // decimation.
                    getSetter().set_dynamicParam_w_result_width(timeslotSettingsIdx, acqIdx, nbEchWithDecimation);

                    if (gate.isSignalEnabled(decimationFactor)) {
                        hardGateCount++;
                        // One bit per streamed signal slot, at the slot index.
                        maskGateSelect |= 1 << acqIdx;
                    }
                }
            }

            if (gate.isPeakEnabled()) {
                // The peak slot comes from computePeakGateIdMapping.
                int peakGateIdx = peakGateIdxMap.get(gate.getId());

                getSetter().set_dynamicParam_hg_gate_id(timeslotSettingsIdx, peakGateIdx, gate.getId());

                double ref = transducerReception.isPhasedArray() ? getProperties().getPASumAmplitudeRefValue() : getProperties().getConvAmplitudeRefValue();

                // The threshold is a percentage of the PA sum or conventional amplitude reference:
                // ref 1000 and threshold 25 give 250, so ABSOLUTE spans -250..250, NEGATIVE
                // -250..0 and POSITIVE 0..250.
                int thresholdAbs = (int)Math.round(ref * gate.getThreshold() / 100.);
                IChunkGatePeakSetter.TypeSeuil thresholdType;
                int thresholdMin;
                int thresholdMax;
                switch (gate.getThresholdType()) {
                    case ABSOLUTE:
                        thresholdType = IChunkGatePeakSetter.TypeSeuil.ABSOLUE;
                        thresholdMin = -thresholdAbs;
                        thresholdMax = thresholdAbs;
                        break;
                    case NEGATIVE:
                        thresholdType = IChunkGatePeakSetter.TypeSeuil.NEGATIF;
                        thresholdMin = -thresholdAbs;
                        thresholdMax = 0;
                        break;
                    case POSITIVE:
                        thresholdType = IChunkGatePeakSetter.TypeSeuil.POSITIF;
                        thresholdMin = 0;
                        thresholdMax = thresholdAbs;
                        break;
                    default:
                        throw new HALSettingsGeneratorDataInvalidException("Invalid threshold type \"" + gate.getThresholdType() + "\"");
                }

                IChunkGatePeakSetter.TypeDetection detectionType = null;
                // Any detection mode not listed falls back to first echo.
                switch (gate.getPeakDetectionMode()) {
                    case PEAK_MAX:
                        detectionType = IChunkGatePeakSetter.TypeDetection.ECHOMAX;
                        break;
                    case PEAK_MAX_THRESHOLD_CROSSING:
                        detectionType = IChunkGatePeakSetter.TypeDetection.ECHOMAXTHRESHOLDCROSSING;
                        break;
                    case FIRST_PEAK:
                        detectionType = IChunkGatePeakSetter.TypeDetection.FIRSTECHO;
                        break;
                    case FIRST_PEAK_THRESHOLD_CROSSING:
                        detectionType = IChunkGatePeakSetter.TypeDetection.FIRSTECHOTHRESHOLDCROSSING;
                        break;
                    case LAST_PEAK:
                        detectionType = IChunkGatePeakSetter.TypeDetection.LASTECHO;
                        break;
                    default:
                        detectionType = IChunkGatePeakSetter.TypeDetection.FIRSTECHO;
                        break;
                }

                getSetter().set_dynamicParam_hg_gate_mode(timeslotSettingsIdx, peakGateIdx, gate.isSynchronized(), false, thresholdType, detectionType, true);

                // A synchronized gate that refers to another gate gets that gate's peak slot as
                // its sync source, or -1 if that gate has none.
                if (gate.isSynchronized() && gate.getId() != gate.getSynchroId()) {
                    int peakSynchroGateIdx = peakGateIdxMap.get(gate.getSynchroId());
                    getSetter().set_dynamicParam_hg_gate_sync_src(timeslotSettingsIdx, peakGateIdx, peakSynchroGateIdx);
                }

                getSetter().set_dynamicParam_hg_gate_start_depth(timeslotSettingsIdx, peakGateIdx, firstEch);

                getSetter().set_dynamicParam_hg_gate_width(timeslotSettingsIdx, peakGateIdx, nbEchs);

                getSetter().set_dynamicParam_hg_gate_threshold_low(timeslotSettingsIdx, peakGateIdx, thresholdMin);

                getSetter().set_dynamicParam_hg_gate_threshold_high(timeslotSettingsIdx, peakGateIdx, thresholdMax);

                if (gate.isPeakEnabled()) {
                    hardGateCount++;
                    // Peak bits sit above the signal bits: with a signal maximum of 7, peak slot 1
                    // sets bit 8.
                    maskGateSelect |= 1 << (peakGateIdx + getProperties().getSignalGateCountMax());
                }
            }
        }

        // The stream count adds one for each enabled signal pair and one for each peak gate,
        // across all gates.
        getSetter().set_dynamicParam_gate_number_stream(timeslotSettingsIdx, hardGateCount);
        getSetter().set_dynamicParam_fb_lossless_gate_select(timeslotSettingsIdx, maskGateSelect);
    }

    /**
     * Get FIR coefficients.
     * 
     * @param platformProperties    Platform properties.
     * @param fir                   Emission settings FIR data.
     * 
     * @return  FIR coefficients.
     */
    private static FIRCoeff getFirCoeffs(ITransducerEmission transducerE, ITransducerReception transducerR, IPlatformProperties platformProperties, IFIR fir) {
        // Phased-array reception selects the PA frequency bounds from the platform, otherwise the
        // mono bounds; apodization settings always come from the platform.
        boolean multi = transducerR.isPhasedArray();
        boolean apodization = platformProperties.getFIRApodizationEnabled();
        double a0 = platformProperties.getFIRApodizationCoefA0();
        double a1 = platformProperties.getFIRApodizationCoefA1();
        double a2 = platformProperties.getFIRApodizationCoefA2();
        double a3 = platformProperties.getFIRApodizationCoefA3();
        double a4 = platformProperties.getFIRApodizationCoefA4();
        double samplingFrequency = transducerR.getSamplingFrequency();

        switch (fir.getFIRMode()) {
            // High-pass keeps the filter's lower bound and takes the upper bound from the
            // platform; low-pass does the reverse; band-pass uses both filter bounds.
            case FIR_HIGHPASS: {
                double freqMax = multi ? platformProperties.getPaFIRFreqMax() : platformProperties.getMonoFIRFreqMax();
                return FiltreFIRUtil.computeCoeffsFir(fir.getMinFrequency(), freqMax, samplingFrequency, apodization, a0, a1, a2, a3, a4);
            }
            case FIR_LOWPASS: {
                double freqMin = multi ? platformProperties.getPaFIRFreqMin() : platformProperties.getMonoFIRFreqMin();
                return FiltreFIRUtil.computeCoeffsFir(freqMin, fir.getMaxFrequency(), samplingFrequency, apodization, a0, a1, a2, a3, a4);
            }
            case FIR_BANDPASS: {
                return FiltreFIRUtil.computeCoeffsFir(fir.getMinFrequency(), fir.getMaxFrequency(), samplingFrequency, apodization, a0, a1, a2, a3, a4);
            }
            case FIR_OFF: {
                // With FIR off, a conventional non-TOFD reception at exactly 100 still gets a
                // fixed filter; every other case returns null and no coefficients are programmed.
                if (!multi && !transducerR.isTofd() && Double.compare(samplingFrequency, 100.) == 0) {
                    return FiltreFIRUtil.computeCoeffsFir_Mono100Mhz();
                } else {
                	return null;
                }
            }
            default:
                throw new HALUnsupportedOperationException();
        }
    }

    /**
     * Initialize trigger.
     * 
     * @param setter  Trigger setter.
     * @param trigger Trigger data.
     */
    public static void initializeTrigger(IChunkTriggerSetter setter, ITrigger trigger) {
        // Maps the trigger type to acquisition mode, software timer value, inhibition flag and
        // coder step, then writes all five static fields together with the visualization timer.
        final IChunkTriggerSetter.Sq_acq_mode sq_acq_mode;
        final int c_timer_soft;
        final boolean codeur_inhib_actif;
        final int c_cnt_top_coder;
        if (trigger.getType() == ETriggerType.CONTINUE) {
            sq_acq_mode = IChunkTriggerSetter.Sq_acq_mode.TIMER_SOFT;
            c_timer_soft = 2;
            codeur_inhib_actif = trigger.isInhibActive();
            c_cnt_top_coder = 0;
        } else if (trigger.getType() == ETriggerType.TIMER) {
            sq_acq_mode = IChunkTriggerSetter.Sq_acq_mode.TIMER_SOFT;
            // The timer value is 1000 divided by the frequency, rounded half up: 300 gives 3.33 +
            // 0.5 → 3, and 400 gives 2.5 + 0.5 → 3.
            c_timer_soft = (int)(1000. / trigger.getTimerFrequency() + 0.5);
            codeur_inhib_actif = false;
            c_cnt_top_coder = 0;
        } else {
            switch (trigger.getType()) {
                case CODER_INPUT_1:
                    sq_acq_mode = IChunkTriggerSetter.Sq_acq_mode.CODEUR1;
                    break;
                case CODER_INPUT_2:
                    sq_acq_mode = IChunkTriggerSetter.Sq_acq_mode.CODEUR2;
                    break;
                case CODER_INPUT_3:
                    sq_acq_mode = IChunkTriggerSetter.Sq_acq_mode.CODEUR3;
                    break;
                default:
                    throw new HALSettingsGeneratorDataInvalidException("Invalid trigger type");
            }
            // Coder triggers use the coder step and a timer value of 1; inhibition is off.
            c_cnt_top_coder = trigger.getCoderStep();
            c_timer_soft = 1;
            codeur_inhib_actif = false;
        }

        // The visualization timer uses the same rounding: 60 gives 16.67 + 0.5 → 17.
        setter.set_staticParam_c_timer_soft_visualization((int)(1000. / trigger.getVisualizationTimerFrequency() + 0.5));
        setter.set_staticParam_sq_acq_mode(sq_acq_mode);
        setter.set_staticParam_c_timer_soft(c_timer_soft);
        setter.set_staticParam_codeur_inhib_actif(codeur_inhib_actif);
        setter.set_staticParam_c_cnt_top_coder(c_cnt_top_coder);
    }

    /**
     * Initialize coder simulation.
     * 
     * @param setter      Coder setter.
     * @param coderSimu   Coder simulation settings data.
     */
    public static void initializeCoderSimu(IChunkCoderSetter setter, ICoderSimu coderSimu) {
        // Only the three coder inputs get a simulation direction, frequency and multiplexer flag;
        // other enum values are skipped.
        for (ECoderInput input : ECoderInput.values()) {
            switch (input) {
                case INPUT_1:
                case INPUT_2:
                case INPUT_3:
                    setter.set_staticParam_c_simu_d(input.getIdx(), coderSimu.isDirectionInverted(input.getIdx()));

                    setter.set_staticParam_c_simu_v(input.getIdx(), coderSimu.getFrequence(input.getIdx()));

                    setter.set_staticParm_c_mux_coder(input.getIdx(), coderSimu.isSimuEnabled(input.getIdx()));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Initialize coder.
     * 
     * @param setter  Coder setter.
     * @param coder   Coder settings data.
     */
    public static void initializeCoder(IChunkCoderSetter setter, ICoder coder) {
        // Walks every coder input: missing inputs are skipped, and at most one input may be a
        // button.
        boolean coderButtonPresent = false;
        for (ECoderInput input : ECoderInput.values()) {
            ICoderInput coderInput = coder.getCoderInput(input);
            if (coderInput == null) {
                continue;
            }

            if (coderInput instanceof ICoderButton) {
                if (coderButtonPresent) {
                    throw new HALSettingsGeneratorDataInvalidException("Only one coder button allowed !");
                }
                coderButtonPresent = true;

                ICoderButton coderButton = (ICoderButton)coderInput;

                setter.set_staticParam_rollscan_press_duration(coderButton.getLongPressDuration().getFwValue());

                setter.set_staticParam_rollscan_enable(true);

                setter.set_staticParam_inout_mux(true, true);

                // Builds the reset mask from the inputs' indexes: inputs with indexes 0 and 2 give
                // 0b101.
                int coderInputFlag = 0;
                for (ECoderInput resetInput : coderButton.getCoderInputResetByLongPress()) {
                    coderInputFlag |= 1 << resetInput.getIdx();
                }
                setter.set_staticParam_rollscan_en_raz(coderInputFlag);

                setter.set_staticParam_c_state_coder_quadratureMode(input.getIdx(), (coderInput.getTopDetectionMode() == ECoderTopDetectionMode.QUADRATURE));

                // A button input always has A/B inversion and direction inversion turned off.
                setter.set_staticParam_c_state_coder_inputAB_inversion(input.getIdx(), false);

                setter.set_staticParam_c_state_coder_invert(input.getIdx(), false);

            } else {
                switch (input) {
                    case INPUT_1:
                    case INPUT_2:
                    case INPUT_3:
                        setter.set_staticParam_c_state_coder_invert(input.getIdx(), coderInput.isInverted());

                        setter.set_staticParam_c_state_coder_quadratureMode(input.getIdx(),
                                                                            (coderInput.getTopDetectionMode() == ECoderTopDetectionMode.QUADRATURE));

                        // A/B inversion is on only in clock-and-direction mode; quadrature mode
                        // sets its own flag.
                        setter.set_staticParam_c_state_coder_inputAB_inversion(input.getIdx(),
                                                                               (coderInput.getTopDetectionMode() == ECoderTopDetectionMode.CLOCK_AND_DIRECTION));
                        break;
                    // Trigger and time inputs have no coder state to set; any other value throws.
                    case INPUT_TRIGGER:
                    case INPUT_TIME:
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        }
    }

    /**
     * Get conventional channel to display.
     * 
     * @param transducer  Transducer reception data.
     * @return  Conventional channel to display.
     */
    private static Voie_remontee getConvChannel(ITransducerReception transducer) {
        // Requires exactly one active reception channel; its mapped channel 0..3 selects CV1..CV4,
        // and anything else throws.
        if (transducer.getActiveChannels().size() == 1) {
            Iterator<Integer> it = transducer.getActiveChannels().iterator();
            int element = transducer.getChannelMapping(it.next());
            switch (element) {
                case 0:
                    return Voie_remontee.CV1;
                case 1:
                    return Voie_remontee.CV2;
                case 2:
                    return Voie_remontee.CV3;
                case 3:
                    return Voie_remontee.CV4;
                default:
                    throw new HALInvalidValueException("Conventional channel", element);
            }
        } else {
            throw new HALInvalidValueException(null);
        }
    }

    /**
     * Get pipe delay for a phased array shot.
     * 
     * @param pulseWidth   Pulse width.
     * 
     * @return  The phased array pipe delay.
     */
    private static double getPAPipeDelay(double pulseWidth, IGekkoGenericFwStandardProperties fwProperties, ITimeslotBase timeslot) {
        // Adds two terms to the firmware base delay: one inversely proportional to the central
        // frequency derived from the pulse width, and one proportional to the timeslot's largest
        // emission delay. A timeslot that is not an ITimeslot contributes 0 to the second term.
        double result = fwProperties.getPAPipeDelay();

        double max = 0.0; 
        if (timeslot instanceof ITimeslot) {
            max = SettingsGeneratorDataTools.getDelayEmissionMax((ITimeslot)timeslot);
        }

        double centralFrequency = SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);

        result += fwProperties.getPAOffsetEmission_A() / (centralFrequency) + fwProperties.getPAOffsetEmission_B() * max;

        return result;
    }

    /**
     * Get pipe delay for a conventional shot.
     * 
     * @param pulseWidth   Pulse width.
     * 
     * @return  The conventional pipe delay.
     */
    private static double getConvPipeDelay(double pulseWidth, IGekkoGenericFwStandardProperties fwProperties) {
        // Same as the PA delay, except that the B offset is a constant added on, not a factor on
        // the emission delay.
        double result = fwProperties.getConvPipeDelay();

        final double centralFrequency = SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);

        result += fwProperties.getConvOffsetEmission_A() / (centralFrequency) + fwProperties.getConvOffsetEmission_B();

        return result;
    }

    /**
     * Initialize saturation.
     * 
     * @param data  Full settings data.
     */
    private void initializeSaturation(IFullSettingsDataGeneric data) {
        // Saturation detection is enabled only when the shot block size is nonzero and the
        // settings request it.
        int shotSize = getAcquisitionInformationGenerator().getShotBlockSize(data);
        getSetter().set_staticParam_bit_sat_en(shotSize != 0 && data.isSaturationDetectionEnabled());
    }
}
