package fr.m2m.hal.settings.data.interfaces.full;

/**
 * Full acquisition settings (marker): {@link IFullSettingsDataGeneric} for the standard and TFM firmware,
 * {@link IFullSettingsDataATFM} for the ATFM firmware.
 */
public interface IFullSettingsData {
}
