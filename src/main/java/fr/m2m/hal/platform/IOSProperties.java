/*
 * Operating-system properties: its revision, Windows access session support, and whether it runs
 * emulated.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.platform.IPlatformProperties.Revision;

public interface IOSProperties {

	Revision getRevision();

	boolean hasWindowsAccessSession();

	/** False in emulation. */
	boolean isRealSystem();
}
