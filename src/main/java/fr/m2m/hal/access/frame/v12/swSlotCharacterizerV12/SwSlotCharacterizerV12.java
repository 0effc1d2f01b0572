/*
 * Parses a software slot laid out as a 4-byte magic word, a 4-byte frame generation duration, a
 * 2-byte salvo count, that many salvos back to back, and a 2-byte footer magic word. It records
 * where each piece lies. Reads here use absolute indexes. Each salvo is parsed by
 * SalvoCharacterizerV12 on a view starting at its offset. The resulting object only serves stored
 * offsets and sizes; the duration value itself is read later from a separate header buffer.
 */
package fr.m2m.hal.access.frame.v12.swSlotCharacterizerV12;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.access.frame.swSlot.ASwSlotCharacterizer;
import fr.m2m.hal.access.frame.swSlot.ISalvoCharacteristics;
import fr.m2m.hal.access.frame.swSlot.ISwSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;

public class SwSlotCharacterizerV12 extends ASwSlotCharacterizer implements ISwSlotCharacteristics {
	public static ISwSlotCharacteristics characterizeSwSlot(ByteBuffer swSlot) {
		SwSlotCharacterizerV12 characterizer = new SwSlotCharacterizerV12();
		final int begin = swSlot.position();
		int swHeaderAddress = begin;
		characterizer.swHeaderAddress = swHeaderAddress;
		// Any other leading word rejects the buffer with an IllegalStateException before any salvo
		// is parsed.
		int magicWordHeader = swSlot.getInt(swHeaderAddress);
		if (magicWordHeader != 0x91ABBA19)
			throw new IllegalStateException();
		swHeaderAddress += Integer.BYTES;
		
		characterizer.frameGenerationDurationAddress = swHeaderAddress;
		characterizer.frameGenerationDurationSize = Integer.BYTES;
		swHeaderAddress += Integer.BYTES;
		
		final int salvoCount = swSlot.getShort(swHeaderAddress);
		swHeaderAddress += Short.BYTES;
		// Header size is the fixed 4 + 4 + 2 = 10 bytes walked so far.
		characterizer.swHeaderSize = swHeaderAddress - characterizer.swHeaderAddress;
		characterizer.salvoCharacteristicsMap = new HashMap<Integer, ISalvoCharacteristics>(salvoCount);
		characterizer.salvoAddressMap = new HashMap<ISalvoCharacteristics, Integer>(salvoCount);
		// Salvos are contiguous: the size each parsed salvo reports moves the cursor to the next
		// one.
		for (int i : MathUtil.count(salvoCount)) {
			ISalvoCharacteristics salvoInfo = SalvoCharacterizerV12.characterizeSalvo(subBufferView(swSlot, swHeaderAddress));
			// Salvo offsets are stored relative to the slot start, unlike swHeaderAddress, which
			// keeps the absolute buffer position.
			characterizer.salvoAddressMap.put(salvoInfo, swHeaderAddress - begin);
			// A repeated salvo id replaces the earlier entry in this map, while the earlier salvo
			// stays in the address map.
			characterizer.salvoCharacteristicsMap.put(salvoInfo.getSalvoId(), salvoInfo);
			swHeaderAddress += salvoInfo.getSalvoSize();
		}
		
		int magigWordFooter = swSlot.getShort(swHeaderAddress);
		// getShort sign-extends, so the mask keeps only the 16 footer bits for the comparison.
		if ((magigWordFooter & 0xffff) != 0x7FF7) {
			throw new IllegalStateException();
		}
		
		return characterizer;
	}
	
	private HashMap<Integer, ISalvoCharacteristics> salvoCharacteristicsMap;
	private HashMap<ISalvoCharacteristics, Integer> salvoAddressMap;
	private int swHeaderAddress;
	private int swHeaderSize;
	private int frameGenerationDurationAddress;
	private int frameGenerationDurationSize;
	
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public int getSwHeaderAddress() {
		return swHeaderAddress;
	}
	
	@Override
	public int getSwHeaderSize() {
		return swHeaderSize;
	}
	
	@Override
	public int getSalvoAddress(int salvoId) {
		// An unknown id gives a null lookup, and unboxing that null Integer throws
		// NullPointerException.
		return salvoAddressMap.get(salvoCharacteristicsMap.get(salvoId));
	}

	@Override
	public int getSalvoSize(int salvoId) {
		return salvoCharacteristicsMap.get(salvoId).getSalvoSize();
	}
	
	@Override
	public Set<Integer> getSalvoIds() {
		return salvoCharacteristicsMap.keySet();
	}
	
	@Override
	public ISalvoCharacteristics getSalvoCharacteristics(int salvoId) {
		return salvoCharacteristicsMap.get(salvoId);
	}
	
	@Override
	public float extractFrameGenerationDuration(ByteBuffer swHeaderBuffer) {
		// The first int of the given buffer is divided by one million, so 2,500,000 yields 2.5.
		return (float) swHeaderBuffer.getInt(0) / 1_000_000;
	}
	
	@Override
	public boolean hasFrameStatistics() {
		return true;
	}
	
	@Override
	public int getFrameStatisticsDataAddress() {
		return frameGenerationDurationAddress;
	}
	
	@Override
	public int getFrameStatisticsDataSize() {
		return frameGenerationDurationSize;
	}
}
