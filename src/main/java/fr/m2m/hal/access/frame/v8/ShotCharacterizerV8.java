/*
 * Reads the six-byte shot header at the buffer's current position with absolute gets, so the
 * position is left unchanged. It then hands the same buffer to the characterizer chosen by the
 * type short.
 */
package fr.m2m.hal.access.frame.v8;

import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class ShotCharacterizerV8 {

    private static final int SHORT_SIZE = 2;

    public static IShotCharacteristics charaterizeShot(final ByteBuffer shot, final boolean saturationEnabled) {
        final int shotAddress = shot.position();
        int address = shotAddress;
        shot.getShort(address);
        address += SHORT_SIZE; // shotIndex
        final int shotSize = shot.getShort(address) & 0xFFFF;
        address += SHORT_SIZE; // shotSize
        final int shotType = shot.getShort(address);
        address += SHORT_SIZE; // shotType

        // Type 0 is the only branch that receives the saturation flag. Any value other than 0, 1
        // or 2 throws UnsupportedOperationException.
        switch (shotType) {
            case 0:
                return GateShotCharacterizerV8.characterizeShot(shot, saturationEnabled);
            case 1:
                return TfmShotCharacterizerV8.characterizeShot(shot);
            case 2:
                return AtfmShotCharacterizerV8.characterizeShot(shot);
            default:
                throw new UnsupportedOperationException();
        }
    }
}
