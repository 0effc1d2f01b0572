/*
 * Presents one frame-level view over six per-part characterizers supplied by a subclass: header,
 * data slot, max slot, FMC data slot, footer and sw slot. The header gives frame-wide fields and
 * the absolute address and size of every slot. Slot characterizers give offsets inside their own
 * slot, so each address method adds the matching slot base taken from the header. When the sw slot
 * characterizer is not empty, salvo, gain, image and statistics queries go to it, except for data
 * id TFM_RAW_DATA_ID, which stays with the data slot. The class declares no fields and calls the
 * abstract getters again on every query.
 */
package fr.m2m.hal.access.frame;

import static fr.m2m.hal.access.CaptureFrameInfo.TFM_RAW_DATA_ID;

import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.swSlot.ISwSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

/**
 * Implementation of the frame characterizer, that make autonomous the frame serialization code from the underlying
 * frame structure.
 */
public abstract class AFrameCharacterizer extends ACharacterizer implements IFrameCharacteristics {

	/**
	 * Retrieves the frame header characterizer.
	 * 
	 * @return the frame header characterizer
	 */
	protected abstract IHeaderCharacteristics getHeaderCharacteristics();

	/**
	 * Retrieves the characterizer for data of the dataslot
	 * 
	 * @return the data slot characterizer
	 */
	protected abstract IDataSlotCharacteristics getDataSlotCharacteristics();

	/**
	 * Retrieves the characterizer for data of the maxslot
	 * 
	 * @return the max slot characterizer
	 */
	protected abstract IMaxSlotCharacteristics getMaxSlotCharacteristics();

	/**
	 * Retrieves the characterizer for data of the specific FMC slot
	 * 
	 * @return the FMC data slot characterizer
	 */
	protected abstract IDataSlotCharacteristics getFmcDataSlotCharacteristics();

	/**
	 * Retrieves the characterizer for data of the footer
	 * 
	 * @return the slot of frame footer characterizer
	 */
	protected abstract IFooterCharacteristics getFooterCharacteristics();

	/**
	 * Retrieves the characterizer for data of the swslot
	 * 
	 * @return the sw slot characterizer
	 */
	protected abstract ISwSlotCharacteristics getSwSlotCharacteristics();

	/**
	 * The accessors from here down to getFooterSlotSize pass straight to the header characterizer.
	 * The slot addresses they return are the bases that the address methods further down add to
	 * per-slot offsets, so a wrong header address moves every item inside that slot.
	 */
	@Override
	public int getFrameVersion() {
		return getHeaderCharacteristics().getFrameVersion();
	}

	@Override
	public int getFrameSize() {
		return getHeaderCharacteristics().getFrameSize();
	}

	@Override
	public int getFrameId() {
		return getHeaderCharacteristics().getFrameId();
	}

	@Override
	public int getSettingsMajorId() {
		return getHeaderCharacteristics().getSettingsMajorId();
	}

	@Override
	public int getSettingsMinorId() {
		return getHeaderCharacteristics().getSettingsMinorId();
	}

	@Override
	public int getCodeurCount() {
		// The frame-level name and the header-level name differ here, but the value passes through
		// unchanged.
		return getHeaderCharacteristics().getCoderCount();
	}

	@Override
	public int getCoderDataAddress() {
		return getHeaderCharacteristics().getCoderDataAddress();
	}

	@Override
	public int getCoderDataSize() {
		return getHeaderCharacteristics().getCoderDataSize();
	}

	@Override
	public int getDataSlotAddress() {
		return getHeaderCharacteristics().getDataSlotAddress();
	}

	@Override
	public int getDataSlotSize() {
		return getHeaderCharacteristics().getDataSlotSize();
	}

	@Override
	public int getMaxSlotAddress() {
		return getHeaderCharacteristics().getMaxSlotAddress();
	}

	@Override
	public int getMaxSlotSize() {
		return getHeaderCharacteristics().getMaxSlotSize();
	}

	@Override
	public int getFmcDataSlotAddress() {
		return getHeaderCharacteristics().getFmcDataSlotAddress();
	}

	@Override
	public int getFmcDataSlotSize() {
		return getHeaderCharacteristics().getFmcDataSlotSize();
	}

	@Override
	public int getSwSlotAddress() {
		return getHeaderCharacteristics().getSwSlotAddress();
	}

	@Override
	public int getSwSlotSize() {
		return getHeaderCharacteristics().getSwSlotSize();
	}

	/**
	 * The footer's position and size come from the header, not from the footer characterizer,
	 * which only answers for padding and frame statistics below.
	 */
	@Override
	public int getFooterSlotAddress() {
		return getHeaderCharacteristics().getFooterAddress();
	}

	@Override
	public int getFooterSlotSize() {
		return getHeaderCharacteristics().getFooterSize();
	}

	@Override
	public int getFooterPaddingSize() {
		return getFooterCharacteristics().getFooterPaddingSize();
	}

	@Override
	public boolean hasFooterPadding() {
		return getFooterCharacteristics().hasFooterPadding();
	}

