package fr.m2m.hal.access;

import java.nio.ByteBuffer;

/**
 * Decodes the items of a frame. Each buffer is the slice of the frame at the address and size given by
 * {@link IFrameInfo} for the same item, in native byte order. A returned value object may be reused by the
 * next call of the same method.
 */
public interface IFrameExtractor {

	ITrigger extractTrigger(ByteBuffer triggerBuffer);

	IGain extractGain(ByteBuffer gainBuffer, int salvoId);

	/**
	 * compressionFactor is one of IFrameInfo.getSignalCompressionFactors for the same salvo and
	 * data id. The buffer is the slice at getSignalDataAddress with the same arguments.
	 */
	ICurveData extractSignalData(ByteBuffer dataBuffer, int salvoId, int dataId, int compressionFactor, int shotIndex);

	/**
	 * One peak per shot, whereas extractPeakEchoData returns a series of peaks for the whole data
	 * id.
	 */
	IPeakData extractPeakData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex);

	IEchoData extractPeakEchoData(ByteBuffer dataBuffer, int salvoId, int dataId);

	IImageData extractImageData(ByteBuffer dataBuffer, int salvoId, int dataId);

	IEchoData extractHEchoData(ByteBuffer dataBuffer, int salvoId, int dataId);

	IEchoData extractVEchoData(ByteBuffer dataBuffer, int salvoId, int dataId);

	ICurveData extractProfileData(ByteBuffer dataBuffer, int salvoId, int dataId);

	/**
	 * The buffer is the slice at IFrameInfo.getChannelDataAddress for the same shot and channel,
	 * and its size is getChannelDataSize.
	 */
	ICurveData extractChannelData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex, int channelIndex);

	IChannelSaturationData extractChannelSaturationData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex);

	ISampleSaturationData extractSampleSaturationData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex);

	/**
	 * Takes no salvo or data id: there is one statistics block per frame, located by
	 * IFrameInfo.getFrameStatisticsDataAddress.
	 */
	IFrameStatistics extractFrameStatisticsData(ByteBuffer dataBuffer);

	IDataStatistics extractDataStatisticsData(ByteBuffer dataBuffer, int salvoId, int dataId);

	IShotStatistics extractShotStatisticsData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex);

	/** Timer (in s) and coder values of a frame. */
	interface ITrigger {
		float getTime();

		int getCoderCount();

		int getCoderValue(int coderIndex);
	}

	/** Gains of a salvo: analog, numeric 1 and numeric 2. */
	interface IGain {
		float getGainAna();

		float getGainNum1();

		float getGainNum2();
	}

	/** A curve: signal, profile depth or FMC channel samples. */
	interface ICurveData {
		int getSampleCount();

		float getValue(int sampleIndex);
	}

	/** The peak of a gate. */
	interface IPeakData {
		boolean isValid();

		boolean isNotDetected();

		boolean isSynchroLoss();

		int getSampleIndex();

		float getValue();
	}

	/** A series of peaks: peak echo, H echo (one per column) or V echo (one per row). */
	interface IEchoData {
		int getPeakCount();

		boolean isValid(int peakIndex);

		boolean isNotDetected(int peakIndex);

		boolean isSynchroLoss(int peakIndex);

		int getSampleIndex(int peakIndex);

		float getValue(int peakIndex);
	}

	/** An image of columns by rows pixels. */
	interface IImageData {
		int getColumnCount();

		int getRowCount();

		/**
		 * Column index first, then row index. Swapping them reads another pixel.
		 */
		float getValue(int columnIndex, int rowIndex);
	}

	/** Saturation flag of each channel. */
	interface IChannelSaturationData {
		int getChannelCount();

		boolean getSaturation(int channelIndex);
	}

	/** Saturation flag of each sample. */
	interface ISampleSaturationData {
		int getSampleCount();

		boolean getSaturation(int sampleIndex);
	}

	/** Frame statistics: duration in s. */
	interface IFrameStatistics {
		float getDuration();
	}

	/** Data (image) statistics: duration in s and HV status. */
	interface IDataStatistics {
		float getDuration();

		boolean getHVStatus();
	}

	/** Shot statistics: duration in s and HV status. */
	interface IShotStatistics {
		float getDuration();

		boolean getHVStatus();
	}
}
