package fr.m2m.hal.access.frame.v6;

import fr.m2m.hal.access.frame.v5.HeaderAddressesV5;

/** Header field offsets of frame version 6: those of version 5. */
public class HeaderAddressesV6 extends HeaderAddressesV5 {
}