	/**
	 * With a non-empty sw slot, the count is the size of the salvo id collection the sw slot
	 * reports, and the data slot's own count is ignored. For example, sw salvo ids {3, 7} give 2
	 * even if the data slot describes a different number of salvos. With an empty sw slot, the
	 * data slot decides.
	 */
	@Override
	public int getSalvoCount() {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotCharacteristics().getSalvoIds().size();
		}
		return getDataSlotCharacteristics().getSalvoCount();
	}

	/**
	 * Shot counts always come from the data slot. There is no sw slot branch, unlike
	 * getSalvoCount, so the two can describe different salvo sets when an sw slot is present.
	 */
	@Override
	public int getShotCount(int salvoIndex) {
		return getDataSlotCharacteristics().getShotCount(salvoIndex);
	}

	/**
	 * The data slot characterizer returns an offset inside the data slot; adding the data slot
	 * base makes it absolute. Example: data slot at 1024 and shot offset 64 give 1088. The size
	 * below is a length and is not rebased.
	 */
	@Override
	public int getShotAddress(int salvoIndex, int shotIndex) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getShotAddress(salvoIndex, shotIndex);
	}

	@Override
	public int getShotSize(int salvoIndex, int shotIndex) {
		return getDataSlotCharacteristics().getShotSize(salvoIndex, shotIndex);
	}

	/**
	 * The sw slot answers per salvo id. The data slot's answer takes no salvo argument, so without
	 * an sw slot every salvo gets the same result.
	 */
	@Override
	public boolean hasGainInfo(int salvoId) {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotCharacteristics().hasGainData(salvoId);
		}
		return getDataSlotCharacteristics().hasGainInfo();
	}

	/**
	 * With an sw slot, gain data is located per salvo only and shotIndex is ignored, and the base
	 * is the sw slot address rather than the data slot address. The size and the extractGain
	 * methods below test the same condition, so the address, size and decoder always refer to the
	 * same slot.
	 */
	@Override
	public int getGainDataAddress(int salvoId, int shotIndex) {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotAddress()
					+ getSwSlotCharacteristics().getGainDataAddress(salvoId);
		}
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getGainDataAddress(salvoId,
						shotIndex);
	}

	@Override
	public int getGainDataSize(int salvoId, int shotIndex) {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotCharacteristics().getGainDataSize(salvoId);
		}
		return getDataSlotCharacteristics().getGainDataSize(salvoId, shotIndex);
	}

	/**
	 * Any frame with a non-empty sw slot reports TFM for every salvo id, without asking the data
	 * slot. getDataIds relies on this only in its non-sw branch.
	 */
	@Override
	public IShotCharacteristics.EnumShotType getShotType(int salvoId) {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return IShotCharacteristics.EnumShotType.TFM;
		}
		return getDataSlotCharacteristics().getShotType(salvoId);
	}

	/**
	 * In the sw case, the image ids are copied into a new HashSet so that adding the raw id does
	 * not change the set owned by the sw slot characterizer. Example: images {1, 2} with a
	 * non-empty data slot give {1, 2, TFM_RAW_DATA_ID}. With an empty data slot, only {1, 2} is
	 * returned.
	 */
	@Override
	public Set<Integer> getDataIds(int salvoId) {
		if (!getSwSlotCharacteristics().isEmpty()) {
			Set<Integer> ids = new HashSet<>(getSwSlotCharacteristics()
					.getImageIds(salvoId));
			// data id 200 designates the data slot content next to the sw slot images
			if (!getDataSlotCharacteristics().isEmpty()) {
				ids.add(TFM_RAW_DATA_ID);
			}
			return ids;
		} else {
			// This branch runs only with an empty sw slot, so getShotType here reads the data
			// slot's shot type for the salvo.
			if (getShotType(salvoId) == IShotCharacteristics.EnumShotType.GATE) {
				return getDataSlotCharacteristics().getGateIds(salvoId);
			} else {
				// Non-gate salvos without an sw slot expose a single data id, 0. The singleton set
				// cannot be modified, so callers must not add to it.
				return Collections.singleton(0);
			}
		}
	}

	/**
	 * The gate queries from here through getSignalGateDataSize read only the data slot, whatever
	 * the sw slot holds. Every address among them is rebased on the data slot address, and every
	 * size is returned unchanged.
	 */
	@Override
	public Set<Integer> getPeakGateIds(int salvoIndex) {
		return getDataSlotCharacteristics().getPeakGateIds(salvoIndex);
	}

	@Override
	public Set<Integer> getSignalGateIds(int salvoIndex) {
		return getDataSlotCharacteristics().getSignalGateIds(salvoIndex);
	}

	/**
	 * The compression factors come back as a sorted set. The same factor values are passed as
	 * compressionFactor to the signal gate length, address, size and extract methods.
	 */
	@Override
	public SortedSet<Integer> getGateCompressionFactors(int salvoIndex,
			int gateId) {
		return getDataSlotCharacteristics().getGateCompressionFactors(
				salvoIndex, gateId);
	}

	@Override
	public boolean isGateSynchronized(int salvoIndex, int gateId) {
		return getDataSlotCharacteristics()
				.isGateSynchronized(salvoIndex, gateId);
	}

	@Override
	public int getGateLength(int salvoIndex, int shotIndex, int gateId) {
		return getDataSlotCharacteristics().getGateLength(salvoIndex,
				shotIndex, gateId);
	}

	@Override
	public int getCompressedGateLength(int salvoIndex, int shotIndex,
			int gateId, int compressionFactor) {
		return getDataSlotCharacteristics().getCompressedGateLength(salvoIndex,
				shotIndex, gateId, compressionFactor);
	}

	/**
	 * The gate address and the gate data address are separate offsets from the data slot
	 * characterizer. Both get the same data slot base added.
	 */
	@Override
	public int getPeakGateAddress(int salvoIndex, int shotIndex, int gateId) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getPeakGateAddress(salvoIndex,
						shotIndex, gateId);
	}

	@Override
	public int getPeakGateSize(int salvoIndex, int shotIndex, int gateId) {
		return getDataSlotCharacteristics().getPeakGateSize(salvoIndex,
				shotIndex, gateId);
	}

	@Override
	public int getPeakGateDataAddress(int salvoIndex, int shotIndex, int gateId) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getPeakGateDataAddress(
						salvoIndex, shotIndex, gateId);
	}

	@Override
	public int getPeakGateDataSize(int salvoIndex, int shotIndex, int gateId) {
		return getDataSlotCharacteristics().getPeakGateDataSize(salvoIndex,
				shotIndex, gateId);
	}

	@Override
	public int getSignalGateAddress(int salvoIndex, int shotIndex, int gateId,
			int compressionFactor) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getSignalGateAddress(salvoIndex,
						shotIndex, gateId, compressionFactor);
	}

	@Override
	public int getSignalGateSize(int salvoIndex, int shotIndex, int gateId,
			int compressionFactor) {
		return getDataSlotCharacteristics().getSignalGateSize(salvoIndex,
				shotIndex, gateId, compressionFactor);
	}

	@Override
	public int getSignalGateDataAddress(int salvoIndex, int shotIndex,
			int gateId, int compressionFactor) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getSignalGateDataAddress(
						salvoIndex, shotIndex, gateId, compressionFactor);
	}

	@Override
	public int getSignalGateDataSize(int salvoIndex, int shotIndex, int gateId,
			int compressionFactor) {
		return getDataSlotCharacteristics().getSignalGateDataSize(salvoIndex,
				shotIndex, gateId, compressionFactor);
	}

	/**
	 * This is the routing rule shared by the TFM image methods below. The sw slot answers only
	 * when it is non-empty and dataId is not TFM_RAW_DATA_ID. Otherwise the data slot answers and
	 * is not given dataId. Example: dataId TFM_RAW_DATA_ID with a non-empty sw slot still returns
	 * the data slot's TFM column count for the salvo.
	 */
	@Override
	public int getTfmColumnCount(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().getColumnCount(salvoId, dataId);
		} else {
			return getDataSlotCharacteristics().getTfmColumnCount(salvoId);
		}
	}

	@Override
	public int getTfmRowCount(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().getRowCount(salvoId, dataId);
		} else {
			return getDataSlotCharacteristics().getTfmRowCount(salvoId);
		}
	}

	@Override
	public boolean hasPixelData(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().hasPixelData(salvoId, dataId);
		} else {
			return getDataSlotCharacteristics().hasTfmPixelData(salvoId);
		}
	}

	/**
	 * The base address follows the same branch as the offset: the sw slot address with sw offsets,
	 * the data slot address with data slot offsets. Pairing a base with the other slot's offset
	 * would point into the wrong slot.
	 */
	@Override
	public int getPixelDataAddress(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotAddress()
					+ getSwSlotCharacteristics().getPixelDataAddress(salvoId,
							dataId);
		}
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getTfmPixelDataAddress(salvoId);
	}

	@Override
	public int getPixelDataSize(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().getPixelDataSize(salvoId, dataId);
		} else {
			return getDataSlotCharacteristics().getTfmPixelDataSize(salvoId);
		}
	}

	/**
	 * The horizontal echo presence, address, size and the extract methods further down all use the
	 * same sw-or-raw routing as the pixel methods.
	 */
	@Override
	public boolean hasTfmHEcho(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().hasHEcho(salvoId, dataId);
		} else {
			return getDataSlotCharacteristics().hasTfmHEcho(salvoId);
		}
	}

	@Override
	public int getTfmHEchoDataAddress(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotAddress()
					+ getSwSlotCharacteristics().getHEchoDataAddress(salvoId,
							dataId);
		}
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getTfmHEchoDataAddress(salvoId);
	}

	@Override
	public int getTfmHEchoDataSize(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().getHEchoDataSize(salvoId, dataId);
		} else {
			return getDataSlotCharacteristics().getTfmHEchoDataSize(salvoId);
		}
	}

	/**
	 * Vertical echo methods mirror the horizontal ones: same routing, and the address is rebased
	 * on whichever slot answered.
	 */
	@Override
	public boolean hasTfmVEcho(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().hasVEcho(salvoId, dataId);
		} else {
			return getDataSlotCharacteristics().hasTfmVEcho(salvoId);
		}
	}

	@Override
	public int getTfmVEchoDataAddress(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotAddress()
					+ getSwSlotCharacteristics().getVEchoDataAddress(salvoId,
							dataId);
		}
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getTfmVEchoDataAddress(salvoId);
	}

	@Override
	public int getTfmVEchoDataSize(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().getVEchoDataSize(salvoId, dataId);
		} else {
			return getDataSlotCharacteristics().getTfmVEchoDataSize(salvoId);
		}
	}

	/**
	 * ATFM profile and specimen queries have no dataId and no sw slot branch. They always read the
	 * data slot, and their addresses are rebased on the data slot address.
	 */
	@Override
	public int getAtfmProfileColumnCount(int salvoIndex) {
		return getDataSlotCharacteristics().getAtfmProfileColumnCount(
				salvoIndex);
	}

	@Override
	public int getAtfmProfileRowCount(int salvoIndex) {
		return getDataSlotCharacteristics().getAtfmProfileRowCount(salvoIndex);
	}

	@Override
	public boolean hasAtfmProfilePixel(int salvoIndex) {
		return getDataSlotCharacteristics().hasAtfmProfilePixelData(salvoIndex);
	}

	@Override
	public int getAtfmProfilePixelDataAddress(int salvoIndex) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics()
						.getAtfmProfilePixelDataAddress(salvoIndex);
	}

	@Override
	public int getAtfmProfilePixelDataSize(int salvoIndex) {
		return getDataSlotCharacteristics().getAtfmProfilePixelDataSize(
				salvoIndex);
	}

	@Override
	public boolean hasAtfmProfileCurve(int salvoIndex) {
		return getDataSlotCharacteristics().hasAtfmProfileCurve(salvoIndex);
	}

	@Override
	public int getAtfmProfileCurveDataAddress(int salvoIndex) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getAtfmProfileCurveDataAddress(
						salvoIndex);
	}

	@Override
	public int getAtfmProfileCurveDataSize(int salvoIndex) {
		return getDataSlotCharacteristics().getAtfmProfileCurveDataSize(
				salvoIndex);
	}

	@Override
	public int getAtfmSpecimenColumnCount(int salvoIndex) {
		return getDataSlotCharacteristics()
				.getAtfmSpecimenColumnCount(salvoIndex);
	}

	@Override
	public int getAtfmSpecimenRowCount(int salvoIndex) {
		return getDataSlotCharacteristics().getAtfmSpecimenRowCount(salvoIndex);
	}

	@Override
	public boolean hasAtfmSpecimenPixel(int salvoIndex) {
		return getDataSlotCharacteristics().hasAtfmSpecimenPixelData(
				salvoIndex);
	}

	@Override
	public int getAtfmSpecimenPixelDataAddress(int salvoIndex) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics()
						.getAtfmSpecimenPixelDataAddress(salvoIndex);
	}

	@Override
	public int getAtfmSpecimenPixelDataSize(int salvoIndex) {
		return getDataSlotCharacteristics().getAtfmSpecimenPixelDataSize(
				salvoIndex);
	}

	@Override
	public boolean hasAtfmSpecimenHEcho(int salvoIndex) {
		return getDataSlotCharacteristics().hasAtfmSpecimenHEcho(salvoIndex);
	}

	@Override
	public int getAtfmHEchoDataAddress(int salvoIndex) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getAtfmHEchoDataAddress(
						salvoIndex);
	}

	@Override
	public int getAtfmHEchoDataSize(int salvoIndex) {
		return getDataSlotCharacteristics().getAtfmHEchoDataSize(salvoIndex);
	}

	@Override
	public boolean hasAtfmSpecimenVEcho(int salvoIndex) {
		return getDataSlotCharacteristics().hasAtfmSpecimenVEcho(salvoIndex);
	}

	@Override
	public int getAtfmVEchoDataAddress(int salvoIndex) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getAtfmVEchoDataAddress(
						salvoIndex);
	}

	@Override
	public int getAtfmVEchoDataSize(int salvoIndex) {
		return getDataSlotCharacteristics().getAtfmVEchoDataSize(salvoIndex);
	}

	/**
	 * Max queries use the max slot characterizer only. Its offsets are made absolute by adding the
	 * max slot address from the header, not the data slot address.
	 */
	@Override
	public Set<Integer> getMaxGateIds(int salvoIndex) {
		return getMaxSlotCharacteristics().getGateIds(salvoIndex);
	}

	@Override
	public int getMaxCount(int salvoIndex, int gateId) {
		return getMaxSlotCharacteristics().getMaxCount(salvoIndex, gateId);
	}

	@Override
	public int getMaxAddress(int salvoIndex, int gateId) {
		return getMaxSlotAddress()
				+ getMaxSlotCharacteristics().getMaxAddress(salvoIndex, gateId);
	}

	@Override
	public int getMaxSize(int salvoIndex, int gateId) {
		return getMaxSlotCharacteristics().getMaxSize(salvoIndex, gateId);
	}

	@Override
	public int getMaxDataAddress(int salvoIndex, int gateId) {
		return getMaxSlotAddress()
				+ getMaxSlotCharacteristics().getMaxDataAddress(salvoIndex,
						gateId);
	}

	@Override
	public int getMaxDataSize(int salvoIndex, int gateId) {
		return getMaxSlotCharacteristics().getMaxDataSize(salvoIndex, gateId);
	}

	/**
	 * salvoIndex is ignored here: the answer depends only on whether the FMC slot characterizer is
	 * empty, so every salvo gets the same result.
	 */
	@Override
	public boolean hasFmcSignals(int salvoIndex) {
		return !getFmcDataSlotCharacteristics().isEmpty();
	}

	@Override
	public int getFmcShotCount(int salvoIndex) {
		return getFmcDataSlotCharacteristics().getShotCount(salvoIndex);
	}

	@Override
	public int getFmcChannelCount(int salvoIndex, int shotIndex) {
		return getFmcDataSlotCharacteristics().getFmcChannelCount(salvoIndex,
				shotIndex);
	}

	@Override
	public int getFmcLength(int salvoIndex, int shotIndex) {
		return getFmcDataSlotCharacteristics().getFmcLength(salvoIndex,
				shotIndex);
	}

	/**
	 * FMC offsets are rebased on the FMC data slot address. This is a separate slot from the data
	 * slot, even though both use an IDataSlotCharacteristics.
	 */
	@Override
	public int getFmcSignalAddress(int salvoIndex, int shotIndex,
			int channelIndex) {
		return getFmcDataSlotAddress()
				+ getFmcDataSlotCharacteristics()
						.getFmcSignalAddress(salvoIndex, shotIndex, channelIndex);
	}

	@Override
	public int getFmcSignalSize(int salvoIndex, int shotIndex, int channelIndex) {
		return getFmcDataSlotCharacteristics().getFmcSignalSize(salvoIndex,
				shotIndex, channelIndex);
	}

	@Override
	public int getFmcSignalDataAddress(int salvoIndex, int shotIndex,
			int channelIndex) {
		return getFmcDataSlotAddress()
				+ getFmcDataSlotCharacteristics().getFmcSignalDataAddress(
						salvoIndex, shotIndex, channelIndex);
	}

	@Override
	public int getFmcSignalDataSize(int salvoIndex, int shotIndex,
			int channelIndex) {
		return getFmcDataSlotCharacteristics().getFmcSignalDataSize(salvoIndex,
				shotIndex, channelIndex);
	}

	/**
	 * Sample counts and saturation flags come only from the data slot, even when an sw slot is
	 * present.
	 */
	@Override
	public int getSampleCount(int salvoIndex, int shotIndex) {
		return getDataSlotCharacteristics().getSampleCount(salvoIndex,
				shotIndex);
	}

	@Override
	public boolean isSaturationEnabled(int salvoIndex, int shotIndex) {
		return getDataSlotCharacteristics().isSaturationEnabled(salvoIndex,
				shotIndex);
	}

	/**
	 * The saturation queries pass dataId through to the data slot with no sw slot branch, so image
	 * ids from the sw slot are handed to the data slot as they are.
	 */
	@Override
	public boolean hasChannelSaturationData(int salvoId, int dataId) {
		return getDataSlotCharacteristics().hasChannelSaturationData(salvoId,
				dataId);
	}

	@Override
	public int getChannelCount(int salvoId, int dataId) {
		return getDataSlotCharacteristics().getChannelCount(salvoId, dataId);
	}

	@Override
	public int getChannelSaturationDataAddress(int salvoId, int dataId,
			int shotIndex) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getChannelSaturationDataAddress(
						salvoId, dataId, shotIndex);
	}

	@Override
	public int getChannelSaturationDataSize(int salvoId, int dataId,
			int shotIndex) {
		return getDataSlotCharacteristics().getChannelSaturationDataSize(
				salvoId, dataId, shotIndex);
	}

	@Override
	public boolean hasSampleSaturationData(int salvoId, int dataId) {
		return getDataSlotCharacteristics().hasSampleSaturationData(salvoId,
				dataId);
	}

	@Override
	public int getSampleSaturationDataAddress(int salvoId, int dataId,
			int shotIndex) {
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getSampleSaturationDataAddress(
						salvoId, dataId, shotIndex);
	}

	@Override
	public int getSampleSaturationDataSize(int salvoId, int dataId,
			int shotIndex) {
		return getDataSlotCharacteristics().getSampleSaturationDataSize(
				salvoId, dataId, shotIndex);
	}

	/**
	 * With an sw slot and a non-raw dataId, the statistics are per image. The address and size
	 * methods below then ignore shotIndex, so every shot index maps to the same block.
	 */
	@Override
	public boolean hasShotStatistics(int salvoId, int dataId) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().hasImageStatistics(salvoId, dataId);
		} else {
			return getDataSlotCharacteristics()
					.hasShotStatistics(salvoId, dataId);
		}
	}

	/**
	 * The sw branch rebases on the sw slot address. The data slot branch rebases on the data slot
	 * address and uses shotIndex.
	 */
	@Override
	public int getShotStatisticsDataAddress(int salvoId, int dataId,
			int shotIndex) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotAddress()
					+ getSwSlotCharacteristics().getImageStatisticsDataAddress(
							salvoId, dataId);
		}
		return getDataSlotAddress()
				+ getDataSlotCharacteristics().getShotStatisticsDataAddress(
						salvoId, dataId, shotIndex);
	}

	@Override
	public int getShotStatisticsDataSize(int salvoId, int dataId, int shotIndex) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().getImageStatisticsDataSize(
					salvoId, dataId);
		} else {
			return getDataSlotCharacteristics().getShotStatisticsDataSize(
					salvoId, dataId, shotIndex);
		}
	}

	/**
	 * Frame statistics come from the sw slot when it is non-empty, otherwise from the footer.
	 * There is no dataId check because the query is frame-wide.
	 */
	@Override
	public boolean hasFrameStatistics() {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotCharacteristics().hasFrameStatistics();
		}
		return getFooterCharacteristics().hasFrameStatistics();
	}

	@Override
	public int getFrameStatisticsDataAddress() {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotAddress()
					+ getSwSlotCharacteristics().getFrameStatisticsDataAddress();
		}
		// The footer base is read from the header directly, which is the same value
		// getFooterSlotAddress returns, and the footer characterizer's offset is added to it.
		return getHeaderCharacteristics().getFooterAddress()
				+ getFooterCharacteristics().getFrameStatisticsDataAddress();
	}

	@Override
	public int getFrameStatisticsDataSize() {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotCharacteristics().getFrameStatisticsDataSize();
		}
		return getFooterCharacteristics().getFrameStatisticsDataSize();
	}

	/**
	 * Coder and timer decoding are left to the header characterizer, which interprets the given
	 * buffer.
	 */
	@Override
	public int extractCoderValue(ByteBuffer coderData, int coderIndex) {
		return getHeaderCharacteristics().extractCoderValue(coderData,
				coderIndex);
	}

	@Override
	public float extractTimerValue(ByteBuffer coderData) {
		return getHeaderCharacteristics().extractTimerValue(coderData);
	}

	/**
	 * The gain extract methods branch on sw slot emptiness alone, as getGainDataAddress does, so a
	 * buffer read from the address chosen there is decoded by the same slot. The sw branch drops
	 * shotIndex.
	 */
	@Override
	public float extractGainAna(int salvoIndex, int shotIndex,
			ByteBuffer gainData) {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotCharacteristics().extractGainAna(salvoIndex, gainData);
		}
		return getDataSlotCharacteristics().extractGainAna(salvoIndex,
				shotIndex, gainData);
	}

	@Override
	public float extractGainNum1(int salvoIndex, int shotIndex,
			ByteBuffer gainData) {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotCharacteristics().extractGainNum1(salvoIndex,
					gainData);
		}
		return getDataSlotCharacteristics().extractGainNum1(salvoIndex,
				shotIndex, gainData);
	}

	@Override
	public float extractGainNum2(int salvoIndex, int shotIndex,
			ByteBuffer gainData) {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotCharacteristics().extractGainNum2(salvoIndex,
					gainData);
		}
		return getDataSlotCharacteristics().extractGainNum2(salvoIndex,
				shotIndex, gainData);
	}

	/**
	 * Gate signal and peak decoding always use the data slot characterizer. compressionFactor must
	 * be one of the factors getGateCompressionFactors gives for the gate, since the same value
	 * chose the signal's address.
	 */
	@Override
	public int extractGateSignalGateStart(int salvoIndex, int shotIndex,
			int gateId, int compressionFactor, ByteBuffer signalData) {
		return getDataSlotCharacteristics().extractGateSignalGateStart(
				salvoIndex, shotIndex, gateId, compressionFactor, signalData);
	}

	@Override
	public float extractGateSignalValue(int salvoIndex, int shotIndex,
			int gateId, int compressionFactor, ByteBuffer signalData,
			int sampleIndex) {
		return getDataSlotCharacteristics().extractGateSignalValue(salvoIndex,
				shotIndex, gateId, compressionFactor, signalData, sampleIndex);
	}

	@Override
	public int extractGatePeakGateStart(int salvoIndex, int shotIndex,
			int gateId, ByteBuffer peakData) {
		return getDataSlotCharacteristics().extractGatePeakGateStart(
				salvoIndex, shotIndex, gateId, peakData);
	}

	@Override
	public float extractGatePeakValue(int salvoIndex, int shotIndex, int gateId,
			ByteBuffer peakData) {
		return getDataSlotCharacteristics().extractGatePeakValue(salvoIndex,
				shotIndex, gateId, peakData);
	}

	@Override
	public int extractGatePeakSampleIndex(int salvoIndex, int shotIndex,
			int gateId, ByteBuffer peakData) {
		return getDataSlotCharacteristics().extractGatePeakSampleIndex(
				salvoIndex, shotIndex, gateId, peakData);
	}

	@Override
	public boolean extractGatePeakValidity(int salvoIndex, int shotIndex,
			int gateId, ByteBuffer peakData) {
		return getDataSlotCharacteristics().extractGatePeakValidity(salvoIndex,
				shotIndex, gateId, peakData);
	}

	@Override
	public boolean extractGatePeakNotDetected(int salvoIndex, int shotIndex,
			int gateId, ByteBuffer peakData) {
		return getDataSlotCharacteristics().extractGatePeakNotDetected(
				salvoIndex, shotIndex, gateId, peakData);
	}

	@Override
	public boolean extractGatePeakSynchroLoss(int salvoIndex, int shotIndex,
			int gateId, ByteBuffer peakData) {
		return getDataSlotCharacteristics().extractGatePeakSynchroLoss(
				salvoIndex, shotIndex, gateId, peakData);
	}

	/**
	 * The decoder follows the same routing as getPixelDataAddress for the same salvo and dataId. A
	 * buffer read from the sw slot must be decoded with a non-raw dataId, or the data slot decoder
	 * would read it.
	 */
	@Override
	public float extractTfmPixelValue(int salvoIndex, int dataId,
			ByteBuffer pixelData, int columnIndex, int rowIndex) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().extractPixelValue(salvoIndex,
					dataId, pixelData, columnIndex, rowIndex);
		} else {
			return getDataSlotCharacteristics().extractTfmPixelValue(
					salvoIndex, pixelData, columnIndex, rowIndex);
		}
	}

	/**
	 * The data slot variant takes no dataId. The sw variant needs it to find the layout of the
	 * chosen image.
	 */
	@Override
	public float extractTfmHEchoValue(int salvoIndex, int dataId,
			ByteBuffer hEchoData, int columnIndex) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().extractHEchoValue(salvoIndex,
					dataId, hEchoData, columnIndex);
		}
		return getDataSlotCharacteristics().extractTfmHEchoValue(salvoIndex,
				hEchoData, columnIndex);
	}

	@Override
	public int extractTfmHEchoRowIndex(int salvoIndex, int dataId,
			ByteBuffer hEchoData, int columnIndex) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().extractHEchoRowIndex(salvoIndex,
					dataId, hEchoData, columnIndex);
		} else {
			return getDataSlotCharacteristics().extractTfmHEchoRowIndex(
					salvoIndex, hEchoData, columnIndex);
		}
	}

	@Override
	public float extractTfmVEchoValue(int salvoIndex, int dataId,
			ByteBuffer vEchoData, int rowIndex) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().extractVEchoValue(salvoIndex,
					dataId, vEchoData, rowIndex);
		} else {
			return getDataSlotCharacteristics().extractTfmVEchoValue(
					salvoIndex, vEchoData, rowIndex);
		}
	}

	@Override
	public int extractTfmVEchoColumnIndex(int salvoIndex, int dataId,
			ByteBuffer vEchoData, int rowIndex) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().extractVEchoColumnIndex(
					salvoIndex, dataId, vEchoData, rowIndex);
		} else {
			return getDataSlotCharacteristics().extractTfmVEchoColumnIndex(
					salvoIndex, vEchoData, rowIndex);
		}
	}

	/**
	 * ATFM pixel, curve and echo decoding go only to the data slot, matching the ATFM address
	 * methods above.
	 */
	@Override
	public float extractAtfmProfilePixelValue(int salvoIndex,
			ByteBuffer profilePixelData, int columnIndex, int rowIndex) {
		return getDataSlotCharacteristics().extractAtfmProfilePixelValue(
				salvoIndex, profilePixelData, columnIndex, rowIndex);
	}

	@Override
	public float extractAtfmProfileCurveDepth(int salvoIndex,
			ByteBuffer profileCurveData, int columnIndex) {
		return getDataSlotCharacteristics().extractAtfmProfileCurveDepth(
				salvoIndex, profileCurveData, columnIndex);
	}

	@Override
	public float extractAtfmSpecimenPixelValue(int salvoIndex,
			ByteBuffer specimenPixelData, int columnIndex, int rowIndex) {
		return getDataSlotCharacteristics().extractAtfmSpecimenPixelValue(
				salvoIndex, specimenPixelData, columnIndex, rowIndex);
	}

	@Override
	public float extractAtfmSpecimenHEchoValue(int salvoIndex,
			ByteBuffer hEchoData, int columnIndex) {
		return getDataSlotCharacteristics().extractAtfmSpecimenHEchoValue(
				salvoIndex, hEchoData, columnIndex);
	}

	@Override
	public int extractAtfmSpecimenHEchoRowIndex(int salvoIndex,
			ByteBuffer hEchoData, int columnIndex) {
		return getDataSlotCharacteristics().extractAtfmSpecimenHEchoRowIndex(
				salvoIndex, hEchoData, columnIndex);
	}

	@Override
	public float extractAtfmSpecimenVEchoValue(int salvoIndex,
			ByteBuffer vEchoData, int rowIndex) {
		return getDataSlotCharacteristics().extractAtfmSpecimenVEchoValue(
				salvoIndex, vEchoData, rowIndex);
	}

	@Override
	public int extractAtfmSpecimenVEchoColumnIndex(int salvoIndex,
			ByteBuffer vEchoData, int rowIndex) {
		return getDataSlotCharacteristics().extractAtfmSpecimenVEchoColumnIndex(
				salvoIndex, vEchoData, rowIndex);
	}

	/**
	 * Max decoding uses the max slot characterizer, with the same salvoIndex and gateId that
	 * located the max data.
	 */
	@Override
	public float extractMaxValue(int salvoIndex, int gateId,
			ByteBuffer maxData, int maxIndex) {
		return getMaxSlotCharacteristics().extractMaxValue(salvoIndex, gateId,
				maxData, maxIndex);
	}

	@Override
	public int extractMaxSampleIndex(int salvoIndex, int gateId,
			ByteBuffer maxData, int maxIndex) {
		return getMaxSlotCharacteristics().extractMaxSampleIndex(salvoIndex,
				gateId, maxData, maxIndex);
	}

	@Override
	public boolean extractMaxValidity(int salvoIndex, int gateId,
			ByteBuffer maxData, int maxIndex) {
		return getMaxSlotCharacteristics().extractMaxValidity(salvoIndex,
				gateId, maxData, maxIndex);
	}

	@Override
	public boolean extractMaxNotDetected(int salvoIndex, int gateId,
			ByteBuffer maxData, int maxIndex) {
		return getMaxSlotCharacteristics().extractMaxNotDetected(salvoIndex,
				gateId, maxData, maxIndex);
	}

	@Override
	public boolean extractMaxSynchroLoss(int salvoIndex, int gateId,
			ByteBuffer maxData, int maxIndex) {
		return getMaxSlotCharacteristics().extractMaxSynchroLoss(salvoIndex,
				gateId, maxData, maxIndex);
	}

	/**
	 * FMC samples are decoded by the FMC data slot characterizer, not by the main data slot.
	 */
	@Override
	public float extractFmcSignalValue(int salvoIndex, int shotIndex,
			int channelIndex, ByteBuffer signalData, int sampleIndex) {
		return getFmcDataSlotCharacteristics().extractFmcSignalValue(
				salvoIndex, shotIndex, channelIndex, signalData, sampleIndex);
	}

	/**
	 * Saturation decoding has no sw slot branch, which matches the saturation address and size
	 * methods.
	 */
	@Override
	public boolean extractChannelSaturation(int salvoId, int dataId,
			int shotIndex, ByteBuffer channelSaturationdataBuffer,
			int channelIndex) {
		return getDataSlotCharacteristics().extractChannelSaturation(salvoId,
				dataId, shotIndex, channelSaturationdataBuffer, channelIndex);
	}

	@Override
	public boolean extractSampleSaturation(int salvoId, int dataId,
			int shotIndex, ByteBuffer sampleSaturationDataBuffer,
			int sampleIndex) {
		return getDataSlotCharacteristics().extractSampleSaturation(salvoId,
				dataId, shotIndex, sampleSaturationDataBuffer, sampleIndex);
	}

	/**
	 * Routing matches getShotStatisticsDataAddress. In the sw branch, the image status ignores
	 * shotIndex because the sw statistics are per image.
	 */
	@Override
	public boolean extractShotHVStatus(int salvoId, int dataId, int shotIndex,
			ByteBuffer shotStatisticsBuffer) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().extractImageHVStatus(salvoId,
					dataId, shotStatisticsBuffer);
		} else {
			return getDataSlotCharacteristics().extractShotHVStatus(salvoId,
					dataId, shotIndex, shotStatisticsBuffer);
		}
	}

	/**
	 * The duration decoder follows the same sw-or-raw choice as the statistics address, so the
	 * buffer and the decoder come from the same slot.
	 */
	@Override
	public float extractShotDuration(int salvoId, int dataId, int shotIndex,
			ByteBuffer shotStatisticsBuffer) {
		if (!getSwSlotCharacteristics().isEmpty() && (dataId != TFM_RAW_DATA_ID)) {
			return getSwSlotCharacteristics().extractImageDuration(salvoId,
					dataId, shotStatisticsBuffer);
		} else {
			return getDataSlotCharacteristics().extractShotDuration(salvoId, dataId,
					shotIndex, shotStatisticsBuffer);
		}
	}

	/**
	 * This follows the choice made in getFrameStatisticsDataAddress: the sw slot's frame
	 * generation duration when the sw slot is non-empty, otherwise the footer's frame duration.
	 */
	@Override
	public float extractFrameDuration(ByteBuffer frameStatisticsBuffer) {
		if (!getSwSlotCharacteristics().isEmpty()) {
			return getSwSlotCharacteristics().extractFrameGenerationDuration(
					frameStatisticsBuffer);
		}
		return getFooterCharacteristics().extractFrameDuration(
				frameStatisticsBuffer);
	}
}
