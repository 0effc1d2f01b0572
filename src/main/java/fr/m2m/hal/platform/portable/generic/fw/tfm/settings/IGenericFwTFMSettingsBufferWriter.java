package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IGekkoGenericFwGenericSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainTFMSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;

/**
 * Writer of the TFM firmware settings buffer.
 */
public interface IGenericFwTFMSettingsBufferWriter extends IGekkoGenericFwGenericSettingsBufferWriter, IChunkTFMSetter,
        IChunkGateGeneralSetter, IChunkGateSignalSetter, IChunkGainTFMSetter {
}
