/*
 * Answers frame-layout queries for a capture by forwarding them to one IFrameCharacteristics. For
 * each salvo and data id, it reports whether a kind of data is present and gives its address and
 * size. A caller lists salvo ids, then the data ids of each salvo, checks a has* method, and only
 * then reads the matching address and size. The salvo's shot type decides which data ids exist and
 * which kinds of data are reported. The frameId parameter is taken but never read, so every frame
 * gets the same answers.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class CaptureFrameInfo implements IFrameInfo {
	
	/**
	 * Only data id for which channel or sample saturation can be reported; every other id gets
	 * false.
	 */
	public static final int NUMERIZATION_GATE_ID = 32;
	/**
	 * This id and ATFM_SPECIMEN_GATE_ID are the two data ids listed for an ATFM salvo. The image,
	 * echo and profile methods check for them before any per-gate lookup.
	 */
	public static final int ATFM_PROFIL_GATE_ID = 30;
	public static final int ATFM_SPECIMEN_GATE_ID = 29;
	public static final int TFM_RAW_DATA_ID = 200;
	
	/**
	 * Source of every answer; it is not checked for null, so a null argument fails only at the
	 * first query.
	 */
	private final IFrameCharacteristics frameCharacteristics;
	
	public CaptureFrameInfo(IFrameCharacteristics frameCharacteristics) {
		this.frameCharacteristics = frameCharacteristics;
		
	}

	@Override
	public long getFrameSize(int frameId) {
		return frameCharacteristics.getFrameSize();
	}
	
	public long getTriggerAddress(int frameId) {
		return frameCharacteristics.getCoderDataAddress();
	}

	public int getTriggerSize(int frameId) {
		return frameCharacteristics.getCoderDataSize();
	}

	@Override
	public Set<Integer> getSalvoIds() {
		// The count is read once, so the set stays fixed if the characteristics change later. With
		// a count of 3 the set yields 0, 1, 2 without storing them. Because it extends
		// AbstractSet, add throws, and contains walks the iterator.
		final int salvoCount = frameCharacteristics.getSalvoCount();
		return new AbstractSet<Integer>() {	
			@Override
			public Iterator<Integer> iterator() {	
				return new Iterator<Integer>() {
					
					private int salvoIndex = 0;

					@Override
					public boolean hasNext() {
						return salvoIndex < salvoCount;
					}

					@Override
					public Integer next() {
						return salvoIndex++;
					}
				};
			}
			
			@Override
			public int size() {
				return salvoCount;
			}
		};
	}

	@Override
	public int getShotCount(int salvoId) {
		return frameCharacteristics.getShotCount(salvoId);
	}
	
	public boolean hasGain(int salvoId) {
		return frameCharacteristics.hasGainInfo(salvoId);
	}

	public long getGainAddress(int frameId, int salvoId) {
		// Gain is read at index 0 only, so only the first gain entry of the salvo is reported.
		return frameCharacteristics.getGainDataAddress(salvoId, 0);
	}

	public int getGainSize(int frameId, int salvoId) {
		return frameCharacteristics.getGainDataSize(salvoId, 0);
	}

	@Override
	public Set<Integer> getDataIds(int salvoId) {
		// A shot type outside the listed cases throws UnsupportedOperationException. A null type
		// throws NullPointerException from the enum switch.
		switch (frameCharacteristics.getShotType(salvoId)) {
		case GATE:
		case TFM:
			return frameCharacteristics.getDataIds(salvoId);
		case ATFM:
			// Builds a new mutable set on each call, so a caller may change it without affecting
			// later results.
			return new HashSet<Integer>(Arrays.asList(ATFM_PROFIL_GATE_ID, ATFM_SPECIMEN_GATE_ID));
		default:
			throw new UnsupportedOperationException();
		}
	}

	public boolean hasSignalData(int salvoId, int dataId) {
		// ATFM and TFM salvos never report signal data, even when a gate id is listed as a signal
		// gate.
		if (frameCharacteristics.getShotType(salvoId) == IShotCharacteristics.EnumShotType.ATFM || frameCharacteristics.getShotType(salvoId) == IShotCharacteristics.EnumShotType.TFM)
			return false;
			
		Set<Integer> signalGateIds = frameCharacteristics.getSignalGateIds(salvoId);
		return signalGateIds.contains(dataId);
	}

	/**
	 * Unlike hasSignalData, this does not check the shot type. An id that is not a signal gate
	 * gets a new sorted set holding only 1, so callers still have one factor to loop over.
	 */
	public SortedSet<Integer> getSignalCompressionFactors(int salvoId, int dataId) {
		Set<Integer> gateIds = frameCharacteristics.getSignalGateIds(salvoId);
		if (gateIds.contains(dataId))
			return frameCharacteristics.getGateCompressionFactors(salvoId, dataId);
		
		return new TreeSet<Integer>(Collections.singleton(1));
	}

	public long getSignalDataAddress(int frameId, int salvoId, int dataId, int compressionFactor, int shotIndex) {
		// shotIndex is passed before dataId here, which is the reverse of this method's own
		// parameter order.
		return frameCharacteristics.getSignalGateDataAddress(salvoId, shotIndex, dataId, compressionFactor);
	}

	public int getSignalDataSize(int frameId, int salvoId, int dataId, int compressionFactor, int shotIndex) {
		return frameCharacteristics.getSignalGateDataSize(salvoId, shotIndex, dataId, compressionFactor);
	}

	@Override
	public boolean hasPeakData(int salvoId, int dataId) {
		if (frameCharacteristics.getShotType(salvoId) == IShotCharacteristics.EnumShotType.ATFM || frameCharacteristics.getShotType(salvoId) == IShotCharacteristics.EnumShotType.TFM)
			return false;
		
		Set<Integer> peakGateIds = frameCharacteristics.getPeakGateIds(salvoId);
		return peakGateIds.contains(dataId);
	}

	@Override
	public long getPeakDataAddress(int frameId, int salvoId, int dataId, int shotIndex) {
		return frameCharacteristics.getPeakGateDataAddress(salvoId, shotIndex, dataId);
	}

	@Override
	public int getPeakDataSize(int frameId, int salvoId, int dataId, int shotIndex) {
		return frameCharacteristics.getPeakGateDataSize(salvoId, shotIndex, dataId);
	}

	@Override
	public boolean hasPeakEchoData(int salvoId, int dataId) {
		// Always false, yet the address and size getters below still forward to the max-data
		// lookups.
		return false;
	}

	@Override
	public long getPeakEchoDataAddress(int frameId, int salvoId, int dataId) {
		return frameCharacteristics.getMaxDataAddress(salvoId, dataId);
	}

	@Override
	public int getPeakEchoDataSize(int frameId, int salvoId, int dataId) {
		return frameCharacteristics.getMaxDataSize(salvoId, dataId);
	}

	public boolean hasImageData(int salvoId, int dataId) {		
		// The ATFM ids are matched on dataId alone, not on shot type. An id of 30 or 29 from a
		// GATE or TFM salvo is therefore also routed to the ATFM pixel lookups.
		if (dataId == ATFM_PROFIL_GATE_ID)
			return frameCharacteristics.hasAtfmProfilePixel(salvoId);
		if (dataId == ATFM_SPECIMEN_GATE_ID)
			return frameCharacteristics.hasAtfmSpecimenPixel(salvoId);
		
		return frameCharacteristics.hasPixelData(salvoId, dataId);
	}

	@Override
	public long getImageDataAddress(int frameId, int salvoId, int dataId) {
		if (dataId == ATFM_PROFIL_GATE_ID)
			return frameCharacteristics.getAtfmProfilePixelDataAddress(salvoId);
		if (dataId == ATFM_SPECIMEN_GATE_ID)
			return frameCharacteristics.getAtfmSpecimenPixelDataAddress(salvoId);
		
		return frameCharacteristics.getPixelDataAddress(salvoId, dataId);
	}

	@Override
	public int getImageDataSize(int frameId, int salvoId, int dataId) {
		if (dataId == ATFM_PROFIL_GATE_ID)
			return frameCharacteristics.getAtfmProfilePixelDataSize(salvoId);
		if (dataId == ATFM_SPECIMEN_GATE_ID)
			return frameCharacteristics.getAtfmSpecimenPixelDataSize(salvoId);
		
		return frameCharacteristics.getPixelDataSize(salvoId, dataId);
	}

	public boolean hasHEchoData(int salvoId, int dataId) {
		// Only the specimen id takes the ATFM path. The profile id (30) falls through to the TFM
		// echo lookup.
		if (dataId == ATFM_SPECIMEN_GATE_ID)
			return frameCharacteristics.hasAtfmSpecimenHEcho(salvoId);
		
		return frameCharacteristics.hasTfmHEcho(salvoId, dataId);
	}

	public long getHEchoDataAddress(int frameId, int salvoId, int dataId) {
		if (dataId == ATFM_SPECIMEN_GATE_ID)
			return frameCharacteristics.getAtfmHEchoDataAddress(salvoId);
		
		return frameCharacteristics.getTfmHEchoDataAddress(salvoId, dataId);
	}

	public int getHEchoDataSize(int frameId, int salvoId, int dataId) {
		if (dataId == ATFM_SPECIMEN_GATE_ID)
			return frameCharacteristics.getAtfmHEchoDataSize(salvoId);
		
		return frameCharacteristics.getTfmHEchoDataSize(salvoId, dataId);
	}

	public boolean hasVEchoData(int salvoId, int dataId) {
		// Same routing as the horizontal echo methods, with the same fall-through for the profile
		// id.
		if (dataId == ATFM_SPECIMEN_GATE_ID)
			return frameCharacteristics.hasAtfmSpecimenVEcho(salvoId);
		
		return frameCharacteristics.hasTfmVEcho(salvoId, dataId);
	}

	public long getVEchoDataAddress(int frameId, int salvoId, int dataId) {
		if (dataId == ATFM_SPECIMEN_GATE_ID)
			return frameCharacteristics.getAtfmVEchoDataAddress(salvoId);
		
		return frameCharacteristics.getTfmVEchoDataAddress(salvoId, dataId);
	}

	public int getVEchoDataSize(int frameId, int salvoId, int dataId) {
		if (dataId == ATFM_SPECIMEN_GATE_ID)
			return frameCharacteristics.getAtfmVEchoDataSize(salvoId);
		
		return frameCharacteristics.getTfmVEchoDataSize(salvoId, dataId);
	}

	public boolean hasProfileData(int salvoId, int dataId) {
		// Only the profile id can have a profile. The address and size getters ignore dataId and
		// always read the ATFM profile curve.
		if (dataId == ATFM_PROFIL_GATE_ID)
			return frameCharacteristics.hasAtfmProfileCurve(salvoId);
		
		return false;
	}

	public long getProfileDataAddress(int frameId, int salvoId, int dataId) {
		return frameCharacteristics.getAtfmProfileCurveDataAddress(salvoId);
	}

	public int getProfileDataSize(int frameId, int salvoId, int dataId) {
		return frameCharacteristics.getAtfmProfileCurveDataSize(salvoId);
	}

	public boolean hasChannelData(int salvoId, int dataId) {
		// Decided per salvo only, so every data id of a salvo gives the same answer.
		return frameCharacteristics.hasFmcSignals(salvoId);
	}

	public int getChannelCount(int salvoId, int dataId, int shotIndex) {
		// The count can differ per shot, so index channels with the same shotIndex given here.
		return frameCharacteristics.getFmcChannelCount(salvoId, shotIndex);
	}

	public long getChannelDataAddress(int frameId, int salvoId, int dataId, int shotIndex, int channelIndex) {
		return frameCharacteristics.getFmcSignalDataAddress(salvoId, shotIndex, channelIndex);
	}

	public int getChannelDataSize(int frameId, int salvoId, int dataId, int shotIndex, int channelIndex) {
		return frameCharacteristics.getFmcSignalDataSize(salvoId, shotIndex, channelIndex);
	}

	public boolean hasChannelSaturationData(int salvoId, int dataId) {
		if (dataId != NUMERIZATION_GATE_ID)
			return false;
		
		// Both conditions must hold. Saturation is checked as enabled at index 0 only, and the
		// data lookup is skipped when it is off.
		return frameCharacteristics.isSaturationEnabled(salvoId, 0) && frameCharacteristics.hasChannelSaturationData(salvoId, dataId);
	}

	public long getChannelSaturationDataAddress(int frameId, int salvoId, int dataId, int shotIndex) {
		return frameCharacteristics.getChannelSaturationDataAddress(salvoId, dataId, shotIndex);
	}

	public int getChannelSaturationDataSize(int frameId, int salvoId, int dataId, int shotIndex) {
		return frameCharacteristics.getChannelSaturationDataSize(salvoId, dataId, shotIndex);
	}

	public boolean hasSampleSaturationData(int salvoId, int dataId) {
		if (dataId != NUMERIZATION_GATE_ID)
			return false;
		
		// Same rule as channel saturation: data id 32, saturation enabled at index 0, and data
		// present.
		return frameCharacteristics.isSaturationEnabled(salvoId, 0) && frameCharacteristics.hasSampleSaturationData(salvoId, dataId);
	}

	public long getSampleSaturationDataAddress(int frameId, int salvoId, int dataId, int shotIndex) {
		return frameCharacteristics.getSampleSaturationDataAddress(salvoId, dataId, shotIndex);
	}

	public int getSampleSaturationDataSize(int frameId, int salvoId, int dataId, int shotIndex) {
		return frameCharacteristics.getSampleSaturationDataSize(salvoId, dataId, shotIndex);
	}

	public boolean hasDataStatistics(int salvoId, int dataId) {	
		// This is the mirror of hasShotStatistics. Both call the same lookup, but this one answers
		// only for TFM and ATFM salvos and reads shot index 0. The other answers only for the
		// remaining types, per shot.
		if (frameCharacteristics.getShotType(salvoId) != IShotCharacteristics.EnumShotType.TFM && frameCharacteristics.getShotType(salvoId) != IShotCharacteristics.EnumShotType.ATFM)
			return false;

		return frameCharacteristics.hasShotStatistics(salvoId, dataId);
	}

	public long getDataStatisticsDataAddress(int frameId, int salvoId, int dataId) {
		return frameCharacteristics.getShotStatisticsDataAddress(salvoId, dataId, 0);
	}

	public int getDataStatisticsDataSize(int frameId, int salvoId, int dataId) {
		return frameCharacteristics.getShotStatisticsDataSize(salvoId, dataId, 0);
	}

	@Override
	public boolean hasShotStatistics(int salvoId, int dataId) {	
		// For TFM and ATFM salvos the statistics are exposed through the data-statistics methods
		// instead, so a caller never sees them twice.
		if (frameCharacteristics.getShotType(salvoId) == IShotCharacteristics.EnumShotType.TFM || frameCharacteristics.getShotType(salvoId) == IShotCharacteristics.EnumShotType.ATFM)
			return false;
		
		return frameCharacteristics.hasShotStatistics(salvoId, dataId);
	}

	public long getShotStatisticsDataAddress(int frameId, int salvoId, int dataId, int shotIndex) {
		return frameCharacteristics.getShotStatisticsDataAddress(salvoId, dataId, shotIndex);
	}

	public int getShotStatisticsDataSize(int frameId, int salvoId, int dataId, int shotIndex) {
		return frameCharacteristics.getShotStatisticsDataSize(salvoId, dataId, shotIndex);
	}

	/**
	 * Frame statistics are per frame, with no salvo or data id involved.
	 */
	public boolean hasFrameStatistics() {
		return frameCharacteristics.hasFrameStatistics();
	}

	public long getFrameStatisticsDataAddress(int frameId) {
		return frameCharacteristics.getFrameStatisticsDataAddress();
	}

	public int getFrameStatisticsDataSize(int frameId) {
		return frameCharacteristics.getFrameStatisticsDataSize();
	}


}
