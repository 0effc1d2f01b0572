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
 * timeslot with no emitting channel is kept.
 */
public class SalvoTFMEmissionDecimator extends ASalvoTFMOverwritter {

    /**
     * Kept timeslots, in source order, filled once by the constructor.
     */
    private final List<ITimeslotTFM> timeslots = new ArrayList<>();

    /**
     * @param source           the salvo to decimate.
     * @param decimationFactor the emission decimation factor.
     */
    public SalvoTFMEmissionDecimator(ISalvoTFM source, int decimationFactor) {
        super(source);
        for (int timeslotIdx = 0; timeslotIdx < source.getTimeslotCount(); timeslotIdx++) {
            final ITimeslotTFM timeslot = source.getTimeslot(timeslotIdx);
            final Set<Integer> emission = timeslot.getEmissionActiveChannels();
            // A timeslot is kept when its lowest emitting channel divides by the factor; factor 4
            // keeps channels 0, 4, 8 and so on. Factor 1 keeps all of them. Factor 0 throws
            // ArithmeticException.
            if (emission.isEmpty() || Collections.min(emission) % decimationFactor == 0) {
                timeslots.add(timeslot);
            }
        }
    }

    @Override
    public int getTimeslotCount() {
        return timeslots.size();
    }

    @Override
    public ITimeslotTFM getTimeslot(int timeslotIdx) {
        // Indices run over the kept timeslots only, from 0 to getTimeslotCount() - 1, not over the
        // source's indices.
        return timeslots.get(timeslotIdx);
    }
}
