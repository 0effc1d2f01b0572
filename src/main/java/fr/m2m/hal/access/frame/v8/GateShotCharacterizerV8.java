/*
 * Parses the header of a version-8 gate shot from a byte buffer and records where each gate and
 * saturation block lies, then answers layout queries and decodes values from data slices.
 * characterizeShot is the only way to build an instance. It walks the shot once, filling parallel
 * arrays indexed in peak-gate or signal-gate order (length and synchro by loop index), plus three
 * maps from gate id, or id and compression factor, to those indexes. Every stored address is
 * relative to the buffer position at entry, and shotSize is the total bytes walked. The extract
 * methods read at fixed absolute indexes of the buffer they are given, so that buffer's data must
 * start at index 0.
 */
package fr.m2m.hal.access.frame.v8;

import fr.cea.impact.core.MapKey2;
import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An implementation of {@link IGateShotCharacteristics} dedicated to frame of format version 8.
 */
public class GateShotCharacterizerV8 extends ACharacterizer implements IGateShotCharacteristics {

    /**
     * The shot index.
     */
    private int shotIndex;

    /**
     * The shot size.
     */
    private int shotSize;

    /**
     * The indexes of the gate characteristics related to a gate id.
     */
    private HashMap<Integer, Integer> gateIndexMap;

    /**
     * The indexes of the peak gate characteristics related to a gate.
     */
    private HashMap<Integer, Integer> peakGateIndexMap;

    /**
     * The indexes of the signal gate characteristics related to a gate id and a compression factor.
     */
    private HashMap<MapKey2<Integer, Integer>, Integer> signalGateIndexMap;

    /**
     * The sample count.
     */
    private int sampleCount;

    /**
     * The channel saturation data address.
     */
    private int channelSaturationDataAddress;

    /**
     * The channel saturation data size.
     */
    private int channelSaturationDataSize;

    /**
     * The sample saturation data address.
     */
    private int sampleSaturationDataAddress;

    /**
     * The sample saturation data size.
     */
    private int sampleSaturationDataSize;

    /**
     * Length and compressed length of each gate.
     */
    private int length[], compressedLength[];

    /**
     * Raw synchronism word of each distinct gate id, indexed like length; isGateSynchronized
     * treats any nonzero value as synchronized.
     */
    private int synchro[];

    /**
     * Offset from the shot start of each peak gate's description, in peak-gate order; entries past
     * the last peak gate read keep Integer.MIN_VALUE.
     */
    private int peakGateAddress[];

    /**
     * Bytes of each peak gate, its 8-byte description plus its 8-byte data, so always 16.
     */
    private int peakGateSize[];

    /**
     * Offset from the shot start of each peak gate's data block, which directly follows its
     * description.
     */
    private int peakGateDataAddress[];

    /**
     * Peak data size, always 8 bytes: four 16-bit words read by the extractPeak methods.
     */
    private int peakGateDataSize[];

    /**
     * Offset from the shot start of each signal gate's description, in signal-gate order, which
     * counts only gates with a nonzero compression factor.
     */
    private int signalGateAddress[];

    /**
     * Signal gate size, its data size plus the 8-byte description.
     */
    private int signalGateSize[];

    private int signalGateDataAddress[];

    /**
     * Signal data size, three 16-bit header words plus one word per compressed sample.
     */
    private int signalGateDataSize[];

