package fr.m2m.hal.platform;

/**
 * User-interface services that a host may hand to the builder. The portable builder
 * ignores it, so it has no members.
 */
public interface IPlatformUiHelper {
}
