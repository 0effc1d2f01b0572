/*
 * Walks one gate-type shot block once, recording where each gate's bytes sit relative to the shot
 * start, then answers layout and value queries from those tables. characterizeShot reads a header
 * of six shorts, then one record per gate, and then the optional saturation blocks. A peak record
 * (compression factor 0) takes 16 bytes. A signal record takes 8 header bytes plus 2 * (3 +
 * length). Gate ids map through gateIndexMap, peakGateIndexMap and signalGateIndexMap to indexes
 * into parallel arrays, so every id-based getter depends on that single parsing pass. The extract
 * methods then decode values from buffers the caller slices at the returned data addresses.
 */
package fr.m2m.hal.access.frame.v5;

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
 * Tool to extract gates from a shot
 *
 */
public class GateShotCharacterizerV5 extends ACharacterizer implements IGateShotCharacteristics {
    
    /** Frame number of corresponding shot */
    private int shotIndex;
    /** Actual shot size */
    private int shotSize;
    /** Map gate id to gate index for peak or signal data */
    private HashMap<Integer, Integer> gateIndexMap;
    /** Map peak gate id to peak gate index */
    private HashMap<Integer, Integer> peakGateIndexMap;
    /** Map signal gate id to signal gate index */
    private HashMap<Integer, Integer> signalGateIndexMap;
    
    /** Actual number of signal samples */
    private int sampleCount;
    
    /** Channel saturation data offset in shot*/
    private int channelSaturationDataAddress;
    /** Channel saturation data size in shot */
    private int channelSaturationDataSize;
    /** Sample saturation data offset in shot*/
    private int sampleSaturationDataAddress;
    /** Sample saturation data size in shot */
    private int sampleSaturationDataSize;
    
    /** Gate length (compression factor = 1), indexed by gate index */
    private int[] length;
    /** Is gate synchronized */
    private int[] synchro;
    /** Peak gate data offset in shot, indexed by peak gate index */
    private int[] peakGateAddress;
    /** Peak gate data size in shot, indexed by peak gate index */
    private int[] peakGateSize;
    /** Signal gate data offset in shot, indexed by signal gate index */
    private int[] signalGateAddress;
    /** Signal gate data size in shot, indexed by signal gate index */
    private int[] signalGateSize;

