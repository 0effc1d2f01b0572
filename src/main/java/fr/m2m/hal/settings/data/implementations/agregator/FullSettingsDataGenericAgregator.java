/*
 * Builds, once at construction, one view per source salvo, and gives each view a mutable
 * SalvoOverrides record shared with this aggregator. setPartialSettings writes into the record
 * picked by the partial's salvo index, and the views read that record on every getter call. Merges
 * made after getSalvoes has been called therefore show through the list already handed out.
 * Trigger and coder are held at whole-settings level and are read by getTrigger and getCoder.
 * Overrides only build up: nothing in this class clears a record or the trigger flag.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.settings.data.implementations.overwritter.base.AFullSettingsDataGenericOverwritter;
import fr.m2m.hal.settings.data.implementations.overwritter.base.ASalvoOverwritter;
import fr.m2m.hal.settings.data.implementations.overwritter.base.ASalvoTFMOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Full settings of the standard and TFM firmware merged with the partial settings received since.
 * <p>
 * Each salvo is seen through a view of the same kind ({@code ISalvo} or {@code ISalvoTFM}) whose getters return
 * the value of the last partial settings of that kind given for this salvo, else the value of the full settings:
 * <ul>
 * <li>{@link IPartialSettingsPRF}: PRF;</li>
 * <li>{@link IPartialSettingsTransducerEmission}: transducer emission;</li>
 * <li>{@link IPartialSettingsUT}: transducer emission and reception, FIR, PRF;</li>
 * <li>{@link IPartialSettingsGain}: analog and numeric gains, beam balancing gains;</li>
 * <li>{@link IPartialSettingsGates}: gates (standard salvo);</li>
 * <li>{@link IPartialSettingsDataStreamEnabled}: FMC enabled (TFM salvo);</li>
 * <li>{@link IPartialSettingsSampling}: sampling delay and its offset;</li>
 * <li>{@link IPartialSettingsAcquisitionTrigger}: trigger and coder (whole settings).</li>
 * </ul>
 * A partial settings for a salvo index out of range is ignored here (the generator reports it).
 */
public class FullSettingsDataGenericAgregator extends AFullSettingsDataGenericOverwritter {

    /**
     * Unmodifiable list of views, in the same order and of the same size as the source's salvo
     * list, so a partial's salvo index addresses both lists alike.
     */
    private final List<ISalvoBase> salvoes;

    /**
     * One record per source salvo, in the same order, so indices stay aligned even for salvos that
     * are exposed unwrapped.
     */
    private final List<SalvoOverrides> salvoOverrides;

    private ITrigger trigger;

    private ICoder coder;

    /**
     * Lets a null trigger or coder given by a partial replace the inherited value, which a null
     * test could not do.
     */
    private boolean triggerOverridden;

    /**
     * @param source the full settings.
     */
    public FullSettingsDataGenericAgregator(IFullSettingsDataGeneric source) {
        super(source);
        List<ISalvoBase> views = new ArrayList<>();
        List<SalvoOverrides> overrides = new ArrayList<>();
        // A null salvo list leaves both lists empty, and overrides then rejects every salvo index.
        if (source.getSalvoes() != null) {
            for (ISalvoBase salvo : source.getSalvoes()) {
                // A record is created for each salvo before the kind test, which keeps index
                // alignment with the views.
                SalvoOverrides salvoOverride = new SalvoOverrides();
                overrides.add(salvoOverride);
                // ISalvoTFM is tested first, so an object implementing both interfaces gets the
                // TFM view.
                if (salvo instanceof ISalvoTFM) {
                    views.add(new MergedSalvoTFM((ISalvoTFM) salvo, salvoOverride));
                } else if (salvo instanceof ISalvo) {
                    views.add(new MergedSalvo((ISalvo) salvo, salvoOverride));
                } else {
                    // A salvo of neither kind is exposed as is; partials for its index are stored
                    // in its record but never read.
                    views.add(salvo);
                }
            }
        }
        // The unmodifiable wrapper stops callers from adding or removing views, which would break
        // index alignment with salvoOverrides.
        this.salvoes = Collections.unmodifiableList(views);
        // No entries are added after this point; entries are mutated in place and never replaced.
        this.salvoOverrides = overrides;
    }

