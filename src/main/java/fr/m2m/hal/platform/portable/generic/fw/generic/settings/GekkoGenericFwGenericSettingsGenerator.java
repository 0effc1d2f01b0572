/*
 * Holds the collaborators that build and export a Gekko board settings buffer. configure wraps the
 * full settings in an aggregator, and both configurePartial overloads then update that aggregator,
 * so configure must run first. initializeBlockInfo asks the acquisition information generator for
 * the shot, FMC, frame and footer sizes and writes the resulting lossless frame layout into the
 * setter. exportSettings has the setter write one binary file and four text variants, and the
 * mapping, limit and existence queries are passed straight to the setter.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.exceptions.HALTooManyData;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupFileReader;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IGroupGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.MappingGroup;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingsGroup;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.util.List;

/**
 * Main generic settings generator for Gekko boards.<br>
 * This generator is able to configure and export the complete settings structure.
 *
 * @param <S> The settings-end setter. This setter is responsible of the settings buffer data mapping.
 * @param <P> The firmware properties implementation.
 * @see IGekkoGenericFwGenericSettingsBufferWriter
 * @see IHALFirmwareProperties
 */
public abstract class GekkoGenericFwGenericSettingsGenerator<S extends IGekkoGenericFwGenericSettingsBufferWriter,
		P extends IHALFirmwareProperties> implements ISettingsGeneratorPortable {

	/**
	 * The default padding block size, in bytes.
	 * See {@link BufferMapperSupport}.
	 */
	protected static final int SETTINGS_BUFFER_PADDING_BLOCK_SIZE = 8;

	private final IAcquisitionInformationGenerator acquisitionInformationGenerator;

	private final S setter;

	private final P properties;

	private final IPlatformProperties platformProperties;

	/**
	 * Stays null until configure runs, so getCurrentSettings returns null and both
	 * configurePartial overloads throw NullPointerException if called before it.
	 */
	private FullSettingsDataGenericAgregator agregator;

	@Override
	public IFullSettingsDataGeneric getCurrentSettings() {
		return this.agregator;
	}

	/**
	 * Initialize this generator.
	 */
	protected GekkoGenericFwGenericSettingsGenerator(IAcquisitionInformationGenerator acquisitionInformationGenerator,
			S setter,
			P properties,
			IPlatformProperties platformProperties) {
		super();
		this.acquisitionInformationGenerator = acquisitionInformationGenerator;
		this.setter = setter;
		this.properties = properties;
		this.platformProperties = platformProperties;
	}

	/**
	 * The returned generator reads the CSV files each time one of its methods is called, not when
	 * it is created, so a missing or changed file only shows up at that later call.
	 */
	protected static IGroupGenerator createGroupGenerator(File settingsGroupCsv, File settingsCsv)
	{
		return new IGroupGenerator() {

			@Override
			public SettingsGroup[] getSettingsGroups() {
				return new GroupFileReader(settingsGroupCsv.getAbsolutePath()).getGroups();
			}

			@Override
			public List<MappingGroup> getMappingGroups() {
				return GekkoGenericFwStandardSettingsGenerator.createMappingGroupList(settingsCsv.getAbsolutePath());
			}
		};
	}

	/**
	 * Pairs the CSV-driven group generator with the 8-byte padding block size declared above.
	 */
	protected static BufferMapperSupport createBufferMapperSupport(File settingsGroupCsv, File settingsCsv)
	{
		return new BufferMapperSupport(createGroupGenerator(settingsGroupCsv,
				settingsCsv), SETTINGS_BUFFER_PADDING_BLOCK_SIZE);
	}

	protected IAcquisitionInformationGenerator getAcquisitionInformationGenerator() {
		return this.acquisitionInformationGenerator;
	}

	protected final S getSetter() {
		return this.setter;
	}

	protected final P getProperties() {
		return this.properties;
	}

	protected final IPlatformProperties getPlatormProperties()
	{
		return this.platformProperties;
	}

	/**
	 * Builds the lossless frame layout as header, then FMC block, then shot block. For example,
	 * with a header size of 16 and an FMC size of 100, the FMC address is 16 and the shot address
	 * is 116; the footer address comes from the acquisition generator.
	 */
	protected final void initializeBlockInfo(IFullSettingsData data) {

		int shotSize = this.getAcquisitionInformationGenerator().getShotBlockSize(data);
		int fmcSize = this.getAcquisitionInformationGenerator().getFMCBlockSize(data);
		int frameSize = this.getAcquisitionInformationGenerator().getFwFrameSize(data);

		// The frame size must lie in 1..getFrameSizeMax(). The check runs before any setter call,
		// so an out-of-range frame throws HALTooManyData and leaves the setter's buffer untouched.
		if (frameSize <= 0 || frameSize > this.getProperties().getFrameSizeMax()){
			throw new HALTooManyData(frameSize, this.getProperties().getFrameSizeMax());
		}

		int footerAddr = this.getAcquisitionInformationGenerator().getFrameFooterAddress(data);
		int footerSize = this.getAcquisitionInformationGenerator().getFrameFooterSize(footerAddr, true);

		// The lossless shot block is selected only when the shot size is nonzero; a zero shot size
		// still writes the remaining addresses and sizes.
		this.getSetter().set_staticParam_fb_lossless_block_select(shotSize != 0);
		this.getSetter().set_staticParam_size_frame_lossless(frameSize);
		this.getSetter().set_staticParam_addr_shot_lossless(this.getAcquisitionInformationGenerator().getFrameHeaderSize() + fmcSize);
		this.getSetter().set_staticParam_size_shot_lossless(shotSize);
		this.getSetter().set_staticParam_addr_footer_lossless(footerAddr);
		this.getSetter().set_staticParam_size_footer_lossless(footerSize);
		this.getSetter().set_staticParam_size_fmc_lossless(fmcSize);
		this.getSetter().set_staticParam_addr_fmc_lossless(this.getAcquisitionInformationGenerator().getFrameHeaderSize());
	}

	@Override
	public void configure(IFullSettingsData fullData) {
		// Throws ClassCastException if the caller passes full settings that are not the generic
		// variant. Each call replaces the previous aggregator, which discards any partial settings
		// applied earlier.
		IFullSettingsDataGeneric data = (IFullSettingsDataGeneric)fullData;
		agregator = new FullSettingsDataGenericAgregator(data);
	}

	@Override
	public void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorData) {
		// Partial data is applied in list order, and an empty list leaves the aggregator
		// unchanged.
		for (IPartialSettingsGeneratorData data : partialSettingsGeneratorData) {
			this.agregator.setPartialSettings(data);
		}
	}

	@Override
	public void configurePartial(IPartialSettingsGeneratorData partialData)
	{
		this.agregator.setPartialSettings(partialData);
	}

	/**
	 * Export all settings files to the given export folder.
	 *
	 * @param dstRootFolder The root folder in which export all files.
	 * @throws HALExportSettingsException
	 */
	@Override
	public void exportSettings(File dstRootFolder) {
		// Export binary settings
		File binFile = new File(dstRootFolder, "HAL_settings.bin");
		File txtFile = new File(dstRootFolder, "HAL_settings.txt");
		File txtFileLite = new File(dstRootFolder, "HAL_settings_lite.txt");
		File txtFileOld = new File(dstRootFolder, "HAL_settings_old.txt");
		File txtFileOldLite = new File(dstRootFolder, "HAL_settings_oldLite.txt");
		// Holds the file currently being written so that a failure can name it in the wrapped
		// exception. It is assigned before each step's first I/O call, so it is never null inside
		// the catch.
		File currentExportFile = null;
		try{
			currentExportFile = binFile;
			// Deleting and then recreating the file gives each export an empty file to write into.
			// The boolean results of delete and createNewFile are not checked.
			currentExportFile.delete();
			currentExportFile.createNewFile();
			this.getSetter().writeBuffer(currentExportFile);

			// Write settings file
			currentExportFile = txtFile;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			this.getSetter().exportSettings(currentExportFile, false);

			// Write settings file (light version)
			currentExportFile = txtFileLite;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			this.getSetter().exportSettings(currentExportFile, true);

			// Write settings file (old format)
			currentExportFile = txtFileOld;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			this.getSetter().exportSettingsOld(currentExportFile, false);

			// Write settings file (old format, light version)
			currentExportFile = txtFileOldLite;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			this.getSetter().exportSettingsOld(currentExportFile, true);

		}catch(Throwable t){
			// Any Throwable, including Errors, is wrapped together with the path of the file that
			// failed. Files written before the failure stay on disk.
			throw new HALExportSettingsException(currentExportFile.getAbsolutePath(), t);
		}

	}

	@Override
	public void updateSettingsMapping() {
		// Delegates to the setter, which owns the buffer mapping and the setting limits that the
		// following three methods query.
		this.setter.updateSettingsMapping();
	}

	@Override
	public double getSettingMaxValue(String name) {
		return this.setter.getSettingMaxValue(name);
	}

	@Override
	public double getSettingMinValue(String name) {
		return this.setter.getSettingMinValue(name);
	}

	@Override
	public boolean settingExists(String name) {
		return this.setter.settingExists(name);
	}

}
