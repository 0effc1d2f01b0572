/*
 * Writes salvo information into static fields at index 0: the count of active salvos and, per
 * salvo, its highest timeslot index.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSalvoInfoSetter;

public class ChunkSalvoInfoSetter implements IChunkSalvoInfoSetter {
    private final IBufferMapper bufferMapper;

    public ChunkSalvoInfoSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_staticParam_indice_time_slot_max_rafale(int id, int indicetimeslotmaxrale) {
        // The index is stored plus one, so 4 gives 5. The id is appended as is, with no +1, unlike
        // the gate and channel setters.
        this.bufferMapper.setUnsignedValue("indice_time_slot_max_rafale_" + (id), 0, indicetimeslotmaxrale + 1);
    }

    @Override
    public void set_staticParam_rafales_actives_qty(int salvoCount) {
        this.bufferMapper.setUnsignedValue("rafales_actives_qty", 0, salvoCount);
    }
}
