/*
 * Translates acquisition-trigger settings into named fields of the IBufferMapper given at
 * construction, each written at index 0. The trigger source enum becomes a code from 0 to 7. The
 * two software timer periods are stored minus one. The coder step count and the inhibit flag are
 * stored as given. Each method is a single independent write, so calls can come in any order.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

/**
 * Implementation of {@link IChunkTriggerSetter}.
 *
 */
public class ChunkAcquisitionTriggerSetter implements IChunkTriggerSetter {

    private final IBufferMapper bufferMapper;

    public ChunkAcquisitionTriggerSetter(IBufferMapper bufferMapper) {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_staticParam_sq_acq_mode(Sq_acq_mode mode) {
        // Each listed constant gets its own code from 0 to 7; any other constant of Sq_acq_mode
        // reaches the default branch and throws, so nothing is written for it.
        int value = 0;
        switch (mode) {
            case AUCUN:
                value = 0;
                break;
            case CODEUR1:
                value = 0x1;
                break;
            case CODEUR2:
                value = 0x2;
                break;
            case CODEUR3:
                value = 0x3;
                break;
            case TIMER_SOFT:
                value = 0x4;
                break;
            case TRIGGER_IN:
                value = 0x5;
                break;
            case SYNCHRO_IN:
                value = 0x6;
                break;
            case RS232:
                value = 0x7;
                break;
            default:
                throw new HALUnsupportedOperationException();
        }
        bufferMapper.setUnsignedValue("sq_acq_mode", 0, value);
    }

    /**
     * The field holds the period minus one: a freqtimer of 1000 is stored as 999, and the same
     * rule applies to the display timer below.
     */
    @Override
    public void set_staticParam_c_timer_soft(int freqtimer) {
        // microseconds
        bufferMapper.setUnsignedValue("c_timer_soft", 0, freqtimer - 1);
    }

    @Override
    public void set_staticParam_c_timer_soft_visualization(int freqtimer) {
        // microseconds
        bufferMapper.setUnsignedValue("c_timer_soft_display", 0, freqtimer - 1);
    }

    @Override
    public void set_staticParam_c_cnt_top_coder(int nbpascodeur) {
        bufferMapper.setUnsignedValue("c_cnt_top_coder", 0, nbpascodeur);
    }

    @Override
    public void set_staticParam_codeur_inhib_actif(boolean enabled) {
        bufferMapper.setBoolean("codeur_inhib_actif", 0, enabled);
    }

}
