package fr.m2m.hal.access.frame.v8;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of {@link IMaxSlotCharacteristics} dedicated to frame of format version 8.
 */
public class MaxSlotCharacterizerV8 extends ACharacterizer implements IMaxSlotCharacteristics {

    /**
     * The salvo count.
     */
    private final static int SALVO_MAX_COUNT = 8;

    /**
     * The CSCAN index associated with each gate within each salvo.
     */
    private final Map<Integer, Integer> cscanIndexMap[] = new Map[SALVO_MAX_COUNT];

    /**
     * Information needed for reading max data for each salvo at a given CSCAN index in the slot.
     */
    private int maxCount[], maxAddress[], maxSize[], maxDataAddress[], maxDataSize[];

    /**
     * Characterizes a max slot.
     * 
     * @param maxSlot The bytes associated with a max slot.
     * @return The associated characteristics.
     */
    public static IMaxSlotCharacteristics characterizeMaxSlot(ByteBuffer maxSlot) {
        // allocate characterizer
        MaxSlotCharacterizerV8 characterizer = new MaxSlotCharacterizerV8();
        // position buffer
        int position = maxSlot.position();
        // Addresses stored below are relative to begin, the start of the max slot.
        int begin = position;
        // read cscan count
        int cscanCount = maxSlot.getInt(position);
        // The cscan count is a 4-byte int, unlike the 2-byte fields that follow.
        position += 4;
        // each cscan takes at least its 6-byte description
        if (cscanCount < 0 || cscanCount > (maxSlot.limit() - position) / 6) {
            throw new IllegalStateException();
        }
        // initialize indexes
        Arrays.fill(characterizer.cscanIndexMap, Collections.emptyMap());
        // allocate extractors
        characterizer.maxCount = new int[cscanCount];
        characterizer.maxAddress = new int[cscanCount];
        characterizer.maxSize = new int[cscanCount];
        characterizer.maxDataAddress = new int[cscanCount];
        characterizer.maxDataSize = new int[cscanCount];
        for (int cscanIndex = 0; cscanIndex < cscanCount; cscanIndex++) {
            // read cscan start
            int ref = position;
            // read data count for this cscan
            short maxCount = maxSlot.getShort(position);
            position += 2;
            // read salvo index
            short salvoIndex = maxSlot.getShort(position);
            position += 2;
            // The salvo index selects one of the SALVO_MAX_COUNT maps, so it must lie in 0 to 7.
            if (salvoIndex < 0 || salvoIndex >= SALVO_MAX_COUNT) {
                throw new IllegalStateException();
            }
            // read gate id
            short gateId = maxSlot.getShort(position);
            position += 2;
            // register cscan index associated with this salvo and gate id
            if (characterizer.cscanIndexMap[salvoIndex].isEmpty()) {
                // Each salvo starts with the shared immutable empty map and gets its own HashMap
                // on first use. Once filled, it is no longer empty and is not replaced.
                characterizer.cscanIndexMap[salvoIndex] = new HashMap<>();
            }
            // A gate id repeated within a salvo points to the later cscan.
            characterizer.cscanIndexMap[salvoIndex].put((int) gateId, cscanIndex);
            // set data characteristics
            characterizer.maxCount[cscanIndex] = maxCount;
            characterizer.maxDataAddress[cscanIndex] = position - begin;
            // Each max is a pair of shorts (value, sample index), 4 bytes, e.g. 10 maxima give 40
            // bytes. With the 6-byte description the cscan takes 46 bytes.
            characterizer.maxDataSize[cscanIndex] = (maxCount * 2) * 2;
            position += characterizer.maxDataSize[cscanIndex];
            // set cscan characteristics
            characterizer.maxAddress[cscanIndex] = ref - begin;
            characterizer.maxSize[cscanIndex] = position - ref;
        }
        return characterizer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getGateIds(int salvoIndex) {
        // A salvo with no cscan returns an empty set; a salvo index outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return this.cscanIndexMap[salvoIndex].keySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxCount(int salvoIndex, int gateId) {
        int cscanIndex = this.cscanIndexMap[salvoIndex].get(gateId);
        return this.maxCount[cscanIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAddress(int salvoIndex, int gateId) {
        int cscanIndex = this.cscanIndexMap[salvoIndex].get(gateId);
        return this.maxAddress[cscanIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxSize(int salvoIndex, int gateId) {
        int cscanIndex = this.cscanIndexMap[salvoIndex].get(gateId);
        return this.maxSize[cscanIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxDataAddress(int salvoIndex, int gateId) {
        int cscanIndex = this.cscanIndexMap[salvoIndex].get(gateId);
        return this.maxDataAddress[cscanIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxDataSize(int salvoIndex, int gateId) {
        int cscanIndex = this.cscanIndexMap[salvoIndex].get(gateId);
        return this.maxDataSize[cscanIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float extractMaxValue(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
        // Max i starts at word 2i, e.g. max 3 has its value at byte 12 and its sample index at
        // byte 14.
        return maxData.getShort(2 * maxIndex * 2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int extractMaxSampleIndex(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
        return ((int) maxData.getShort((2 * maxIndex + 1) * 2)) & 0xFFFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean extractMaxValidity(int salvoIndex, int gateId, ByteBuffer maxData,
        int maxIndex) {
        int maxSampleIndex = this.extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex);
        // 0xFFFF means not detected and 0xFFFE means synchro loss; the mask in
        // extractMaxSampleIndex keeps these comparisons valid.
        return maxSampleIndex != 0xFFFF && maxSampleIndex != 0xFFFE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean extractMaxNotDetected(int salvoIndex, int gateId, ByteBuffer maxData,
        int maxIndex) {
        return this.extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex) == 0xFFFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean extractMaxSynchroLoss(int salvoIndex, int gateId, ByteBuffer maxData,
        int maxIndex) {
        return this.extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex) == 0xFFFE;
    }
}
