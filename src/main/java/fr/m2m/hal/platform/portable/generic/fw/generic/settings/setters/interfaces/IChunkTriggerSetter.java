package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Acquisition trigger: source, software timers and coder step.
 */
public interface IChunkTriggerSetter {

    /**
     * Trigger source of an acquisition (<code>sq_acq_mode</code>), coded 0 to 7 in this order
     * (see <code>ChunkAcquisitionTriggerSetter</code>).
     */
    enum Sq_acq_mode {
        /**
         * The ordinal is the code written, so reordering or inserting values changes the firmware
         * setting.
         */
        AUCUN,
        CODEUR1,
        CODEUR2,
        CODEUR3,
        TIMER_SOFT,
        TRIGGER_IN,
        SYNCHRO_IN,
        RS232
    }

    /**
     * Static: one trigger source for the whole sequence. For the software timer, 50 Hz gives
     * 1000/50 = 20, written as 19.
     */
    void set_staticParam_sq_acq_mode(Sq_acq_mode mode);

    /** Software timer period, firmware units (written minus one); the generators pass 1000/frequency. */
    void set_staticParam_c_timer_soft(int freqtimer);

    /** Software timer period used in visualization, as {@link #set_staticParam_c_timer_soft(int)}. */
    void set_staticParam_c_timer_soft_visualization(int freqtimer);

    /** Count of coder steps between two acquisitions. */
    void set_staticParam_c_cnt_top_coder(int nbpascodeur);

    /**
     * Enables or disables coder inhibition.
     */
    void set_staticParam_codeur_inhib_actif(boolean enabled);
}
