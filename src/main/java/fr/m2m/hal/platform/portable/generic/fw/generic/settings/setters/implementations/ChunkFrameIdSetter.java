/*
 * Writes the settings identifier and the frame version into static fields of the buffer mapper at
 * index 0.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameIdSetter;

public class ChunkFrameIdSetter implements IChunkFrameIdSetter {
    private final IBufferMapper bufferMapper;

    public ChunkFrameIdSetter(IBufferMapper bufferMapper){
        this.bufferMapper=bufferMapper;
    }

    @Override
    public void set_staticParam_settings_id(short settingsMajorId, short settingsMinorId) {
        // Packs the minor id into the upper 16 bits and the major id into the lower 16, so major 3
        // and minor 2 give 0x00020003. The mask stops a negative major id from filling the upper
        // half.
        int settingsId= ((settingsMinorId)<<16)|(settingsMajorId&0xffff);
        bufferMapper.setUnsignedValue("settings_id",0,settingsId);
    }

	@Override
	public void set_staticParam_frame_version(short frameVersion) {
		// Stored under the settings_version field name, not frame_version.
		bufferMapper.setUnsignedValue("settings_version", 0, frameVersion);
	}
}
