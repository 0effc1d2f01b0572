package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDACSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFMCSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSalvoInfoSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writer of the settings buffer shared by the Standard and TFM firmware: all the chunk
 * setters plus the buffer management (defaults, mapping reload, export).
 */
public interface IGekkoGenericFwGenericSettingsBufferWriter extends IChunkFrameIdSetter, IChunkFrameSizeSetter, IChunkTriggerSetter,
        IChunkDigitizationPASetter, IChunkSalvoInfoSetter, IChunkDACSetter, IChunkBlockSelectSetter, IChunkCoderSetter,
        IChunkTransducerCalibrationPASetter, IChunkCalibrationPASetter, IChunkFMCSetter, IChunkGainSetter {

    /** Reloads the settings mapping. */
    void updateSettingsMapping();

    /** @return the largest value the named setting can hold. */
    double getSettingMaxValue(String setting);

    /** @return the smallest value the named setting can hold. */
    double getSettingMinValue(String setting);

    /** @return true if a setting name matches the given regular expression. */
    boolean settingExists(String usrString);

    /** Resets the buffer to its default values, sized for the given count of timeslots. */
    void initializeWithDefaultValues(int nbTimeSlots);

    /** @return the settings buffer. */
    ByteBuffer getBuff();

    /** Exports the settings as CSV text; <code>lite</code> leaves out <code>DAC_CURVE</code> and <code>FIR_SET</code>. */
    void exportSettings(File file, boolean lite) throws IOException;

    /** Exports the settings in the former text format; <code>lite</code> as above. */
    void exportSettingsOld(File file, boolean lite) throws IOException;

    /** Writes the raw settings buffer. */
    void writeBuffer(File file) throws IOException;
}
