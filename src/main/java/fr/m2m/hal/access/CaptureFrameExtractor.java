/*
 * Turns raw capture-frame ByteBuffers into typed, read-only views (trigger, gains, signal curves,
 * gate peaks, echoes, images, saturation flags, statistics) by passing every read to the
 * IFrameCharacteristics given at construction. Each extract method rebinds one preallocated inner
 * view to the new buffer and identifiers and returns that same object, so no view is allocated per
 * call. A returned view stays bound only until the next call to the same extract method; after
 * that, every earlier reference to it reads the new buffer. Nothing is decoded at rebind time:
 * each getter reads the buffer when it is called, so the buffer must not change while the view is
 * in use. All inner classes are non-static and read the outer frameCharacteristics field.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.access.frame.IFrameCharacteristics;

import java.nio.ByteBuffer;

public class CaptureFrameExtractor implements IFrameExtractor {
	public final static int SYNCHRO_GATE_DATA_ID = 31;
	/**
	 * Data id that sends ImageData to the ATFM profile layout.
	 */
	public final static int ATFM_PROFIL_DATA_ID = 30;
	/**
	 * Data id that sends ImageData, HEchoData and VEchoData to the ATFM specimen layout. Any other
	 * id falls through to the TFM methods and is passed on as the TFM data id.
	 */
	public final static int ATFM_SPECIMEN_DATA_ID = 29;
	
	/**
	 * One view instance per kind, created with the extractor and reused by every matching extract
	 * call. Two callers sharing one extractor rebind the same objects, so a view one caller holds
	 * can change under it.
	 */
	private final Trigger trigger = new Trigger();
	private final Gain gain = new Gain();
	private final SignalData signalData = new SignalData();
	private final PeakData peakData = new PeakData();
	private final PeakEchoData peakEchoData = new PeakEchoData();
	private final ImageData imageData  = new ImageData();
	private final HEchoData hEchoData = new HEchoData();
	private final VEchoData vEchoData = new VEchoData();
	private final ProfileData profileData = new ProfileData();
	private final ChannelData channelData = new ChannelData();
	private final ChannelSaturationData channelSaturationData = new ChannelSaturationData();
	private final SampleSaturationData sampleSaturationData = new SampleSaturationData();
	private final FrameStatistics frameStatistics = new FrameStatistics();
	private final DataStatistics dataStatistics = new DataStatistics();
	private final ShotStatistics shotStatistics = new ShotStatistics();
	/**
	 * Source of every count, layout and decoded value. The views hold only a buffer reference and
	 * the ids needed to address it.
	 */
	private final IFrameCharacteristics frameCharacteristics;
	
	/**
	 * The argument is stored without a check. A null only shows up as a NullPointerException when
	 * a getter on some returned view first uses it.
	 */
	public CaptureFrameExtractor(IFrameCharacteristics frameCharacteristics) {
		this.frameCharacteristics = frameCharacteristics;
	}
	
	@Override
	public ITrigger extractTrigger(ByteBuffer triggerBuffer) {
		// Returns the shared Trigger. Any trigger returned earlier now reads from triggerBuffer as
		// well.
		return this.trigger.reinit(triggerBuffer);
	}
	
	@Override
	public IGain extractGain(ByteBuffer gainBuffer, int salvoId) {
		return this.gain.reinit(gainBuffer, salvoId);
	}
	
	@Override
	public ICurveData extractSignalData(ByteBuffer dataBuffer, int salvoId, 
			int dataId, int compressionFactor, int shotIndex) {
		return this.signalData.reinit(dataBuffer, salvoId, dataId, compressionFactor, 
				shotIndex);
	}
	
	@Override
	public IPeakData extractPeakData(ByteBuffer dataBuffer, int salvoId, 
			int dataId, int shotIndex) {
		return this.peakData.reinit(dataBuffer, salvoId, dataId, shotIndex);
	}
	
	@Override
	public IEchoData extractPeakEchoData(ByteBuffer dataBuffer, int salvoId, 
			int dataId) {
		return this.peakEchoData.reinit(dataBuffer, salvoId, dataId);
	}
	
	@Override
	public IImageData extractImageData(ByteBuffer dataBuffer, int salvoId, int dataId) {
		return this.imageData.reinit(dataBuffer, salvoId, dataId);
	}
	
	@Override
	public IEchoData extractHEchoData(ByteBuffer dataBuffer, int salvoId, int dataId) {
		return this.hEchoData.reinit(dataBuffer, salvoId, dataId);
	}
	
	@Override
	public IEchoData extractVEchoData(ByteBuffer dataBuffer, int salvoId, int dataId) {
		return this.vEchoData.reinit(dataBuffer, salvoId, dataId);
	}

	@Override
	public ICurveData extractProfileData(ByteBuffer dataBuffer, int salvoId, int dataId) {
		// dataId is not passed on. The profile curve is addressed by salvo alone.
		return this.profileData.reinit(dataBuffer, salvoId);
	}
	
	@Override
	public ICurveData extractChannelData(ByteBuffer dataBuffer, int salvoId, 
			int dataId, int shotIndex, int channelIndex) {
		// dataId is not passed on. A channel curve is addressed by salvo, shot and channel index.
		return this.channelData.reinit(dataBuffer, salvoId, shotIndex, channelIndex);
	}

	@Override
	public IChannelSaturationData extractChannelSaturationData(
			ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex) {
		return this.channelSaturationData.reinit(dataBuffer, salvoId, dataId, 
				shotIndex);
	}

	@Override
	public ISampleSaturationData extractSampleSaturationData(ByteBuffer dataBuffer, 
			int salvoId, int dataId, int shotIndex) {
		return this.sampleSaturationData.reinit(dataBuffer, salvoId, dataId, 
				shotIndex);
	}

	@Override
	public IFrameStatistics extractFrameStatisticsData(ByteBuffer dataBuffer) {
		return this.frameStatistics.reinit(dataBuffer);
	}

	@Override
	public IDataStatistics extractDataStatisticsData(ByteBuffer dataBuffer, 
			int salvoId, int dataId) {
		return this.dataStatistics.reinit(dataBuffer, salvoId, dataId);
	}

	@Override
	public IShotStatistics extractShotStatisticsData(ByteBuffer dataBuffer,
			int salvoId, int dataId, int shotIndex) {
		return this.shotStatistics.reinit(dataBuffer, salvoId, dataId, shotIndex);
	}

	/**
	 * Reads timer and coder values from the trigger buffer each time a getter runs.
	 */
	private class Trigger implements ITrigger {
		private ByteBuffer triggerBuffer;
		
		public ITrigger reinit(ByteBuffer triggerBuffer) {
			this.triggerBuffer = triggerBuffer;
			
			return this;
		}
		
		@Override
		public float getTime() {
			return frameCharacteristics.extractTimerValue(
					this.triggerBuffer);
		}
		
		@Override
		public int getCoderCount() {
			// The count comes from frameCharacteristics alone, not from the buffer, so it is the
			// same for every trigger.
			return frameCharacteristics.getCodeurCount();
		}
		
		@Override
		public int getCoderValue(int coderIndex) {
			return frameCharacteristics.extractCoderValue(
					this.triggerBuffer, coderIndex);
		}
	}
	
	private class Gain implements IGain {
		private ByteBuffer gainBuffer;
		private int salvoId;
		
		public IGain reinit(ByteBuffer gainBuffer, int salvoId) {
			this.gainBuffer = gainBuffer;
			this.salvoId = salvoId;
			
			return this;
		}

		@Override
		public float getGainAna() {
			// The second argument is fixed at 0 for all three gains, so only salvoId and the
			// buffer vary between gain views.
			return frameCharacteristics.extractGainAna(this.salvoId, 0, this.gainBuffer);
		}

		@Override
		public float getGainNum1() {
			return frameCharacteristics.extractGainNum1(this.salvoId, 0, this.gainBuffer);
		}

		@Override
		public float getGainNum2() {
			return frameCharacteristics.extractGainNum2(this.salvoId, 0, this.gainBuffer);
		}
	}
	
	/**
	 * Gate signal curve. The same four ids and compression factor address both the length and each
	 * sample, so indexes stay consistent.
	 */
	private class SignalData implements ICurveData {
		private ByteBuffer signalDataBuffer;
		private int salvoId;
		private int dataId;
		private int compressionFactor;
		private int shotIndex;
		
		public ICurveData reinit(ByteBuffer signalDataBuffer, int salvoId, 
				int dataId, int compressionFactor, int shotIndex) {
			this.signalDataBuffer = signalDataBuffer;
			this.salvoId = salvoId;
			this.dataId = dataId;
			this.compressionFactor = compressionFactor;
			this.shotIndex = shotIndex;
			
			return this;
		}

		@Override
		public int getSampleCount() {
			// The length depends on compressionFactor, so the same gate can report different
			// sample counts under different factors.
			return frameCharacteristics.getCompressedGateLength(this.salvoId, 
					this.shotIndex, this.dataId, this.compressionFactor);
		}

		@Override
		public float getValue(int sampleIndex) {
			return frameCharacteristics.extractGateSignalValue(this.salvoId, 
					this.shotIndex, this.dataId, this.compressionFactor, 
					this.signalDataBuffer, sampleIndex);
		}
	}
	
	private class PeakData implements IPeakData {
		private ByteBuffer peakDataBuffer;
		private int salvoId;
		private int dataId;
		private int shotIndex;
		
		/**
		 * Returns the concrete PeakData type, which still satisfies the IPeakData result of
		 * extractPeakData.
		 */
		public PeakData reinit(ByteBuffer peakDataBuffer, int salvoId, int dataId, int shotIndex) {
			this.peakDataBuffer = peakDataBuffer;
			this.salvoId = salvoId;
			this.dataId = dataId;
			this.shotIndex = shotIndex;
			
			return this;
		}

		/**
		 * The buffer's validity flag is tested first, and && short-circuits, so the gate-relative
		 * index is computed only for peaks the flag accepts.
		 */
		@Override
		public boolean isValid() {
			// A peak is only usable when its sample index lies inside the gate
			return frameCharacteristics.extractGatePeakValidity(this.salvoId, 
					this.shotIndex, this.dataId, this.peakDataBuffer) &&
					this.getSampleIndex() >= 0;
		}

		@Override
		public boolean isNotDetected() {
			return frameCharacteristics.extractGatePeakNotDetected(this.salvoId, 
					this.shotIndex, this.dataId, this.peakDataBuffer);
		}

		@Override
		public boolean isSynchroLoss() {
			return frameCharacteristics.extractGatePeakSynchroLoss(this.salvoId, 
					this.shotIndex, this.dataId, this.peakDataBuffer);
		}

		@Override
		public int getSampleIndex() {
			// Converts the absolute peak position to a gate-relative index. For example, a peak at
			// 1250 with a gate starting at 1200 gives 50, while a peak at 1180 gives -20, which
			// isValid rejects.
			return frameCharacteristics.extractGatePeakSampleIndex(this.salvoId, 
					this.shotIndex, this.dataId, this.peakDataBuffer) -
						frameCharacteristics.extractGatePeakGateStart(this.salvoId, 
							this.shotIndex, this.dataId, this.peakDataBuffer);
		}

		@Override
		public float getValue() {
			return frameCharacteristics.extractGatePeakValue(this.salvoId, 
					this.shotIndex, this.dataId, this.peakDataBuffer);
		}
	}
	
	/**
	 * Multiple maxima of one salvo and data id, addressed by peakIndex. Shot index plays no part
	 * here.
	 */
	private class PeakEchoData implements IEchoData {
		private ByteBuffer peakEchoDataBuffer;
		private int salvoId;
		private int dataId;
		
		public IEchoData reinit(ByteBuffer peakEchoDataBuffer, int salvoId, int dataId) {
			this.peakEchoDataBuffer = peakEchoDataBuffer;
			this.salvoId = salvoId;
			this.dataId = dataId;
			
			return this;
		}
		
		@Override
		public int getPeakCount() {
			// The count comes from configuration for the salvo and data id, not from the buffer
			// contents.
			return frameCharacteristics.getMaxCount(this.salvoId, this.dataId);
		}

		@Override
		public boolean isValid(int peakIndex) {
			return frameCharacteristics.extractMaxValidity(this.salvoId, 
					this.dataId, this.peakEchoDataBuffer, peakIndex);
		}

		@Override
		public boolean isNotDetected(int peakIndex) {
			return frameCharacteristics.extractMaxNotDetected(this.salvoId, 
					this.dataId, this.peakEchoDataBuffer, peakIndex);
		}

		@Override
		public boolean isSynchroLoss(int peakIndex) {
			return frameCharacteristics.extractMaxSynchroLoss(this.salvoId, 
					this.dataId, this.peakEchoDataBuffer, peakIndex);
		}

		@Override
		public int getSampleIndex(int peakIndex) {
			return frameCharacteristics.extractMaxSampleIndex(this.salvoId, 
					this.dataId, this.peakEchoDataBuffer, peakIndex);
		}

		@Override
		public float getValue(int peakIndex) {
			return frameCharacteristics.extractMaxValue(this.salvoId, 
					this.dataId, this.peakEchoDataBuffer, peakIndex);
		}
	}
	
	private class ImageData implements IImageData {
		private ByteBuffer imageDataBuffer;
		private int salvoId;
		private int dataId;
		
		public IImageData reinit(ByteBuffer imageDataBuffer, int salvoId, int dataId) {
			this.imageDataBuffer = imageDataBuffer;
			this.salvoId = salvoId;
			this.dataId = dataId;
			
			return this;
		}

		@Override
		public int getColumnCount() {
			// The same three-way dispatch on dataId appears in getRowCount and getValue, so
			// dimensions and pixel reads always use one layout. For example, 30 selects profile,
			// 29 selects specimen, and 5 selects TFM with data id 5.
			if (this.dataId == ATFM_PROFIL_DATA_ID)
				return frameCharacteristics.getAtfmProfileColumnCount(this.salvoId);
			else if (this.dataId == ATFM_SPECIMEN_DATA_ID)
				return frameCharacteristics.getAtfmSpecimenColumnCount(this.salvoId);
			else
				return frameCharacteristics.getTfmColumnCount(this.salvoId, this.dataId);
		}

		@Override
		public int getRowCount() {
			if (this.dataId == ATFM_PROFIL_DATA_ID)
				return frameCharacteristics.getAtfmProfileRowCount(this.salvoId);
			else if (this.dataId == ATFM_SPECIMEN_DATA_ID)
				return frameCharacteristics.getAtfmSpecimenRowCount(this.salvoId);
			else
				return frameCharacteristics.getTfmRowCount(this.salvoId, this.dataId);
		}

		@Override
		public float getValue(int columnIndex, int rowIndex) {
			// columnIndex and rowIndex are passed straight through with no bound check here.
			// Callers keep them below getColumnCount and getRowCount.
			if (this.dataId == ATFM_PROFIL_DATA_ID)
				return frameCharacteristics.extractAtfmProfilePixelValue(this.salvoId, 
						this.imageDataBuffer, columnIndex, rowIndex);
			else if (this.dataId == ATFM_SPECIMEN_DATA_ID)
				return frameCharacteristics.extractAtfmSpecimenPixelValue(this.salvoId, 
						this.imageDataBuffer, columnIndex, rowIndex);
			else
				return frameCharacteristics.extractTfmPixelValue(this.salvoId, this.dataId, 
						this.imageDataBuffer, columnIndex, rowIndex);
		}
	}
	
	/**
	 * Horizontal echoes taken from image data: one echo per column. The echo's sample index is a
	 * row index.
	 */
	private class HEchoData implements IEchoData {
		private ByteBuffer hEchoDataBuffer;
		private int salvoId;
		private int dataId;
		
		public IEchoData reinit(ByteBuffer hEchoDataBuffer, int salvoId, int dataId) {
			this.hEchoDataBuffer = hEchoDataBuffer;
			this.salvoId = salvoId;
			this.dataId = dataId;
			
			return this;
		}
		
		@Override
		public int getPeakCount() {
			// Only the specimen id is special-cased. Every other id, 30 included, is counted with
			// the TFM column count for that id.
			if (this.dataId == ATFM_SPECIMEN_DATA_ID)
				return frameCharacteristics.getAtfmSpecimenColumnCount(this.salvoId);
			
			return frameCharacteristics.getTfmColumnCount(this.salvoId, this.dataId);
		}

		@Override
		public boolean isValid(int peakIndex) {
			// The status is fixed regardless of the buffer. Callers that filter on isValid,
			// isNotDetected or isSynchroLoss keep every horizontal echo.
			return true;
		}

		@Override
		public boolean isNotDetected(int peakIndex) {
			return false;
		}

		@Override
		public boolean isSynchroLoss(int peakIndex) {
			return false;
		}
		
		@Override
		public int getSampleIndex(int peakIndex) {
			// Returns the row at which the echo for column peakIndex lies, read from the specimen
			// or TFM layout chosen by dataId.
			if (this.dataId == ATFM_SPECIMEN_DATA_ID)
				return frameCharacteristics.extractAtfmSpecimenHEchoRowIndex(this.salvoId, 
						this.hEchoDataBuffer, peakIndex);
			
			return frameCharacteristics.extractTfmHEchoRowIndex(this.salvoId, this.dataId, 
					this.hEchoDataBuffer, peakIndex);
		}

		@Override
		public float getValue(int peakIndex) {
			if (this.dataId == ATFM_SPECIMEN_DATA_ID)
				return frameCharacteristics.extractAtfmSpecimenHEchoValue(this.salvoId, 
						this.hEchoDataBuffer, peakIndex);
			
			return frameCharacteristics.extractTfmHEchoValue(this.salvoId, this.dataId, 
					this.hEchoDataBuffer, peakIndex);
		}
	}
	
	/**
	 * Vertical counterpart of HEchoData: one echo per row. The echo's sample index is a column
	 * index.
	 */
	private class VEchoData implements IEchoData {
		private ByteBuffer vEchoDataBuffer;
		private int salvoId;
		private int dataId;
		
		public IEchoData reinit(ByteBuffer vEchoDataBuffer, int salvoId, int dataId) {
			this.vEchoDataBuffer = vEchoDataBuffer;
			this.salvoId = salvoId;
			this.dataId = dataId;
			
			return this;
		}
		
		@Override
		public int getPeakCount() {
			// Mirrors HEchoData with rows and columns swapped. Specimen uses its row count, and
			// any other id uses the TFM row count.
			if (this.dataId == ATFM_SPECIMEN_DATA_ID)
				return frameCharacteristics.getAtfmSpecimenRowCount(this.salvoId);
			
			return frameCharacteristics.getTfmRowCount(this.salvoId, this.dataId);
		}

		@Override
		public boolean isValid(int peakIndex) {
			// As with horizontal echoes, the flags are constant, so every vertical echo passes
			// status filtering.
			return true;
		}

		@Override
		public boolean isNotDetected(int peakIndex) {
			return false;
		}

		@Override
		public boolean isSynchroLoss(int peakIndex) {
			return false;
		}
		
		@Override
		public int getSampleIndex(int peakIndex) {
			// Returns the column at which the echo for row peakIndex lies.
			if (this.dataId == ATFM_SPECIMEN_DATA_ID)
				return frameCharacteristics.extractAtfmSpecimenVEchoColumnIndex(this.salvoId, 
						this.vEchoDataBuffer, peakIndex);
			
			return frameCharacteristics.extractTfmVEchoColumnIndex(this.salvoId, this.dataId, 
					this.vEchoDataBuffer, peakIndex);
		}

		@Override
		public float getValue(int peakIndex) {
			if (this.dataId == ATFM_SPECIMEN_DATA_ID)
				return frameCharacteristics.extractAtfmSpecimenVEchoValue(this.salvoId, 
						this.vEchoDataBuffer, peakIndex);
			return frameCharacteristics.extractTfmVEchoValue(this.salvoId, this.dataId, 
					this.vEchoDataBuffer, peakIndex);
		}
	}

	/**
	 * The ATFM profile seen as a curve: one depth value per profile image column.
	 */
	private class ProfileData implements ICurveData {
		private ByteBuffer profileDataBuffer;
		private int salvoId;
		
		public ICurveData reinit(ByteBuffer profileDataBuffer, int salvoId) {
			this.profileDataBuffer = profileDataBuffer;
			this.salvoId = salvoId;
			
			return this;
		}

		@Override
		public int getSampleCount() {
			// Shares its count with ImageData.getColumnCount for the profile id, so curve sample i
			// matches profile column i.
			return frameCharacteristics.getAtfmProfileColumnCount(this.salvoId);
		}

		@Override
		public float getValue(int sampleIndex) {
			return frameCharacteristics.extractAtfmProfileCurveDepth(this.salvoId, 
					this.profileDataBuffer, sampleIndex);
		}
	}
	
	/**
	 * One FMC channel's signal within a shot.
	 */
	private class ChannelData implements ICurveData {
		private ByteBuffer channelDataBuffer;
		private int salvoId;
		private int shotIndex;
		private int channelIndex;
		
		public ICurveData reinit(ByteBuffer channelDataBuffer, int salvoId, 
				int shotIndex, int channelIndex) {
			this.channelDataBuffer = channelDataBuffer;
			this.salvoId = salvoId;
			this.shotIndex = shotIndex;
			this.channelIndex = channelIndex;
			
			return this;
		}

		@Override
		public int getSampleCount() {
			// The length depends only on salvo and shot, so every channel of a shot has the same
			// sample count.
			return frameCharacteristics.getFmcLength(this.salvoId, this.shotIndex);
		}

		@Override
		public float getValue(int sampleIndex) {
			return frameCharacteristics.extractFmcSignalValue(this.salvoId, this.shotIndex, 
					this.channelIndex, this.channelDataBuffer, sampleIndex);
		}
	}
	
	/**
	 * Per-channel saturation flags for one shot.
	 */
	private class ChannelSaturationData implements IChannelSaturationData {
		private ByteBuffer channelSaturationdataBuffer;
		private int salvoId;
		private int dataId;
		private int shotIndex;
		
		public IChannelSaturationData reinit(ByteBuffer channelSaturationdataBuffer,
				int salvoId, int dataId, int shotIndex) {
			this.channelSaturationdataBuffer = channelSaturationdataBuffer;
			this.salvoId = salvoId;
			this.dataId = dataId;
			this.shotIndex = shotIndex;
			
			return this;
		}

		@Override
		public int getChannelCount() {
			// The count is addressed by salvo and data id. shotIndex is used only when reading a
			// flag.
			return frameCharacteristics.getChannelCount(this.salvoId, this.dataId);
		}

		@Override
		public boolean getSaturation(int channelIndex) {
			return frameCharacteristics.extractChannelSaturation(this.salvoId, 
					this.dataId, this.shotIndex, this.channelSaturationdataBuffer, 
					channelIndex);
		}
	}
	
	/**
	 * Per-sample saturation flags for one shot.
	 */
	private class SampleSaturationData implements ISampleSaturationData {
		private ByteBuffer sampleSaturationDataBuffer;
		private int salvoId;
		private int dataId;
		private int shotIndex;
		
		public ISampleSaturationData reinit(ByteBuffer sampleSaturationDataBuffer,
				int salvoId, int dataId, int shotIndex) {
			this.sampleSaturationDataBuffer = sampleSaturationDataBuffer;
			this.salvoId = salvoId;
			this.dataId = dataId;
			this.shotIndex = shotIndex;
			
			return this;
		}

		@Override
		public int getSampleCount() {
			// The count is addressed by salvo and shot only. dataId is used only when reading a
			// flag.
			return frameCharacteristics.getSampleCount(this.salvoId, 
					this.shotIndex);
		}

		@Override
		public boolean getSaturation(int sampleIndex) {
			return frameCharacteristics.extractSampleSaturation(this.salvoId, 
					this.dataId, this.shotIndex, this.sampleSaturationDataBuffer, 
					sampleIndex);
		}
	}
	
	private class FrameStatistics implements IFrameStatistics {
		private ByteBuffer frameStatisticsBuffer;
		
		public IFrameStatistics reinit(ByteBuffer frameStatisticsBuffer) {
			this.frameStatisticsBuffer = frameStatisticsBuffer;
			
			return this;
		}

		@Override
		public float getDuration() {
			// Frame-level duration, read with no salvo, data or shot id.
			return frameCharacteristics.extractFrameDuration(this.frameStatisticsBuffer);
		}
	}
	
	/**
	 * Data-level statistics, read through the shot-statistics accessors with the shot index fixed
	 * at 0.
	 */
	private class DataStatistics implements IDataStatistics {
		private ByteBuffer dataStatisticsBuffer;
		private int salvoId;
		private int dataId;
		
		public IDataStatistics reinit(ByteBuffer dataStatisticsBuffer, 
				int salvoId, int dataId) {
			this.dataStatisticsBuffer = dataStatisticsBuffer;
			this.salvoId = salvoId;
			this.dataId = dataId;
			
			return this;
		}

		@Override
		public float getDuration() {
			// Passes shot 0, so for the same buffer and ids this matches a ShotStatistics view
			// bound with shotIndex 0.
			return frameCharacteristics.extractShotDuration(this.salvoId, 
					this.dataId, 0, this.dataStatisticsBuffer);
		}

		@Override
		public boolean getHVStatus() {
			return frameCharacteristics.extractShotHVStatus(this.salvoId, 
					this.dataId, 0, this.dataStatisticsBuffer);
		}
	}
	
	/**
	 * Same accessors as DataStatistics but with a caller-supplied shot index. It implements both
	 * interfaces, yet reinit returns it typed as IShotStatistics.
	 */
	private class ShotStatistics implements IShotStatistics, IDataStatistics {
		private ByteBuffer shotStatisticsBuffer;
		private int salvoId;
		private int dataId;
		private int shotIndex;
		
		public IShotStatistics reinit(ByteBuffer shotStatisticsBuffer, 
				int salvoId, int dataId, int shotIndex) {
			this.shotStatisticsBuffer = shotStatisticsBuffer;
			this.salvoId = salvoId;
			this.dataId = dataId;
			this.shotIndex = shotIndex;
			
			return this;
		}

		@Override
		public float getDuration() {
			// For example, with shotIndex 3 this reads the fourth shot's duration from the same
			// buffer layout that DataStatistics reads at shot 0.
			return frameCharacteristics.extractShotDuration(this.salvoId, 
					this.dataId, this.shotIndex, this.shotStatisticsBuffer);
		}

		@Override
		public boolean getHVStatus() {
			// Reads the HV status for the bound shot, addressed exactly as getDuration is.
			return frameCharacteristics.extractShotHVStatus(this.salvoId, 
					this.dataId, this.shotIndex, this.shotStatisticsBuffer);
		}
	}
}
