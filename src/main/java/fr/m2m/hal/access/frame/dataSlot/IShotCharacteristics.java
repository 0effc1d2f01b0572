package fr.m2m.hal.access.frame.dataSlot;

import java.nio.ByteBuffer;

/**
 * Layout of one shot of a data slot; the typed views give the members of each shot type.
 */
public interface IShotCharacteristics {

	/** The kind of data a shot carries. */
	enum EnumShotType {
		GATE, TFM, ATFM, FMC
	}

	int getShotIndex();
	int getSampleCount();
	int getShotSize();
	boolean hasGainInfo();
	int getGainDataAddress();
	int getGainDataSize();
	EnumShotType getShotType();
	/**
	 * Use the typed getter that matches getShotType: GATE, TFM, ATFM and FMC each have one.
	 */
	IGateShotCharacteristics getGateShotCharacteristics();
	ITfmShotCharacteristics getTfmShotCharacteristics();
	IAtfmShotCharacteristics getAtfmShotCharcteristics();
	IFmcShotCharacteristics getFmcShotCharacteristics();
	boolean hasChannelSaturationData();
	int getChannelSaturationDataAddress();
	int getChannelSaturationDataSize();
	boolean hasSampleSaturationData();
	int getSampleSaturationDataAddress();
	int getSampleSaturationDataSize();
	boolean hasShotStatistics();
	int getShotStatisticsDataAddress();
	int getShotStatisticsDataSize();
	/**
	 * gainData is the slice at getGainDataAddress, which exists only when hasGainInfo is true.
	 */
	float extractGainAna(ByteBuffer gainData);
	float extractGainNum1(ByteBuffer gainData);
	float extractGainNum2(ByteBuffer gainData);
	float extractShotDuration(ByteBuffer shotStatisticsBuffer);
	boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer);
}
