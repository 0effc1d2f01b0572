package fr.m2m.hal.fw.tfm.settings.decimation;

import fr.m2m.hal.settings.data.implementations.overwritter.base.ASalvoTFMOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * TFM salvo whose emissions are decimated, for the boost mode: only the timeslots whose emitting channel is a
 * multiple of the decimation factor are kept (1 emission out of 4 for a factor 4), which divides the acquisition
 * time by the factor; the TFM sum then has 1/factor of its terms, which the firmware tools compensate by a digital
 * gain (+12 dB for 4) since {@link #isBoostEnabled()} stays true.
 * <p>
 * The selection depends on the channel numbers only, so decimating an already decimated salvo keeps the same
 * timeslots: the settings generator decimates the data it configures, and decimates again the current settings
 * when it computes their acquisition information.
 * <p>
 * A timeslot that emits on several channels is kept if its first (lowest) emitting channel is selected; a
 * timeslot with no emitting channel is kept. Beam balancing gains (one per timeslot) follow the kept timeslots.
 */
public class SalvoTFMEmissionDecimator extends ASalvoTFMOverwritter {

    private final int decimationFactor;

    private final List<ITimeslotTFM> timeslots;

    private final double[] beamBalancingGains;

    /**
     * @param source           the salvo to decimate.
     * @param decimationFactor the emission decimation factor (at least 1).
     */
    public SalvoTFMEmissionDecimator(ISalvoTFM source, int decimationFactor) {
        super(source);
        if (decimationFactor < 1) {
            throw new IllegalArgumentException("Invalid emission decimation factor " + decimationFactor);
        }
        this.decimationFactor = decimationFactor;

        final int sourceCount = source.getTimeslotCount();
        final double[] sourceGains = source.getBeamBalancingGains();
        final List<ITimeslotTFM> kept = new ArrayList<>(sourceCount / decimationFactor + 1);
        final List<Double> keptGains = new ArrayList<>();
        for (int timeslotIdx = 0; timeslotIdx < sourceCount; timeslotIdx++) {
            final ITimeslotTFM timeslot = source.getTimeslot(timeslotIdx);
            if (isKept(timeslot)) {
                kept.add(timeslot);
                if (sourceGains != null && timeslotIdx < sourceGains.length) {
                    keptGains.add(sourceGains[timeslotIdx]);
                }
            }
        }
        this.timeslots = Collections.unmodifiableList(kept);
        if (sourceGains == null) {
            this.beamBalancingGains = null;
        } else {
            this.beamBalancingGains = new double[keptGains.size()];
            for (int i = 0; i < this.beamBalancingGains.length; i++) {
                this.beamBalancingGains[i] = keptGains.get(i);
            }
        }
    }

    private boolean isKept(ITimeslotTFM timeslot) {
        final Set<Integer> emission = timeslot.getEmissionActiveChannels();
        if (emission == null || emission.isEmpty()) {
            return true;
        }
        int first = Integer.MAX_VALUE;
        for (int channel : emission) {
            first = Math.min(first, channel);
        }
        return first % decimationFactor == 0;
    }

    /** @return the emission decimation factor. */
    public int getDecimationFactor() {
        return decimationFactor;
    }

    @Override
    public int getTimeslotCount() {
        return timeslots.size();
    }

    @Override
    public ITimeslotTFM getTimeslot(int timeslotIdx) {
        return timeslots.get(timeslotIdx);
    }

    @Override
    public double[] getBeamBalancingGains() {
        return beamBalancingGains;
    }
}
