/*
 * Standard salvo settings that add four things to the common ASalvoBase part: a fixed-size
 * timeslot array, an ordered gate list, a signal type defaulting to RF, and optional C-scan gate
 * ids. The constructor fixes the timeslot count, and callers then store each timeslot. The getters
 * return the live array entries and list, not copies.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Standard (gates / peaks) salvo.
 */
public class Salvo extends ASalvoBase implements ISalvo {

    /** Timeslots, to be filled. */
    public final ITimeslot[] timeslots;

    public final List<IGate> gates = new ArrayList<>();

    public ESignalType signalType = ESignalType.RF;

    /** Ids of the gates used for C-scan, or null. */
    public Collection<Integer> gateIdUsedForCScan;

    /**
     * @param timeslotCount count of timeslots.
     */
    public Salvo(int timeslotCount) {
        // The array length is what getTimeslotCount reports, and every entry is null until
        // assigned; a negative count throws NegativeArraySizeException.
        this.timeslots = new ITimeslot[timeslotCount];
    }

    @Override
    public int getTimeslotCount() {
        return timeslots.length;
    }

    @Override
    public ITimeslot getTimeslot(int timeslotIdx) {
        // An index outside 0..count-1 throws ArrayIndexOutOfBoundsException, and a slot never
        // assigned returns null.
        return timeslots[timeslotIdx];
    }

    @Override
    public List<IGate> getGates() {
        return gates;
    }

    @Override
    public ESignalType getSignalType() {
        return signalType;
    }

    @Override
    public Collection<Integer> getGateIdUsedForCScan() {
        return gateIdUsedForCScan;
    }
}
