package fr.m2m.hal.access.frame.v5;

import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Tool to extract shot informations from a shot
 *
 */
public class ShotCharacterizerV5 {
    
    /** Byte size of a short value */
    private static final int SHORT_SIZE = 2;
    
    /**
     * Extract shot informations from a shot block
     * @param shot Content of the shot to extract gate from
     * @param saturationEnabled Is saturation data present in shot
     * @return An {@link IShotCharacteristics} object that gives access to shot informations
     */
    public static IShotCharacteristics charaterizeShot(ByteBuffer shot, boolean saturationEnabled){
        // Absolute reads leave the buffer position unchanged, so the chosen characterizer reads
        // the shot from the same start.
        int position = shot.position();
        
        int shotIndex = shot.getShort(position); position += SHORT_SIZE;
        int numerizeLength = (shot.getShort(position) & 0x0000FFFF); position += SHORT_SIZE;
        int shotType = shot.getShort(position); position += SHORT_SIZE;
        
        // Type 0 is a gate shot and type 1 a TFM shot. Any other type throws
        // UnsupportedOperationException.
        switch (shotType){
            case 0: // Gate
                return GateShotCharacterizerV5.characterizeShot(shot, saturationEnabled);
            case 1:
                return TfmShotCharacterizerV5.characterizeShot(shot);
            default:
                throw new UnsupportedOperationException();  
        }
    }
}
