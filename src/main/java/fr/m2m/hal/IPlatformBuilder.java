package fr.m2m.hal;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformUiHelper;

import java.io.File;
import java.util.Optional;

/**
 * Entry point of a host: creates platforms.
 */
public interface IPlatformBuilder {

	/**
	 * @param halRoot           HAL root ({@code PlatformPortable/...})
	 * @param tmpRootRealSystem temporary root (acquisition file) on the instrument
	 * @param tmpRootPCEmu      temporary root in emulation ({@code *_EMU})
	 * @param enumPlatform      platform, {@code AUTO} from the identification record
	 * @param muxUS             MUX, {@code MUX_AUTO} from the identification record
	 */
	IPlatform createPlatform(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu, EnumPlatform enumPlatform, EnumMuxUS muxUS,
			Optional<IPlatformUiHelper> uiHelperOpt);

	/** Frame services only (open, merge, rewrite data files), no device. */
	IPlatformFrameServices createPlatformForReviewOnly(EnumPlatform enumPlatform);
}
