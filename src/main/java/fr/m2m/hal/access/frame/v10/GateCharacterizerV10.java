package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics;

import java.nio.ByteBuffer;

/**
 * Caractérisseur de porte pour la version 10.
 */
public class GateCharacterizerV10 extends ACharacterizer implements IGateCharacteristics {

    /**
     * Id de la porte.
     */
    private int id;

    /**
     * Taille des données de porte.
     */
    private int length;

    /**
     * Synchro de la porte.
     */
    private int synchro;

    /**
     * Facteur de compression.
     */
    private int compression;

    /**
     * Adresse des données de porte.
     */
    private int dataAddress;

    /**
     * Taille des données de la porte.
     */
    private int dataSize;


    /**
     * Factory de GateCharacterizerV10.
     * 
     * @param gate
     *            Buffer d'entrée contenant la porte à caractériser.
     * 
     * @return le caractérisseur de porte.
     */
    public static IGateCharacteristics characterizeGate(ByteBuffer gate) {

        GateCharacterizerV10 characterizer = new GateCharacterizerV10();

        int idx = gate.position();
        // The gate header is 8 bytes (type, id, compression, synchro), so data always begins at
        // offset 8.
        final int start = idx;

        // Skip le type de porte
        gate.getShort(idx);
        idx += 2;

        // Id de la porte
        characterizer.id = gate.getShort(idx);
        idx += 2;

        // Compression de la porte
        characterizer.compression = gate.getShort(idx);
        idx += 2;

        // Synchro de la porte
        characterizer.synchro = gate.getShort(idx);
        idx += 2;

        // SI LE FACTEUR DE COMPRESSION EST 0 ->PEAK
        // SINON ->SIGNAL

        if (characterizer.compression == 0) {
            // The length sits at data offset 2. The mask reads it unsigned, so 0xFFFF gives 65535,
            // not -1.
            characterizer.length = (0xFFFF) & gate.getShort(idx + 2);
            characterizer.dataAddress = idx - start;
            // Peak data has a fixed 8 bytes: start at 0, sample index at 4, value at 6.
            characterizer.dataSize = 8;
        }
        else {
            // Longueur des données des échantillons
            characterizer.length = (0xFFFF) & gate.getShort(idx + 2);
            characterizer.dataAddress = idx - start;
            // Three header shorts followed by one short per sample. For example, a length of 100
            // gives (3 + 100) * 2 = 206 bytes.
            characterizer.dataSize = (3 + characterizer.length) * 2;
        }

        return characterizer;
    }


    private GateCharacterizerV10() {
    }


    @Override
    public EnumGateType getGateType() {
        // Compression 0 signifie peak gate
        return (compression == 0 ? EnumGateType.PEAK : EnumGateType.SIGNAL);
    }

    @Override
    public int getGateId() {
        return id;
    }

    @Override
    public int getGateSize() {
        // The 8-byte header plus data. For example, a peak gate is always 16 bytes.
        return dataAddress + dataSize;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public boolean isSynchronized() {
        // Any nonzero synchro value counts as synchronized.
        return synchro != 0;
    }

    @Override
    public int getCompressionFactor() {
        return compression;
    }

    @Override
    public int getDataAddress() {
        return dataAddress;
    }

    @Override
    public int getDataSize() {
        return dataSize;
    }

    @Override
    public int extractSignalGateStart(ByteBuffer signalData) {
        return 0xFFFF & signalData.getShort(0);
    }

    @Override
    public float extractSignalValue(ByteBuffer signalData, int sampleIdx) {
        // Sample 0 is at byte 6, after the three header shorts. Values are signed.
        return signalData.getShort((3 + sampleIdx) * 2);
    }

    @Override
    public int extractPeakGateStart(ByteBuffer peakData) {
        return 0xFFFF & peakData.getShort(0);
    }

    @Override
    public float extractPeakValue(ByteBuffer peakData) {
        return peakData.getShort(6);
    }

    @Override
    public int extractPeakSampleIndex(ByteBuffer peakData) {
        return 0xFFFF & peakData.getShort(4);
    }

    @Override
    public boolean extractPeakValidity(ByteBuffer maxData) {
        final int sampleIdx = extractPeakSampleIndex(maxData);
        // The index 0xFFFF means not detected and 0xFFFE means synchro lost. Every other index, 0
        // included, is valid.
        return (sampleIdx != 0xFFFF) && (sampleIdx != 0xFFFE);
    }

    @Override
    public boolean extractPeakNotDetected(ByteBuffer maxData) {
        return extractPeakSampleIndex(maxData) == 0xFFFF;
    }

    @Override
    public boolean extractPeakSynchroLost(ByteBuffer maxData) {
        return extractPeakSampleIndex(maxData) == 0xFFFE;
    }
}
