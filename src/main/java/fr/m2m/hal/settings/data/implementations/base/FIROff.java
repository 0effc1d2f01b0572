/*
 * FIR preset to FIR_OFF with both cut frequencies at 0; ASalvoBase uses it as its default filter.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.EFIRMode;

/**
 * No reception filter.
 */
public class FIROff extends FIR {

    public FIROff() {
        super(EFIRMode.FIR_OFF, 0., 0.);
    }
}
