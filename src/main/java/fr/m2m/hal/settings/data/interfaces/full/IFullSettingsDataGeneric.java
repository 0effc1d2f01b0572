package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

import java.util.List;

/**
 * Full acquisition settings of the standard and TFM firmware: a list of salvoes plus the acquisition context.
 */
public interface IFullSettingsDataGeneric extends IFullSettingsData {

    /** @return the salvoes ({@code ISalvo} for standard, {@code ISalvoTFM} for TFM). */
    List<ISalvoBase> getSalvoes();

    /**
     * Trigger settings, shared by every salvo in the list.
     */
    ITrigger getTrigger();

    /** @return the coder settings (may be null for the standard firmware only). */
    ICoder getCoder();

    /** @return the coder simulation settings, or null. */
    ICoderSimu getCoderSimu();

    /** @return the transducer calibrations, or null. */
    List<ITransducerCalibration> getTransducerCalibrations();

    /**
     * True if saturation detection is enabled for the acquisition.
     */
    boolean isSaturationDetectionEnabled();

    /** @return true if the reception stays enabled during emission (Mantis, Salamander). */
    boolean isAlwaysRxModeEnabled();
}
