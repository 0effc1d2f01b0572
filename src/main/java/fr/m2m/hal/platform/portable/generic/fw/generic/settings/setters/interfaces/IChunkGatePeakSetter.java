package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Peak (measurement) gates <code>hg_gateN_*</code>; gate index 0-based; depths in samples.
 */
public interface IChunkGatePeakSetter {

    /**
     * Threshold type of a peak gate: bits 6-7 of <code>hg_gateN_mode</code>.
     * The firmware documentation is not available; the codes follow the declaration order.
     */
    enum TypeSeuil {
        /**
         * The constructor argument, not the ordinal, is the code written.
         */
        ABSOLUE(0),
        NEGATIF(1),
        POSITIF(2);

        /**
         * Two bits wide, so a code must stay at or below 3.
         */
        private final int codage;

        TypeSeuil(int codage) {
            this.codage = codage;
        }

        /** @return the firmware code (2 bits). */
        public int getcodage() {
            return codage;
        }
    }

    /**
     * Detection mode of a peak gate: bits 1-5 of <code>hg_gateN_mode</code>.
     * The firmware documentation is not available; the codes follow the declaration order.
     */
    enum TypeDetection {
        /**
         * Example mode word: an active FIRSTECHO gate with a POSITIF threshold, unfiltered and
         * unsynchronised, gives 1 + (2 << 1) + (2 << 6) = 133.
         */
        ECHOMAX(0),
        ECHOMAXTHRESHOLDCROSSING(1),
        FIRSTECHO(2),
        FIRSTECHOTHRESHOLDCROSSING(3),
        LASTECHO(4);

        /**
         * Five bits wide, so a code must stay at or below 31.
         */
        private final int codage;

        TypeDetection(int codage) {
            this.codage = codage;
        }

        /** @return the firmware code (5 bits). */
        public int getcodage() {
            return codage;
        }
    }

    /**
     * Software identifier of peak gate numportemesure in timeslot numtimeslot.
     */
    void set_dynamicParam_hg_gate_id(int numtimeslot, int numportemesure, int idsoft);

    /**
     * Writes <code>hg_gateN_mode</code>: bit 0 active, bits 1-5 detection, bits 6-7 threshold,
     * bit 8 filtering, bit 9 synchronised; 0 when the gate is inactive.
     */
    void set_dynamicParam_hg_gate_mode(int numtimeslot, int numportemesure, boolean synchroactive, boolean filtrageactif, TypeSeuil typeseuil,
            TypeDetection typedetection, boolean porteactive);

    /** Index of the gate this gate is synchronised on. */
    void set_dynamicParam_hg_gate_sync_src(int numtimeslot, int numportemesure, int numportesrc);

    /**
     * First sample of the gate.
     */
    void set_dynamicParam_hg_gate_start_depth(int numtimeslot, int numportemesure, int numechstart);

    /**
     * Gate width, in samples.
     */
    void set_dynamicParam_hg_gate_width(int numtimeslot, int numportemesure, int profacq);

    /**
     * Low and high thresholds are set separately; the threshold type in the mode word says how
     * they apply.
     */
    void set_dynamicParam_hg_gate_threshold_low(int numtimeslot, int numportemesure, int threshold);

    void set_dynamicParam_hg_gate_threshold_high(int numtimeslot, int numportemesure, int threshold);

    /**
     * Filtering duration in samples, for gates whose mode has filtering set.
     */
    void set_dynamicParam_hg_gate_dt_filtrage(int numtimeslot, int numportemesure, int numechdt);
}
