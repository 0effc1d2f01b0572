/*
 * Keeps a table of eight slot descriptors and finds which slot holds a firmware identified by
 * category, version and timestamp. load must run before the other methods: the array starts with
 * null entries, load fills every entry with a shared invalid placeholder, then outside emulation
 * replaces each entry with values read from an IFlashDescriptorService. Each raw version read is
 * split into a high-byte category and a low-byte build number. Slot 0 is marked fallback and the
 * others applicative, and getSlot only matches applicative slots. In emulation mode every slot
 * stays invalid and getSlot answers 0.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.IFirmwareAvailableInfo;

import java.util.Arrays;

/**
 * Contains information (slot, version, ...) of all known FPGA (Flash) configurations
 */
public class FlashDescriptor implements IFirmwareAvailableInfo {

    private final int SLOT_COUNT_MAX = 8;

    private enum SlotType {
        FALLBACK, APPLICATIVE, OTHER;
    }

    private static class Slot {

        /**
         * Its type OTHER keeps getSlot from ever matching it, and its timestamp -1 makes
         * isValidSlot false; one instance is shared by every entry after load's fill.
         */
        private static Slot INVALID_SLOT = new Slot(SlotType.OTHER, 1, -1, -1, FlashDescriptor.decodeTimestamp(-1));

        public static Slot getInvalidSlot() {
            return INVALID_SLOT;
        }

        private final SlotType type;
        private final int category;
        private final int version;
        private final int timestamp;
        private final String timestampFormatted;

        public Slot(SlotType type, int category, int version, int timestamp, String timestampFormatted) {
            this.type = type;
            this.category = category;
            this.version = version;
            this.timestamp = timestamp;
            this.timestampFormatted = timestampFormatted;
        }

        public SlotType getSlotType() {
            return type;
        }

        public int getCategory() {
            return category;
        }

        public int getVersion() {
            return version;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public String getTimestampFormatted() {
            return timestampFormatted;
        }

    }

    private final Slot slots[] = new Slot[SLOT_COUNT_MAX];
    private boolean useEmulation = false;

    @Override
    public int getSlot(int category, int version, int timestamp) {

        // Cas particulier de l'emulateur, où à priori
        // on ne se soucis pas du slot en particulier
        if (useEmulation) {
            // No lookup happens, and a call made before load also returns 0 only if emulation was
            // set by an earlier load.
            return 0;
        }

        // For the moment, remove build info from user version to compare version ..
        version = version & 0xFF;

        // Retrieve the slot id, based on its
        // - category
        // - version
        // - timestamp
        int iSlotIdx;
        // Linear search where the first match wins, so duplicates resolve to the lowest index.
        // Slot 0 is fallback and never matches. Example: a raw flash version 0x0312 is stored as
        // category 3, version 0x12; getSlot(3, 0x0712, t) masks to 0x12 and matches when the
        // timestamps are equal.
        for (iSlotIdx = 0; iSlotIdx < SLOT_COUNT_MAX; iSlotIdx++) {
            final Slot slot = slots[iSlotIdx];
            if (   slot.getSlotType() == SlotType.APPLICATIVE
                && slot.getCategory()   == category
                && slot.getVersion()    == version
                && slot.getTimestamp()  == timestamp ) {

                return iSlotIdx;
            }
        }

        // Reached when no applicative slot matches; the message shows the version after masking.
        throw new HALInternalException("FW category=" + category + " version="
                + version + " timestamp=" + timestamp + " not found !");
    }


    public int getSlotCount() {
        return SLOT_COUNT_MAX;
    }

    public int getVersion(int slotIdx) {
        return slots[slotIdx].getVersion();
    }

    public int getCategory(int slotIdx) {
        return slots[slotIdx].getCategory();
    }

    public int getTimestamp(int slotIdx) {
        return slots[slotIdx].getTimestamp();
    }

    public String getTimestampFormatted(int slotIdx) {
        return slots[slotIdx].getTimestampFormatted();
    }

    /**
     * The null check covers calls made before load; otherwise timestamps 0 and -1 both mean an
     * empty slot, so in emulation every slot reports invalid.
     */
    public boolean isValidSlot(int slotIdx) {
        if(slots[slotIdx] == null) return false;
        final int timestamp = getTimestamp(slotIdx);
        return timestamp != 0 && timestamp != -1;
    }

    private static String decodeTimestamp(int timestamp) {
        // Used to display a slot content; packed fields from the low bits:
        // second (6), minute (6), hour (5), year (6), month (4), day (5)
        final int second = (timestamp) & 0x3F;
        // Bit ranges from the low end: second 0-5, minute 6-11, hour 12-16, year 17-22, month
        // 23-26, day 27-31.
        final int minute = (timestamp >> 6) & 0x3F;
        final int hour   = (timestamp >> 12) & 0x1F;
        final int year   = (timestamp >> 17) & 0x3F;
        final int month  = (timestamp >> 23) & 0x0F;
        final int day    = (timestamp >> 27) & 0x1F;

        // Output reads day/month/year-hour:minute:second, with the year field printed after a
        // literal 2 and padded to three digits.
        return String.format("%02d/%02d/2%03d-%02d:%02d:%02d", day, month, year, hour, minute, second);
    }

    public void load(IFlashDescriptorService flashDescriptorService, boolean useEmulation) {
        // In order to identify what are valid information,
        // initialize the slots with an invalid status
        Arrays.fill(slots, Slot.getInvalidSlot());

        // Stored before the early return so that getSlot sees emulation even though no slot is
        // read.
        this.useEmulation = useEmulation;
        if (useEmulation) {
            return;
        }

        for (int i = 0; i < SLOT_COUNT_MAX; i++) {

            final int version   = flashDescriptorService.getFlashVersion(i);
            final int timestamp = flashDescriptorService.getFlashTimestamp(i);

            SlotType slotType;
            // Inside this loop every index after 0 gets APPLICATIVE; OTHER is left only to the
            // invalid placeholder.
            if(i==0) {
                slotType = SlotType.FALLBACK;
            }else if(i>0 && i<SLOT_COUNT_MAX) {
                slotType = SlotType.APPLICATIVE;
            }else {
                slotType = SlotType.OTHER; // should not happen
            }
            // The stored version is only this low byte, which is why getSlot masks the requested
            // version the same way.
            final int build    = (version) & 0xFF;
            final int category = (version >> 8) & 0xFF;
            final String timestampFormatted = decodeTimestamp(timestamp);

            slots[i] = new Slot(slotType, category, build, timestamp, timestampFormatted);
        }
    }

    public interface IFlashDescriptorService {
        int getFlashVersion(int slot);
        int getFlashTimestamp(int slot);
    }
}
