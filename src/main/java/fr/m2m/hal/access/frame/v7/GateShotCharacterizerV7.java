/*
 * Walks one gate-type shot record in a ByteBuffer once, through the static caracterizeShot, and
 * records where each gate's peak or signal block and the optional saturation blocks lie, as byte
 * offsets from the shot's first byte. Each gate is routed by its compression factor. Zero makes it
 * a peak gate keyed by its id; any other value makes it a signal gate keyed by the id and factor
 * pair. Each kind gets its own run of slot numbers into parallel offset and size arrays. The
 * getters translate ids through these maps into those arrays, and the extract methods decode
 * values from buffers that start at the returned data offsets.
 */
package fr.m2m.hal.access.frame.v7;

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

public class GateShotCharacterizerV7 extends ACharacterizer implements IGateShotCharacteristics
{
	// Données générales
	private int shotIndex;
	private int shotSize;
	
	// Portes
	private HashMap<Integer, Integer> gateIndexMap;
	/**
	 * Gate id to its slot in the peak arrays; a later peak gate with the same id overwrites the
	 * earlier slot number.
	 */
	private HashMap<Integer, Integer> peakGateIndexMap;
	/**
	 * Keyed by gate id and compression factor, giving the slot in the signal arrays and in
	 * compressedLength.
	 */
	private HashMap<MapKey2<Integer, Integer>, Integer> signalGateIndexMap;
	
	private int sampleCount;
	
	// Saturation
	private int channelSaturationDataAddress;
	private int channelSaturationDataSize;
	private int sampleSaturationDataAddress; 
	private int sampleSaturationDataSize; 
	
	// Paramètres des portes
	private int[] length;
	private int[] compressedLength;
	private int[] synchro;
	
	// Paramètres des trames
	private int[] peakGateAddress;
	private int[] peakGateSize;
	private int[] peakGateDataAddress;
	private int[] peakGateDataSize;
	
	private int[] signalGateAddress;
	private int[] signalGateSize;
	private int[] signalGateDataAddress;
	private int[] signalGateDataSize;
	
