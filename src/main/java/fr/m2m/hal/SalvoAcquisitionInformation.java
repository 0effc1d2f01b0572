/*
 * Holds one salvo's shot count, PRF limit, processing durations in µs, digit frequency and gates,
 * all fixed at construction; getGate looks a gate up by id in the stored array.
 */
package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.base.IGate;

import java.util.Arrays;

public class SalvoAcquisitionInformation implements ISalvoAcquisitionInformation {

    private final int shotCount;
    private final double prfShotUTMax;
    private final double processTriggerDuration;
    private final double processTriggerDurationFromPRF;
    private final double digitFrequency;
    private final IGate[] gates;

    /**
     *
     * @param shotCount
     * @param prfShotUTMax in Hz
     * @param processTriggerDuration in µs
     * @param processTriggerDurationFromPRF in µs
     * @param digitFrequency in Hz
     * @param gates
     */
    public SalvoAcquisitionInformation(
            final int shotCount,
            final double prfShotUTMax,
            final double processTriggerDuration,
            final double processTriggerDurationFromPRF,
            final double digitFrequency,
            final IGate[] gates) {
        super();

        this.shotCount                      = shotCount;
        this.prfShotUTMax                   = prfShotUTMax;
        this.processTriggerDuration         = processTriggerDuration;
        this.processTriggerDurationFromPRF  = processTriggerDurationFromPRF;
        this.digitFrequency                 = digitFrequency;
        // The array is stored as given, not copied, so later changes the caller makes to it show
        // through getGate.
        this.gates                          = gates;
    } // SalvoAcquisitionInformation

    @Override
    public int getShotCount() { return this.shotCount; } // getShotCount

    @Override
    public double getPRFShotUTMax() { return this.prfShotUTMax; } // getPRFShotUTMax

    /**
     * µs
     * @return
     */
    @Override
    public double getProcessTriggerDuration() { return this.processTriggerDuration; } // getProcessTriggerDuration

    /**
     * In µs, like getProcessTriggerDuration; AcquisitionInformation sums these across salvoes to
     * derive its encoder speed.
     */
    public double getProcessTriggerDurationFromPRF() { return this.processTriggerDurationFromPRF; } // getProcessTriggerDurationFromPRF

    /**
     * Digit frequency in Hz
     * @return
     */
    @Override
    public double getDigitFrequency() { return this.digitFrequency; }

    @Override
    public IGate getGate(final int gateId) {
        // Linear search by id that returns null when no gate matches; if several gates share an
        // id, findAny does not fix which is returned. A null array or a null element throws
        // NullPointerException.
        return Arrays.stream(this.gates).filter(gate -> gate.getId() == gateId).findAny().orElse(null);
    }
} // SalvoAcquisitionInformation
