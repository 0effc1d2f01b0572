package fr.m2m.hal.fw.tools.atfm;

import fr.m2m.hal.fw.tools.IHALFirmwareTools;

/**
 * Tools of an ATFM firmware.
 */
public interface IFwATFMTools extends IHALFirmwareTools {
}
