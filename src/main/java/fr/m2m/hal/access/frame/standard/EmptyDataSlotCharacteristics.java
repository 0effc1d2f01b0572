/*
 * Describes a data slot that holds nothing, through one shared instance that get() hands out.
 * isEmpty, the salvo and shot counts, the gate id and compression-factor sets and the has-checks
 * all report nothing: true, zero, empty or false. The remaining address, size, layout, flag and
 * extraction methods throw UnsupportedOperationException. A caller that walks salvos, then shots,
 * then gate ids, checking each has-method first, therefore finds every loop empty and never
 * reaches a throwing method. A caller that asks for an address or a value directly fails at once
 * instead of reading from a buffer.
 */
package fr.m2m.hal.access.frame.standard;

import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;

/**
 * The class declares no constructor, so Java's default public one exists alongside get(). Since no
 * instance carries any field of its own, any two instances answer identically.
 */
public class EmptyDataSlotCharacteristics implements IDataSlotCharacteristics {
	
	/**
	 * Built eagerly during class initialisation, which the JVM runs once under its own lock, so
	 * get() needs neither a null check nor synchronisation.
	 */
	private static final EmptyDataSlotCharacteristics instance = new EmptyDataSlotCharacteristics();
	
	/**
	 * Returns the same object on each call, typed as the interface so callers hold it like any
	 * other slot description.
	 */
	public static IDataSlotCharacteristics get() {
		return instance;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public int getSalvoCount() {
		return 0;
	}

	@Override
	public int getShotCount(int salvoIndex) {
		return 0;
	}

	@Override
	public int getShotAddress(int salvoIndex, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getShotSize(int salvoIndex, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasGainInfo() {
		return false;
	}

	@Override
	public int getGainDataAddress(int salvoIndex, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getGainDataSize(int salvoIndex, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IShotCharacteristics.EnumShotType getShotType(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Integer> getGateIds(int salvoIndex) {
		return Collections.emptySet();
	}

	@Override
	public Set<Integer> getPeakGateIds(int salvoIndex) {
		return Collections.emptySet();
	}

	@Override
	public Set<Integer> getSignalGateIds(int salvoIndex) {
		return Collections.emptySet();
	}

	@Override
	public SortedSet<Integer> getGateCompressionFactors(int salvoIndex, int gateId) {
		return Collections.emptySortedSet();
	}

	@Override
	public int getGateLength(int salvoIndex, int shotIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCompressedGateLength(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isGateSynchronized(int salvoIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPeakGateAddress(int salvoIndex, int shotIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPeakGateSize(int salvoIndex, int shotIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPeakGateDataAddress(int salvoIndex, int shotIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPeakGateDataSize(int salvoIndex, int shotIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSignalGateAddress(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSignalGateSize(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSignalGateDataAddress(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSignalGateDataSize(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTfmColumnCount(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTfmRowCount(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTfmPixelDataAddress(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTfmPixelDataSize(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasTfmPixelData(int salvoIndex) {
		return false;
	}

	@Override
	public boolean hasTfmHEcho(int salvoIndex) {
		return false;
	}

	@Override
	public boolean hasTfmVEcho(int salvoIndex) {
		return false;
	}

	@Override
	public int getTfmVEchoDataAddress(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTfmVEchoDataSize(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTfmHEchoDataAddress(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTfmHEchoDataSize(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasAtfmProfilePixelData(int salvoIndex) {
		return false;
	}

	@Override
	public int getAtfmProfileColumnCount(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAtfmProfileRowCount(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAtfmProfilePixelDataAddress(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAtfmProfilePixelDataSize(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasAtfmProfileCurve(int salvoIndex) {
		return false;
	}

	@Override
	public int getAtfmProfileCurveDataAddress(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAtfmProfileCurveDataSize(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasAtfmSpecimenPixelData(int salvoIndex) {
		return false;
	}

	@Override
	public int getAtfmSpecimenColumnCount(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAtfmSpecimenRowCount(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAtfmSpecimenPixelDataAddress(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAtfmSpecimenPixelDataSize(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasAtfmSpecimenHEcho(int salvoIndex) {
		return false;
	}

	@Override
	public int getAtfmHEchoDataAddress(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAtfmHEchoDataSize(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasAtfmSpecimenVEcho(int salvoIndex) {
		return false;
	}

	@Override
	public int getAtfmVEchoDataAddress(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAtfmVEchoDataSize(int salvoIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFmcLength(int salvoIndex, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFmcChannelCount(int salvoIndex, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFmcSignalAddress(int salvoIndex, int shotIndex, int channelIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFmcSignalSize(int salvoIndex, int shotIndex, int channelIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFmcSignalDataAddress(int salvoIndex, int shotIndex, int channelIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFmcSignalDataSize(int salvoIndex, int shotIndex, int channelIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasFmcData(int salvoIndex) {
		return false;
	}

	@Override
	public int getSampleCount(int salvoIndex, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSaturationEnabled(int salvoIndex, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasChannelSaturationData(int salvoId, int dataId) {
		return false;
	}

	@Override
	public int getChannelSaturationDataAddress(int salvoId, int dataId, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getChannelSaturationDataSize(int salvoId, int dataId, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasSampleSaturationData(int salvoId, int dataId) {
		return false;
	}

	@Override
	public int getSampleSaturationDataAddress(int salvoId, int dataId, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSampleSaturationDataSize(int salvoId, int dataId, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasShotStatistics(int salvoId, int dataId) {
		return false;
	}

	@Override
	public int getShotStatisticsDataAddress(int salvoId, int dataId, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getShotStatisticsDataSize(int salvoId, int dataId, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getChannelCount(int salvoId, int dataId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGainAna(int salvoIndex, int shotIndex, ByteBuffer gainData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGainNum1(int salvoIndex, int shotIndex, ByteBuffer gainData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGainNum2(int salvoIndex, int shotIndex, ByteBuffer gainData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractGateSignalGateStart(
			int salvoIndex,
			int shotIndex,
			int gateId,
			int compressionFactor,
			ByteBuffer signalData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGateSignalValue(
			int salvoIndex,
			int shotIndex,
			int gateId,
			int compressionFactor,
			ByteBuffer signalData,
			int sampleIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractGatePeakGateStart(
			int salvoIndex,
			int shotIndex,
			int gateId,
			ByteBuffer peakData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGatePeakValue(
			int salvoIndex,
			int shotIndex,
			int gateId,
			ByteBuffer peakData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractGatePeakSampleIndex(
			int salvoIndex,
			int shotIndex,
			int gateId,
			ByteBuffer peakData) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean extractGatePeakValidity(
			int salvoIndex,
			int shotIndex,
			int gateId,
			ByteBuffer peakData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractGatePeakNotDetected(
			int salvoIndex,
			int shotIndex,
			int gateId,
			ByteBuffer peakData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractGatePeakSynchroLoss(
			int salvoIndex,
			int shotIndex,
			int gateId,
			ByteBuffer peakData) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractTfmPixelValue(int salvoIndex, ByteBuffer pixelData, int columnIndex, int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractTfmHEchoValue(int salvoIndex, ByteBuffer hEchoData, int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractTfmHEchoRowIndex(int salvoIndex, ByteBuffer hEchoData, int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractTfmVEchoValue(int salvoIndex, ByteBuffer vEchoData, int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractTfmVEchoColumnIndex(int salvoIndex, ByteBuffer vEchoData, int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractAtfmProfilePixelValue(int salvoIndex, ByteBuffer profilePixelData, int columnIndex, int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override 
	public float extractAtfmProfileCurveDepth(int salvoIndex, ByteBuffer profileCurveData, int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override 
	public float extractAtfmSpecimenPixelValue(int salvoIndex, ByteBuffer specimenPixelData, int columnIndex, int rowIndex) {
		throw new UnsupportedOperationException();
	}
	
	@Override 
	public float extractAtfmSpecimenHEchoValue(int salvoIndex, ByteBuffer hEchoData, int columnIndex) {
		throw new UnsupportedOperationException();
	}
	
	@Override 
	public int extractAtfmSpecimenHEchoRowIndex(int salvoIndex, ByteBuffer hEchoData, int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override 
	public float extractAtfmSpecimenVEchoValue(int salvoIndex, ByteBuffer vEchoData, int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override 
	public int extractAtfmSpecimenVEchoColumnIndex(int salvoIndex, ByteBuffer vEchoData, int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractFmcSignalValue(int salvoIndex, int shotIndex, int channelIndex, ByteBuffer signalData, int sampleIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractChannelSaturation(
			int salvoId,
			int dataId,
			int shotIndex,
			ByteBuffer channelSaturationdataBuffer,
			int channelIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractSampleSaturation(
			int salvoId,
			int dataId,
			int shotIndex,
			ByteBuffer sampleSaturationDataBuffer,
			int sampleIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractShotHVStatus(int salvoId, int dataId, int shotIndex, ByteBuffer shotStatisticsBuffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractShotDuration(int salvoId, int dataId, int shotIndex, ByteBuffer shotStatisticsBuffer) {
		throw new UnsupportedOperationException();
	}

}
