/*
 * Tells a reader where each item lies in a frame, so a caller can slice the frame buffer and hand
 * the slice to the matching IFrameExtractor method. The has methods say whether an item exists for
 * a salvo and data id. The address and size getters also take a frame id and locate the item.
 * Salvo ids come from getSalvoIds, and data ids for a salvo come from getDataIds.
 */
package fr.m2m.hal.access;

import java.util.Set;
import java.util.SortedSet;

/**
 * Where each item of a frame lies: addresses are byte offsets from the frame start, sizes are in bytes.
 * Parameters: frame id, salvo id, data id (gate or image id), compression factor, shot index, channel index.
 */
public interface IFrameInfo {

	/**
	 * Frame-level items take only a frame id: the whole frame, the trigger, and the frame
	 * statistics when hasFrameStatistics is true.
	 */
	long getFrameSize(int frameId);
	long getTriggerAddress(int frameId);
	int getTriggerSize(int frameId);
	Set<Integer> getSalvoIds();
	/**
	 * The shot count of a salvo bounds the shotIndex passed to the per-shot getters below.
	 */
	int getShotCount(int salvoId);
	boolean hasGain(int salvoId);
	long getGainAddress(int frameId, int salvoId);
	int getGainSize(int frameId, int salvoId);
	Set<Integer> getDataIds(int salvoId);
	boolean hasSignalData(int salvoId, int dataId);
	/**
	 * A signal can be stored at several compression factors. Each factor in this set is a valid
	 * compressionFactor for the signal address and size getters.
	 */
	SortedSet<Integer> getSignalCompressionFactors(int salvoId, int dataId);
	long getSignalDataAddress(int frameId, int salvoId, int dataId, int compressionFactor, int shotIndex);
	int getSignalDataSize(int frameId, int salvoId, int dataId, int compressionFactor, int shotIndex);
	boolean hasPeakData(int salvoId, int dataId);
	long getPeakDataAddress(int frameId, int salvoId, int dataId, int shotIndex);
	int getPeakDataSize(int frameId, int salvoId, int dataId, int shotIndex);
	boolean hasPeakEchoData(int salvoId, int dataId);
	long getPeakEchoDataAddress(int frameId, int salvoId, int dataId);
	int getPeakEchoDataSize(int frameId, int salvoId, int dataId);
	long getImageDataAddress(int frameId, int salvoId, int dataId);
	int getImageDataSize(int frameId, int salvoId, int dataId);
	boolean hasHEchoData(int salvoId, int dataId);
	long getHEchoDataAddress(int frameId, int salvoId, int dataId);
	int getHEchoDataSize(int frameId, int salvoId, int dataId);
	boolean hasVEchoData(int salvoId, int dataId);
	long getVEchoDataAddress(int frameId, int salvoId, int dataId);
	int getVEchoDataSize(int frameId, int salvoId, int dataId);
	boolean hasChannelData(int salvoId, int dataId);
	/**
	 * The channel count is asked per shot and bounds the channelIndex passed to the two channel
	 * data getters.
	 */
	int getChannelCount(int salvoId, int dataId, int shotIndex);
	long getChannelDataAddress(int frameId, int salvoId, int dataId, int shotIndex, int channelIndex);
	int getChannelDataSize(int frameId, int salvoId, int dataId, int shotIndex, int channelIndex);
	boolean hasChannelSaturationData(int salvoId, int dataId);
	long getChannelSaturationDataAddress(int frameId, int salvoId, int dataId, int shotIndex);
	int getChannelSaturationDataSize(int frameId, int salvoId, int dataId, int shotIndex);
	long getSampleSaturationDataAddress(int frameId, int salvoId, int dataId, int shotIndex);
	int getSampleSaturationDataSize(int frameId, int salvoId, int dataId, int shotIndex);
	/**
	 * Shot statistics are located per shot, while frame statistics below are located once per
	 * frame.
	 */
	boolean hasShotStatistics(int salvoId, int dataId);
	long getShotStatisticsDataAddress(int frameId, int salvoId, int dataId, int shotIndex);
	int getShotStatisticsDataSize(int frameId, int salvoId, int dataId, int shotIndex);
	boolean hasFrameStatistics();
	long getFrameStatisticsDataAddress(int frameId);
	int getFrameStatisticsDataSize(int frameId);
}
