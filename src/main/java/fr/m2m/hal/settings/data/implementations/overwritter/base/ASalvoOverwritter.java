/*
 * Extends the base salvo wrapper to the standard ISalvo, forwarding gates, signal type, C-scan
 * gate ids and typed timeslots to the source held by the base class.
 */
package fr.m2m.hal.settings.data.implementations.overwritter.base;

import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;

import java.util.Collection;
import java.util.List;

/**
 * Delegating wrapper of a standard salvo: subclasses override the getters they change.
 */
public abstract class ASalvoOverwritter extends ASalvoBaseOverwritter<ISalvo> implements ISalvo {

    /**
     * @param source the wrapped salvo.
     */
    protected ASalvoOverwritter(ISalvo source) {
        super(source);
    }

    /**
     * Narrows the inherited getTimeslot return type to ITimeslot by calling the source's own typed
     * method, so callers get standard timeslots without casting.
     */
    @Override
    public ITimeslot getTimeslot(int timeslotIdx) {
        return getSource().getTimeslot(timeslotIdx);
    }

    @Override
    public List<IGate> getGates() {
        return getSource().getGates();
    }

    @Override
    public ESignalType getSignalType() {
        return getSource().getSignalType();
    }

    @Override
    public Collection<Integer> getGateIdUsedForCScan() {
        return getSource().getGateIdUsedForCScan();
    }
}
