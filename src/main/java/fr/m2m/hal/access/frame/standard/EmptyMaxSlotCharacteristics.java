/*
 * Stands in for a max-slot description that holds nothing. get() returns one shared instance built
 * when the class loads; isEmpty is true and getGateIds is an immutable empty set. The count,
 * address, size and extraction methods throw UnsupportedOperationException, so a caller that loops
 * over gate ids never reaches them.
 */
package fr.m2m.hal.access.frame.standard;

import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

public class EmptyMaxSlotCharacteristics implements IMaxSlotCharacteristics {
	
	private static final EmptyMaxSlotCharacteristics instance = new EmptyMaxSlotCharacteristics();
	
	public static IMaxSlotCharacteristics get() {
		return instance;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public Set<Integer> getGateIds(int salvoIndex) {
		return Collections.emptySet();
	}

	@Override
	public int getMaxCount(int salvoIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMaxAddress(int salvoIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMaxSize(int salvoIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMaxDataAddress(int salvoIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMaxDataSize(int salvoIndex, int gateId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float extractMaxValue(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractMaxSampleIndex(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractMaxValidity(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractMaxNotDetected(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean extractMaxSynchroLoss(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {
		throw new UnsupportedOperationException();
	}
}
