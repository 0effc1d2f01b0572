/*
 * Writes acquisition settings into one settings buffer owned by an IBufferMapperSupport. It either
 * sets named parameters itself, by name and timeslot index, or hands the call to a helper setter.
 * The constructor builds every helper on that same mapper support, so all writes land in one
 * buffer. Several setters convert physical units (dB, µs, a frequency) into the integer codes the
 * buffer holds, and some store both a hardware value and a readable one. The filled buffer can
 * then be written to a binary file or exported as text.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingType;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkSalvoInfoSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSalvoInfoSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implements the static and profile writer interfaces and eight chunk setter interfaces. Calls it
 * does not handle itself go unchanged to one of the helper fields declared further down.
 */
public class GekkoGenericFwATFMSettingsBufferWriter
        implements IStaticSettingsWritter, IProfileSettingsWritter, IChunkTriggerSetter, IChunkCoderSetter,
        IChunkFrameSizeSetter, IChunkTransducerCalibrationPASetter, IChunkTransducerCalibrationConvSetter,
        IChunkSalvoInfoSetter, IChunkDigitizationPASetter, IChunkCalibrationPASetter {
    /**
     * Shared with every helper and returned by getBufferMapper, so reads and writes made here and
     * by the helpers go through the same mapper.
     */
    protected final IBufferMapperSupport bufferMapperSupport;

    /**
     * Only the digitization helper gets platformProperties and paType. The other helpers need only
     * the mapper support. The helper fields are final and declared below, but they are assigned
     * here.
     */
    public GekkoGenericFwATFMSettingsBufferWriter(IPlatformProperties platformProperties, IBufferMapperSupport bufferMapperSupport, Tools.EPAType paType) {
        this.bufferMapperSupport = bufferMapperSupport;
        this.chunkSettingsWritter = new ChunkStaticSettingsATFMSetter(bufferMapperSupport);
        this.chunkCoderSetter= new ChunkCoderSetter(bufferMapperSupport);
        this.chunkSalvoInfoSetter = new ChunkSalvoInfoSetter(bufferMapperSupport);
        this.chunkDigitizationPASetter = new ATFMChunkDigitizationPASetter(platformProperties, bufferMapperSupport, paType);
        this.chunkCalibrationPASetter = new ChunkCalibrationPASetter(bufferMapperSupport);
    }

    /**
     * Final, so subclasses cannot change it. The timeslot count goes straight to the mapper, which
     * sets the defaults.
     */
    public final void initializeWithDefaultValues(int timeslotCount) {
        bufferMapperSupport.initializeWithDefaultValues(timeslotCount);
    }

    public void updateGroups() {
        bufferMapperSupport.updateGroups();
    }

    /**
     * The largest value a parameter can hold, from its bit width and type. For example, 8-bit
     * Unsigned or Flags gives 2^8-1 = 255 and 8-bit Signed gives 2^7-1 = 127. Float must be 32
     * bits wide, or HALInternalException is thrown, and any other type throws
     * HALUnsupportedOperationException. The result is a double so that a 32-bit unsigned maximum
     * of 4294967295 still fits.
     */
    public double getSettingMaxValue(String paramname) {
        int bitCount = bufferMapperSupport.getParamSizeInBit(paramname);
        SettingType type = bufferMapperSupport.getParamType(paramname);
        switch (type) {
            case Flags:
            case Unsigned:
                return Math.pow(2, bitCount) - 1;
            case Signed:
                return Math.pow(2, bitCount - 1) - 1;
            case Float:
                if (bitCount != 32) throw new HALInternalException("Float type must be coded on 32 bits!");
                return Float.MAX_VALUE;
            default:
                throw new HALUnsupportedOperationException();
        }
    }

    /**
     * Mirror of getSettingMaxValue. Unsigned and Flags start at 0, and 8-bit Signed gives -2^7 =
     * -128. Float returns -Float.MAX_VALUE, the most negative float, not Float.MIN_VALUE, which is
     * the smallest positive one. The same exceptions apply for a non-32-bit Float or an unknown
     * type.
     */
    public double getSettingMinValue(String paramname) {
        int bitCount = bufferMapperSupport.getParamSizeInBit(paramname);
        SettingType type = bufferMapperSupport.getParamType(paramname);

        switch (type) {
            case Flags:
            case Unsigned:
                return 0;
            case Signed:
                return -Math.pow(2, bitCount - 1);
            case Float:
                if (bitCount != 32) throw new HALInternalException("Float type must be coded on 32 bits!");
                return -Float.MAX_VALUE;
            default:
                throw new HALUnsupportedOperationException();
        }
    }

    /**
     * A parameter exists when the mapper counts at least one occurrence of the name. A count of 0
     * means it is absent.
     */
    public boolean settingExists(String paramname) {
        return bufferMapperSupport.countParam(paramname) >= 1;
    }

    public IBufferMapper getBufferMapper() {
        return bufferMapperSupport;
    }

    /**
     * Returns this instance, because the class is itself the profile writer, so set_profile writes
     * into the same buffer.
     */
    public IProfileSettingsWritter getProfileParamsWriter() {
        return this;
    }


    /**
     * Package-private. Returns whatever buffer the mapper hands back.
     */
    ByteBuffer getBuffer() {
        return getBufferMapper().getBuffer();
    }

    /**
     * The binary layout and the writing are left entirely to the mapper.
     */
    public void writeBuffer(File file) throws IOException {
        getBufferMapper().exportSettingsInBinaryFile(file);
    }

    /**
     * In lite mode the DAC_CURVE and FIR_SET groups are passed as hidden. Otherwise an empty array
     * is passed, so no group is hidden.
     */
    public void exportSettings(File file, boolean exportLite) throws IOException {

        String[] groupsHiddenWhenLite = {"DAC_CURVE", "FIR_SET"};
        String[] hidden = exportLite ? groupsHiddenWhenLite : new String[0];
        getBufferMapper().exportSettingsInTxtFormat(file, hidden);
    }

    /**
     * Same hiding rule as exportSettings, but sent to the mapper's older text format. The two
     * group lists are separate arrays and have to be kept equal by hand.
     */
    public void exportSettingsOld(File file, boolean exportLite) throws IOException {

        String[] groupsHiddenWhenLite = {"DAC_CURVE", "FIR_SET"};
        String[] hidden = exportLite ? groupsHiddenWhenLite : new String[0];
        getBufferMapper().exportSettingsInTxtFormatOld(file, hidden);
    }

    /**
     * Reads a signed value of a parameter at the given iteration, which is the timeslot index for
     * per-timeslot parameters.
     */
    private int getSignedValue(String paramname, int numiteration) {
        return getBufferMapper().getSignedParam(paramname, numiteration);
    }

    private void setSignedValue(String param, int it, int val) {
        getBufferMapper().setSignedValue(param, it, val);
    }

    private void setUnsignedValue(String param, int it, int val) {
        getBufferMapper().setUnsignedValue(param, it, val);
    }

    private void set_boolean(String key, boolean value) {
        getBufferMapper().setUnsignedValue(key, 0, value ? 1 : 0);
    }

    /**
     * Writes on a duplicate of the buffer. The duplicate shares the bytes but has its own position
     * and byte order, so the shared buffer's position and order are left as they were. Starting at
     * the extra settings offset, it writes two ints, three floats, then every element of p_cc,
     * p_cr and p_cp narrowed to float. With three elements in each array that is 20 + 36 = 56
     * bytes. Array lengths are not checked, so a write past the limit throws
     * BufferOverflowException.
     */
    @Override
    public void set_profile(int p_nc, int p_pc, double p_is, double p_at, double p_bd,
                                   double[] p_cc, double[] p_cr, double[] p_cp) {
        ByteBuffer settings = getBufferMapper().getBuffer().duplicate();
        settings.order(ByteOrder.nativeOrder());
        settings.position(getBufferMapper().getExtraSettingsOffset());
        settings.putInt(p_nc);
        settings.putInt(p_pc);
        settings.putFloat((float) p_is);
        settings.putFloat((float) p_at);
        settings.putFloat((float) p_bd);
        for (int i = 0; i < p_cc.length; i++) {
            settings.putFloat((float) p_cc[i]);
        }
        for (int i = 0; i < p_cr.length; i++) {
            settings.putFloat((float) p_cr[i]);
        }
        for (int i = 0; i < p_cp.length; i++) {
            settings.putFloat((float) p_cp[i]);
        }
    }

    /**
     * Packs the minor id into the high 16 bits and the major id into the low 16 bits. The & 0xFFFF
     * stops a negative major from sign-extending over the minor. Example: major 3, minor 2 gives
     * 0x00020003 = 131075.
     */
    public void set_staticParam_settings_id(short settingsMajorId, short settingsMinorId) {
        int settingsId = (settingsMinorId << 16 | settingsMajorId & 0xFFFF);
        setUnsignedValue("settings_id", 0, settingsId);
    }

    /**
     * @param val      valeur à traiter
     * @param division rapport entre l'unité souhaitée par l'utilisateur et l'estimation de la fonction demandée par l'application principale
     * @return entier (signé ou non) correspondant à la valeur souhaitée par l'application principale exprimée dans l'unité choisie préalablement
     */
    private static int round(double val, double division) {
        // Adds half a step, then truncates, which rounds positive values to the nearest step. For
        // example, 1.26 with step .1 gives (1.26+0.05)/0.1 = 13.1, so 13. The cast truncates
        // toward zero, so -1.26 gives -12.1, which becomes -12.
        return (int) ((val + division / 2d) / division);   //arrondi
    }

    /**
     * @param numtimeslot numéro du groupe traité (de 0 à n-1, n nobmre total de timeslots)
     * @param daca_offset offset en dB à ajouter au signal amplifié après le convertisseur
     */
    public void set_dynamicParam_daca_offset(int numtimeslot, double daca_offset) {
        //variable utilisée par le hard
        setUnsignedValue("daca_offset", numtimeslot, round(daca_offset, .1));
        //variable utilisée par le logiciel et lisible dans les groupes de paramètres

        setUnsignedValue("daca_offset_db", numtimeslot, round(daca_offset, .01));
    }

    /**
     * @param db gain en dB à appliquer au signal amplifié avant le convertisseur
     */
    public void set_dynamicParam_dg_gain_m_value(int numtimeslot, double db) {
        // The hardware value is the fixed-point gain coefficient, and the display value is in
        // hundredths of a dB. For 6 dB the coefficient is 32690 and the display value is 600.
        setUnsignedValue("dg_gain_value_m", numtimeslot, getGainNumCoeff(db));

        // variable utilisée par le logiciel pour affichage
        setUnsignedValue("dg_gain_value_db", numtimeslot, round(db, .01));
    }

    /**
     * @param db gain en dB à appliquer au signal amplifié avant le convertisseur
     */
    public void set_dynamicParam_dg_gain_ajust_m_value(int numtimeslot, double db) {
        // Same pair of writes as the plain m gain, but into the adjustment parameters. Both names
        // must change together if the mapping changes.
        setUnsignedValue("dg_gain_ajust_value_m", numtimeslot,
                getGainNumCoeff(db));                 // variable utilisée par le hard
        // variable utilisée par le logiciel pour affichage
        setUnsignedValue("dg_gain_ajust_value_db", numtimeslot, round(db, .01));
    }

    /**
     * @param db gain en dB à appliquer au signal amplifié avant le convertisseur
     */
    public void set_dynamicParam_dg_gain_w_value(int numtimeslot, double db) {
        // Only the hardware coefficient is written for the w gain. Unlike the m gains, no dB
        // display value is stored.
        setUnsignedValue("dg_gain_value_w", numtimeslot,
                getGainNumCoeff(db));
    }

    /**
     * @param db gain en dB à appliquer au signal amplifié avant le convertisseur
     */
    public void set_dynamicParam_dg_gain_ajust_w_value(int numtimeslot, double db) {

        // Like the w gain, only the coefficient is written. There is no display value.
        setUnsignedValue("dg_gain_ajust_value_w", numtimeslot,
                getGainNumCoeff(db));
    }

    /**
     * Turns dB into a linear amplitude factor scaled so that 16384 means unity. So 0 dB gives
     * 16384, 6 dB gives 32690 and -6 dB gives 8211.
     */
    private static int getGainNumCoeff(double gainDecibel) {
        final int COEFF_MAX = (int) Math.pow(2, 32);
        // The product is always positive, so adding 0.5 before the cast rounds to the nearest
        // integer. For -6 dB: 8211.45 + 0.5 = 8211.95, which truncates to 8211.
        int coeff = (int) (16384.0 * Math.pow(10.0, gainDecibel / 20.0) + 0.5);
        return coeff > COEFF_MAX ? COEFF_MAX : coeff;
    }

    @Override
    public void set_staticParam_sq_acq_mode(Sq_acq_mode mode) {
        // Maps each listed enum constant to its code, 0 to 7. An unlisted constant throws before
        // anything is written.
        int value = 0;
        switch (mode) {
            case AUCUN:
                value = 0;
                break;
            case CODEUR1:
                value = 1;
                break;
            case CODEUR2:
                value = 2;
                break;
            case CODEUR3:
                value = 3;
                break;
            case TIMER_SOFT:
                value = 4;
                break;
            case TRIGGER_IN:
                value = 5;
                break;
            case SYNCHRO_IN:
                value = 6;
                break;
            case RS232:
                value = 7;
                break;
            default:
                throw new HALUnsupportedOperationException();
        }
        // A static setting, so it always goes to iteration 0.
        setUnsignedValue("sq_acq_mode", 0, value);

    }

    @Override
    public void set_staticParam_c_timer_soft(int freqtimer) {
        // The buffer stores the value minus one, so 100 is written as 99.
        setUnsignedValue("c_timer_soft", 0, freqtimer - 1);
    }

    @Override
    public void set_staticParam_c_timer_soft_visualization(int freqtimer) {
        // Uses the same minus-one encoding as c_timer_soft. Keep the two in step.
        setUnsignedValue("c_timer_soft_display", 0,
                freqtimer - 1);
    }

    @Override
    public void set_staticParam_c_cnt_top_coder(int nbpascodeur) {
        // The coder step count is stored unchanged.
        setUnsignedValue("c_cnt_top_coder", 0, nbpascodeur);
    }

    /**
     * Builds a bit mask: tirs sets bit 0 (1), tci sets bit 2 (4) and seg sets bit 3 (8). Bit 1 is
     * never set. All three true gives 13.
     */
    private int getBlockSelectMask(boolean seg, boolean tci, boolean tirs) {
        int result = 0;
        result += tirs ? 1 : 0;
        result += tci ? 4 : 0;
        result += seg ? 8 : 0;
        return result;
    }

    /**
     * Stored unchanged at iteration 0.
     */
    public void set_staticParam_settings_version(int settingsVersion) {
        setUnsignedValue("settings_version", 0, settingsVersion);
    }

    /**
     * @param time_us délai en µs
     */
    public void set_dynamicParam_pipe_delay(int numtimeslot, double time_us) {
        // Stored in hundredths of a µs, so 2.5 µs becomes 250. The three-argument overload below
        // goes to the digitization helper instead.
        setUnsignedValue("pa_pipe_delay", numtimeslot, round(time_us, .01));
    }

    /**
     * Only tirs can be true here, so the value written is 0 or 1.
     */
    public void set_staticParam_fb_lossless_block_select(boolean tirs) {
        setUnsignedValue("fb_lossless_block_select", 0, getBlockSelectMask(false, false, tirs));
    }

    @Override
    public void set_staticParam_size_frame_lossless(int size_frame_lossless) {
        // Prints the size to standard error on every call, then stores it unchanged.
        System.err.println("size_frame_lossless=" + size_frame_lossless);
        setUnsignedValue("size_frame_lossless", 0,
                size_frame_lossless);
    }

    /**
     * This setter and the lossless address and size setters around it store their argument
     * unchanged at iteration 0.
     */
    @Override
    public void set_staticParam_addr_shot_lossless(int addr_shot) {
        setUnsignedValue("addr_shot_lossless", 0, addr_shot);
    }

    @Override
    public void set_staticParam_size_shot_lossless(int size_shot) {
        setUnsignedValue("size_shot_lossless", 0, size_shot);
    }

    @Override
    public void set_staticParam_addr_footer_lossless(int addr_footer) {
        setUnsignedValue("addr_footer_lossless", 0, addr_footer);
    }

    @Override
    public void set_staticParam_size_footer_lossless(int size_footer) {
        setUnsignedValue("size_footer_lossless", 0,
                size_footer);
    }

    /**
     * Each timeslot keeps channel activity as bits in two 32-bit words. Channels 0 to 31 use the
     * lsb word, and channels 32 to 63 use the msb word after subtracting 32. Channel 40, for
     * example, is bit 8 of the msb word. It reads, changes and writes back, so only that one
     * channel's bit changes.
     */
    public void set_dynamicParam_ftp_rx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
        String param;
        if (channelIdx < 32) {
            param = "ftp_rx_activ_ch_lsb";
        } else {
            param = "ftp_rx_activ_ch_msb";
            channelIdx -= 32;
        }
        // Reading and writing as signed keeps bit 31 as a negative int, so channel 31 or 63
        // survives the round trip.
        int currentVal = getSignedValue(param, timeslotIdx);
        if (isActive) {     //on passe à l'état "vrai" le bit correspondant à notre canal
            currentVal |= (1 << channelIdx);
        } else {
            currentVal &= ~(1 << channelIdx);
        }
        setSignedValue(param, timeslotIdx, currentVal);
    }

    @Override
    public void set_staticParam_cg_gain_channel_ch(int numchannel, double gain) {
        // The channel gain coefficient uses 1024 as unity and is floored, not rounded. For
        // example, 0 dB gives 1024 and 6 dB gives floor(2043.15) = 2043. Parameter names are
        // 1-based, so channel 0 writes cg_gain_channel_ch1.
        int coeff = (int) Math.floor(1024.0 * Math.pow(10, gain / 20));
        setUnsignedValue("cg_gain_channel_ch" + (numchannel + 1), 0, coeff);
    }

    @Override
    public void set_staticParam_cg_gain_channel_conv(int numchannel, double gain) {
        // Same conversion and 1-based naming as the ch gain, but for the conv parameters.
        int coeff = (int) Math.floor(1024.0 * Math.pow(10, gain / 20));
        setUnsignedValue("cg_gain_channel_conv" + (numchannel + 1), 0, coeff);
    }

    @Override
    public void set_staticParam_codeur_inhib_actif(boolean enabled) {
        // Written through the mapper's boolean setter, not as an unsigned 0 or 1.
        getBufferMapper().setBoolean("codeur_inhib_actif", 0, enabled);
    }

    public void set_dynamicParam_fb_lossless_tfm_select(int timeslotIdx, int flags) {

        // The flag bits are stored unchanged for the given timeslot.
        getBufferMapper().setUnsignedValue("fb_lossless_tfm_select", timeslotIdx, flags);
    }

    /**
     * Coder, I/O mux, rollscan and coder simulation settings go unchanged to the coder helper,
     * which writes through the same mapper support.
     */
    @Override
    public void set_staticParam_c_state_coder_quadratureMode(int numcodeur, boolean enable) {
        chunkCoderSetter.set_staticParam_c_state_coder_quadratureMode(numcodeur, enable);
    }

    @Override
    public void set_staticParam_c_state_coder_inputAB_inversion(int numcodeur, boolean enable) {
        chunkCoderSetter.set_staticParam_c_state_coder_inputAB_inversion(numcodeur, enable);
    }

    @Override
    public void set_staticParam_c_state_coder_invert(int numcodeur, boolean enable) {
        chunkCoderSetter.set_staticParam_c_state_coder_invert(numcodeur, enable);
    }

    @Override
    public void set_staticParam_inout_mux(boolean io1InputMode, boolean io2InputMode) {
        chunkCoderSetter.set_staticParam_inout_mux(io1InputMode, io2InputMode);
    }

    @Override
    public void set_staticParam_rollscan_enable(boolean enable) {
        chunkCoderSetter.set_staticParam_rollscan_enable(enable);
    }

    @Override
    public void set_staticParam_rollscan_press_duration(int duration) {
        chunkCoderSetter.set_staticParam_rollscan_press_duration(duration);
    }

    @Override
    public void set_staticParam_rollscan_en_raz(int inputCoderUsedForReset) {
        chunkCoderSetter.set_staticParam_rollscan_en_raz(inputCoderUsedForReset);
    }

    @Override
    public void set_staticParm_c_mux_coder(int numcodeur, boolean simulation) {
        chunkCoderSetter.set_staticParm_c_mux_coder(numcodeur, simulation);
    }

    @Override
    public void set_staticParam_c_simu_d(int numcodeur, boolean invert) {
        chunkCoderSetter.set_staticParam_c_simu_d(numcodeur, invert);
    }

    @Override
    public void set_staticParam_c_simu_v(int numcodeur, double freq) {
        chunkCoderSetter.set_staticParam_c_simu_v(numcodeur, freq);
    }

    /**
     * Final. Salvo settings go to the salvo helper.
     */
    @Override
    public final void set_staticParam_indice_time_slot_max_rafale(int id, int indicetimeslotmaxrale) {
        chunkSalvoInfoSetter.set_staticParam_indice_time_slot_max_rafale(id, indicetimeslotmaxrale);
    }

    @Override
    public final void set_staticParam_rafales_actives_qty(int salvoCount) {
        chunkSalvoInfoSetter.set_staticParam_rafales_actives_qty(salvoCount);
    }

    /**
     * The ATFM static settings from here to set_int_coeff_m are forwarded with no conversion.
     * Units, ranges and array lengths are whatever the static ATFM helper expects.
     */
    @Override
    public void set_staticParam_atfm_size_fmc(int value) {
        chunkSettingsWritter.set_staticParam_atfm_size_fmc(value);
    }

    @Override
    public void set_staticParam_atfm_tfm_w_size(int value) {
        chunkSettingsWritter.set_staticParam_atfm_tfm_w_size(value);
    }

    @Override
    public void set_staticParam_atfm_tfm_m_size(int value) {
        chunkSettingsWritter.set_staticParam_atfm_tfm_m_size(value);
    }

    @Override
    public void set_staticParam_atfm_digit_depth_raw(int value) {
        chunkSettingsWritter.set_staticParam_atfm_digit_depth_raw(value);
    }

    @Override
    public void set_staticParam_atfm_digit_depth_int(int value) {
        chunkSettingsWritter.set_staticParam_atfm_digit_depth_int(value);
    }

    @Override
    public void set_staticParam_int_factor_w_x(int value) {
        chunkSettingsWritter.set_staticParam_int_factor_w_x(value);
    }

    @Override
    public void set_staticParam_int_factor_w_z(int value) {
        chunkSettingsWritter.set_staticParam_int_factor_w_z(value);
    }

    @Override
    public void set_staticParam_int_factor_m_x(int value) {
        chunkSettingsWritter.set_staticParam_int_factor_m_x(value);
    }

    @Override
    public void set_staticParam_int_factor_m_z(int value) {
        chunkSettingsWritter.set_staticParam_int_factor_m_z(value);
    }

    @Override
    public void set_staticParam_atfm_env(boolean enabled) {
        chunkSettingsWritter.set_staticParam_atfm_env(enabled);
    }

    @Override
    public void set_staticParam_ne(int value) {
        chunkSettingsWritter.set_staticParam_ne(value);
    }

    @Override
    public void set_staticParam_ncrc(int value) {
        chunkSettingsWritter.set_staticParam_ncrc(value);
    }

    @Override
    public void set_staticParam_nrrc(int value) {
        chunkSettingsWritter.set_staticParam_nrrc(value);
    }

    @Override
    public void set_staticParam_nprc(int value) {
        chunkSettingsWritter.set_staticParam_nprc(value);
    }

    @Override
    public void set_staticParam_ncrm(int value) {
        chunkSettingsWritter.set_staticParam_ncrm(value);
    }

    @Override
    public void set_staticParam_nrrm(int value) {
        chunkSettingsWritter.set_staticParam_nrrm(value);
    }

    @Override
    public void set_staticParam_nprm(int value) {
        chunkSettingsWritter.set_staticParam_nprm(value);
    }

    @Override
    public void set_staticParam_ncic(int value) {
        chunkSettingsWritter.set_staticParam_ncic(value);
    }

    @Override
    public void set_staticParam_nric(int value) {
        chunkSettingsWritter.set_staticParam_nric(value);
    }

    @Override
    public void set_staticParam_npic(int value) {
        chunkSettingsWritter.set_staticParam_npic(value);
    }

    @Override
    public void set_staticParam_ncim(int value) {
        chunkSettingsWritter.set_staticParam_ncim(value);
    }

    @Override
    public void set_staticParam_nrim(int value) {
        chunkSettingsWritter.set_staticParam_nrim(value);
    }

    @Override
    public void set_staticParam_npim(int value) {
        chunkSettingsWritter.set_staticParam_npim(value);
    }

    @Override
    public void set_staticParam_liabi(int value) {
        chunkSettingsWritter.set_staticParam_liabi(value);
    }

    @Override
    public void set_staticParam_xio(double value) {
        chunkSettingsWritter.set_staticParam_xio(value);
    }

    @Override
    public void set_staticParam_idxi(double value) {
        chunkSettingsWritter.set_staticParam_idxi(value);
    }

    @Override
    public void set_staticParam_ttt(double value) {
        chunkSettingsWritter.set_staticParam_ttt(value);
    }

    @Override
    public void set_staticParam_ivc(double value) {
        chunkSettingsWritter.set_staticParam_ivc(value);
    }

    @Override
    public void set_staticParam_ivm(double value) {
        chunkSettingsWritter.set_staticParam_ivm(value);
    }

    @Override
    public void set_staticParam_dd(double value) {
        chunkSettingsWritter.set_staticParam_dd(value);
    }

    @Override
    public void set_staticParam_vde(int[] values) {
        chunkSettingsWritter.set_staticParam_vde(values);
    }

    @Override
    public void set_staticParam_vxe(double[] values) {
        chunkSettingsWritter.set_staticParam_vxe(values);
    }

    @Override
    public void set_staticParam_vze(double[] values) {
        chunkSettingsWritter.set_staticParam_vze(values);
    }

    @Override
    public void set_staticParam_vxprc(double[] values) {
        chunkSettingsWritter.set_staticParam_vxprc(values);
    }

    @Override
    public void set_staticParam_vzprc(double[] values) {
        chunkSettingsWritter.set_staticParam_vzprc(values);
    }

    @Override
    public void set_staticParam_vixzi(int[] values) {
        chunkSettingsWritter.set_staticParam_vixzi(values);
    }

    @Override
    public void set_staticParam_vp0(double[] values) {
        chunkSettingsWritter.set_staticParam_vp0(values);
    }

    @Override
    public void set_staticParam_vp1(double[] values) {
        chunkSettingsWritter.set_staticParam_vp1(values);
    }

    @Override
    public void set_staticParam_vp2(double[] values) {
        chunkSettingsWritter.set_staticParam_vp2(values);
    }

    @Override
    public void set_staticParam_vp3(double[] values) {
        chunkSettingsWritter.set_staticParam_vp3(values);
    }

    @Override
    public void set_staticParam_vp4(double[] values) {
        chunkSettingsWritter.set_staticParam_vp4(values);
    }

    @Override
    public void set_staticParam_vp5(double[] values) {
        chunkSettingsWritter.set_staticParam_vp5(values);
    }

    @Override
    public void set_staticParam_vp6a(double[] values) {
        chunkSettingsWritter.set_staticParam_vp6a(values);
    }

    @Override
    public void set_staticParam_vp6b(double[] values) {
        chunkSettingsWritter.set_staticParam_vp6b(values);
    }

    /**
     * The coefficient matrices are passed on as they are. This class neither copies nor checks
     * their shape.
     */
    @Override
    public void set_int_coeff_w(int[][] value) {
        chunkSettingsWritter.set_int_coeff_w(value);
    }

    @Override
    public void set_int_coeff_m(int[][] value) {
        chunkSettingsWritter.set_int_coeff_m(value);
    }

    /**
     * These helper fields are declared after the methods that use them. Each is assigned once in
     * the constructor.
     */
    private final IStaticSettingsWritter chunkSettingsWritter;
    private final IChunkCoderSetter chunkCoderSetter;
    private final IChunkSalvoInfoSetter chunkSalvoInfoSetter;
    /**
     * The only helper built with platform properties and the PA type, so PA-type-dependent
     * behaviour lives there.
     */
    private final IChunkDigitizationPASetter chunkDigitizationPASetter;
    private final IChunkCalibrationPASetter chunkCalibrationPASetter;
    /**
     * The PA digitization settings from here to set_staticParam_iir_e, including the
     * sampling-frequency conversions, are forwarded unchanged to the digitization helper.
     */
    @Override
    public void set_dynamicParam_pg_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
        chunkDigitizationPASetter.set_dynamicParam_pg_activ_ch(timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_loisRetardEmission_pa(int timeslotIdx, int channelIdx, double delay) {
        chunkDigitizationPASetter.set_dynamicParam_loisRetardEmission_pa(timeslotIdx, channelIdx, delay);
    }

    @Override
    public void set_dynamicParam_pg_pulse_width_pa(int numtimeslot, double pulsewidth_ns) {
        chunkDigitizationPASetter.set_dynamicParam_pg_pulse_width_pa(numtimeslot, pulsewidth_ns);
    }

    @Override
    public void set_dynamicParam_st_reception_start_focus(int timeslotIdx, double maxLoisRetard, double samplingFrequency) {
        chunkDigitizationPASetter.set_dynamicParam_st_reception_start_focus(timeslotIdx, maxLoisRetard, samplingFrequency);
    }

    @Override
    public void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay, double samplingFrequency) {
        chunkDigitizationPASetter.set_dynamicParam_st_reception_delay_ch(timeslotIdx, channelIdx, delay, samplingFrequency);
    }

    @Override
    public void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive) {
        chunkDigitizationPASetter.set_dynamicParam_sum_active_ch(timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay, double samplingFrequency) {
        chunkDigitizationPASetter.set_dynamicParam_sq_digit_delay(timeslotIdx, delay, samplingFrequency);
    }

    /**
     * Overload that takes a sampling frequency. It goes to the digitization helper, while the
     * two-argument version above writes pa_pipe_delay itself in hundredths of a µs.
     */
    @Override
    public void set_dynamicParam_pa_pipe_delay(int numtimeslot, double time_us, double samplingFrequency) {
        chunkDigitizationPASetter.set_dynamicParam_pa_pipe_delay(numtimeslot, time_us, samplingFrequency);
    }

    @Override
    public void set_dynamicParam_sq_digit_depth(int numtimeslot, int nbpoints) {
        chunkDigitizationPASetter.set_dynamicParam_sq_digit_depth(numtimeslot, nbpoints);
    }

    @Override
    public void set_dynamicParam_sq_prf_value(int timeslotIdx, double prf) {
        chunkDigitizationPASetter.set_dynamicParam_sq_prf_value(timeslotIdx, prf);
    }

    @Override
    public void set_dynamicParam_sum_aperture(int numtimeslot, int nbvoiesactives) {
        chunkDigitizationPASetter.set_dynamicParam_sum_aperture(numtimeslot, nbvoiesactives);
    }

    /**
     * The timeslot count also goes to the digitization helper. initializeWithDefaultValues passes
     * its own count to the mapper separately.
     */
    @Override
    public void set_staticParam_sq_time_slot_number(int nbtimeslots) {
        chunkDigitizationPASetter.set_staticParam_sq_time_slot_number(nbtimeslots);
    }

    @Override
    public void set_staticParam_hv_pulse_voltage_pa(int groupIdx, int voltage) {
        chunkDigitizationPASetter.set_staticParam_hv_pulse_voltage_pa(groupIdx, voltage);
    }

    @Override
    public void set_staticParam_gl_sampling_pa(double freq) {
        chunkDigitizationPASetter.set_staticParam_gl_sampling_pa(freq);
    }

    @Override
    public void set_staticParam_iir_e(boolean iirEnabled) {
        chunkDigitizationPASetter.set_staticParam_iir_e(iirEnabled);
    }


    /**
     * Entries of the PA gain calibration table are written by index through the calibration
     * helper.
     */
    @Override
    public void set_staticParam_pa_gain_value(int index, int value) {
        chunkCalibrationPASetter.set_staticParam_pa_gain_value(index, value);
    }

    /**
     * The count comes from the calibration helper, so callers can use it to bound the index passed
     * to set_staticParam_pa_gain_value.
     */
    @Override
    public int count_staticParam_pa_gain_values() {
        return chunkCalibrationPASetter.count_staticParam_pa_gain_values();
    }

}