	/**
	 * Reads use absolute getShort calls, so the buffer's position is left unchanged and only marks
	 * the shot's origin. Throws IllegalStateException when the type field is not zero.
	 */
	public static IShotCharacteristics caracterizeShot(ByteBuffer shot, boolean saturationEnabled)
	{
		GateShotCharacterizerV7 caracterizer = new GateShotCharacterizerV7();
		
		int position = shot.position();
		int begin = position;
		
		caracterizer.shotIndex = shot.getShort(position);
		position += Short.BYTES;
		
		// Masked so sample counts above 32767 stay positive.
		caracterizer.sampleCount = shot.getShort(position) & 0xFFFF;
		position += Short.BYTES;
		
		int type = shot.getShort(position);
		position += Short.BYTES;
		if (type != 0) throw new IllegalStateException();
		
		// Champs ignorés
		shot.getShort(position);
		position += Short.BYTES;
		shot.getShort(position);
		position += Short.BYTES;
		
		// Read as a signed short; a negative count makes the HashMap construction below throw
		// IllegalArgumentException.
		int gateCount = shot.getShort(position);
		position += Short.BYTES;
		
		// Créer des zones
		caracterizer.gateIndexMap = new HashMap<Integer, Integer>(gateCount);
		caracterizer.peakGateIndexMap = new HashMap<Integer, Integer>(gateCount);
		caracterizer.signalGateIndexMap = new HashMap<MapKey2<Integer, Integer>, Integer>(gateCount);
		
		caracterizer.length = new int[gateCount];
		Arrays.fill(caracterizer.length, Integer.MIN_VALUE);
		caracterizer.compressedLength = new int[gateCount];
		Arrays.fill(caracterizer.compressedLength, Integer.MIN_VALUE);
		caracterizer.synchro = new int[gateCount];
		Arrays.fill(caracterizer.synchro, Integer.MIN_VALUE);
		
		caracterizer.peakGateAddress = new int[gateCount];
		Arrays.fill(caracterizer.peakGateAddress, Integer.MIN_VALUE);
		caracterizer.peakGateSize = new int[gateCount];
		Arrays.fill(caracterizer.peakGateSize, Integer.MIN_VALUE);
		caracterizer.peakGateDataAddress = new int[gateCount];
		Arrays.fill(caracterizer.peakGateDataAddress, Integer.MIN_VALUE);
		caracterizer.peakGateDataSize = new int[gateCount];
		Arrays.fill(caracterizer.peakGateDataSize, Integer.MIN_VALUE);
		
		caracterizer.signalGateAddress = new int[gateCount];
		Arrays.fill(caracterizer.signalGateAddress, Integer.MIN_VALUE);
		caracterizer.signalGateSize = new int[gateCount];
		Arrays.fill(caracterizer.signalGateSize, Integer.MIN_VALUE);
		caracterizer.signalGateDataAddress = new int[gateCount];
		Arrays.fill(caracterizer.signalGateDataAddress, Integer.MIN_VALUE);
		caracterizer.signalGateDataSize = new int[gateCount];
		Arrays.fill(caracterizer.signalGateDataSize, Integer.MIN_VALUE);
		
		// Parcourir les portes
		int peakGateIndex = 0;
		int signalGateIndex = 0;
		int compressedGateIndex = 0;
		for (int gateIndex = 0 ; gateIndex < gateCount ; gateIndex++)
		{
			// Référence en début de porte
			int ref = position;
			
			// Lecture des données de porte
			shot.getShort(position); // id PDI de la porte
			position += Short.BYTES;
			int idSoft = shot.getShort(position);
			position += Short.BYTES;
			int compressionFactor = shot.getShort(position);
			position += Short.BYTES;
			
			int synchro = shot.getShort(position);
			position += Short.BYTES;
			// The start field lies between synchro and length and is skipped by reading two bytes
			// further on. Position is not moved past it, so the data zone that follows begins at
			// start.
			int length = shot.getShort(position + Short.BYTES) & 0xFFFF; // On saute start
			
			// Renseigner les paramètres de portes
			if (!caracterizer.gateIndexMap.containsKey(idSoft))
			{
				caracterizer.gateIndexMap.put(idSoft, gateIndex);
				caracterizer.length[gateIndex] = compressionFactor == 0 ? length : compressionFactor * length;
				caracterizer.synchro[gateIndex] = synchro;
			}
			
			// Renseigner les paramètres de trames
			if (compressionFactor == 0)
			{
				// Porte peak
				caracterizer.peakGateIndexMap.put(idSoft, peakGateIndex);
				
				// Zone data
				caracterizer.peakGateDataAddress[peakGateIndex] = position - begin;
				// Peak data is four shorts: start, length, peak sample index and peak value. The
				// extract methods read them at byte offsets 0, 4 and 6.
				caracterizer.peakGateDataSize[peakGateIndex] = 4 * Short.BYTES;
				position += caracterizer.peakGateDataSize[peakGateIndex];
				// Porte complète
				caracterizer.peakGateAddress[peakGateIndex] = ref - begin;
				// Spans the four leading shorts plus the data, so every peak record is 16 bytes.
				caracterizer.peakGateSize[peakGateIndex] = position - ref;
			
				// Incrémenter le compteur de peaks
				peakGateIndex++;
			}
			else
			{
				// Porte signal
				caracterizer.signalGateIndexMap.put(new MapKey2<Integer, Integer>(idSoft, compressionFactor), signalGateIndex);
				// Indexed by signal slot, not by gate loop index, and holds the length as read,
				// before any multiplication by the factor.
				caracterizer.compressedLength[signalGateIndex] = length;
				
				// Zone data
				caracterizer.signalGateDataAddress[signalGateIndex] = position - begin;
				// Start, length and one more short precede the samples, so length 10 gives (3 +
				// 10) * 2 = 26 bytes, and sample i sits at byte (3 + i) * 2.
				caracterizer.signalGateDataSize[signalGateIndex] = (3 + length) * 2;
				position += caracterizer.signalGateDataSize[signalGateIndex];
				// Porte complète
				caracterizer.signalGateAddress[signalGateIndex] = ref - begin;
				caracterizer.signalGateSize[signalGateIndex] = position - ref;
				
				signalGateIndex++;
			}
		}
		
		// When disabled, the four saturation fields stay 0 and the shot ends right after the last
		// gate.
		if(saturationEnabled)
		{
			// Zone saturation channel
			caracterizer.channelSaturationDataAddress = position - begin;
			// Two 32-bit masks, one bit per channel, for the 64 channels that getChannelCount
			// reports.
			caracterizer.channelSaturationDataSize = 2 * Integer.BYTES;
			position += caracterizer.channelSaturationDataSize;
	
			// Zone saturation sample
			caracterizer.sampleSaturationDataAddress = position - begin;
			// One 16-bit word per 16 samples, rounded up: 100 samples give 6 full words plus one
			// for the remaining 4, so 14 bytes.
			caracterizer.sampleSaturationDataSize = ((caracterizer.sampleCount / 16) + ((caracterizer.sampleCount % 16) == 0 ? 0 : 1)) * Short.BYTES; 
			position += caracterizer.sampleSaturationDataSize;
		}
			
		caracterizer.shotSize = position - begin;
		
		// Retourner une instance implémentant l'interface
		return caracterizer;
	}
	