    /**
     * Merge a partial settings: the getters return its values from now on.
     *
     * @param partialSettings the partial settings.
     */
    public void setPartialSettings(IPartialSettingsGeneratorData partialSettings) {
        // Each kind is tested in its own if, so a partial implementing several interfaces updates
        // every matching field. The trigger branch ignores the salvo index because trigger and
        // coder apply to the whole settings.
        if (partialSettings instanceof IPartialSettingsAcquisitionTrigger) {
            IPartialSettingsAcquisitionTrigger p = (IPartialSettingsAcquisitionTrigger) partialSettings;
            this.trigger = p.getTrigger();
            this.coder = p.getCoder();
            this.triggerOverridden = true;
        }
        if (partialSettings instanceof IPartialSettingsPRF) {
            IPartialSettingsPRF p = (IPartialSettingsPRF) partialSettings;
            // An out-of-range index yields null, and the value is dropped without error; with 2
            // salvos, for example, index 2 or -1 changes nothing.
            SalvoOverrides o = overrides(p.getSalvoIdx());
            if (o != null) {
                o.prf = p.getPRF();
            }
        }
        if (partialSettings instanceof IPartialSettingsTransducerEmission) {
            IPartialSettingsTransducerEmission p = (IPartialSettingsTransducerEmission) partialSettings;
            SalvoOverrides o = overrides(p.getSalvoIdx());
            if (o != null) {
                o.transducerEmission = p.getTransducerEmission();
            }
        }
        if (partialSettings instanceof IPartialSettingsUT) {
            IPartialSettingsUT p = (IPartialSettingsUT) partialSettings;
            SalvoOverrides o = overrides(p.getSalvoIdx());
            if (o != null) {
                // Reception and FIR are replaced together from the same partial.
                o.transducerReception = p.getTransducerReception();
                o.fir = p.getFIR();
            }
        }
        if (partialSettings instanceof IPartialSettingsGain) {
            IPartialSettingsGain p = (IPartialSettingsGain) partialSettings;
            SalvoOverrides o = overrides(p.getSalvoIdx());
            if (o != null) {
                // The flag covers all four gain values, so the beam balancing array is overridden
                // too, even when the partial gives null for it.
                o.gainOverridden = true;
                o.analogicGain = p.getAnalogicGainOnElementaryChannel();
                o.firstNumericGain = p.getFirstNumericGainOnSum();
                o.secondNumericGain = p.getSecondNumericGainOnSum();
                o.beamBalancingGains = p.getBeamBalancingGain();
            }
        }
        if (partialSettings instanceof IPartialSettingsGates) {
            IPartialSettingsGates p = (IPartialSettingsGates) partialSettings;
            SalvoOverrides o = overrides(p.getSalvoIdx());
            if (o != null) {
                // Gates are stored in any salvo's record, but only MergedSalvo reads them, so for
                // a TFM salvo they have no effect.
                o.gates = p.getGates();
            }
        }
        if (partialSettings instanceof IPartialSettingsDataStreamEnabled) {
            IPartialSettingsDataStreamEnabled p = (IPartialSettingsDataStreamEnabled) partialSettings;
            SalvoOverrides o = overrides(p.getSalvoIdx());
            if (o != null) {
                // Only MergedSalvoTFM reads fmcEnabled; for a standard salvo the stored value has
                // no effect.
                o.fmcEnabled = p.isFMCEnabled();
            }
        }
        if (partialSettings instanceof IPartialSettingsSampling) {
            IPartialSettingsSampling p = (IPartialSettingsSampling) partialSettings;
            SalvoOverrides o = overrides(p.getSalvoIdx());
            if (o != null) {
                // Delay and offset are replaced together from the same partial.
                o.samplingDelay = p.getSamplingDelay();
                o.samplingDelayOffset = p.getSamplingDelayOffset();
            }
        }
    }

    /**
     * Shared bounds check for every per-salvo branch; it returns null instead of throwing, so bad
     * indices are skipped silently.
     */
    private SalvoOverrides overrides(int salvoIdx) {
        return salvoIdx >= 0 && salvoIdx < salvoOverrides.size() ? salvoOverrides.get(salvoIdx) : null;
    }

    @Override
    public List<ISalvoBase> getSalvoes() {
        // Returns the same list instance on every call, and its views read their records live, so
        // values change after later merges.
        return salvoes;
    }

    @Override
    public ITrigger getTrigger() {
        // Falls back to the base class's trigger only until the first trigger partial has been
        // merged.
        return triggerOverridden ? trigger : super.getTrigger();
    }

    @Override
    public ICoder getCoder() {
        return triggerOverridden ? coder : super.getCoder();
    }

    /** Values given by partial settings for one salvo (null: not given). */
    private static final class SalvoOverrides {
        /**
         * Boxed types separate "not given" (null) from a given 0 or false.
         */
        private Double prf;
        private ITransducerEmission transducerEmission;
        private ITransducerReception transducerReception;
        private IFIR fir;
        /**
         * Guards the four gain fields below, whose primitive defaults would otherwise look like
         * real values; beamBalancingGains is guarded by it too.
         */
        private boolean gainOverridden;
        private double analogicGain;
        private double firstNumericGain;
        private double secondNumericGain;
        private double[] beamBalancingGains;
        private List<IGate> gates;
        private Boolean fmcEnabled;
        private Double samplingDelay;
        private Double samplingDelayOffset;
    }

