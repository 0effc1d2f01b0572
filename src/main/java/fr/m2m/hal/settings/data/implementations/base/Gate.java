package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.EPeakDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.EThresholdType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Gate settings: start and length per timeslot, signal acquisition per decimation factor, peak detection.
 */
public class Gate implements IGate {

    public int id;

    /** Id of the gate this one is synchronized on. */
    public int synchroId;

    public boolean isReferentGateForSynchro;

    public boolean isSynchronized;

    /** Peak threshold type (needed when the peak is enabled). */
    public EThresholdType thresholdType = EThresholdType.ABSOLUTE;

    /** Peak detection mode (needed when the peak is enabled). */
    public EPeakDetectionMode peakDetectionMode = EPeakDetectionMode.PEAK_MAX;

    /** Peak threshold (% of the reference amplitude). */
    public double threshold;

    /** Gate start (us) per timeslot. */
    public final double[] delayTable;

    /** Gate length (us) per timeslot. */
    public final double[] depthTable;

    /** Decimation factors the signal may be acquired with. */
    public final Collection<Integer> decimationFactors = new TreeSet<>();

    /**
     * Kept apart from decimationFactors, because disabling a factor removes it only here. The
     * factor stays listed in getDecimationFactors().
     */
    private final Set<Integer> signalEnabledDecimations = new HashSet<>();

    /**
     * False until setPeakEnabled(true) is called.
     */
    private boolean peakEnabled;

    /**
     * @param timeslotCount count of timeslots of the salvo.
     */
    public Gate(int timeslotCount) {
        // One slot per timeslot, all starting at 0. A negative count throws
        // NegativeArraySizeException.
        this.delayTable = new double[timeslotCount];
        this.depthTable = new double[timeslotCount];
    }

    /**
     * Enable or disable the signal acquisition with a decimation factor (the factor is added to
     * {@link #decimationFactors} when enabled).
     *
     * @param decimationFactor decimation factor.
     * @param enabled          true to acquire the signal.
     */
    public void setSignalEnabled(int decimationFactor, boolean enabled) {
        // Enabling twice has no extra effect, since both collections are sets.
        if (enabled) {
            decimationFactors.add(decimationFactor);
            signalEnabledDecimations.add(decimationFactor);
        } else {
            signalEnabledDecimations.remove(decimationFactor);
        }
    }

    public void setPeakEnabled(boolean enabled) {
        this.peakEnabled = enabled;
    }

    /** Set the same start and length for every timeslot. */
    public void setStartAndLength(double start, double length) {
        // Overwrites every timeslot, including values set one by one earlier.
        Arrays.fill(delayTable, start);
        Arrays.fill(depthTable, length);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getSynchroId() {
        return synchroId;
    }

    @Override
    public boolean isReferentGateForSynchro() {
        return isReferentGateForSynchro;
    }

    @Override
    public boolean isSynchronized() {
        return isSynchronized;
    }

    @Override
    public boolean isPeakEnabled() {
        return peakEnabled;
    }

    @Override
    public boolean isSignalEnabled(int decimationFactor) {
        return signalEnabledDecimations.contains(decimationFactor);
    }

    @Override
    public Collection<Integer> getDecimationFactors() {
        // Returns the live TreeSet, in increasing order. Caller changes alter this gate.
        return decimationFactors;
    }

    @Override
    public double getMaxLength() {
        // Starts from 0, so an empty table or only negative lengths give 0. For example, lengths
        // {2.5, 4.0, 1.0} give 4.0.
        double max = 0.;
        for (double length : depthTable) {
            max = Math.max(max, length);
        }
        return max;
    }

    @Override
    public double getLength(int timeslotIdx) {
        // An index outside 0..timeslotCount-1 throws ArrayIndexOutOfBoundsException, and so does
        // getStart.
        return depthTable[timeslotIdx];
    }

    @Override
    public double getStart(int timeslotIdx) {
        return delayTable[timeslotIdx];
    }

    @Override
    public double getThreshold() {
        return threshold;
    }

    @Override
    public EThresholdType getThresholdType() {
        return thresholdType;
    }

    @Override
    public EPeakDetectionMode getPeakDetectionMode() {
        return peakDetectionMode;
    }
}
