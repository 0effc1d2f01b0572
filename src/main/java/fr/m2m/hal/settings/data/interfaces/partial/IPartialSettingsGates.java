package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.IGate;

import java.util.List;

/**
 * New gates of a standard salvo.
 */
public interface IPartialSettingsGates extends IPartialSettingsGeneratorData {

    /**
     * Index of the standard salvo whose gates are replaced.
     */
    int getSalvoIdx();

    List<IGate> getGates();
}