	// Constructeur privé
	private GateShotCharacterizerV7()
	{
		
	}

	// Accesseurs publics
	@Override
	public int getShotIndex()
	{
		return shotIndex;
	}

	@Override
	public int getShotSize()
	{
		return shotSize;
	}

	@Override
	public int getSampleCount()
	{
		return sampleCount;
	}
	
	// Gain
	@Override
	public boolean hasGainInfo()
	{
		return false;
	}

	@Override
	public int getGainDataAddress()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getGainDataSize()
	{
		throw new UnsupportedOperationException();
	}

	// Type
	@Override
	public EnumShotType getShotType()
	{
		return EnumShotType.GATE;
	}

	@Override
	public IGateShotCharacteristics getGateShotCharacteristics()
	{
		return this;
	}

	@Override
	public ITfmShotCharacteristics getTfmShotCharacteristics()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IAtfmShotCharacteristics getAtfmShotCharcteristics()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IFmcShotCharacteristics getFmcShotCharacteristics()
	{
		throw new UnsupportedOperationException();
	}
	
	// Portes
	@Override
	public Set<Integer> getGateIds()
	{
		// Read-only views backed by the maps, which nothing in this class changes after parsing.
		return Collections.unmodifiableSet(gateIndexMap.keySet());
	}
	
	@Override
	public Set<Integer> getPeakGateIds()
	{
		return Collections.unmodifiableSet(peakGateIndexMap.keySet());
	}
	
	@Override
	public Set<Integer> getSignalGateIds()
	{
		return Collections.unmodifiableSet(MapKey2.buildKey1Set(signalGateIndexMap.keySet()));
	}

	@Override
	public SortedSet<Integer> getGateCompressionFactors(int gateId)
	{
		// Builds a fresh TreeSet on each call, so the factors come back in ascending order and the
		// caller owns the copy.
		return new TreeSet<Integer>(MapKey2.buildKey21Set(gateId, signalGateIndexMap.keySet()));
	}
	
	// Paramètres des portes
	@Override
	public int getGateLength(int gateId)
	{
		// Unboxing the map result throws NullPointerException for an unknown id. The same holds
		// for every id lookup below.
		int gateIndex = gateIndexMap.get(gateId);
		return length[gateIndex];
	}

	@Override
	public int getCompressedGateLength(int gateId, int compressionFactor)
	{
		int gateIndex = signalGateIndexMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
		return compressedLength[gateIndex];
	}

	@Override
	public boolean isGateSynchronized(int gateId)
	{
		int gateIndex = gateIndexMap.get(gateId);
		// Any non-zero synchro value counts as synchronized.
		return synchro[gateIndex] != 0;
	}
	
	// Paramètres des trames
	@Override
	public int getPeakGateAddress(int gateId)
	{
		int peakGateIndex = peakGateIndexMap.get(gateId);
		return peakGateAddress[peakGateIndex];
	}

	@Override
	public int getPeakGateSize(int gateId)
	{
		int peakGateIndex = peakGateIndexMap.get(gateId);
		return peakGateSize[peakGateIndex];
	}

	@Override
	public int getPeakGateDataAddress(int gateId)
	{
		int peakGateIndex = peakGateIndexMap.get(gateId);
		return peakGateDataAddress[peakGateIndex];
	}

	@Override
	public int getPeakGateDataSize(int gateId)
	{
		int peakGateIndex = peakGateIndexMap.get(gateId);
		return peakGateDataSize[peakGateIndex];
	}

	@Override
	public int getSignalGateAddress(int gateId, int compressionFactor)
	{
		int signalGateIndex = signalGateIndexMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
		return signalGateAddress[signalGateIndex];
	}

	@Override
	public int getSignalGateSize(int gateId, int compressionFactor)
	{
		int signalGateIndex = signalGateIndexMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
		return signalGateSize[signalGateIndex];
	}

	@Override
	public int getSignalGateDataAddress(int gateId, int compressionFactor)
	{
		int signalGateIndex = signalGateIndexMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
		return signalGateDataAddress[signalGateIndex];
	}

