package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGainSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGateSignalSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;

import java.nio.ByteBuffer;

/**
 * Abstract settings writer. Each chunk-setter interface is handled by its own helper object, and
 * every helper is given the same bufferMapperSupport, so all writes land in one mapped buffer.
 */
public abstract class GekkoGenericFwStandardSettingsBufferWriter extends GekkoGenericFwGenericSettingsBufferWriter
        implements IChunkTransducerCalibrationConvSetter, IChunkDigitizationConvSetter,
        IChunkGateGeneralSetter, IChunkGateSignalSetter, IChunkGatePeakSetter, IChunkCalibrationConvSetter {

    public static final int NB_COEFFS_LOI_RETARD_EMISSION_CV = 4;

    /**
     * Loop bound for set_fir_coeffs and clear_fir_coeffs. Each FIR set is written as this many
     * consecutive "fir_set_coeffN" keys.
     */
    public static final int NB_COEFFS_FIR = 64;

    // Nombre de coeffs DAC.
    public static final int NB_COEFFS_DAC = 32;

    private final IChunkTransducerCalibrationConvSetter chunkTransducerCalibrationConvSetter;
    private final IChunkDigitizationConvSetter           chunkDigitizationConvSetter;
    private final IChunkGateGeneralSetter                chunkGateGeneralSetter;
    private final IChunkGateSignalSetter                 chunkGateSignalSetter;
    private final IChunkGatePeakSetter                   chunkGatePeakSetter;
    private final IChunkGainSetter                       chunkGainSetter;
    private final IChunkCalibrationConvSetter            chunkCalibrationConvSetter;

    /**
     * The chunk setters are created after super() returns. The digitization setter needs
     * getPlatformProperties(), which is read from the superclass state set by that call.
     */
    public GekkoGenericFwStandardSettingsBufferWriter(final IPlatformProperties platformProperties,
                                                      final IBufferMapperSupport bufferMapperSupport,
                                                      final Tools.EPAType paType)
    {
        super(platformProperties, bufferMapperSupport, paType);
        this.chunkTransducerCalibrationConvSetter = new ChunkTransducerCalibrationConvSetter(bufferMapperSupport);
        // Unlike the other setters, this one also receives the platform properties.
        this.chunkDigitizationConvSetter = new ChunkDigitizationConvSetter(getPlatformProperties(), bufferMapperSupport);
        this.chunkGateGeneralSetter = new ChunkGateGeneralSetter(bufferMapperSupport);
        this.chunkGateSignalSetter = new ChunkGateSignalSetter(bufferMapperSupport);
        this.chunkGatePeakSetter = new ChunkGatePeakSetter(bufferMapperSupport);
        this.chunkGainSetter = new ChunkGainSetter(bufferMapperSupport);
        this.chunkCalibrationConvSetter = new ChunkCalibrationConvSetter(bufferMapperSupport);
    }

    /**
     * Modifie le buffer pour mettre/supprimer la saturation.
     *
     * @param saturationEnabled [en] rend actif ou inactif la saturation logicielle.<br>
     *                          [fr] booleen qui indique si la saturation est active ou pas.
     */
    public void set_staticParam_bit_sat_en(final boolean saturationEnabled)
    {
        // Saturation is bit 2 (mask 4) of the "bit_sat_en" value. Only that bit is cleared or set
        // here.
        set_staticParam_bit_sat_en(4, saturationEnabled);
    }

    /**
     * Clears and then optionally sets only the bits in flag. The flag mask must be a power of two
     * to affect a single bit.
     */
    private void set_staticParam_bit_sat_en(final int flag, final boolean saturationEnabled)
    {
        // Read-modify-write on iteration 0 of "bit_sat_en", so the other bits stored in that value
        // are kept. With flag 4 and a stored 0b1011, disabling gives 0b1011 and enabling gives
        // 0b1111.
        int curVal = getUnsignedValue("bit_sat_en", 0);
        //Efface le bit
        curVal &= ~flag;

        //Remet le bit si besoin
        if (saturationEnabled)
        {
            // Reached only when enabling. The mask was already cleared above, so this sets exactly
            // the flag bits.
            curVal |= flag;
        }

        //Réécrit dans le buffer.
        setUnsignedValue("bit_sat_en", 0, curVal);
    }

    /**
     * Source channel for set_dynamicParam_sum_mux_pc. Its register codes are assigned explicitly
     * in that method.
     */
    public enum Voie_remontee
    {
        PA,
        CV1,
        CV2,
        CV3,
        CV4
    }


    /**
     * Sélection de la voie à remonter pour affichage / moyennage / enveloppe...
     *
     * @param numtimeslot [en] the numerical identifier of the timeslot for which the parameter should be set [fr] Identifiant numérique de la timeslot relatif au paramètre à positionner
     * @param voie        [en] Voie à remonter [fr] Voie à remonter
     */
    public void set_dynamicParam_sum_mux_pc(final int numtimeslot, final Voie_remontee voie)
    {
        // Written codes are PA=0, CV1=1, CV2=2, CV3=4, CV4=8: every CV value is a single distinct
        // bit and PA is zero. The codes come from this switch, not from ordinal(), so reordering
        // the enum constants changes nothing written. A null voie throws NullPointerException at
        // the switch, and the default branch writes nothing.
        switch (voie)
        {
            case PA:
                setUnsignedValue("sum_mux_pc", numtimeslot, 0);
                break;

            case CV1:
                setUnsignedValue("sum_mux_pc", numtimeslot, 1);
                break;

            case CV2:
                setUnsignedValue("sum_mux_pc", numtimeslot, 2);
                break;

            case CV3:
                setUnsignedValue("sum_mux_pc", numtimeslot, 4);
                break;

            case CV4:
                setUnsignedValue("sum_mux_pc", numtimeslot, 8);
                break;

            default:
                break;
        }
    }


    /**
     * Activation stream avm
     *
     * @param numtimeslot  [en] the numerical identifier of the timeslot for which the parameter should be set [fr] Identifiant numérique de la timeslot relatif au paramètre à positionner
     * @param modemoyenneur [en] Activation du stream AVM [fr] Activation du stream AVM
     */
    public void set_dynamicParam_avm(final int numtimeslot, final boolean modemoyenneur)
    {
        // true writes 1 and false writes 0.
        setUnsignedValue("avm", numtimeslot, modemoyenneur ? 1 : 0);
    }


    /**
     * Activation du moyenneur logiciel par itérations.
     *
     * @param numtimeslot       [en] the numerical identifier of the timeslot for which the parameter should be set [fr] Identifiant numérique de la timeslot relatif au paramètre à positionner
     * @param nbiterationsmoyenneur [en] Nb d'itérations du moyenneur.<br>
     *                                  0 : ne pas moyenner par itérations (mais moyenneur par échantillons toujours disponibles dans le sbuffer).<br>
     *                                  >0 : moyenner par paquets.
     */
    public void set_dynamicParam_avm_iter_nbr(final int numtimeslot, final int nbiterationsmoyenneur)
    {
        //Le registre attend le nombre d'itérations moins un.
        setUnsignedValue("avm_iter_nbr", numtimeslot, nbiterationsmoyenneur > 0 ? nbiterationsmoyenneur - 1 : 0);
    }


    /**
     * Sélection de l'identifiant du set de coefficients fir.
     *
     * @param numtimeslot [en] the numerical identifier of the timeslot for which the parameter should be set [fr] Identifiant numérique de la timeslot relatif au paramètre à positionner
     * @param idcourbe    [en] Identifiant du set de coefficients à utiliser.<br>
     *                       0, 1, 2 ou 3.
     */
    public void set_dynamicParam_fir_coeff_set_id(final int numtimeslot, final int idcourbe)
    {
        // idcourbe is written unchanged with no range check. The documented values 0 to 3 are not
        // enforced here.
        setUnsignedValue("fir_coeff_set_id", numtimeslot, idcourbe);
    }

    /**
     * Activation du FIR
     *
     * @param numtimeslot  [en] the numerical identifier of the timeslot for which the parameter should be set [fr] Identifiant numérique de la timeslot relatif au paramètre à positionner
     * @param modefir   [en] true pour activer le fir<br>
     *                     false pour le désactiver.
     */
    public void set_dynamicParam_fir_e(final int numtimeslot, final boolean modefir)
    {
        // true writes 1 and false writes 0.
        setUnsignedValue("fir_e", numtimeslot, modefir ? 1 : 0);
    }


    /**
     * Symétrie des coeffs fir.
     *
     * @param numtimeslot       [en] the numerical identifier of the timeslot for which the parameter should be set [fr] Identifiant numérique de la timeslot relatif au paramètre à positionner
     * @param coeffssymetriques [en] true si les coeffs ont une symétrie paire<br>
     *                             false si les coeffs sont tous remplis
     */
    public void set_dynamicParam_fir_s(final int numtimeslot, final boolean coeffssymetriques)
    {
        //S=0 <=> jeu de coeffs symétrique
        setUnsignedValue("fir_s", numtimeslot, coeffssymetriques ? 0 : 1);
    }

    /**
     * Définit le nombre de coefficients utilisés du fir
     *
     * @param numtimeslot [en] the numerical identifier of the timeslot for which the parameter should be set [fr] Identifiant numérique de la timeslot relatif au paramètre à positionner
     * @param nbcoeffs  [en] Nb de coeffs utilisés (1 à 64).
     */
    public void set_dynamicParam_fir_used_coeffs(final int numtimeslot, final int nbcoeffs)
    {
        // nbcoeffs is written unchanged. The documented range of 1 to 64 is not checked, and a
        // value above NB_COEFFS_FIR is not clamped.
        setUnsignedValue("fir_used_coeffs", numtimeslot, nbcoeffs);
    }

    /**
     * Définit le coefficient multiplicatif du fir
     *
     * @param numtimeslot [en] the numerical identifier of the timeslot for which the parameter should be set [fr] Identifiant numérique de la timeslot relatif au paramètre à positionner
     * @param multcoeff [en] Valeur du coefficient multiplicatif.
     */
    public void set_dynamicParam_fir_mult_coeff(final int numtimeslot, final int multcoeff)
    {
        // Written as an unsigned value, unlike the FIR coefficients, which go through
        // setSignedValue.
        setUnsignedValue("fir_mult_coeff", numtimeslot, multcoeff);
    }


    /**
     * Remplissage des 64 coeffs fir du set identifié par idSet (0, 1, 2 ou 3)
     *
     * @param fircoeffs  [en] 64 coeffs fir.
     * @param idSet [en] Identifiant du set de coefficients à remplir.<br>
     *                      0, 1, 2 ou 3.
     */
    public void set_fir_coeffs(final int[] fircoeffs, final int idSet)
    {
        // Reads fircoeffs[0] to fircoeffs[63] and writes them to keys "fir_set_coeff1" to
        // "fir_set_coeff64" (1-based names) at iteration idSet. Elements past index 63 are
        // ignored. A shorter array throws ArrayIndexOutOfBoundsException only after the earlier
        // coefficients were written, which leaves the set partly updated. A null array throws
        // before any write.
        for (int j = 0; j < NB_COEFFS_FIR; j++)
        {
            // Coefficients are written as signed values, so negative taps are accepted here.
            setSignedValue("fir_set_coeff" + (j + 1), idSet, fircoeffs[j]);
        }
    }

    /**
     * Remplir le jeu de coeffs du fir avec des 0.
     *
     * @param idSet [en] Identifiant du set de coefficients à vider.<br>
     *                      0, 1, 2 ou 3.
     */
    public void clear_fir_coeffs(final int idSet)
    {
        // Writes 0 to all 64 coefficients of set idSet. idSet is used as the iteration index, with
        // no check that it is 0 to 3.
        for (int j = 0; j < NB_COEFFS_FIR; j++)
        {
            setSignedValue("fir_set_coeff" + (j + 1), idSet, 0);
        }
    }

    /**
     * Maps a boolean to 1 or 0 in the unsigned parameter key at iteration numIteration.
     */
    private void set_boolean(final String key, final int numIteration, final boolean value)
    {
        setUnsignedValue(key, numIteration, value ? 1 : 0);
    }


//----------------------- Fonctions spécifiques sur les traces -----------------------//

    /**
     * Activation du stream sum_em.
     *
     * @param numtimeslot [en] the numerical identifier of the timeslot for which the parameter should be set [fr] Identifiant numérique de la timeslot relatif au paramètre à positionner
     * @param enabled  [en] true pour activer le stream SUM_EM.<br>
     *                    false pour le désactiver
     */
    public void set_sum_em(final int numtimeslot, final boolean enabled)
    {
        // true writes 1 to "sum_em" for this timeslot, and false writes 0.
        set_boolean("sum_em", numtimeslot, enabled);
    }

    /**
     * All reads and writes in this class go through the inherited bufferMapperSupport. The
     * parameter name selects the field, and numiteration selects the timeslot, set or channel
     * instance.
     */
    private int getUnsignedValue(final String paramname, final int numiteration)
    {
        return bufferMapperSupport.getUnsignedParam(paramname, numiteration);
    }

    private void setUnsignedValue(final String paramname, final int numiteration, final int value)
    {
        bufferMapperSupport.setUnsignedValue(paramname, numiteration, value);
    }

    /**
     * Use the signed path for values that may be negative, such as FIR coefficients. The unsigned
     * path is used for counts, flags and identifiers.
     */
    private void setSignedValue(final String paramname, final int numiteration, final int value)
    {
        bufferMapperSupport.setSignedValue(paramname, numiteration, value);
    }

    @Override
    public ByteBuffer getBuff()
    {
        // Returns the mapper's buffer, which is the same buffer all chunk setters write into
        // through the shared bufferMapperSupport.
        return bufferMapperSupport.getBuffer();
    }

    @Override
    public void set_staticParam_cg_gain_channel_conv(int numchannel, double gain)
    {
        // Forwards to the transducer calibration setter. The conversion of gain happens there, not
        // in this class.
        chunkTransducerCalibrationConvSetter.set_staticParam_cg_gain_channel_conv(numchannel, gain);
    }

    @Override
    public void set_staticParam_hv_pulse_voltage_conv(int groupIdx, int voltage)
    {
        // Digitization methods below all forward to chunkDigitizationConvSetter, which is the only
        // helper built with the platform properties.
        chunkDigitizationConvSetter.set_staticParam_hv_pulse_voltage_conv(groupIdx, voltage);
    }

    @Override
    public void set_staticParam_gl_sampling_cv(int channelIdx, double samplingFrequency)
    {
        chunkDigitizationConvSetter.set_staticParam_gl_sampling_cv(channelIdx, samplingFrequency);
    }

    @Override
    public void set_dynamicParam_pg_conv_activ_ch(int timeslotIdx, int channelIdx, boolean isActive)
    {
        chunkDigitizationConvSetter.set_dynamicParam_pg_conv_activ_ch(timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_pg_pulse_width_conv(int timeslotIdx, int channelIdx, double pulsewidth_ns)
    {
        chunkDigitizationConvSetter.set_dynamicParam_pg_pulse_width_conv(timeslotIdx, channelIdx, pulsewidth_ns);
    }

    @Override
    public void set_dynamicParam_loisRetardEmission_cv(int timeslotIdx, int channelIdx, double delay)
    {
        chunkDigitizationConvSetter.set_dynamicParam_loisRetardEmission_cv(timeslotIdx, channelIdx, delay);
    }

    @Override
    public void set_dynamicParam_conv_pipe_delay(int timeslotIdx, double time_us, double samplingFrequency)
    {
        chunkDigitizationConvSetter.set_dynamicParam_conv_pipe_delay(timeslotIdx, time_us, samplingFrequency);
    }

    @Override
    public void set_dynamicParam_conv_control_bits(int timeslotIdx, boolean highSensibility)
    {
        chunkDigitizationConvSetter.set_dynamicParam_conv_control_bits(timeslotIdx, highSensibility);
    }

    @Override
    public void set_dynamicParam_gate_number_stream(int numtimeslot, int nbGates)
    {
        // Gate-general methods forward to chunkGateGeneralSetter.
        chunkGateGeneralSetter.set_dynamicParam_gate_number_stream(numtimeslot, nbGates);
    }

    @Override
    public void set_dynamicParam_fb_lossless_gate_select(int numtimeslot, int value)
    {
        chunkGateGeneralSetter.set_dynamicParam_fb_lossless_gate_select(numtimeslot, value);
    }

    @Override
    public void set_dynamicParam_w_id(int numtimeslot, int numporteacq, int idsoft)
    {
        // Signal-gate ("w_") methods forward to chunkGateSignalSetter, indexed by timeslot and
        // acquisition gate.
        chunkGateSignalSetter.set_dynamicParam_w_id(numtimeslot, numporteacq, idsoft);
    }

    @Override
    public void set_dynamicParam_w_mode(int numtimeslot, int numporteacq, boolean porteactive, boolean synchroactive)
    {
        chunkGateSignalSetter.set_dynamicParam_w_mode(numtimeslot, numporteacq, porteactive, synchroactive);
    }

    @Override
    public void set_dynamicParam_w_dec_factor(int numtimeslot, int numporteacq, int facteurdecimation)
    {
        chunkGateSignalSetter.set_dynamicParam_w_dec_factor(numtimeslot, numporteacq, facteurdecimation);
    }

    @Override
    public void set_dynamicParam_w_start_depth(int numtimeslot, int numporteacq, int numechstart)
    {
        chunkGateSignalSetter.set_dynamicParam_w_start_depth(numtimeslot, numporteacq, numechstart);
    }

    @Override
    public void set_dynamicParam_w_width(int numtimeslot, int numporteacq, int profacq)
    {
        chunkGateSignalSetter.set_dynamicParam_w_width(numtimeslot, numporteacq, profacq);
    }

    @Override
    public void set_dynamicParam_w_result_width(int numtimeslot, int numporteacq, int profacqdec)
    {
        chunkGateSignalSetter.set_dynamicParam_w_result_width(numtimeslot, numporteacq, profacqdec);
    }

    @Override
    public void set_dynamicParam_hg_gate_id(int numtimeslot, int numportemesure, int idsoft)
    {
        // Peak-gate ("hg_") methods forward to chunkGatePeakSetter, indexed by timeslot and
        // measurement gate.
        chunkGatePeakSetter.set_dynamicParam_hg_gate_id(numtimeslot, numportemesure, idsoft);
    }

    @Override
    public void set_dynamicParam_hg_gate_mode(int numtimeslot, int numportemesure, boolean synchroactive, boolean filtrageactif, TypeSeuil typeseuil, TypeDetection typedetection, boolean porteactive)
    {
        chunkGatePeakSetter.set_dynamicParam_hg_gate_mode(numtimeslot, numportemesure, synchroactive, filtrageactif, typeseuil, typedetection, porteactive);
    }

    @Override
    public void set_dynamicParam_hg_gate_start_depth(int numtimeslot, int numportemesure, int numechstart)
    {
        chunkGatePeakSetter.set_dynamicParam_hg_gate_start_depth(numtimeslot, numportemesure, numechstart);
    }

    @Override
    public void set_dynamicParam_hg_gate_width(int numtimeslot, int numportemesure, int profacq)
    {
        chunkGatePeakSetter.set_dynamicParam_hg_gate_width(numtimeslot, numportemesure, profacq);
    }

    @Override
    public void set_dynamicParam_hg_gate_threshold_low(int numtimeslot, int numportemesure, int threshold)
    {
        chunkGatePeakSetter.set_dynamicParam_hg_gate_threshold_low(numtimeslot, numportemesure, threshold);
    }

    @Override
    public void set_dynamicParam_hg_gate_threshold_high(int numtimeslot, int numportemesure, int threshold)
    {
        chunkGatePeakSetter.set_dynamicParam_hg_gate_threshold_high(numtimeslot, numportemesure, threshold);
    }

    @Override
    public void set_dynamicParam_hg_gate_dt_filtrage(int numtimeslot, int numportemesure, int numechdt)
    {
        chunkGatePeakSetter.set_dynamicParam_hg_gate_dt_filtrage(numtimeslot, numportemesure, numechdt);
    }

    @Override
    public void set_dynamicParam_hg_gate_sync_src(int numtimeslot, int numportemesure, int numportesrc)
    {
        chunkGatePeakSetter.set_dynamicParam_hg_gate_sync_src(numtimeslot, numportemesure, numportesrc);
    }

    /**
     * The gain methods are final, so subclasses cannot replace their delegation to
     * chunkGainSetter.
     */
    @Override
    public final void set_dynamicParam_daca_offset(int numtimeslot, double daca_offset)
    {
        chunkGainSetter.set_dynamicParam_daca_offset(numtimeslot, daca_offset);
    }

    @Override
    public final void set_dynamicParam_dg_gain_value(int numtimeslot, double db)
    {
        chunkGainSetter.set_dynamicParam_dg_gain_value(numtimeslot, db);
    }

    @Override
    public final void set_dynamicParam_dg_gain_ajust_value(int numtimeslot, double db)
    {
        chunkGainSetter.set_dynamicParam_dg_gain_ajust_value(numtimeslot, db);
    }

    @Override
    public int count_staticParam_conv_gain_values(int numchannel)
    {
        // The count is returned by chunkCalibrationConvSetter for numchannel. Use it to bound
        // index in set_staticParam_conv_gain_value.
        return chunkCalibrationConvSetter.count_staticParam_conv_gain_values(numchannel);
    }

    @Override
    public void set_staticParam_conv_gain_value(int numchannel, int index, int value)
    {
        chunkCalibrationConvSetter.set_staticParam_conv_gain_value(numchannel, index, value);
    }
}
