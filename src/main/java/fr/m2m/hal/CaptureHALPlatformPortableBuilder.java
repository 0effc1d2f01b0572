/*
 * Creates platform objects for three portable device families, each either as a real system or as
 * a PC emulator. createPlatform first resolves AUTO platform and multiplexer choices from hardware
 * identification, then builds the matching platform with a temp root and an emulation flag picked
 * by variant. Every platform it creates gets the same lazily created HCMSystem.
 * createPlatformForReviewOnly returns frame services alone.
 */
package fr.m2m.hal;

import fr.hcm.client.HCMSystem;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformUiHelper;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericFrameServices;
import fr.m2m.hal.platform.portable.mantis.PlatformMantis;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamander;

import java.io.File;
import java.util.Optional;

public class CaptureHALPlatformPortableBuilder implements IPlatformBuilder {

	@Override
	public IPlatform createPlatform(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu, EnumPlatform _enumPlatform, EnumMuxUS _muxUS,
			Optional<IPlatformUiHelper> uiHelperOpt) {
		
		// AUTO values are resolved before the switch; a null platform makes the switch throw
		// NullPointerException.
		final EnumPlatform enumPlatform = _enumPlatform == EnumPlatform.AUTO ? HwIdentification.get().getPlatform() : _enumPlatform;
		final EnumMuxUS enumMuxUS = _muxUS == EnumMuxUS.MUX_AUTO ? HwIdentification.get().getMuxUS() : _muxUS;
		
		switch(enumPlatform) {
			// Real variants get tmpRootRealSystem and false, emulator variants get tmpRootPCEmu
			// and true.
			case GEKKO:
				return new PlatformGekko(halRoot, tmpRootRealSystem, enumMuxUS, false, getHCMSystem());
			case GEKKO_EMU:
				return new PlatformGekko(halRoot, tmpRootPCEmu, enumMuxUS, true, getHCMSystem());
			case MANTIS:
				return new PlatformMantis(halRoot, tmpRootRealSystem, enumMuxUS, false, getHCMSystem());
			case MANTIS_EMU:
				return new PlatformMantis(halRoot, tmpRootPCEmu, enumMuxUS, true, getHCMSystem());
			case SALAMANDER:
				return new PlatformSalamander(halRoot, tmpRootRealSystem, enumMuxUS, false, getHCMSystem());
			case SALAMANDER_EMU:
				return new PlatformSalamander(halRoot, tmpRootPCEmu, enumMuxUS, true, getHCMSystem());
		}

		// Reached for any platform value not listed above, so callers get null rather than an
		// exception.
		return null;
	}

	@Override
	public IPlatformFrameServices createPlatformForReviewOnly(EnumPlatform enumPlatform) {
		switch (enumPlatform) {
			case GEKKO:
			case SALAMANDER:
			case MANTIS:
			case GEKKO_EMU:
			case SALAMANDER_EMU:
			case MANTIS_EMU:
				return new PlatformGekkoGenericFrameServices();
		}

		return null;
	}
	
	/**
	 * Created on first use, then reused for every platform this builder creates.
	 */
	private HCMSystem hcmSystem = null;
	private IHCMSystem getHCMSystem() {
		if(hcmSystem == null) {
			hcmSystem = new HCMSystem();
		}
		
		// Checked on every call, so a system not yet fully initialized gets initialize called
		// before being handed out.
		if(!hcmSystem.isFullyInitialized()) {
			hcmSystem.initialize();
		}
		
		return hcmSystem;
	}
}
