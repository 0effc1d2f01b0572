/*
 * Carries one salvo index and the FMC stream flag to set on that salvo; both values are stored as
 * given and returned unchanged.
 */
package fr.m2m.hal.settings.data.implementations.partial;

import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;

/**
 * Enables or disables the FMC stream of a TFM salvo.
 */
public class PartialSettingsDataStreamEnabled implements IPartialSettingsDataStreamEnabled {

    /**
     * Stored with no range check against the salvo count.
     */
    public int salvoIdx;

    public boolean isFMCEnabled;

    public PartialSettingsDataStreamEnabled(int salvoIdx, boolean isFMCEnabled) {
        this.salvoIdx = salvoIdx;
        this.isFMCEnabled = isFMCEnabled;
    }

    @Override
    public int getSalvoIdx() {
        return salvoIdx;
    }

    @Override
    public boolean isFMCEnabled() {
        return isFMCEnabled;
    }
}
