/*
 * Brings up and describes the Salamander hardware platform on top of the generic first-generation
 * platform. The constructor gives the superclass a name, the properties and the STANDARD, TFM and
 * ATFM firmware categories, and then rejects any other MUX layout. It then runs the hardware
 * start-up: open a session (retrying FPGA failures), reset the K7, wait, configure it, poll until
 * it is ready, and close the session. Emulation skips that start-up entirely. The remaining
 * overrides are factories keyed by firmware category, plus a per-category cache of the objects
 * that build acquisition information.
 */
package fr.m2m.hal.platform.portable.salamander;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen1;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.controller.DataProvider;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.calibration.SalamanderHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.salamander.fw.atfm.SalamanderFwATFMSupport;
import fr.m2m.hal.platform.portable.salamander.fw.standard.SalamanderFirmwareStandardSupport;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.SalamanderFwTFMSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PlatformSalamander extends PlatformGenericGen1 {

	/**
	 * The category the three cached acquisition-information objects below were built for; a call
	 * with another category clears them all.
	 */
	private EnumFirmwareCategory firmwareCategoryForAcquisitionInfo;
	private IAcquisitionInformationGenerator acquisitionInformationGenerator;
	private IHALFirmwareProperties fwPropertiesForAcquisitionInfo;
	private IPlatformTools toolsForAcquisitionInfo;

	public PlatformSalamander(File HALRoot, File tmpRoot, EnumMuxUS enumMuxUS, boolean useEmulation, IHCMSystem hcmSystem) {
		super(HALRoot,
				tmpRoot,
				"Salamander",
				enumMuxUS,
				useEmulation,
				new PlatformSalamanderProperties(enumMuxUS, useEmulation),
				hcmSystem,
				getFwCategoriesAvailable());

		// This check runs only after the superclass constructor has finished, but before any
		// hardware start-up.
		if (enumMuxUS != EnumMuxUS.MUX_32x128
				&& enumMuxUS != EnumMuxUS.MUX_64x64
				&& enumMuxUS != EnumMuxUS.MUX_64x128) {
			throw new HALInternalException("Invalid MUX US type !");
		}

		initialization();
	}

	@Override
	protected IDataProvider createDataProvider(int nPlatformId, int nCPURevision) {
		return new DataProvider(nPlatformId, nCPURevision);
	}

	public boolean isSwVersionIdCompatible(VersionTools.VersionId id) {
		// Any 3.1 release is judged only by its hotfix, whatever the CPU revision: 3.1.13 and
		// later pass, 3.1.12 fails.
		if (id.getMajor() == 3 && id.getMinor() == 1) {
			return id.getHotfix() >= 13;
		}

		// Otherwise the required software version depends on the CPU revision. Revisions 0 to 3
		// accept any version, and every revision above 5 uses the last threshold.
		switch (HwIdentification.get().getCPURevision()) {
			case 0:
			case 1:
			case 2:
			case 3:
				return true;

			case 4:
				return id.getId() >= VersionTools.getSoftwareVersionId("4.0.2 b5").getId();

			case 5:
				return id.getId() >= VersionTools.getSoftwareVersionId("4.0.3 b2").getId();

			default:
				return id.getId() >= VersionTools.getSoftwareVersionId("4.0.4 b3").getId();
		}
	}

	public EnumPlatform getPlatform() {
		return isEmulationMode() ? EnumPlatform.SALAMANDER_EMU : EnumPlatform.SALAMANDER;
	}

	private static List<EnumFirmwareCategory> getFwCategoriesAvailable() {
		return Arrays.asList(EnumFirmwareCategory.STANDARD, EnumFirmwareCategory.TFM, EnumFirmwareCategory.ATFM);
	}

	@Override
	protected int getCategoryIndex(EnumFirmwareCategory enumFirmwareCategory) {
		int categoryIndex;
		// Only the three categories given to the superclass map to an index; any other category,
		// TFM_HR included, throws.
		switch (enumFirmwareCategory) {
			case ATFM:
				categoryIndex = 1;
				break;
			case STANDARD:
				categoryIndex = 2;
				break;
			case TFM:
				categoryIndex = 4;
				break;
			default:
				throw new HALInvalidValueException("Unhandled firmware category: " + enumFirmwareCategory);
		}
		return categoryIndex;
	}

	@Override
	protected boolean openSession(int jvmPid, int slot, boolean force) {
		// The overridden entry point starts the retry counter at zero.
		return openSession(jvmPid, slot, force, 0);
	}

	private void dispatchSessionErrorCode(String statusName) {
	}

	/**
	 * Recursive: tryNum counts the retries already made, so one outer call makes up to 21 attempts
	 * before returning false.
	 */
	private boolean openSession(int jvmPid, int slot, boolean force, int tryNum) {
		IDataProvider.EDPCSessionError status = getDataProvider().openSession(jvmPid, slot, force);
		dispatchSessionErrorCode(status.name());
		// No error means success; generic, FPGA and FPGA-DDR errors are retried; any other status
		// throws.
		switch (status) {
			case DPC_Session_NoError:
				if (tryNum > 0) {
					LogSettings.printLn("[FPGA Reinit] FPGA initialization success after " + tryNum + " additional try(ies)");
				}
				return true;

			case DPC_Session_GenericError:
			case DPC_Session_FPGAError:
			case DPC_Session_FPGA_DDRError:
				if (tryNum < 20) {
					if (status == IDataProvider.EDPCSessionError.DPC_Session_FPGA_DDRError) {
						LogSettings.printLn("FPGA-DDR initialization failed (see IMPACT-8546). Try again...");
					} else {
						LogSettings.printLn("FPGA initialization failed (see IMPACT-8546). Try again...");
					}

					// Before each retry the power-save mode goes to PSM_NoUS and then back to
					// PSM_None.
					setPowerSaveMode(EnumPowerSaveMode.PSM_NoUS);
					setPowerSaveMode(EnumPowerSaveMode.PSM_None);

					return openSession(jvmPid, slot, force, tryNum + 1);
				} else {
					// Returned once the twentieth retry has also failed; initialization throws on
					// it.
					return false;
				}

			default:
				throw new HALInternalException("Unsupported DPC Session Error Code !");
		}
	}

	private void initialization() {
		// In emulation no session is opened and the power-save mode is left untouched.
		if (isEmulationMode()) {
			return;
		}

		// PSM_None is set before the session opens; a successful start-up ends in PSM_NoUS.
		setPowerSaveMode(EnumPowerSaveMode.PSM_None);

		if (!openSession(-1, -1, false)) {
			throw new HALInternalException("Fail to initialize K7 (openSession failed)!");
		}
		if (!getDataProvider().K7Reset()) {
			throw new HALInternalException("Fail to reset K7!");
		}

		try {
			// One-second pause between reset and configuration; an interrupt aborts start-up with
			// an unchecked exception.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

		if (!(getDataProvider().K7Configure())) {
			throw new HALInternalException("Fail to configure K7!");
		}

		// Wait up to 5 seconds for the K7 to become ready
		long t0 = System.currentTimeMillis();
		while (!getDataProvider().isK7Ready()) {
			// Stops polling after 5000 ms, with 100 ms between reads; the re-check below decides
			// the outcome.
			if ((System.currentTimeMillis() - t0) > 5000) {
				break;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		if (!getDataProvider().isK7Ready()) {
			throw new HALInternalException("Fail to configure K7 (timeout) !");
		}

		// Closes the session opened above and leaves the hardware in PSM_NoUS.
		getDataProvider().closeSession();

		setPowerSaveMode(EnumPowerSaveMode.PSM_NoUS);
	}

	@Override
	protected IHardwareCalibrationManager createHardwareCalibrationManager(IDataProvider dataProvider,
			IPlatformProperties platformProperties) {
		return new SalamanderHardwareCalibrationManager(dataProvider, platformProperties, getDefaultCalibrationRootFile());
	}

	@Override
	protected IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory category, boolean useEmulation, File fwRoot,
			ISettingsAjuster settingsAjuster, IDataProvider dataProvider) {
		// One support class for each offered category, each built from the same root, adjuster,
		// data provider and platform properties.
		switch (category) {
			case ATFM:
				return new SalamanderFwATFMSupport(fwRoot, settingsAjuster, dataProvider, getProperties(), useEmulation);
			case STANDARD:
				return new SalamanderFirmwareStandardSupport(fwRoot, settingsAjuster, dataProvider, getProperties(), useEmulation);
			case TFM:
				return new SalamanderFwTFMSupport(fwRoot, settingsAjuster, dataProvider, getProperties(), useEmulation);
			default:
				throw new HALInvalidValueException("Firmware category", category.toString());
		}
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData fullSettingsGeneratorData) {
		// Switching category drops every cached object, so TFM and TFM_HR never share a generator
		// even though they share a case.
		if (category != firmwareCategoryForAcquisitionInfo) {
			firmwareCategoryForAcquisitionInfo = category;
			acquisitionInformationGenerator = null;
			fwPropertiesForAcquisitionInfo = null;
			toolsForAcquisitionInfo = null;
		}

		switch (firmwareCategoryForAcquisitionInfo) {
			case ATFM:
				// ATFM caches tools and firmware properties separately and passes them to a static
				// helper instead of using a generator.
				if (toolsForAcquisitionInfo == null) {
					toolsForAcquisitionInfo = SalamanderFwATFMSupport.createPlatformTools(false, getProperties());
				}
				if (fwPropertiesForAcquisitionInfo == null) {
					// Firmware properties are read from this category's directory under the
					// platform root.
					File fwRoot = new File(platformRoot, createFWDirName(category));
					fwPropertiesForAcquisitionInfo = SalamanderFwATFMSupport.createFwProperties(fwRoot);
				}
				return SalamanderFwATFMSupport.getAcquisitionInformation(getProperties(), fwPropertiesForAcquisitionInfo,
						toolsForAcquisitionInfo, fullSettingsGeneratorData);

			case STANDARD:
				if (acquisitionInformationGenerator == null) {
					File fwRoot = new File(platformRoot, createFWDirName(category));
					acquisitionInformationGenerator = new GekkoGenericFwStandardAcquisitionInformationGenerator(getProperties(),
							SalamanderFirmwareStandardSupport.createFwProperties(fwRoot),
							SalamanderFirmwareStandardSupport.createPlatformTools(false, getProperties()));
				}
				return acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsGeneratorData);

			case TFM:
			case TFM_HR:
				if (acquisitionInformationGenerator == null) {
					File fwRoot = new File(platformRoot, createFWDirName(category));
					// The last argument is true only for TFM_HR.
					acquisitionInformationGenerator =
							new GekkoGenericFwTFMAcquisitionInformationGenerator(getProperties(),
									SalamanderFwTFMSupport.createFwProperties(fwRoot),
									SalamanderFwTFMSupport.createPlatformTools(false, getProperties()),
									category == EnumFirmwareCategory.TFM_HR);
				}
				// The settings must implement IFullSettingsDataGeneric or the cast throws;
				// createSettingsWithEmissionDecimator rewrites them before the generator sees
				// them.
				return acquisitionInformationGenerator.getAcquisitionInformation(
						GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) fullSettingsGeneratorData));

			default:
				// Reached by any category without a case above.
				throw new HALInternalException("Unknown firmware category");
		}
	}

	@Override
	protected FrameBuilderSignalType getFrameBuilderSignalType() {
		// ATFM frames use the Compatibility signal type; every other category keeps the superclass
		// choice.
		switch (getFirmwareCategory()) {
			case ATFM:
				return FrameBuilderSignalType.Compatibility;
			default:
				return super.getFrameBuilderSignalType();
		}
	}
}
