package fr.m2m.hal.platform;

/**
 * Platforms reachable through the builder. {@code AUTO} is resolved through
 * {@code HwIdentification}; the {@code *_EMU} values run the platform in emulation.
 */
public enum EnumPlatform {
	AUTO,
	GEKKO,
	/**
	 * Each real platform is followed by its emulated counterpart.
	 */
	GEKKO_EMU,
	MANTIS,
	MANTIS_EMU,
	SALAMANDER,
	SALAMANDER_EMU;
}
