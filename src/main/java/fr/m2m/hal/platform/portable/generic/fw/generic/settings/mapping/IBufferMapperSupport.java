package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * An {@link IBufferMapper} whose mapping can be reloaded and whose buffer is rebuilt
 * when the count of timeslots changes.
 */
public interface IBufferMapperSupport extends IBufferMapper {

    /** Reloads the groups and the mapping (from the csv files) and rebuilds the buffer for one timeslot. */
    void updateGroups();

    /**
     * Resets the buffer to its default values, rebuilding it first if the count of timeslots changed.
     *
     * @param timeslotCount The count of timeslots (iterations of <code>setting_dynamic</code>).
     */
    void initializeWithDefaultValues(int timeslotCount);
}
