/*
 * Answers layout and decoding queries about a data slot by routing every call through the single
 * abstract hook getShotCharacteristics, which a subclass implements to return the characteristics
 * of one shot of one salvo. Each query fetches those characteristics afresh, then reads a value
 * from them directly or from their gate, TFM, ATFM or FMC sub-object. Address queries add the
 * shot-relative offset from the characteristics to getShotAddress for the same salvo and shot.
 * Size, count and flag queries return the characteristics' value unchanged. Queries scoped to a
 * whole salvo read shot 0, and the extract methods hand the caller's ByteBuffer to the
 * characteristics for decoding.
 */
package fr.m2m.hal.access.frame.dataSlot;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics.EnumShotType;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.SortedSet;

/**
 * Class defining data slot characteristics
 */
public abstract class ADataSlotCharacterizer extends ACharacterizer implements
		IDataSlotCharacteristics {

	/**
	 * 
	 * Get the characteristics of a shot
	 * 
	 * @param salvoId
	 * @param shotId
	 * @return a shot characteristics
	 */
	protected abstract IShotCharacteristics getShotCharacteristics(
			int salvoId, int shotId);

	/**
	 * Takes no ids, so the answer comes from salvo 0, shot 0 alone; a subclass must return usable
	 * characteristics for that pair even though no salvo is named.
	 */
	@Override
	public boolean hasGainInfo() {
		return this.getShotCharacteristics(0, 0).hasGainInfo();
	}

	/**
	 * Gain data sits at an offset inside the shot, so the absolute address is the value of
	 * getShotAddress plus that offset; e.g. a shot address of 512 and a gain offset of 8 gives
	 * 520. The matching getGainDataSize carries no such base and is returned as is.
	 */
	@Override
	public int getGainDataAddress(int salvoId, int shotId) {
		return getShotAddress(salvoId, shotId)
				+ this.getShotCharacteristics(salvoId, shotId)
						.getGainDataAddress();
	}

	@Override
	public int getGainDataSize(int salvoId, int shotId) {
		return this.getShotCharacteristics(salvoId, shotId).getGainDataSize();
	}

	/**
	 * A salvo-wide query: only shot 0 is consulted, so the type reported for a salvo is that of
	 * its first shot. The TFM and ATFM has-methods call this through this, so a subclass override
	 * also changes their guard.
	 */
	@Override
	public EnumShotType getShotType(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0).getShotType();
	}

	/**
	 * Gate id sets are salvo-wide and come from shot 0's gate characteristics, whatever the other
	 * shots of the salvo hold.
	 */
	@Override
	public Set<Integer> getGateIds(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getGateShotCharacteristics().getGateIds();
	}

	@Override
	public Set<Integer> getPeakGateIds(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getGateShotCharacteristics().getPeakGateIds();
	}

	@Override
	public Set<Integer> getSignalGateIds(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getGateShotCharacteristics().getSignalGateIds();
	}

	/**
	 * Compression factors are looked up per gate but, like the gate id sets, only from shot 0,
	 * unlike getGateLength and the gate address queries, which honour shotId.
	 */
	@Override
	public SortedSet<Integer> getGateCompressionFactors(int salvoId, int gateId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getGateShotCharacteristics().getGateCompressionFactors(gateId);
	}

	@Override
	public boolean isGateSynchronized(int salvoId, int gateId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getGateShotCharacteristics().isGateSynchronized(gateId);
	}

	/**
	 * Shot-specific: unlike the salvo-wide gate queries above, this reads the characteristics of
	 * the given shot, so gate lengths are allowed to differ between shots of one salvo.
	 */
	@Override
	public int getGateLength(int salvoId, int shotId, int gateId) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics().getGateLength(gateId);
	}

	@Override
	public int getCompressedGateLength(int salvoId, int shotId, int gateId,
			int compressionFactor) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.getCompressedGateLength(gateId, compressionFactor);
	}

	/**
	 * Peak gate address and peak gate data address are two distinct offsets from the gate
	 * characteristics, each rebased on the shot address; each has its own size method, which
	 * returns the characteristics' value with no base added.
	 */
	@Override
	public int getPeakGateAddress(int salvoId, int shotId, int gateId) {
		return getShotAddress(salvoId, shotId)
				+ this.getShotCharacteristics(salvoId, shotId)
						.getGateShotCharacteristics()
						.getPeakGateAddress(gateId);
	}

	@Override
	public int getPeakGateSize(int salvoId, int shotId, int gateId) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics().getPeakGateSize(gateId);
	}

	@Override
	public int getPeakGateDataAddress(int salvoId, int shotId, int gateId) {
		return getShotAddress(salvoId, shotId)
				+ this.getShotCharacteristics(salvoId, shotId)
						.getGateShotCharacteristics()
						.getPeakGateDataAddress(gateId);
	}

	@Override
	public int getPeakGateDataSize(int salvoId, int shotId, int gateId) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics().getPeakGateDataSize(gateId);
	}

	/**
	 * The compression factor selects which variant of the gate's signal is located; the shot base
	 * is added to the offset for that gate and factor, e.g. a base of 2048 plus an offset of 64
	 * gives 2112.
	 */
	@Override
	public int getSignalGateAddress(int salvoId, int shotId, int gateId,
			int compressionFactor) {
		return getShotAddress(salvoId, shotId)
				+ this.getShotCharacteristics(salvoId, shotId)
						.getGateShotCharacteristics()
						.getSignalGateAddress(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateSize(int salvoId, int shotId, int gateId,
			int compressionFactor) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.getSignalGateSize(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateDataAddress(int salvoId, int shotId, int gateId,
			int compressionFactor) {
		return getShotAddress(salvoId, shotId)
				+ this.getShotCharacteristics(salvoId, shotId)
						.getGateShotCharacteristics()
						.getSignalGateDataAddress(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateDataSize(int salvoId, int shotId, int gateId,
			int compressionFactor) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.getSignalGateDataSize(gateId, compressionFactor);
	}

	/**
	 * TFM dimensions come from shot 0 and are read without any shot-type check, so for a non-TFM
	 * salvo the result depends entirely on what getTfmShotCharacteristics returns there.
	 */
	@Override
	public int getTfmColumnCount(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getTfmShotCharacteristics().getColumnCount();
	}

	@Override
	public int getTfmRowCount(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getTfmShotCharacteristics().getRowCount();
	}

	/**
	 * The conditional tests the shot type first and only then fetches the TFM characteristics, so
	 * for any other type false is returned without touching them; on the TFM path
	 * getShotCharacteristics is called twice, once inside getShotType.
	 */
	@Override
	public boolean hasTfmPixelData(int salvoId) {
		return (this.getShotType(salvoId) == EnumShotType.TFM) ? this
				.getShotCharacteristics(salvoId, 0).getTfmShotCharacteristics()
				.hasPixelData() : false;
	}

	/**
	 * TFM data is addressed per salvo, so both the base and the offset come from shot 0: its shot
	 * address plus the pixel data offset of its TFM characteristics.
	 */
	@Override
	public int getTfmPixelDataAddress(int salvoId) {
		return getShotAddress(salvoId, 0)
				+ this.getShotCharacteristics(salvoId, 0)
						.getTfmShotCharacteristics().getPixelDataAddress();
	}

	@Override
	public int getTfmPixelDataSize(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getTfmShotCharacteristics().getPixelDataSize();
	}

	/**
	 * Same guard as hasTfmPixelData: the HEcho flag is read only when shot 0 of the salvo is of
	 * type TFM.
	 */
	@Override
	public boolean hasTfmHEcho(int salvoId) {
		return (this.getShotType(salvoId) == EnumShotType.TFM) ? this
				.getShotCharacteristics(salvoId, 0).getTfmShotCharacteristics()
				.hasHEcho() : false;
	}

	@Override
	public int getTfmHEchoDataAddress(int salvoId) {
		return getShotAddress(salvoId, 0)
				+ this.getShotCharacteristics(salvoId, 0)
						.getTfmShotCharacteristics().getHEchoDataAddress();
	}

	@Override
	public int getTfmHEchoDataSize(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getTfmShotCharacteristics().getHEchoDataSize();
	}

	/**
	 * Same guard again for the VEcho flag; the VEcho address and size methods below read the TFM
	 * characteristics without this check.
	 */
	@Override
	public boolean hasTfmVEcho(int salvoId) {
		return (this.getShotType(salvoId) == EnumShotType.TFM) ? this
				.getShotCharacteristics(salvoId, 0).getTfmShotCharacteristics()
				.hasVEcho() : false;
	}

	@Override
	public int getTfmVEchoDataAddress(int salvoId) {
		return getShotAddress(salvoId, 0)
				+ this.getShotCharacteristics(salvoId, 0)
						.getTfmShotCharacteristics().getVEchoDataAddress();
	}

	@Override
	public int getTfmVEchoDataSize(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getTfmShotCharacteristics().getVEchoDataSize();
	}

	/**
	 * ATFM queries mirror the TFM ones but go through getAtfmShotCharcteristics on shot 0; only
	 * the has-methods test the shot type, and they test for ATFM rather than TFM.
	 */
	@Override
	public int getAtfmProfileColumnCount(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics().getProfileColumnCount();
	}

	@Override
	public int getAtfmProfileRowCount(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics().getProfileRowCount();
	}

	/**
	 * Returns false without consulting the ATFM characteristics unless shot 0 of the salvo is of
	 * type ATFM.
	 */
	@Override
	public boolean hasAtfmProfilePixelData(int salvoId) {
		return (this.getShotType(salvoId) == EnumShotType.ATFM) ? this
				.getShotCharacteristics(salvoId, 0).getAtfmShotCharcteristics()
				.hasProfilePixelData() : false;
	}

	@Override
	public int getAtfmProfilePixelDataAddress(int salvoId) {
		return getShotAddress(salvoId, 0)
				+ this.getShotCharacteristics(salvoId, 0)
						.getAtfmShotCharcteristics()
						.getProfilePixelDataAddress();
	}

	@Override
	public int getAtfmProfilePixelDataSize(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics().getProfilePixelDataSize();
	}

	@Override
	public boolean hasAtfmProfileCurve(int salvoId) {
		return (this.getShotType(salvoId) == EnumShotType.ATFM) ? this
				.getShotCharacteristics(salvoId, 0).getAtfmShotCharcteristics()
				.hasProfileCurve() : false;
	}

	/**
	 * Profile curve address is the shot 0 base plus the curve offset of the ATFM characteristics;
	 * e.g. a base of 1000 and an offset of 200 gives 1200.
	 */
	@Override
	public int getAtfmProfileCurveDataAddress(int salvoId) {
		return getShotAddress(salvoId, 0)
				+ this.getShotCharacteristics(salvoId, 0)
						.getAtfmShotCharcteristics()
						.getProfileCurveDataAddress();
	}

	@Override
	public int getAtfmProfileCurveDataSize(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics().getProfileCurveDataSize();
	}

	/**
	 * Specimen dimensions are held apart from the profile dimensions above, both on shot 0's ATFM
	 * characteristics.
	 */
	@Override
	public int getAtfmSpecimenColumnCount(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics().getSpecimenColumnCount();
	}

	@Override
	public int getAtfmSpecimenRowCount(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics().getSpecimenRowCount();
	}

	@Override
	public boolean hasAtfmSpecimenPixelData(int salvoId) {
		return (this.getShotType(salvoId) == EnumShotType.ATFM) ? this
				.getShotCharacteristics(salvoId, 0).getAtfmShotCharcteristics()
				.hasSpecimenPixelData() : false;
	}

	@Override
	public int getAtfmSpecimenPixelDataAddress(int salvoId) {
		return getShotAddress(salvoId, 0)
				+ this.getShotCharacteristics(salvoId, 0)
						.getAtfmShotCharcteristics()
						.getSpecimenPixelDataAddress();
	}

	@Override
	public int getAtfmSpecimenPixelDataSize(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics().getSpecimenPixelDataSize();
	}

	/**
	 * Guarded by the ATFM shot-type check like the other ATFM flags; the HEcho address and size
	 * methods that follow read the ATFM characteristics with no such check.
	 */
	@Override
	public boolean hasAtfmSpecimenHEcho(int salvoId) {
		return (this.getShotType(salvoId) == EnumShotType.ATFM) ? this
				.getShotCharacteristics(salvoId, 0).getAtfmShotCharcteristics()
				.hasSpecimenHEcho() : false;
	}

	@Override
	public int getAtfmHEchoDataAddress(int salvoId) {
		return getShotAddress(salvoId, 0)
				+ this.getShotCharacteristics(salvoId, 0)
						.getAtfmShotCharcteristics().getHEchoDataAddress();
	}

	@Override
	public int getAtfmHEchoDataSize(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics().getHEchoDataSize();
	}

	@Override
	public boolean hasAtfmSpecimenVEcho(int salvoId) {
		return (this.getShotType(salvoId) == EnumShotType.ATFM) ? this
				.getShotCharacteristics(salvoId, 0).getAtfmShotCharcteristics()
				.hasSpecimenVEcho() : false;
	}

	@Override
	public int getAtfmVEchoDataAddress(int salvoId) {
		return getShotAddress(salvoId, 0)
				+ this.getShotCharacteristics(salvoId, 0)
						.getAtfmShotCharcteristics().getVEchoDataAddress();
	}

	@Override
	public int getAtfmVEchoDataSize(int salvoId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics().getVEchoDataSize();
	}

	/**
	 * FMC queries are per shot: each reads the FMC characteristics of the given shot rather than
	 * shot 0.
	 */
	@Override
	public int getFmcLength(int salvoId, int shotId) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getFmcShotCharacteristics().getLength();
	}

	@Override
	public int getFmcChannelCount(int salvoId, int shotId) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getFmcShotCharacteristics().getChannelCount();
	}

	/**
	 * Per-channel address, rebased on the shot address; channelId is passed through unchanged and
	 * not range-checked in this class, so its valid range is whatever the FMC characteristics
	 * accept.
	 */
	@Override
	public int getFmcSignalAddress(int salvoId, int shotId, int channelId) {
		return getShotAddress(salvoId, shotId)
				+ this.getShotCharacteristics(salvoId, shotId)
						.getFmcShotCharacteristics()
						.getSignalAddress(channelId);
	}

	@Override
	public int getFmcSignalSize(int salvoId, int shotId, int channelId) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getFmcShotCharacteristics().getSignalSize(channelId);
	}

	/**
	 * The signal data address is a separate offset from the signal address above, with its own
	 * size method; both are rebased on the same shot base.
	 */
	@Override
	public int getFmcSignalDataAddress(int salvoId, int shotId, int channelId) {
		return getShotAddress(salvoId, shotId)
				+ this.getShotCharacteristics(salvoId, shotId)
						.getFmcShotCharacteristics()
						.getSignalDataAddress(channelId);
	}

	@Override
	public int getFmcSignalDataSize(int salvoId, int shotId, int channelId) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getFmcShotCharacteristics().getSignalDataSize(channelId);
	}

	/**
	 * Sample count is taken from the shot characteristics themselves, not from one of their
	 * sub-objects.
	 */
	@Override
	public int getSampleCount(int salvoId, int shotId) {
		return this.getShotCharacteristics(salvoId, shotId).getSampleCount();
	}

	/**
	 * The answer depends only on shot 0 of the salvo; dataId is accepted but not read, so every
	 * data id of a salvo gets the same flag.
	 */
	@Override
	public boolean hasChannelSaturationData(int salvoId, int dataId) {
		return this.getShotCharacteristics(salvoId, 0)
				.hasChannelSaturationData();
	}

	/**
	 * Unlike the saturation flags, this passes dataId on to the gate characteristics of shot 0, so
	 * the channel count can vary by data id.
	 */
	@Override
	public int getChannelCount(int salvoId, int dataId) {
		return this.getShotCharacteristics(salvoId, 0)
				.getGateShotCharacteristics()
				.getChannelCount(dataId);
	}

	/**
	 * Parameters run salvo, data, shot, so the shot id is the third argument here, not the second
	 * as in most methods above. Only salvoId and shotId shape the result: the shot base plus the
	 * gate characteristics' saturation offset.
	 */
	@Override
	public int getChannelSaturationDataAddress(int salvoId, int dataId,
			int shotId) {
		return getShotAddress(salvoId, shotId)
				+ this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
						.getChannelSaturationDataAddress();
	}

	/**
	 * Size comes from the same gate characteristics as the address, again without using dataId.
	 */
	@Override
	public int getChannelSaturationDataSize(int salvoId, int dataId,
			int shotId) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.getChannelSaturationDataSize();
	}

	/**
	 * Sample saturation follows the channel saturation pattern: the flag reads shot 0 and the
	 * address and size below read the gate characteristics of the given shot.
	 */
	@Override
	public boolean hasSampleSaturationData(int salvoId, int dataId) {
		return this.getShotCharacteristics(salvoId, 0)
				.hasSampleSaturationData();
	}

	@Override
	public int getSampleSaturationDataAddress(int salvoId, int dataId,
			int shotId) {
		return getShotAddress(salvoId, shotId)
				+ this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
						.getSampleSaturationDataAddress();
	}

	@Override
	public int getSampleSaturationDataSize(int salvoId, int dataId,
			int shotId) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.getSampleSaturationDataSize();
	}

	/**
	 * Shot statistics are read from the shot characteristics directly, not from the gate
	 * sub-object as the saturation data is; the flag uses shot 0 and does not read dataId.
	 */
	@Override
	public boolean hasShotStatistics(int salvoId, int dataId) {
		return this.getShotCharacteristics(salvoId, 0).hasShotStatistics();
	}

	/**
	 * Base of the given shot plus the statistics offset; e.g. a shot at 4096 with statistics at
	 * offset 16 yields 4112.
	 */
	@Override
	public int getShotStatisticsDataAddress(int salvoId, int dataId,
			int shotId) {
		return getShotAddress(salvoId, shotId)
				+ this.getShotCharacteristics(salvoId, shotId)
				.getShotStatisticsDataAddress();
	}

	@Override
	public int getShotStatisticsDataSize(int salvoId, int dataId,
			int shotId) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getShotStatisticsDataSize();
	}

	/**
	 * Gain decoding is delegated to the characteristics of the given shot; this class passes the
	 * buffer on as received, so any reading of its position or byte order happens there.
	 */
	@Override
	public float extractGainAna(int salvoId, int shotId, ByteBuffer gainData) {
		return this.getShotCharacteristics(salvoId, shotId)
				.extractGainAna(gainData);
	}

	@Override
	public float extractGainNum1(int salvoId, int shotId, ByteBuffer gainData) {
		return this.getShotCharacteristics(salvoId, shotId)
				.extractGainNum1(gainData);
	}

	@Override
	public float extractGainNum2(int salvoId, int shotId, ByteBuffer gainData) {
		return this.getShotCharacteristics(salvoId, shotId)
				.extractGainNum2(gainData);
	}

	/**
	 * Signal decoding goes through the gate characteristics of the given shot, with the gate id
	 * and compression factor choosing how signalData is read.
	 */
	@Override
	public int extractGateSignalGateStart(final int salvoId, final int shotId,
			final int gateId, final int compressionFactor,
			final ByteBuffer signalData) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.extractSignalGateStart(gateId, compressionFactor, signalData);
	}

	/**
	 * The index is forwarded as is, with no bounds check in this class.
	 */
	@Override
	public float extractGateSignalValue(int salvoId, int shotId, int gateId,
			int compressionFactor, ByteBuffer signalData, int index) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.extractSignalValue(gateId, compressionFactor, signalData, index);
	}

	/**
	 * The peak extract methods share one shape: the gate characteristics of the given shot decode
	 * one field for gateId from peakData.
	 */
	@Override
	public int extractGatePeakGateStart(int salvoId, int shotId, int gateId,
			final ByteBuffer peakData) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.extractPeakGateStart(gateId, peakData);
	}

	@Override
	public float extractGatePeakValue(int salvoId, int shotId, int gateId,
			final ByteBuffer peakData) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.extractPeakValue(gateId, peakData);
	}

	@Override
	public int extractGatePeakSampleIndex(int salvoId, int shotId, int gateId,
			final ByteBuffer peakData) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.extractPeakSampleIndex(gateId, peakData);
	}

	@Override
	public boolean extractGatePeakValidity(int salvoId, int shotId, int gateId,
			final ByteBuffer peakData) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.extractPeakValidity(gateId, peakData);
	}

	@Override
	public boolean extractGatePeakNotDetected(int salvoId, int shotId,
			int gateId, final ByteBuffer peakData) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.extractPeakNotDetected(gateId, peakData);
	}

	@Override
	public boolean extractGatePeakSynchroLoss(int salvoId, int shotId,
			int gateId, final ByteBuffer peakData) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.extractPeakSynchroLoss(gateId, peakData);
	}

	/**
	 * TFM pixel decoding always uses shot 0 of the salvo, matching the salvo-wide TFM layout
	 * queries; ycol and xdepth are forwarded in that order.
	 */
	@Override
	public float extractTfmPixelValue(int salvoId, ByteBuffer pixelData,
			int ycol, int xdepth) {
		return this.getShotCharacteristics(salvoId, 0)
				.getTfmShotCharacteristics()
				.extractPixelValue(pixelData, ycol, xdepth);
	}

	/**
	 * HEcho values and row indexes are both looked up by ycol, and VEcho values and column indexes
	 * by xdepth, each decoded by shot 0's TFM characteristics.
	 */
	@Override
	public float extractTfmHEchoValue(int salvoId, ByteBuffer hEchoData,
			int ycol) {
		return this.getShotCharacteristics(salvoId, 0)
				.getTfmShotCharacteristics().extractHEchoValue(hEchoData, ycol);
	}

	@Override
	public int extractTfmHEchoRowIndex(int salvoId, ByteBuffer hEchoData,
			int ycol) {
		return this.getShotCharacteristics(salvoId, 0)
				.getTfmShotCharacteristics().extractHEchoRowIndex(hEchoData, ycol);
	}

	@Override
	public float extractTfmVEchoValue(int salvoId, ByteBuffer vEchoData,
			int xdepth) {
		return this.getShotCharacteristics(salvoId, 0)
				.getTfmShotCharacteristics().extractVEchoValue(vEchoData, xdepth);
	}

	@Override
	public int extractTfmVEchoColumnIndex(int salvoId, ByteBuffer vEchoData,
			int xdepth) {
		return this.getShotCharacteristics(salvoId, 0)
				.getTfmShotCharacteristics().extractVEchoColumnIndex(vEchoData, xdepth);
	}

	/**
	 * ATFM decoding, like the ATFM layout queries, always reads shot 0 of the salvo and makes no
	 * shot-type check.
	 */
	@Override
	public float extractAtfmProfilePixelValue(int salvoId,
			ByteBuffer profilePixelData, int ycol, int xdepth) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics()
				.extractProfilePixelValue(profilePixelData, ycol, xdepth);
	}

	@Override
	public float extractAtfmProfileCurveDepth(int salvoId,
			ByteBuffer profileCurveData, int ycol) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics()
				.extractProfileCurveDepth(profileCurveData, ycol);
	}

	@Override
	public float extractAtfmSpecimenPixelValue(int salvoId,
			ByteBuffer specimenPixelData, int ycol, int xdepth) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics()
				.extractSpecimenPixelValue(specimenPixelData, ycol, xdepth);
	}

	/**
	 * Specimen HEcho decoding is keyed by ycol and the VEcho methods below by xdepth, all
	 * delegated to shot 0's ATFM characteristics.
	 */
	@Override
	public float extractAtfmSpecimenHEchoValue(int salvoId,
			ByteBuffer hEchoData, int ycol) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics()
				.extractSpecimenHEchoValue(hEchoData, ycol);
	}

	@Override
	public int extractAtfmSpecimenHEchoRowIndex(int salvoId,
			ByteBuffer hEchoData, int ycol) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics()
				.extractSpecimenHEchoRowIndex(hEchoData, ycol);
	}

	@Override
	public float extractAtfmSpecimenVEchoValue(int salvoId,
			ByteBuffer vEchoData, int xdepth) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics()
				.extractSpecimenVEchoValue(vEchoData, xdepth);
	}

	@Override
	public int extractAtfmSpecimenVEchoColumnIndex(int salvoId,
			ByteBuffer vEchoData, int xdepth) {
		return this.getShotCharacteristics(salvoId, 0)
				.getAtfmShotCharcteristics()
				.extractSpecimenVEchoColumnIndex(vEchoData, xdepth);
	}

	/**
	 * FMC decoding is per shot and per channel, like getFmcSignalAddress; channelId and index are
	 * forwarded unchanged.
	 */
	@Override
	public float extractFmcSignalValue(int salvoId, int shotId, int channelId,
			ByteBuffer signalData, int index) {
		return this.getShotCharacteristics(salvoId, shotId)
				.getFmcShotCharacteristics()
				.extractSignalValue(channelId, signalData, index);
	}
	
	/**
	 * Here dataId does reach the gate characteristics, unlike in the saturation address and size
	 * methods, and sampleIndex selects the entry to decode.
	 */
	@Override
	public boolean extractSampleSaturation(int salvoId, int dataId, int shotId, ByteBuffer sampleSaturationDataBuffer, int sampleIndex){
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.extractSampleSaturation(dataId, sampleSaturationDataBuffer, sampleIndex);
	}
	
	/**
	 * Same as extractSampleSaturation but for the channel saturation buffer, with channelIndex
	 * selecting the entry.
	 */
	@Override
	public boolean extractChannelSaturation(int salvoId, int dataId, int shotId, ByteBuffer channelSaturationdataBuffer, int channelIndex){
		return this.getShotCharacteristics(salvoId, shotId)
				.getGateShotCharacteristics()
				.extractChannelSaturation(dataId, channelSaturationdataBuffer, channelIndex);
	}
	
	/**
	 * HV status and shot duration are decoded by the shot characteristics themselves from the
	 * statistics buffer; dataId is not passed on.
	 */
	@Override
	public boolean extractShotHVStatus(int salvoId, int dataId, int shotId, ByteBuffer shotStatisticsBuffer){
		return this.getShotCharacteristics(salvoId, shotId)
				.extractShotHVStatus(shotStatisticsBuffer);
	}
	
	@Override
	public float extractShotDuration(int salvoId, int dataId, int shotId, ByteBuffer shotStatisticsBuffer){
		return this.getShotCharacteristics(salvoId, shotId)
				.extractShotDuration(shotStatisticsBuffer);
	}
}
