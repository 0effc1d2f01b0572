package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.util.List;

/**
 * Source of the settings layout: the groups (<code>groups.csv</code>) and the
 * parameters of each group (<code>settings.csv</code>). Called again on each mapping reload.
 */
public interface IGroupGenerator {

    /** @return the groups, indexed by their position in the buffer. */
    SettingsGroup[] getSettingsGroups();

    /** @return the parameters, group by group. */
    List<MappingGroup> getMappingGroups();
}