    /**
     * Characterize a shot header.
     * 
     * @param shot The bytes associated with a shot header.
     * @return The associated characteristics.
     */
    public static IShotCharacteristics characterizeShot(ByteBuffer shot, boolean saturationEnabled) {
        // allocate characterizer
        GateShotCharacterizerV8 characterizer = new GateShotCharacterizerV8();
        // position buffer
        int position = shot.position();
        // Kept so every stored address is relative to the shot start; all reads use absolute
        // indexes, so the buffer position itself never moves.
        int begin = position;
        // read shot index
        characterizer.shotIndex = shot.getShort(position);
        position += 2;
        // read sample count
        characterizer.sampleCount = shot.getShort(position) & 0xFFFF;
        // Masked with 0xFFFF so counts above 32767 stay positive, e.g. a raw 0x8000 gives 32768
        // rather than -32768.
        position += 2;
        // read shot type
        int type = shot.getShort(position);
        position += 2;
        // Only type 0 is accepted; any other value rejects the shot before anything else is read.
        if (type != 0) { // check shot type
            throw new IllegalStateException();
        }
        // skip unused field
        shot.getShort(position);
        position += 2;
        // skip unused field
        shot.getShort(position);
        position += 2;
        // read gate count
        int gateCount = shot.getShort(position);
        // The fixed part of the header ends after this word, 12 bytes from the start.
        position += 2;
        // each gate takes at least its 8-byte description
        if (gateCount < 0 || gateCount > (shot.limit() - position) / 8) {
            // A negative count, or one that could not fit in the remaining bytes even without gate
            // data, rejects the shot before any array is sized from it.
            throw new IllegalStateException();
        }
        // create indexed container
        characterizer.gateIndexMap = new HashMap<>(gateCount);
        characterizer.peakGateIndexMap = new HashMap<>(gateCount);
        characterizer.signalGateIndexMap = new HashMap<>(gateCount);
        //
        characterizer.length = new int[gateCount];
        // Integer.MIN_VALUE marks slots never filled, such as the index of a repeated gate id or
        // indexes past the last peak or signal gate.
        Arrays.fill(characterizer.length, Integer.MIN_VALUE);
        characterizer.compressedLength = new int[gateCount];
        Arrays.fill(characterizer.compressedLength, gateCount);
        characterizer.synchro = new int[gateCount];
        Arrays.fill(characterizer.synchro, Integer.MIN_VALUE);
        //
        characterizer.peakGateAddress = new int[gateCount];
        Arrays.fill(characterizer.peakGateAddress, Integer.MIN_VALUE);
        characterizer.peakGateSize = new int[gateCount];
        Arrays.fill(characterizer.peakGateSize, Integer.MIN_VALUE);
        characterizer.peakGateDataAddress = new int[gateCount];
        Arrays.fill(characterizer.peakGateDataAddress, Integer.MIN_VALUE);
        characterizer.peakGateDataSize = new int[gateCount];
        Arrays.fill(characterizer.peakGateDataSize, Integer.MIN_VALUE);
        //
        characterizer.signalGateAddress = new int[gateCount];
        Arrays.fill(characterizer.signalGateAddress, Integer.MIN_VALUE);
        characterizer.signalGateSize = new int[gateCount];
        Arrays.fill(characterizer.signalGateSize, Integer.MIN_VALUE);
        characterizer.signalGateDataAddress = new int[gateCount];
        Arrays.fill(characterizer.signalGateDataAddress, Integer.MIN_VALUE);
        characterizer.signalGateDataSize = new int[gateCount];
        Arrays.fill(characterizer.signalGateDataSize, Integer.MIN_VALUE);
        // Peak and signal gates are numbered separately; each gate bumps exactly one counter, so
        // together they sum to gateCount.
        int peakGateIndex = 0;
        int signalGateIndex = 0;
        for (int gateIndex = 0; gateIndex < gateCount; gateIndex++) {
            // read gate index
            int ref = position;
            shot.getShort(position);
            position += 2;
            // read gate id
            int idSoft = shot.getShort(position);
            position += 2;
            // read compression factor
            int compressionFactor = shot.getShort(position);
            position += 2;
            // read synchronism information
            int synchro = shot.getShort(position);
            position += 2;
            // read gate length (the gate start and length are part of the gate data)
            int length = shot.getShort(position + 2);
            // Only the first description of an id sets its length and synchro; later ones, such as
            // the same id at another factor, only add peak or signal entries. A signal length is
            // scaled back: factor 4 with 250 compressed samples gives 1000.
            if (!characterizer.gateIndexMap.containsKey(idSoft)) {
                // register gate index associated with this id
                characterizer.gateIndexMap.put(idSoft, gateIndex);
                // set length associated with this id
                characterizer.length[gateIndex] = compressionFactor == 0 ? length
                    : compressionFactor * length;
                //
                characterizer.synchro[gateIndex] = synchro;
            }
            // A factor of 0 marks a peak gate keyed by id alone; any other value makes a signal
            // gate keyed by id and factor, so one id may have several signal gates.
            if (compressionFactor == 0) { // peak gate
                // register peak gate index associated with this id
                characterizer.peakGateIndexMap.put(idSoft, peakGateIndex);
                // set gate data characteristics
                characterizer.peakGateDataAddress[peakGateIndex] = position - begin;
                // Peak data is always 8 bytes, so a peak gate spans 16 bytes from ref.
                characterizer.peakGateDataSize[peakGateIndex] = 8;
                position += characterizer.peakGateDataSize[peakGateIndex];
                // set gate characteristics
                characterizer.peakGateAddress[peakGateIndex] = ref - begin;
                characterizer.peakGateSize[peakGateIndex] = position - ref;
                // increment ids
                peakGateIndex++;
            } else { // signal gate
                // register signal gate index associated with this id and compression factor
                characterizer.signalGateIndexMap.put(new MapKey2<>(idSoft, compressionFactor),
                    signalGateIndex);
                // set compressed length
                characterizer.compressedLength[signalGateIndex] = length;
                // set gate data characteristics
                characterizer.signalGateDataAddress[signalGateIndex] = position - begin;
                // Three header words plus one 16-bit word per compressed sample: 100 samples give
                // (3 + 100) * 2 = 206 bytes, and the gate spans 214 with its description.
                characterizer.signalGateDataSize[signalGateIndex] = (3
                        + characterizer.compressedLength[signalGateIndex]) * 2;
                position += characterizer.signalGateDataSize[signalGateIndex];
                // set gate characteristics
                characterizer.signalGateAddress[signalGateIndex] = ref - begin;
                characterizer.signalGateSize[signalGateIndex] = position - ref;
                // increment ids
                signalGateIndex++;
            }
        }
        // Without saturation the four saturation fields keep their default 0, and the shot ends
        // right after the last gate.
        if (saturationEnabled) {
            // set channel saturation data characteristics
            characterizer.channelSaturationDataAddress = position - begin;
            // Eight bytes give one flag bit per channel, 64 channels in two 32-bit words.
            characterizer.channelSaturationDataSize = 8;
            position += characterizer.channelSaturationDataSize;
            // set sample saturation data characteristics
            characterizer.sampleSaturationDataAddress = position - begin;
            // One bit per sample, rounded up to whole 16-bit words: 1000 samples give 62 full
            // words plus one, so 126 bytes.
            characterizer.sampleSaturationDataSize = (characterizer.sampleCount / 16
                    + (characterizer.sampleCount % 16 == 0 ? 0 : 1)) * 2;
            position += characterizer.sampleSaturationDataSize;
        }
        // compute shot size
        characterizer.shotSize = position - begin;
        // return characterizer
        return characterizer;
    }