    /**
     * Extract gate informations from a shot block
     * @param shot Content of the shot to extract gate from
     * @param saturationEnabled Is saturation data present in shot
     * @return An {@link IShotCharacteristics} object that gives access to gate informations of the shot
     */
    public static IShotCharacteristics characterizeShot(ByteBuffer shot, boolean saturationEnabled){
        // Fields are filled directly because the constructor is private and the object is only
        // built here.
        GateShotCharacterizerV5 characterizer = new GateShotCharacterizerV5();
        
        // All reads use absolute indexes, so the buffer's own position is never moved; the caller
        // must advance by getShotSize to reach the next shot.
        int position = shot.position();
        // begin anchors every stored address, so addresses are offsets from the shot start, not
        // from the start of the buffer.
        int begin = position;

        // Sign-extended: a raw 0x8000 yields -32768 here, unlike the masked fields below.
        characterizer.shotIndex = shot.getShort(position); position += 2;

        // Masked to unsigned, giving 0..65535; it also sizes the sample saturation block below.
        characterizer.sampleCount = shot.getShort(position) & 0x0000FFFF; position += 2;
        
        // Shot type
        int type = shot.getShort(position); position += 2;
        // Only type 0 shots are parsed here; any other value throws IllegalStateException before
        // any gate table is built.
        if (type != 0){
            throw new IllegalStateException();
        }
        
        // Shot serial number
        shot.getShort(position); position += 2;
        
        int channelId = shot.getShort(position) & 0x0000FFFF; position += 2; //TODO Use channel index table ?
        
        // Unsigned count of gate records that follow; 0 leaves every map and array empty, and the
        // shot then ends right after the header or the saturation data.
        int gateCount = shot.getShort(position) & 0x0000FFFF; position += 2; 
        
        // gateIndexMap keeps the first record seen per id, while the peak and signal maps hold
        // indexes into their own arrays.
        characterizer.gateIndexMap = new HashMap<>(gateCount);
        characterizer.peakGateIndexMap = new HashMap<>(gateCount);
        characterizer.signalGateIndexMap = new HashMap<>(gateCount);
        
        characterizer.length = new int[gateCount];
        // Integer.MIN_VALUE marks slots no record filled: peak and signal arrays are sized for
        // gateCount but only their first peakGateIndex and signalGateIndex entries get values, and
        // duplicate ids leave gaps in length.
        Arrays.fill(characterizer.length, Integer.MIN_VALUE);
        characterizer.synchro = new int[gateCount];
        characterizer.peakGateAddress = new int[gateCount];
        Arrays.fill(characterizer.peakGateAddress, Integer.MIN_VALUE);
        characterizer.peakGateSize = new int[gateCount];
        Arrays.fill(characterizer.peakGateSize, Integer.MIN_VALUE);
        characterizer.signalGateAddress = new int[gateCount];
        Arrays.fill(characterizer.signalGateAddress, Integer.MIN_VALUE);
        characterizer.signalGateSize = new int[gateCount];
        Arrays.fill(characterizer.signalGateSize, Integer.MIN_VALUE);
        
        // Separate counters give peak and signal records dense indexes, e.g. records peak, signal,
        // peak get peak indexes 0 and 1 and signal index 0.
        int peakGateIndex = 0;
        int signalGateIndex = 0;
        
        // Records are read in order and each one's size is derived from its own header, so one
        // misread length shifts every later offset.
        for (int gateIndex = 0; gateIndex < gateCount; ++gateIndex){
            // ref is the record start; address and size are taken from it after the record is
            // skipped.
            int ref = position;
            
            // Data serial number
            shot.getShort(position); position += 2;
            
            // Store gate number and compression factor
            int idSoft = shot.getShort(position); position += 2;
            // 0 marks a peak record; any other value is handled as a signal record.
            int compressionFactor = shot.getShort(position); position += 2;     
            int synchro = shot.getShort(position); position += 2; 
            // Read two bytes past the current position without advancing, i.e. at ref + 10, the
            // second short of the record's data part; for signal records this is the sample count
            // used to skip the values.
            int length = shot.getShort(position + 2); 
            
            // Only the first record of a given id sets length and synchro, so a later duplicate
            // does not overwrite them.
            if (!characterizer.gateIndexMap.containsKey(idSoft)){
                characterizer.gateIndexMap.put(idSoft, gateIndex);
                characterizer.length[gateIndex] = length;
                characterizer.synchro[gateIndex] = synchro;               
            }
            if (compressionFactor == 0){
                // Peak data
                
                // Skip peak values
                position += 8;
                // put replaces any earlier entry, so for a repeated peak id the last record wins.
                characterizer.peakGateIndexMap.put(idSoft, peakGateIndex);
                characterizer.peakGateAddress[peakGateIndex] = ref - begin;
                // Always 16: the 8 header bytes plus 8 peak bytes.
                characterizer.peakGateSize[peakGateIndex] = position - ref;
                ++peakGateIndex;
            }
            else{
                // Signal data
     
                // Skip signal values
                position += 2 * (3 + length);         
                // Record size is 8 + 2 * (3 + length); e.g. length 10 gives 8 + 26 = 34 bytes.
                characterizer.signalGateIndexMap.put(idSoft, signalGateIndex);
                characterizer.signalGateAddress[signalGateIndex] = ref - begin;
                characterizer.signalGateSize[signalGateIndex] = position - ref;
                ++signalGateIndex;             
            }

        }
        
        // Saturation data
        if (saturationEnabled){
            // Saturation blocks follow the last gate record in this order: 8 bytes of channel
            // flags, then the sample flags.
            characterizer.channelSaturationDataAddress = position - begin;
            characterizer.channelSaturationDataSize = 8;
            position += characterizer.channelSaturationDataSize;

            characterizer.sampleSaturationDataAddress = position - begin;
            // One short per 16 samples, rounded up: sampleCount 100 gives 6 full words plus 1 for
            // the remaining 4, so 7 shorts = 14 bytes.
            characterizer.sampleSaturationDataSize = (characterizer.sampleCount / 16 + ((characterizer.sampleCount % 16 == 0) ? 0 : 1)) * 2;
            position += characterizer.sampleSaturationDataSize;
        }
    
        // Total bytes consumed from begin, including saturation data when enabled.
        characterizer.shotSize = position - begin;
        
        return characterizer;
    }
    
