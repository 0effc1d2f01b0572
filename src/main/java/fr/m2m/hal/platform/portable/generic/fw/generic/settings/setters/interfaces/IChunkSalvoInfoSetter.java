/*
 * Setters for salvo boundaries: the last timeslot index of each salvo, which is stored plus one,
 * and the count of active salvos.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Salvo (burst) boundaries.
 */
public interface IChunkSalvoInfoSetter {

    /** <code>indice_time_slot_max_rafale_{id}</code> = <code>indicetimeslotmaxrale + 1</code>. */
    void set_staticParam_indice_time_slot_max_rafale(int id, int indicetimeslotmaxrale);

    void set_staticParam_rafales_actives_qty(int salvoCount);
}
