package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Settings identifier and frame version.
 */
public interface IChunkFrameIdSetter {

    /** <code>settings_id</code> = minor &lt;&lt; 16 | major. */
    void set_staticParam_settings_id(short settingsMajorId, short settingsMinorId);

    /** <code>settings_version</code>. */
    void set_staticParam_frame_version(short frameVersion);
}
