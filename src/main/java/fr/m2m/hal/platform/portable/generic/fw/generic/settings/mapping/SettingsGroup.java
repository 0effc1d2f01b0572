package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * One line of <code>groups.csv</code>: a group name, its position in the settings buffer
 * and its repetition count (<code>-1</code>: one iteration per timeslot, only for
 * <code>setting_dynamic</code>).
 */
public class SettingsGroup {

    private final String name;
    /**
     * Index of the group in the array returned by getSettingsGroups.
     */
    private final int position;
    /**
     * -1 ties the count to the timeslot count given to initializeWithDefaultValues.
     */
    private final int repeatition;

    public SettingsGroup(String name, int position, int repeatition) {
        this.name = name;
        this.position = position;
        this.repeatition = repeatition;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public int getRepeatition() {
        return repeatition;
    }
}