    /** Standard salvo seen with its partial settings. */
    private static final class MergedSalvo extends ASalvoOverwritter {
        /**
         * The same instance that the aggregator's salvoOverrides list holds, so its writes are
         * seen here on the next getter call.
         */
        private final SalvoOverrides o;

        private MergedSalvo(ISalvo source, SalvoOverrides overrides) {
            super(source);
            this.o = overrides;
        }

        @Override
        public ITransducerEmission getTransducerEmission() {
            // Each override is read at call time rather than copied at construction, so the view
            // always reflects the latest partial.
            return o.transducerEmission != null ? o.transducerEmission : super.getTransducerEmission();
        }

        @Override
        public ITransducerReception getTransducerReception() {
            return o.transducerReception != null ? o.transducerReception : super.getTransducerReception();
        }

        @Override
        public double getPRF() {
            return o.prf != null ? o.prf : super.getPRF();
        }

        @Override
        public IFIR getFIR() {
            return o.fir != null ? o.fir : super.getFIR();
        }

        @Override
        public double getSamplingDelay() {
            return o.samplingDelay != null ? o.samplingDelay : super.getSamplingDelay();
        }

        @Override
        public double getSamplingDelayOffset() {
            return o.samplingDelayOffset != null ? o.samplingDelayOffset : super.getSamplingDelayOffset();
        }

        @Override
        public double getAnalogicGainOnElementaryChannel() {
            return o.gainOverridden ? o.analogicGain : super.getAnalogicGainOnElementaryChannel();
        }

        @Override
        public double getFirstNumericGainOnSum() {
            return o.gainOverridden ? o.firstNumericGain : super.getFirstNumericGainOnSum();
        }

        @Override
        public double getSecondNumericGainOnSum() {
            return o.gainOverridden ? o.secondNumericGain : super.getSecondNumericGainOnSum();
        }

        @Override
        public double[] getBeamBalancingGains() {
            // Once any gain partial has been merged for this salvo, returns the stored array even
            // when it is null.
            return o.gainOverridden ? o.beamBalancingGains : super.getBeamBalancingGains();
        }

        @Override
        public List<IGate> getGates() {
            return o.gates != null ? o.gates : super.getGates();
        }
    }

    /** TFM salvo seen with its partial settings. */
    private static final class MergedSalvoTFM extends ASalvoTFMOverwritter {
        /**
         * The same shared record as in MergedSalvo, written through the aggregator's
         * salvoOverrides list.
         */
        private final SalvoOverrides o;

        private MergedSalvoTFM(ISalvoTFM source, SalvoOverrides overrides) {
            super(source);
            this.o = overrides;
        }

        /**
         * The same override rules as MergedSalvo, except that gates are not overridden and FMC
         * enable is.
         */
        @Override
        public ITransducerEmission getTransducerEmission() {
            return o.transducerEmission != null ? o.transducerEmission : super.getTransducerEmission();
        }

        @Override
        public ITransducerReception getTransducerReception() {
            return o.transducerReception != null ? o.transducerReception : super.getTransducerReception();
        }

        @Override
        public double getPRF() {
            return o.prf != null ? o.prf : super.getPRF();
        }

        @Override
        public IFIR getFIR() {
            return o.fir != null ? o.fir : super.getFIR();
        }

        @Override
        public double getSamplingDelay() {
            return o.samplingDelay != null ? o.samplingDelay : super.getSamplingDelay();
        }

        @Override
        public double getSamplingDelayOffset() {
            return o.samplingDelayOffset != null ? o.samplingDelayOffset : super.getSamplingDelayOffset();
        }

        @Override
        public double getAnalogicGainOnElementaryChannel() {
            return o.gainOverridden ? o.analogicGain : super.getAnalogicGainOnElementaryChannel();
        }

        @Override
        public double getFirstNumericGainOnSum() {
            return o.gainOverridden ? o.firstNumericGain : super.getFirstNumericGainOnSum();
        }

        @Override
        public double getSecondNumericGainOnSum() {
            return o.gainOverridden ? o.secondNumericGain : super.getSecondNumericGainOnSum();
        }

        @Override
        public double[] getBeamBalancingGains() {
            return o.gainOverridden ? o.beamBalancingGains : super.getBeamBalancingGains();
        }

        @Override
        public boolean isFMCEnabled() {
            // Unboxes the stored Boolean; null means that no data-stream partial has been merged
            // for this salvo.
            return o.fmcEnabled != null ? o.fmcEnabled : super.isFMCEnabled();
        }
    }
}
