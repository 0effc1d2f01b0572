/*
 * Carries a replacement gate list for one standard salvo, taking its own copy of the gates at
 * construction.
 */
package fr.m2m.hal.settings.data.implementations.partial;

import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;

import java.util.ArrayList;
import java.util.List;

/**
 * New gates of a standard salvo.
 */
public class PartialSettingsGates implements IPartialSettingsGates {

    public int salvoIdx;

    public final List<IGate> gates = new ArrayList<>();

    public PartialSettingsGates(int salvoIdx, List<? extends IGate> gates) {
        this.salvoIdx = salvoIdx;
        // Copies the elements into this object's own list, so later changes to the caller's list
        // do not reach it. A null list makes addAll throw NullPointerException.
        this.gates.addAll(gates);
    }

    @Override
    public int getSalvoIdx() {
        return salvoIdx;
    }

    @Override
    public List<IGate> getGates() {
        return gates;
    }
}
