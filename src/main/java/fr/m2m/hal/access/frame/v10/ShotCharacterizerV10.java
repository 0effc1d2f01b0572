package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class ShotCharacterizerV10 {

    private static final int SHORT_SIZE = 2;
    private static final int INT_SIZE = 4;

    /**
     * Create an instance of shot characteristics associated with the provided shot buffer.
     * 
     * @param shot Shot data buffer. Updated position is buffer read index
     * @param saturationEnabled True if shot uses saturation
     * @return Shot characteristics
     */
    public static IShotCharacteristics charaterizeShot(ByteBuffer shot, boolean saturationEnabled) {
        // Reads the common header with absolute gets, so the buffer position stays where it was
        // and the type-specific characterizer reads the shot again from the same start.
        int baseIndex = shot.position();
        int readIndex = baseIndex;
        final int version = shot.getShort(readIndex); // RESERVED (version field)
        readIndex += SHORT_SIZE;
        // Masked so the 16-bit size reads as unsigned: 0xFFFF gives 65535, not -1.
        final int propertyBlockSize = 0x0000FFFF & shot.getShort(readIndex); // size property data block (in octet)
        readIndex += SHORT_SIZE;
        final int shotSize = shot.getInt(readIndex); // Shot size
        readIndex += INT_SIZE;
        final int timeSinceStart = shot.getInt(readIndex); // Elapsed time since scanner start
        readIndex += INT_SIZE;
        final int laserEnergy = shot.getInt(readIndex); // Laser energy
        readIndex += INT_SIZE;

        // Shot type sits at offset 16, after 2+2+4+4+4 header bytes.
        int shotType = (int)shot.getShort(readIndex); // Shot type
        readIndex += SHORT_SIZE;
        // Only the gate characterizer takes the saturation flag; any type other than 0 to 3
        // throws.
        switch (shotType) {
            case 0:
                // GATE
                return GateShotCharacterizerV10.characterizeShot(shot, saturationEnabled);
            case 1:
                // TFM
                return TfmShotCharacterizerV10.characterizeShot(shot);
            case 2:
                // ATFM
                return AtfmShotCharacterizerV10.characterizeShot(shot);
            case 3:
                // FMC
                return FmcShotCharacterizerV10.characterizeShot(shot);
            default:
                throw new UnsupportedOperationException();
        }
    }
}
