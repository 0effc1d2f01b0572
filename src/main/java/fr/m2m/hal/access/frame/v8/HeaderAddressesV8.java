package fr.m2m.hal.access.frame.v8;

import fr.m2m.hal.access.frame.v5.HeaderAddressesV5;

/** Header field offsets of frame version 8: those of version 5. */
public class HeaderAddressesV8 extends HeaderAddressesV5 {
}