    /**
     * Create new characterizer.
     */
    private GateShotCharacterizerV8() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getShotIndex() {
        return shotIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getShotSize() {
        return shotSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSampleCount() {
        return sampleCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasGainInfo() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGainDataAddress() {
        // No gain block is laid out in this shot, as hasGainInfo reports, so the gain accessors
        // throw.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGainDataSize() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumShotType getShotType() {
        return EnumShotType.GATE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IGateShotCharacteristics getGateShotCharacteristics() {
        // The shot object itself serves as its gate characteristics.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITfmShotCharacteristics getTfmShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IAtfmShotCharacteristics getAtfmShotCharcteristics() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFmcShotCharacteristics getFmcShotCharacteristics() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getGateIds() {
        // One key per distinct id read, whether peak or signal.
        return Collections.unmodifiableSet(this.gateIndexMap.keySet());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getPeakGateIds() {
        return Collections.unmodifiableSet(this.peakGateIndexMap.keySet());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getSignalGateIds() {
        return Collections.unmodifiableSet(MapKey2.buildKey1Set(this.signalGateIndexMap.keySet()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<Integer> getGateCompressionFactors(int gateId) {
        // Copied into a new TreeSet so the factors come back in ascending order as a set the
        // caller owns.
        return new TreeSet<>(MapKey2.buildKey21Set(gateId, this.signalGateIndexMap.keySet()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGateLength(int gateId) {
        // Unboxing the map result throws NullPointerException when gateId was never read; every
        // lookup below behaves the same way.
        int gateIndex = this.gateIndexMap.get(gateId);
        return this.length[gateIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCompressedGateLength(int gateId, int compressionFactor) {
        // Looks up by id and factor together, so a factor not stored for that id also fails on
        // unboxing.
        int gateIndex = this.signalGateIndexMap.get(new MapKey2<>(gateId, compressionFactor));
        return this.compressedLength[gateIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isGateSynchronized(int gateId) {
        int gateIndex = this.gateIndexMap.get(gateId);
        // Any nonzero raw synchronism word counts as synchronized.
        return this.synchro[gateIndex] != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPeakGateAddress(int gateId) {
        // Peak lookups go through the peak-gate index, not the loop index used by getGateLength.
        int peakGateIndex = this.peakGateIndexMap.get(gateId);
        return this.peakGateAddress[peakGateIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPeakGateSize(int gateId) {
        int peakGateIndex = this.peakGateIndexMap.get(gateId);
        return this.peakGateSize[peakGateIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPeakGateDataAddress(int gateId) {
        int peakGateIndex = this.peakGateIndexMap.get(gateId);
        return this.peakGateDataAddress[peakGateIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPeakGateDataSize(int gateId) {
        int peakGateIndex = this.peakGateIndexMap.get(gateId);
        return this.peakGateDataSize[peakGateIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSignalGateAddress(int gateId, int compressionFactor) {
        // Signal lookups need both id and compression factor, since one id may be stored at
        // several factors.
        int signalGateIndex = this.signalGateIndexMap
            .get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
        return this.signalGateAddress[signalGateIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSignalGateSize(int gateId, int compressionFactor) {
        int signalGateIndex = this.signalGateIndexMap
            .get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
        return this.signalGateSize[signalGateIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSignalGateDataAddress(int gateId, int compressionFactor) {
        int signalGateIndex = this.signalGateIndexMap
            .get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
        return this.signalGateDataAddress[signalGateIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSignalGateDataSize(int gateId, int compressionFactor) {
        int signalGateIndex = this.signalGateIndexMap
            .get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
        return this.signalGateDataSize[signalGateIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChannelSaturationData() {
        // Returns true even when characterizeShot ran without saturation; the address and size
        // getters then give 0.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChannelSaturationDataAddress() {
        return this.channelSaturationDataAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChannelSaturationDataSize() {
        return this.channelSaturationDataSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasSampleSaturationData() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSampleSaturationDataAddress() {
        return this.sampleSaturationDataAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSampleSaturationDataSize() {
        return this.sampleSaturationDataSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasShotStatistics() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getShotStatisticsDataAddress() {
        // No statistics block is laid out, as hasShotStatistics reports, so its accessors throw.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getShotStatisticsDataSize() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChannelCount(int gateId) {
        // Fixed at 64 for every gate, matching the 64 flag bits of the channel saturation block.
        return 64;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float extractGainAna(ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float extractGainNum1(ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float extractGainNum2(ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int extractSignalGateStart(int gateId, int compressionFactor, ByteBuffer signalData) {
        // Offset 0 of a gate's data holds its start, read unsigned: a raw 0xFFFF gives 65535, not
        // -1.
        return ((int) signalData.getShort(0)) & 0xFFFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float extractSignalValue(int gateId, int compressionFactor, ByteBuffer signalData,
        int sampleIndex) {
        // Samples follow the three header words: sample 0 is at byte 6 and sample 10 at byte 26;
        // the signed word is widened to float.
        return signalData.getShort((3 + sampleIndex) * 2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int extractPeakGateStart(int gateId, ByteBuffer peakData) {
        return ((int) peakData.getShort(0)) & 0xFFFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float extractPeakValue(int gateId, ByteBuffer peakData) {
        // The peak value is the fourth word, read signed.
        return peakData.getShort(6);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int extractPeakSampleIndex(int gateId, ByteBuffer peakData) {
        // The third word, read unsigned so the reserved values 0xFFFF and 0xFFFE compare as
        // written.
        return ((int) peakData.getShort(4)) & 0xFFFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean extractPeakValidity(int gateId, ByteBuffer peakData) {
        int maxSampleIndex = this.extractPeakSampleIndex(gateId, peakData);
        // Valid unless the index holds one of the two reserved values tested by
        // extractPeakNotDetected and extractPeakSynchroLoss.
        return maxSampleIndex != 0xFFFF && maxSampleIndex != 0xFFFE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean extractPeakNotDetected(int gateId, ByteBuffer peakData) {
        return this.extractPeakSampleIndex(gateId, peakData) == 0xFFFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean extractPeakSynchroLoss(int gateId, ByteBuffer peakData) {
        return this.extractPeakSampleIndex(gateId, peakData) == 0xFFFE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean extractChannelSaturation(int dataId, ByteBuffer channelSaturationdataBuffer,
        int channelIndex) {
        // Channels 0 to 31 sit in the first 32-bit word and 32 to 63 in the second; channel 40
        // reads the word at byte 4 and tests bit 8.
        int saturation = channelSaturationdataBuffer.getInt(channelIndex > 31 ? 4 : 0);
        int flag = 1 << (channelIndex % 32);
        return (saturation & flag) == flag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean extractSampleSaturation(int dataId, ByteBuffer sampleSaturationDataBuffer,
        int sampleIndex) {
        // each 16-bit word holds the flags of 16 samples
        short saturation = sampleSaturationDataBuffer.getShort((sampleIndex / 16) * 2);
        // Sample 37 reads the word at byte 4 and tests bit 5. For bit 15 the short is
        // sign-extended, but masking with 0x8000 still yields 0x8000, so the test holds.
        int flag = 1 << (sampleIndex % 16);
        return (saturation & flag) == flag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }
}
