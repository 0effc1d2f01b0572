package fr.m2m.hal.access.frame.v7;

import fr.m2m.hal.access.frame.v5.HeaderAddressesV5;

/** Header field offsets of frame version 7: those of version 5. */
public class HeaderAddressesV7 extends HeaderAddressesV5 {
}
