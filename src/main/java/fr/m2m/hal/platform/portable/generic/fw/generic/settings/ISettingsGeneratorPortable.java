package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.util.List;

/**
 * Builds the firmware settings buffer from a settings graph and pushes it to the device.
 */
public interface ISettingsGeneratorPortable {

    /** Builds the whole settings buffer from the given settings, which become the current settings. */
    void configure(IFullSettingsData data);

    /** Merges a partial update into the current settings and rewrites the buffer accordingly. */
    void configurePartial(IPartialSettingsGeneratorData data);

    /** Merges several partial updates, in order. */
    void configurePartial(List<IPartialSettingsGeneratorData> data);

    /** @return the current settings (after the partial updates). */
    IFullSettingsData getCurrentSettings();

    /** @return the acquisition information of the current settings. */
    IAcquisitionInformationEx getAcquisitionInformation();

    /** @return the acquisition information of the given settings, without configuring them. */
    IAcquisitionInformation getAcquisitionInformation(IFullSettingsData data);

    /** Writes the settings files (binary and text) into the given folder. */
    void exportSettings(File dstRootFolder);

    /** Stamps the settings identifier and sends the settings buffer to the device. */
    void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId);

    /** Reloads the settings mapping (<code>groups.csv</code>, <code>settings.csv</code>). */
    void updateSettingsMapping();

    /** @return the largest value the named setting can hold. */
    double getSettingMaxValue(String name);

    /** @return the smallest value the named setting can hold. */
    double getSettingMinValue(String name);

    /** @return true if the mapping holds a setting whose name matches the given regular expression. */
    boolean settingExists(String name);
}
