/*
 * Base for first-generation portable platforms that adds emulator processes when emulation is on.
 * The emulator process is launched at construction and destroyed in dispose. The frame builder
 * process is launched by startEmulation and destroyed by stopEmulation. The frame builder's signal
 * mode comes from an environment variable or a system property, and the platform directory is
 * placed under "PlatformPortable/Gen1/".
 */
package fr.m2m.hal.platform.portable.generic;

import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;

import java.io.File;
import java.util.List;

public abstract class PlatformGenericGen1 extends PlatformGekkoGeneric {



	/**********************************************************
	 * Emulator
	 **********************************************************/

	private Process procEmulator = null;

	private final boolean useEmulation;

	private Process procFrameBuilder = null;

	// Type of FrameBuilder signal sent by hal 
	protected enum FrameBuilderSignalType {
		Normal, Frozen, Compatibility
	}


	/**
	 * The emulator is launched last, after the superclass constructor has finished.
	 */
	protected PlatformGenericGen1(File halRoot, File tmpRoot, String platformDirName, EnumMuxUS enumMuxUS, boolean useEmulation, PlatformGekkoGenericProperties properties, IHCMSystem hcmSystem, List<EnumFirmwareCategory> categoryAvailable) {
		super(halRoot, tmpRoot, "PlatformPortable/Gen1/" + platformDirName, enumMuxUS, useEmulation, properties, hcmSystem, categoryAvailable);
		this.useEmulation = useEmulation;

		startEmulator();
		
	}

	@Override
	protected void startEmulation() {

		startFrameBuilder();
	}

	@Override
	protected void stopEmulation() {

		stopFrameBuilder();
	}

	private void startEmulator() {

		// Without emulation no process is launched and procEmulator stays null, so stopEmulator
		// does nothing.
		if (!useEmulation) return;

		procEmulator = launchProcessWithSynchro("Emulator.exe", null, "EMULATOR", 3000);
	}

	private void stopEmulator() {

		if (procEmulator != null) procEmulator.destroy();
		procEmulator = null;
	}


	private void stopFrameBuilder() {

		if (procFrameBuilder != null) procFrameBuilder.destroy();
		procFrameBuilder = null;
	}


	// Returns the type of signal sent by frame Builder depending on environment variable TMPVAR_HAL_EMU_SIGNAL_FROZEN or system property hal.emu.signal.frozen
	protected FrameBuilderSignalType getFrameBuilderSignalType() {
		// Frozen is chosen when the environment variable is exactly "1" or the property is "true"
		// in any case. This method never returns Compatibility, but subclasses may override it to
		// do so.
		if (System.getenv("TMPVAR_HAL_EMU_SIGNAL_FROZEN") != null && System.getenv("TMPVAR_HAL_EMU_SIGNAL_FROZEN").equals("1")
				|| System.getProperty("hal.emu.signal.frozen", "false").equalsIgnoreCase("true"))
			return FrameBuilderSignalType.Frozen;

		return FrameBuilderSignalType.Normal;
	}

	private void startFrameBuilder() {

		if (!useEmulation) return;

		File frameBuilderFile = new File(currentFirwmareSupport.getFwRootFile(), System.getenv("GEK_ARCH") + "/FrameBuilder.exe");

		String args[];
		// Each signal type maps to its own command-line flag, and all of them add "-log=error".
		switch (getFrameBuilderSignalType()) {
		case Normal : args = new String[] { "-log=error" }; break;
		case Frozen : args = new String[] { "-log=error", "-signal=frozen" }; break;
		case Compatibility : args = new String[] { "-log=error", "-signal=compatibility" }; break;
		default : throw new HALInternalException("Invalid frame builder signal type !");
		}

		procFrameBuilder = launchProcessWithSynchro(frameBuilderFile.getAbsolutePath(), args, "FRAMEBUILDER", 10000);
	}


	@Override
	public void dispose() {

		// The emulator is destroyed before the superclass disposes its own resources.
		stopEmulator();

		super.dispose();
	}

}
