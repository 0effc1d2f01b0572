/*
 * Adapts the generic first-generation portable platform to Mantis hardware. The constructor hands
 * the superclass a fixed name, Mantis properties and the STANDARD and TFM firmware categories,
 * then rejects any mux other than MUX_16x64. The class supplies the per-platform factories for the
 * data provider, the calibration manager and firmware support. Session opening retries with force
 * on FPGA, DDR or generic errors. Acquisition information is produced by a generator that is
 * cached per firmware category and rebuilt only when the category changes.
 */
package fr.m2m.hal.platform.portable.mantis;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen1;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.controller.DataProvider;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter.FullSettingsDataTFMMuxOverwritter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.calibration.MantisHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.mantis.fw.standard.MantisFwStandardSupport;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.MantisFwTFMSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PlatformMantis extends PlatformGenericGen1 {

	/**
	 * This generator and the category below form one cache. Both start null, and
	 * getAcquisitionInformation clears the generator whenever the requested category differs from
	 * the cached one.
	 */
	private IAcquisitionInformationGenerator acquisitionInformationGenerator;
	private EnumFirmwareCategory firmwareCategoryForAcquisitionInfo;

	public PlatformMantis(final File HALRoot, final File tmpRoot, final EnumMuxUS enumMuxUS, final boolean useEmulation, final IHCMSystem hcmSystem) {
		// The category list comes from a static method because no instance method may be called
		// before the super constructor returns.
		super(HALRoot, tmpRoot, "Mantis", enumMuxUS, useEmulation,
				new PlatformMantisProperties(useEmulation, enumMuxUS), hcmSystem,
				getFwCategoriesAvailable());

		// The mux check can only run after super, so the superclass has already been built with
		// the rejected mux when this exception is thrown.
		if (enumMuxUS != EnumMuxUS.MUX_16x64) {
			throw new HALInternalException("Invalid MUX US type !");
		}
	}
	
	@Override
	protected IDataProvider createDataProvider(final int nPlatformId, final int nCPURevision) {
		return new DataProvider(nPlatformId, nCPURevision);
	}
	
	/**
	 * Minimum software version depends on the CPU revision.
	 */
	public boolean isSwVersionIdCompatible(final VersionTools.VersionId version) {
		// Any 3.1.x version is judged here, before the CPU revision is read: 3.1.12 is rejected
		// and 3.1.13 is accepted.
		if (version.getMajor() == 3 && version.getMinor() == 1) {
			return (version.getHotfix() >= 13);
		}

		// CPU revisions 0 to 3 accept any version. Revision 4 needs at least 4.0.2 b5 and revision
		// 5 at least 4.0.3 b2. Every other revision, including any higher or negative value, needs
		// 4.0.4 b3, compared through the numeric getId.
		switch (HwIdentification.get().getCPURevision()) {
		case 0:
		case 1:
		case 2:
		case 3:  return (true);
		case 4:  return (version.getId() >= VersionTools.getSoftwareVersionId("4.0.2 b5").getId());
		case 5:  return (version.getId() >= VersionTools.getSoftwareVersionId("4.0.3 b2").getId());
		default: return (version.getId() >= VersionTools.getSoftwareVersionId("4.0.4 b3").getId());
		}
	}

	private static List<EnumFirmwareCategory> getFwCategoriesAvailable() {
		// Arrays.asList returns a fixed-size list, so adding or removing categories throws. Only
		// elements can be replaced.
		return Arrays.asList(
				EnumFirmwareCategory.STANDARD,
 				EnumFirmwareCategory.TFM);
 	}

	@Override
	protected int getCategoryIndex(final EnumFirmwareCategory enumFirmwareCategory) {
		final int categoryIndex;
 		// Indices run from 1 to 4 and include ATFM and TFM_HR, even though only STANDARD and TFM
 		// are offered as available; any other category throws.
 		switch(enumFirmwareCategory) {
			case ATFM:
 				categoryIndex = 1;
 				break;
 			case STANDARD:
 				categoryIndex = 2;
 				break;
 			case TFM:
 				categoryIndex = 3;
 				break;
 			case TFM_HR:
 				categoryIndex = 4;
 				break;
 			default:
 				throw new HALInvalidValueException("Unhandled firmware category: " + enumFirmwareCategory);
 		}
 		return (categoryIndex);
	}

	public EnumPlatform getPlatform() {
		return (this.isEmulationMode() ? EnumPlatform.MANTIS_EMU : EnumPlatform.MANTIS);
	}

	@Override
	protected boolean openSession(final int jvmPid, final int slot, final boolean force) {
		// The inherited entry point always starts the retry counter at zero.
		return openSession(jvmPid, slot, force, 0);
	}

	private void dispatchSessionErrorCode(final String sessionErrorCode) {
	}

	/**
	 * Opens the session, retrying with force on FPGA/DDR/generic errors up to 20 times.
	 */
	private boolean openSession(final int jvmPid, final int slot, final boolean force, final int tryNum) {
		boolean  retVal;
		final IDataProvider.EDPCSessionError sessionError;

		sessionError = getDataProvider().openSession(jvmPid, slot, force);
		dispatchSessionErrorCode(sessionError.name());

		// A success after retries is logged with the count of extra attempts. Each retry passes
		// force as true, whatever force the first call used.
		switch (sessionError) {
		case DPC_Session_NoError:
			retVal = true;
			if (tryNum > 0) {
				LogSettings.printLn("[FPGA Reinit] FPGA initialization success after " + tryNum + " additional try(ies)");
			}
			break;
		case DPC_Session_GenericError:
		case DPC_Session_FPGAError:
		case DPC_Session_FPGA_DDRError:
			retVal = false;
			// tryNum counts up from 0, so a persistent error gives the first call plus 20 retries
			// (21 calls in all). The call at tryNum 20 does not recurse and returns false.
			if (tryNum < 20) {
				if (sessionError == IDataProvider.EDPCSessionError.DPC_Session_FPGA_DDRError) {
					LogSettings.printLn("FPGA-DDR initialization failed (see IMPACT-8546). Try again...");
				} else {
					LogSettings.printLn("FPGA initialization failed (see IMPACT-8546). Try again...");
				}
				retVal = openSession(jvmPid, slot, true, tryNum+1);
			}
			break;
		// Any other error value is treated as an internal error rather than as a failed open.
		default: throw new HALInternalException("Unsupported DPC Session Error Code !");
		}

		return (retVal);
	}

	@Override
	protected IHardwareCalibrationManager createHardwareCalibrationManager(final IDataProvider dataProvider, final IPlatformProperties platformProperties) {
		return new MantisHardwareCalibrationManager(dataProvider, platformProperties, this.getDefaultCalibrationRootFile());
	}

	@Override
	protected IFirmwareGenericSupport createGekkoFWSupport(
			final EnumFirmwareCategory category, final boolean useEmulation, final File fwRoot,
			final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider) {
		IFirmwareGenericSupport firmwareSupport = null;

		switch (category) {
		case STANDARD:
			firmwareSupport = new MantisFwStandardSupport(
					fwRoot, settingsAjuster, dataProvider, getProperties(), useEmulation);
			break;
		case TFM:
			firmwareSupport = new MantisFwTFMSupport(fwRoot, settingsAjuster, dataProvider, getProperties(), useEmulation);
			break;
		// ATFM and TFM_HR have category indices but no firmware support here, so requesting them
		// throws.
		default:
			throw new HALInvalidValueException("Firmware category", category.toString());
		}
		return firmwareSupport;
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(final EnumFirmwareCategory category, final IFullSettingsData fullSettingsGeneratorData) {
		// If the category is the same as last time, the cached generator is reused. If it differs,
		// the generator is cleared and rebuilt lazily in the matching case.
		if (category != this.firmwareCategoryForAcquisitionInfo) {
			this.firmwareCategoryForAcquisitionInfo = category;
			this.acquisitionInformationGenerator = null;
		}
		switch (this.firmwareCategoryForAcquisitionInfo) {
		case STANDARD:
			if (this.acquisitionInformationGenerator == null) {
				// The firmware root is a directory under platformRoot, named by createFWDirName
				// for the requested category.
				final File fwRoot = new File(this.platformRoot, this.createFWDirName(category));
				this.acquisitionInformationGenerator = new GekkoGenericFwStandardAcquisitionInformationGenerator(
							getProperties(),
							MantisFwStandardSupport.createFwProperties(fwRoot),
							MantisFwStandardSupport.createPlatformTools(false, getProperties()));
			}
			return (this.acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsGeneratorData));
		case TFM:
			if (this.acquisitionInformationGenerator == null) {
				final File fwRoot = new File(this.platformRoot, this.createFWDirName(category));
				this.acquisitionInformationGenerator = new GekkoGenericFwTFMAcquisitionInformationGenerator(
						getProperties(),
						MantisFwTFMSupport.createFwProperties(fwRoot),
						MantisFwTFMSupport.createPlatformTools(false, getProperties()),
						false);
			}
			// For TFM, the input must be an IFullSettingsDataGeneric, otherwise the cast throws
			// ClassCastException. The settings are first rebuilt with an emission decimator, then
			// wrapped with the maximum MUX PA and PA reception channel counts before the generator
			// reads them.
			IFullSettingsDataGeneric data = GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator((IFullSettingsDataGeneric)fullSettingsGeneratorData);
			data = new FullSettingsDataTFMMuxOverwritter(
					data,
					getProperties().getCountOfMUXPAChannelReceptionMax(),
					getProperties().getCountOfPAChannelReceptionMax());
			return (this.acquisitionInformationGenerator.getAcquisitionInformation(data));
		default:
			throw new HALInvalidValueException("Firmware category", category.toString());
		}
	}
}
