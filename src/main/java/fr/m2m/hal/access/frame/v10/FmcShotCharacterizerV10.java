package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Caractérisseur de Shot FMC pour la version 10.
 */
public class FmcShotCharacterizerV10 extends ACharacterizer implements IFmcShotCharacteristics {

    //
    // Champs de configuration du firmware
    //

    /**
     * Numéro du shot.
     */
    private int shotIndex;

    /**
     * Taille totale du shot.
     */
    private int shotSize;


    //
    // Champs de scan du réseau contrôlé par le Mrad
    //

    /**
     * Nombre de voies dans le shot.
     */
    private int channelCount;

    /**
     * Indice de départ de la numérisation.
     */
    private int digitizerStart;

    /**
     * Taille de la numérisation.
     */
    private int digitizerLength;


    //
    // Champs des signaux
    //

    /**
     * Adresse de la première voie.
     */
    private int firstChannelIdx;

    /**
     * Taille d'un canal.
     */
    private int channelSize;

    /**
     * Taille des données d'un canal, retrait des 18 premiers octets.
     */
    private int channelDataSize;


    //
    // Champs Gain
    //

    /**
     * Adresse des données du gain.
     */
    private int gainAddress;

    /**
     * Taille des données du gain.
     */
    private int gainSize;


    //
    // Champs échantillons
    //

    /**
     * Nombre d'échantillons.
     */
    private int sampleCount;


    /**
     * Factory de FMCShotCharacterizerV10.
     * 
     * @param shot
     *            Buffer d'entrée contenant la d'acquisition à caractériser.
     * 
     * @return le caractérisseur d'acquisition
     */
    public static IShotCharacteristics characterizeShot(ByteBuffer shot) {

        FmcShotCharacterizerV10 characterizer = new FmcShotCharacterizerV10();

        // Absolute reads: the buffer position is never moved here.
        int idx = shot.position();
        final int start = idx;

        // Lire l'index du shot
        characterizer.shotIndex = shot.getShort(idx);
        idx += 2;

        // Lire le nombre d'échantillons
        characterizer.sampleCount = shot.getShort(idx);
        idx += 2;

        // The gain block always starts 4 bytes into the shot, after the index and sample count.
        characterizer.gainAddress = idx - start;

        // Lire le gain
        shot.getInt(idx);
        idx += 4;
        shot.getInt(idx);
        idx += 4;
        shot.getInt(idx);
        idx += 4;

        // Mémorisation de la taille du bloc
        characterizer.gainSize = idx - start - characterizer.gainAddress;

        // Lire le type de réseau contrôlé par le MRAD
        int mradEntryType = shot.getShort(idx);
        idx += 2;
        // Any array type other than 3 rejects the whole shot, which also aborts the enclosing data
        // slot.
        if (mradEntryType != 3) {
            throw new IllegalStateException();
        }

        // Lire le nombre de voies
        characterizer.channelCount = shot.getShort(idx);
        idx += 2;

        // adresse de la première voie
        characterizer.firstChannelIdx = idx - start;

        // Saut des 12 octets suivants
        idx += 12;

        // Lire la numérisation start
        characterizer.digitizerStart = shot.getShort(idx);
        idx += 2;

        // Lire la numérisation length
        characterizer.digitizerLength = shot.getShort(idx);
        idx += 2;

        // Calcul de la taille des données d'une voies
        characterizer.channelDataSize = characterizer.digitizerLength * 2;

        // Calcul de la taille d'une voies
        characterizer.channelSize = characterizer.channelDataSize + 18;

        // Calcul de la taille total du shot
        characterizer.shotSize = characterizer.firstChannelIdx + (characterizer.channelSize * characterizer.channelCount);

        return characterizer;
    }


    private FmcShotCharacterizerV10() {
    }


    @Override
    public int getShotIndex() {
        return shotIndex;
    }

    @Override
    public int getShotSize() {
        return shotSize;
    }

    @Override
    public boolean hasGainInfo() {
        return true;
    }

    @Override
    public int getGainDataAddress() {
        return gainAddress;
    }

    @Override
    public int getGainDataSize() {
        return gainSize;
    }

    @Override
    public EnumShotType getShotType() {
        return EnumShotType.FMC;
    }

    @Override
    public IGateShotCharacteristics getGateShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITfmShotCharacteristics getTfmShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IAtfmShotCharacteristics getAtfmShotCharcteristics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IFmcShotCharacteristics getFmcShotCharacteristics() {
        return this;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public int getLength() {
        // This returns the digitizer length, not the sample count read from the shot header.
        return digitizerLength;
    }

    @Override
    public int getSampleCount() {
        return sampleCount;
    }

    @Override
    public int getSignalAddress(final int channelIdx) {
        // Offset from the shot start. The channel index is not range-checked against the channel
        // count.
        return firstChannelIdx + (channelSize * channelIdx);
    }

    @Override
    public int getSignalSize(final int channelIdx) {
        return channelSize;
    }

    @Override
    public int getSignalDataAddress(final int channelIdx) {
        // Skips the 18-byte channel prefix to reach the samples.
        return firstChannelIdx + (channelSize * channelIdx) + 18;
    }

    @Override
    public int getSignalDataSize(final int channelIdx) {
        return channelDataSize;
    }

    @Override
    public boolean hasChannelSaturationData() {
        return false;
    }

    @Override
    public int getChannelSaturationDataAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getChannelSaturationDataSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasSampleSaturationData() {
        return false;
    }

    @Override
    public int getSampleSaturationDataAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSampleSaturationDataSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasShotStatistics() {
        return false;
    }

    @Override
    public int getShotStatisticsDataAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getShotStatisticsDataSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractGainAna(ByteBuffer gainData) {
        // Gains are stored as integers scaled by 100: a stored 1250 gives 12.5. The buffer must
        // start at the gain block.
        return gainData.getInt(0) / 100.0f;
    }

    @Override
    public float extractGainNum1(ByteBuffer gainData) {
        return gainData.getInt(4) / 100.0f;
    }

    @Override
    public float extractGainNum2(ByteBuffer gainData) {
        return gainData.getInt(8) / 100.0f;
    }

    @Override
    public float extractSignalValue(final int channelIdx, ByteBuffer signalData, int sampleIdx) {
        // The sample index counts 2-byte signed samples from the signal data start. The channel
        // index is unused.
        return signalData.getShort(sampleIdx * 2);
    }

    @Override
    public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }
}
