/*
 * Exposes the CPU's hardware revision through the platform-wide Revision enum.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.platform.IPlatformProperties.Revision;

public interface ICPUProperties {

	Revision getRevision();
}
