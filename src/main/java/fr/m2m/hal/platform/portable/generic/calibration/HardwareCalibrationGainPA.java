/*
 * Holds a single table of short gain values, read from an EEPROM block supplied by a subclass or,
 * when that read fails, from "paGain.csv" under the root directory. After initialize,
 * configureLinearizationSettings writes the values into a settings setter and repeats the last one
 * until the setter's count is reached.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

import java.io.File;

public abstract class HardwareCalibrationGainPA implements IHardwareCalibrationPA {
    private static String DEFAULT_CALIB_FILE_NAME = "paGain";

    private short[] data;
    private final File calibrationFileRoot;
    private boolean initialized = false;
    private boolean fromCalibration;

    public HardwareCalibrationGainPA(File calibrationFileRoot) {
        this.calibrationFileRoot = calibrationFileRoot;
    }

    /**
     * Called once per initialize; a false read selects the CSV fallback.
     */
    protected abstract IEepromData createEpromBlock();

    @Override
    public boolean initialize() {
        final IEepromData gainPaTables = createEpromBlock();
        if (gainPaTables.read()) {
            data = gainPaTables.getData();
            // Marks the data as coming from the EEPROM, which toString shows as CALIB.
            fromCalibration = true;
        } else {
            final DefaultCalibrationValuesShort dataCalib = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + ".csv"));
            data = dataCalib.getData();
            fromCalibration = false;
        }

        initialized = true;
        return initialized;
    }

    @Override
    public boolean hasBeenInitialized() { return initialized; }

    @Override
    public void configureLinearizationSettings(IChunkCalibrationPASetter setter) {
        int idx = 0;
        final int max = data.length;
        // All loaded values are written, even past the setter's count.
        for (; idx < max; idx++) {
            setter.set_staticParam_pa_gain_value(idx, data[idx]);
        }

        final int maxPaGainValues = setter.count_staticParam_pa_gain_values();
        // With 4 values and a count of 6, indices 4 and 5 both receive data[3].
        for (; idx < maxPaGainValues; idx++) {
            setter.set_staticParam_pa_gain_value(idx, data[max - 1]);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("pa gain ").append((fromCalibration ? "[CALIB]" : "[DEFAULT]")).append(" = {");
        if (data != null) {
            for (short s : data) {
                sb.append(" ").append(s);
            }
        }
        sb.append(" }");
        return sb.toString();
    }
}