	@Override
	public int getSignalGateDataSize(int gateId, int compressionFactor) 
	{
		int signalGateIndex = signalGateIndexMap.get(new MapKey2<Integer, Integer>(gateId, compressionFactor));
		return signalGateDataSize[signalGateIndex];
	}
	
	// Saturation
	@Override
	public boolean hasChannelSaturationData()
	{
		// Returned regardless of the saturationEnabled flag used at parsing; when it was false,
		// the saturation addresses and sizes are 0.
		return true;
	}
	
	@Override
	public int getChannelSaturationDataAddress()
	{
		return channelSaturationDataAddress;
	}
	
	@Override
	public int getChannelSaturationDataSize()
	{
		return channelSaturationDataSize;
	}
	
	@Override
	public boolean hasSampleSaturationData()
	{
		return true;
	}
	
	@Override
	public int getSampleSaturationDataAddress()
	{
		return sampleSaturationDataAddress;
	}
	
	@Override
	public int getSampleSaturationDataSize()
	{
		return sampleSaturationDataSize;
	}

	// Statistics
	@Override
	public boolean hasShotStatistics()
	{
		return false;
	}

	@Override
	public int getShotStatisticsDataAddress()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getShotStatisticsDataSize()
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	 public int getChannelCount(int gateId)
	 {
		 // Fixed at 64 for every gate, matching the two 32-bit channel masks.
		 return 64;
	 }
	
	// Récupération des données
	@Override
	public float extractGainAna(ByteBuffer gainData)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public float extractGainNum1(ByteBuffer gainData)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractGainNum2(ByteBuffer gainData)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int extractSignalGateStart(int gateId, int compressionFactor, ByteBuffer signalData)
	{
		return signalData.getShort(0) & 0xFFFF;
	}
	
	@Override
	public float extractSignalValue(int gateId, int compressionFactor, ByteBuffer signalData, int sampleIndex)
	{
		// Samples are signed 16-bit values after the three leading shorts; sampleIndex 0 reads
		// byte 6.
		return (float)signalData.getShort((3 + sampleIndex) * Short.BYTES);
	}
	
	@Override
	public int extractPeakGateStart(int gateId, ByteBuffer peakData)
	{
		return peakData.getShort(0) & 0xFFFF;
	}	
	
	@Override
	public float extractPeakValue(int gateId, ByteBuffer peakData)
	{
		return (float)peakData.getShort(3 * Short.BYTES);
	}
	
	@Override
	public int extractPeakSampleIndex(int gateId, ByteBuffer peakData)
	{
		// Read unsigned, so the marker values 0xFFFF and 0xFFFE compare correctly instead of
		// becoming -1 and -2.
		return peakData.getShort(2 * Short.BYTES) & 0xFFFF;
	}
	
	@Override
	public boolean extractPeakValidity(int gateId, ByteBuffer peakData)
	{
		int maxSampleIndex = extractPeakSampleIndex(gateId, peakData);
		// Valid only when the index is neither the not-detected marker nor the synchro-loss marker
		// tested by the next two methods.
		return maxSampleIndex != 0xFFFF && maxSampleIndex != 0xFFFE;
	}
	
	@Override
	public boolean extractPeakNotDetected(int gateId, ByteBuffer peakData)
	{
		return extractPeakSampleIndex(gateId, peakData) == 0xFFFF;
	}
	
	@Override
	public boolean extractPeakSynchroLoss(int gateId, ByteBuffer peakData)
	{
		return extractPeakSampleIndex(gateId, peakData) == 0xFFFE;
	}
	
	@Override
	 public boolean extractChannelSaturation(int dataId,  ByteBuffer channelSaturationdataBuffer, int channelIndex)
	 {
		 // Channels 0 to 31 sit in the first int and 32 to 63 in the second. Channel 40 reads the
		 // second int and tests bit 40 % 32 = 8.
		 int saturation = channelSaturationdataBuffer.getInt(channelIndex > 31 ? Integer.BYTES : 0);
		 int flag = 1 << (channelIndex % 32);
		 return (saturation & flag) == flag; 
	 }
	
	@Override
	 public boolean extractSampleSaturation(int dataId, ByteBuffer sampleSaturationDataBuffer, int sampleIndex)
	 {
		 // Un mot de 16 bits par groupe de 16 échantillons
		 short saturation = sampleSaturationDataBuffer.getShort((sampleIndex / 16) * Short.BYTES);
		 int flag = 1 << (sampleIndex % 16);
		 return (saturation & flag) == flag;
	 }

	@Override
	public float extractShotDuration(ByteBuffer shotStatisticsBuffer)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) 
	{
		throw new UnsupportedOperationException();
	}
}
