/*
 * Gekko portable platform built on the generic Gen1 platform: the constructor supplies Gekko
 * properties and the STANDARD, TFM and ATFM firmware categories, and rejects any multiplexer other
 * than 64x64. Overridden factory methods build the data provider, the calibration manager and the
 * firmware support for a category. Sessions are opened through a bounded retry loop that forces
 * the session after an FPGA error. Acquisition information is computed from firmware-specific
 * helpers that are cached in four fields and dropped whenever the requested category differs from
 * the last one.
 */
package fr.m2m.hal.platform.portable.gekko;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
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
import fr.m2m.hal.platform.portable.gekko.calibration.GekkoHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.gekko.fw.atfm.GekkoFwATFMSupport;
import fr.m2m.hal.platform.portable.gekko.fw.standard.GekkoFirmwareStandardSupport;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.GekkoNormalFwTFMSupport;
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
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PlatformGekko extends PlatformGenericGen1 {

	/**
	 * Category that the three cached helpers below were built for; a change of category nulls them
	 * so they are rebuilt from that category's firmware directory.
	 */
	private EnumFirmwareCategory firmwareCategoryForAcquisitionInfo;
	/**
	 * Generator reused across calls for STANDARD, TFM and TFM_HR; the ATFM path does not use it.
	 */
	private IAcquisitionInformationGenerator acquisitionInformationGenerator;
	/**
	 * Firmware properties and platform tools cached for the ATFM path only, which calls static
	 * helpers instead of a generator.
	 */
	private IHALFirmwareProperties fwPropertiesForAcquisitionInfo;
	private IPlatformTools toolsForAcquisitionInfo;

	public PlatformGekko(File HALRoot, File tmpRoot, EnumMuxUS enumMuxUS, boolean useEmulation, IHCMSystem hcmSystem) {
		super(HALRoot, tmpRoot, "Gekko", enumMuxUS, useEmulation, new PlatformGekkoNormalProperties(useEmulation, enumMuxUS), hcmSystem, getFwCategoriesAvailable());
		// The check runs after the superclass constructor, because super() must come first, so a
		// wrong multiplexer still fails construction with an exception.
		if (enumMuxUS != EnumMuxUS.MUX_64x64) {
			throw new HALInternalException("Invalid MUX US type !");
		}
	}

	/**
	 * A 3.1 version is judged on its hotfix alone and skips the CPU check: 3.1.13 passes and
	 * 3.1.12 fails. Any other version is compared against a minimum build chosen by CPU revision.
	 */
	public boolean isSwVersionIdCompatible(VersionTools.VersionId id) {
		
		if (id.getMajor() == 3 && id.getMinor() == 1) {
			return id.getHotfix() >= 13;
		}
		
		int cpuRevision = HwIdentification.get().getCPURevision();
		
		// minimum software version depends on the CPU revision
		switch(cpuRevision) {
			
		case 0:
		case 1:
		case 2:
			return true;
		
		case 3:
			// Version ids are compared as plain integers, so any build whose id is at or above the
			// id parsed from the reference string is accepted.
			return id.getId() >= VersionTools.getSoftwareVersionId("4.0.2 b5").getId();
			
		case 4:
			return id.getId() >= VersionTools.getSoftwareVersionId("4.0.3 b2").getId();
			
		// Every revision above 4, and any negative one, needs the newest minimum; for example
		// revision 7 is checked against "4.0.4 b3".
		default:
			return id.getId() >= VersionTools.getSoftwareVersionId("4.0.4 b3").getId();
		}
	}

	@Override
	protected IDataProvider createDataProvider(int nPlatformId, int nCPURevision) {
		return new DataProvider(nPlatformId, nCPURevision);
	}
	
	public EnumPlatform getPlatform() {
		return isEmulationMode() ? EnumPlatform.GEKKO_EMU : EnumPlatform.GEKKO;
	}
	
	/**
	 * Fixed list passed to the superclass constructor; it has to be static because no instance
	 * method can be called before super() returns.
	 */
	private static List<EnumFirmwareCategory> getFwCategoriesAvailable() {
		return Arrays.asList(EnumFirmwareCategory.STANDARD,
				EnumFirmwareCategory.TFM,
				EnumFirmwareCategory.ATFM);
	}
	
	/**
	 * Each supported category maps to its own power of two (ATFM 1, STANDARD 2, TFM 4); any other
	 * category, TFM_HR included, throws.
	 */
	@Override
	protected int getCategoryIndex(EnumFirmwareCategory enumFirmwareCategory) {
		
		int categoryIndex;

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
		// The public entry starts the retry count at 0 and keeps the caller's force flag for the
		// first attempt only.
		return openSession(jvmPid, slot, force, 0);
	}
	
	private void dispatchSessionErrorCode(String statusName) {
		
	}
	
	/**
	 * Recursive retry: a generic, FPGA or FPGA-DDR error triggers another call with force set to
	 * true and tryNum increased by one, until tryNum reaches 20, so there are at most 21 calls in
	 * all before it returns false. For example, success on the third call logs "2 additional
	 * try(ies)". Any status not listed throws instead of retrying.
	 */
	private boolean openSession(int jvmPid, int slot, boolean force, int tryNum) {
		IDataProvider.EDPCSessionError status = getDataProvider().openSession(jvmPid, slot, force);
		dispatchSessionErrorCode(status.name());
		
		
		switch(status) {

		case DPC_Session_NoError:
			if (tryNum > 0) {
				LogSettings.printLn("[FPGA Reinit] FPGA initialization success after " + tryNum + " additional try(ies)");
			}
			return true;
			
		case DPC_Session_GenericError:
		case DPC_Session_FPGAError:
		case DPC_Session_FPGA_DDRError:
			// retry with a forced session, up to 20 additional tries
			if (tryNum < 20) {
				if (status == IDataProvider.EDPCSessionError.DPC_Session_FPGA_DDRError) {
					LogSettings.printLn("FPGA-DDR initialization failed (see IMPACT-8546). Try again...");
				}
				else {
					LogSettings.printLn("FPGA initialization failed (see IMPACT-8546). Try again...");
				}
				return openSession(jvmPid, slot, true, tryNum + 1);
			}
			return false;
			
		default :
			throw new HALInternalException("Unsupported DPC Session Error Code !");
		}
	
	}
	
	@Override
	protected IHardwareCalibrationManager createHardwareCalibrationManager(IDataProvider dataProvider,
			IPlatformProperties platformProperties) {
		return new GekkoHardwareCalibrationManager(dataProvider, platformProperties, getDefaultCalibrationRootFile());
	}
	
	@Override
	protected IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory category, boolean useEmulation,
			File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider) {
		
		switch(category) {
		
		case ATFM:
			return new GekkoFwATFMSupport(fwRoot, settingsAjuster, dataProvider, getProperties(), useEmulation);
		
		case STANDARD:
			return new GekkoFirmwareStandardSupport(fwRoot, settingsAjuster, dataProvider, getProperties(), useEmulation);
		
		case TFM:
			return new GekkoNormalFwTFMSupport(fwRoot, settingsAjuster, dataProvider, getProperties(), useEmulation);
			
		default:
			throw new HALInvalidValueException("Firmware category", category.toString());
		}
		
	}
	
	/**
	 * Each category builds its helpers from the firmware directory named for that category under
	 * platformRoot, then reuses them on later calls with the same category.
	 */
	@Override
	public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData fullSettingsGeneratorData) {

		IAcquisitionInformation acquisitionInformation = null; 
		
		// if firmware category has changed
		if (category != firmwareCategoryForAcquisitionInfo) {
			firmwareCategoryForAcquisitionInfo = category;
			acquisitionInformationGenerator = null;
			fwPropertiesForAcquisitionInfo = null;
			toolsForAcquisitionInfo = null;
		}
		
		// The switch reads the field, which at this point always equals the category argument.
		switch(firmwareCategoryForAcquisitionInfo) {

		case ATFM: {

			if (toolsForAcquisitionInfo == null) {
				toolsForAcquisitionInfo = GekkoFwATFMSupport.createPlatformTools(false, getProperties());
			}
			if (fwPropertiesForAcquisitionInfo == null) {
				File fwRoot = new File(platformRoot, createFWDirName(category));
				fwPropertiesForAcquisitionInfo = GekkoFwATFMSupport.createFwProperties(fwRoot);
			}
			
			acquisitionInformation = GekkoFwATFMSupport.getAcquisitionInformation(getProperties(), fwPropertiesForAcquisitionInfo, toolsForAcquisitionInfo, fullSettingsGeneratorData);
			break;
		}

		case STANDARD: {
			if (acquisitionInformationGenerator == null) {
				File fwRoot = new File(platformRoot, createFWDirName(category));
				acquisitionInformationGenerator = new GekkoGenericFwStandardAcquisitionInformationGenerator(getProperties(), 
						GekkoFirmwareStandardSupport.createFwProperties(fwRoot),
						GekkoFirmwareStandardSupport.createPlatformTools(false, getProperties()));
			}
			
			acquisitionInformation = acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsGeneratorData);			
			break;
		}

		case TFM:
		// TFM and TFM_HR share one generator class, and the last constructor flag tells them
		// apart; since they are different categories, switching between them rebuilds the
		// generator.
		case TFM_HR: {
			if (acquisitionInformationGenerator == null) {
				File fwRoot = new File(platformRoot, createFWDirName(category));
				acquisitionInformationGenerator = new GekkoGenericFwTFMAcquisitionInformationGenerator(getProperties(), 
						GekkoNormalFwTFMSupport.createFwProperties(fwRoot),
						GekkoNormalFwTFMSupport.createPlatformTools(false, getProperties()),
						category == EnumFirmwareCategory.TFM_HR);
			}
			
			// The TFM path casts the settings to IFullSettingsDataGeneric, so any other
			// implementation fails with ClassCastException, and it adds the emission decimator
			// settings before generating.
			acquisitionInformation = acquisitionInformationGenerator.getAcquisitionInformation(GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator((IFullSettingsDataGeneric)fullSettingsGeneratorData));			
			break;
		}

		default:
			throw new HALInternalException("Unknown firmware category");
		}

		return acquisitionInformation;
	}
	
	@Override
	protected FrameBuilderSignalType getFrameBuilderSignalType() {
		
		// Only ATFM selects the Compatibility signal type; every other category keeps the one from
		// the superclass.
		switch(this.getFirmwareCategory()) {

		case ATFM:
			return FrameBuilderSignalType.Compatibility;

		default:
			return super.getFrameBuilderSignalType();
		}
	}
}