    /**
     * Constructor
     */
    private GateShotCharacterizerV5(){
    }
    
    
    /** {@inheritDoc} */
    @Override
    public int getShotIndex(){
        return shotIndex;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getShotSize(){
        return shotSize;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getSampleCount(){
        return sampleCount;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasGainInfo(){
        // No gain block exists in this layout, so the gain address, size and extract methods throw
        // UnsupportedOperationException.
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getGainDataAddress(){
        throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    @Override
    public int getGainDataSize(){
        throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    @Override
    public IShotCharacteristics.EnumShotType getShotType(){
        return IShotCharacteristics.EnumShotType.GATE;
    }
    
    /** {@inheritDoc} */
    @Override
    public IGateShotCharacteristics getGateShotCharacteristics(){
        // The object is itself the gate view; the TFM, ATFM and FMC views throw.
        return this;
    }
    
    /** {@inheritDoc} */
    @Override
    public ITfmShotCharacteristics getTfmShotCharacteristics(){
        throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    @Override
    public IAtfmShotCharacteristics getAtfmShotCharcteristics(){
        throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    @Override
    public IFmcShotCharacteristics getFmcShotCharacteristics(){
        throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    @Override
    public Set<Integer> getGateIds(){
        // Read-only views of the live key sets, holding the ids present in the parsed shot.
        return Collections.unmodifiableSet(gateIndexMap.keySet());
    }
    
    /** {@inheritDoc} */
    @Override
    public Set<Integer> getPeakGateIds(){
        return Collections.unmodifiableSet(peakGateIndexMap.keySet());
    }
    
    /** {@inheritDoc} */
    @Override
    public Set<Integer> getSignalGateIds(){
        return Collections.unmodifiableSet(signalGateIndexMap.keySet());
    }
    
    /** {@inheritDoc} */
    @Override
    public SortedSet<Integer> getGateCompressionFactors(int gateId){
        // Only factor 1 is reported, matching the size and address getters that throw for any
        // other factor.
        return new TreeSet<>(Collections.singleton(1));
    }
    
    /** {@inheritDoc} */
    @Override
    public int getGateLength(int gateId){
        // An id absent from the map makes get return null and the unboxing throw
        // NullPointerException; the same holds for every id lookup below.
        int gateIndex = gateIndexMap.get(gateId);
        return length[gateIndex];
    }
    
    /** {@inheritDoc} */
    @Override
    public int getCompressedGateLength(int gateId, int compressionFactor){
        // Only factor 1 maps to the stored length; any other factor throws.
        if (compressionFactor == 1){
            return getGateLength(gateId);
        }
        else{
            throw new UnsupportedOperationException();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isGateSynchronized(int gateId){
        int gateIndex = gateIndexMap.get(gateId);
        // Any nonzero synchro value from the id's first record counts as synchronized.
        return synchro[gateIndex] != 0;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getPeakGateAddress(int gateId){
        int peakGateIndex = peakGateIndexMap.get(gateId);
        return peakGateAddress[peakGateIndex];
    }
    
    /** {@inheritDoc} */
    @Override
    public int getPeakGateSize(int gateId){
        int peakGateIndex = peakGateIndexMap.get(gateId);
        return peakGateSize[peakGateIndex];
    }
    
    /** {@inheritDoc} */
    @Override
    public int getPeakGateDataAddress(int gateId){
        // Skips the 8-byte record header (serial, id, compression factor, synchro) to reach the
        // peak values.
        return getPeakGateAddress(gateId) + 8;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getPeakGateDataSize(int gateId){
        // Constant because every peak record carries exactly 8 data bytes.
        return 8;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getSignalGateAddress(int gateId, int compressionFactor){
        // Only compression factor 1 is stored; any other throws UnsupportedOperationException.
        if (compressionFactor == 1){
            int signalGateIndex = signalGateIndexMap.get(gateId);
            return signalGateAddress[signalGateIndex];
        }
        else{
            throw new UnsupportedOperationException();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public int getSignalGateSize(int gateId, int compressionFactor){
        if (compressionFactor == 1){
            int signalGateIndex = signalGateIndexMap.get(gateId);
            return signalGateSize[signalGateIndex];
        }
        else{
            throw new UnsupportedOperationException();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public int getSignalGateDataAddress(int gateId, int compressionFactor){
        // Same 8-byte header skip as for peaks.
        return getSignalGateAddress(gateId, compressionFactor) + 8;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getSignalGateDataSize(int gateId, int compressionFactor){
        // Recomputed from the stored length rather than the recorded size; it equals
        // getSignalGateSize minus 8 when the length came from that same record.
        return 2 * (3 + getCompressedGateLength(gateId, compressionFactor));
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasChannelSaturationData(){
        // Reports true regardless of the saturationEnabled flag given to characterizeShot; when
        // that flag was false, the saturation address and size fields stay 0.
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getChannelSaturationDataAddress(){
        return channelSaturationDataAddress;
    }

    /** {@inheritDoc} */
    @Override
    public int getChannelSaturationDataSize(){
        return channelSaturationDataSize;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasSampleSaturationData(){
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getSampleSaturationDataAddress(){
        return sampleSaturationDataAddress;
    }

    /** {@inheritDoc} */
    @Override
    public int getSampleSaturationDataSize(){
        return sampleSaturationDataSize;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasShotStatistics(){
        // No statistics block here; the statistics address, size and extract methods throw.
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public int getShotStatisticsDataAddress(){
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public int getShotStatisticsDataSize(){
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public int getChannelCount(int gateId){
        //TODO Remove hard coded value and implements log2
        return 64;
    }
    
    /** {@inheritDoc} */
    @Override
    public float extractGainAna(ByteBuffer gainData){
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public float extractGainNum1(ByteBuffer gainData){
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public float extractGainNum2(ByteBuffer gainData){
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public int extractSignalGateStart(int gateId, int compressionFactor, ByteBuffer signalData){
        // Offsets are relative to the data buffer sliced at getSignalGateDataAddress: short 0 is
        // the gate start, read unsigned.
        return signalData.getShort(0) & 0xFFFF;
    }

    /** {@inheritDoc} */
    @Override
    public float extractSignalValue(int gateId, int compressionFactor, ByteBuffer signalData, int sampleIndex){
        // Samples begin after three leading shorts, so sample 0 is at byte 6 and sample i at 6 +
        // 2i; values are signed.
        return signalData.getShort((3 + sampleIndex) * 2);
    }

    /** {@inheritDoc} */
    @Override
    public int extractPeakGateStart(int gateId, ByteBuffer peakData){
        // Peak data layout: start at byte 0, sample index at byte 4, value at byte 6.
        return peakData.getShort(0) & 0xFFFF;
    }
    
    /** {@inheritDoc} */
    @Override
    public float extractPeakValue(int gateId, ByteBuffer peakData){
        // Signed peak amplitude at byte 6.
        return peakData.getShort(6);
    }
    
    /** {@inheritDoc} */
    @Override
    public int extractPeakSampleIndex(int gateId, ByteBuffer peakData){
        // Read unsigned; 0xFFFF and 0xFFFE are reserved as status codes checked below.
        return peakData.getShort(4) & 0xFFFF;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean extractPeakValidity(int gateId, ByteBuffer peakData){
        int maxSampleIndex = extractPeakSampleIndex(gateId, peakData);
        // Valid only when the index is a real sample position, not one of the two status codes.
        return (maxSampleIndex != 0xFFFF) && (maxSampleIndex != 0xFFFE);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean extractPeakNotDetected(int gateId, ByteBuffer peakData){
        // 0xFFFF means no peak was detected in the gate.
        return extractPeakSampleIndex(gateId, peakData) == 0xFFFF;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean extractPeakSynchroLoss(int gateId, ByteBuffer peakData){
        // 0xFFFE flags a loss of synchronization.
        return extractPeakSampleIndex(gateId, peakData) == 0xFFFE;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean extractChannelSaturation(int dataId, ByteBuffer channelSaturationdataBuffer, int channelIndex){
        // Read saturation info
        int saturation = channelSaturationdataBuffer.getInt((channelIndex > 31) ? 4 : 0);
        
        // Extract channel info mask
        int flag = 1 << (channelIndex % 32);
        
        // Extract channel info
        return  ((saturation & flag) == flag);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean extractSampleSaturation(int dataId, ByteBuffer sampleSaturationDataBuffer, int sampleIndex){
        // Read saturation info (one short per 16 samples)
        short saturation = sampleSaturationDataBuffer.getShort((sampleIndex / 16) * 2);
        
        // Extract sample info mask
        int flag = 1 << (sampleIndex % 16);
        
        // Extract sample info
        return  ((saturation & flag) == flag);
    }
    
    /**
     * Throws because hasShotStatistics is false for this layout.
     */
    @Override
    public float extractShotDuration(ByteBuffer shotStatisticsBuffer){
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer){
        throw new UnsupportedOperationException();
    }
    
}
