/*
 * Indexes a max slot block, which holds a count of C-scan entries followed by that many records.
 * Each record has a max count, a salvo index, a gate id and a table of max count (value, sample
 * index) short pairs. characterizeMaxSlot walks the records once, storing offsets from the slot
 * start, and maps each (salvo, gate id) pair to its record index through one map per salvo. The
 * getters resolve that pair to a record index, and the extract methods decode entries from a
 * buffer sliced at getMaxDataAddress.
 */
package fr.m2m.hal.access.frame.v5;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tool to extract max data from a max slot
 *
 */
public class MaxSlotCharacterizerV5 extends ACharacterizer implements IMaxSlotCharacteristics {

    /**
     * Salvo indexes outside 0..15 are rejected during parsing.
     */
    private final static int SALVO_MAX_COUNT = 16;
    
    /**
     * One gate-id-to-record map per salvo; all slots start as the shared empty map and get their
     * own HashMap on first use.
     */
    private final Map<Integer, Integer>[] cscanIndexMap = new Map[SALVO_MAX_COUNT];
    
    private int[] maxCount;
    private int[] maxAddress;
    private int[] maxSize;
    private int[] maxDataAddress;
    private int[] maxDataSize;
    
    public static IMaxSlotCharacteristics characterizeMaxSlot(ByteBuffer maxSlot){
        MaxSlotCharacterizerV5 characterizer = new MaxSlotCharacterizerV5();
        
        int position = maxSlot.position();
        int begin = position;
        
        // Get C-scan count
        int cscanCount = maxSlot.getInt(position); position += 4;
        // Each C-scan entry holds at least its 3 short header values
        if (cscanCount < 0 || cscanCount > (maxSlot.limit() - position) / (3 * 2)){
            // A negative count, or one that cannot fit, stops parsing before the arrays are
            // allocated; e.g. 60 bytes left allows at most 10 entries.
            throw new IllegalStateException();
        }
        
        Arrays.fill(characterizer.cscanIndexMap, Collections.emptyMap());
        characterizer.maxCount = new int[cscanCount];
        characterizer.maxAddress = new int[cscanCount];
        characterizer.maxSize = new int[cscanCount];
        characterizer.maxDataAddress = new int[cscanCount];
        characterizer.maxDataSize = new int[cscanCount];      
        
        for (int cscanIndex = 0; cscanIndex < cscanCount; ++cscanIndex){
            int ref = position;
            // Get max count
            short maxCount = maxSlot.getShort(position); position += 2;
            // Get salvo index
            short salvoIndex = maxSlot.getShort(position); position += 2;
            // Get gate id
            short gateId = maxSlot.getShort(position); position += 2;
            // Checked before the salvo is used as an array index.
            if (salvoIndex < 0 || salvoIndex >= SALVO_MAX_COUNT){
                throw new IllegalStateException();
            }
         
            // Replaces the shared empty map, which cannot be written to; after the first put the
            // map is no longer empty, so it is kept for later records.
            if (characterizer.cscanIndexMap[salvoIndex].isEmpty()){
                characterizer.cscanIndexMap[salvoIndex] = new HashMap<>();
            }
            // A repeated (salvo, gate id) pair keeps only the last record.
            characterizer.cscanIndexMap[salvoIndex].put((int)gateId, cscanIndex);
            
            // Store max count and skip max table
            characterizer.maxCount[cscanIndex] = maxCount;
            
            characterizer.maxDataAddress[cscanIndex] = position - begin;
            // Four bytes per max, a value short and a sample index short; e.g. maxCount 3 gives 12
            // data bytes and an 18-byte record.
            characterizer.maxDataSize[cscanIndex] = maxCount * 2 * 2;
            position += characterizer.maxDataSize[cscanIndex]; 
            
            // Record address and size include the 6 header bytes.
            characterizer.maxAddress[cscanIndex] = ref - begin;
            characterizer.maxSize[cscanIndex] = position - ref;
        }
        return characterizer;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isEmpty(){
        return false;
    }

    
    /** {@inheritDoc} */
    @Override
    public Set<Integer> getGateIds(int salvoIndex){
        // Salvos with no records return the empty map's key set.
        return cscanIndexMap[salvoIndex].keySet();
    }
    

    /** {@inheritDoc} */
    @Override
    public int getMaxCount(int salvoIndex, int gateId){
        // An unknown gate id makes the unboxing of null throw NullPointerException, as in the
        // other lookups below.
        int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
        return maxCount[cscanIndex];
    }

    /** {@inheritDoc} */
    @Override
    public int getMaxAddress(int salvoIndex, int gateId){
        int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
        return maxAddress[cscanIndex];
    }

    /** {@inheritDoc} */
    @Override
    public int getMaxSize(int salvoIndex, int gateId){
        int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
        return maxSize[cscanIndex];
    }

    /** {@inheritDoc} */
    @Override
    public int getMaxDataAddress(int salvoIndex, int gateId){
        int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
        return maxDataAddress[cscanIndex];
    }

    /** {@inheritDoc} */
    @Override
    public int getMaxDataSize(int salvoIndex, int gateId){
        int cscanIndex = cscanIndexMap[salvoIndex].get(gateId);
        return maxDataSize[cscanIndex];
    }

    /** {@inheritDoc} */
    @Override
    public float extractMaxValue(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex){
        // Max i occupies bytes 4i to 4i + 3, with the signed value first, e.g. max 2 has its value
        // at byte 8.
        return maxData.getShort(2 * maxIndex * 2);
    }
    
    /** {@inheritDoc} */
    @Override
    public int extractMaxSampleIndex(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex){
        // The sample index sits at 4i + 2, read unsigned; 0xFFFF and 0xFFFE are status codes.
        return maxData.getShort((2 * maxIndex + 1) * 2) & 0xFFFF;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean extractMaxValidity(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex){
        int maxSampleIndex = extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex);
        // Valid only when the sample index is neither status code.
        return (maxSampleIndex != 0xFFFF) && (maxSampleIndex != 0xFFFE);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean extractMaxNotDetected(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex){
        // 0xFFFF means no max was detected.
        return extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex) == 0xFFFF;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean extractMaxSynchroLoss(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex){
        // 0xFFFE flags a loss of synchronization.
        return extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex) == 0xFFFE;
    }
}
