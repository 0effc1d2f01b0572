package fr.m2m.hal.platform;

/**
 * Connection to a remote platform. No portable platform provides one
 * ({@code getPlatformConnnection()} is unsupported), so it has no members.
 */
public interface IPlatformConnection {
}
