// Stand-in for fr.hcm.client.services.powerManagement.EnumPowerSaveMode (client of the instrument's
// hardware-control service, HCM; not available here): the power-save modes that the HAL sets.
package fr.hcm.client.services.powerManagement;

public enum EnumPowerSaveMode {
    /** Everything powered. */
    PSM_None,
    /** Ultrasound electronics powered down. */
    PSM_NoUS
}
