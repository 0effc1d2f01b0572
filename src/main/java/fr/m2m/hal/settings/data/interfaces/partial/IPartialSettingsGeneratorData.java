package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * Partial settings (marker): a change of a part of the current full settings.
 */
public interface IPartialSettingsGeneratorData {
}
