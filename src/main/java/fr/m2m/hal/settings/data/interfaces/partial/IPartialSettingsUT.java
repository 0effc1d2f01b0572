package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

/**
 * New UT settings of a salvo: transducer emission and reception, FIR and PRF.
 */
public interface IPartialSettingsUT extends IPartialSettingsTransducerEmission, IPartialSettingsPRF {

    /**
     * Reception settings that replace the salvo's current ones.
     */
    ITransducerReception getTransducerReception();

    /**
     * FIR settings that replace the salvo's current ones.
     */
    IFIR getFIR();
}
