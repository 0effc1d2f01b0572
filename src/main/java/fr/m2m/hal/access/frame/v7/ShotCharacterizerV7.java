/*
 * Reads the shot type, the third 16-bit field of the shot header, without moving the buffer
 * position, then hands the same buffer to the gate or TFM parser, which reads the header again
 * from its start.
 */
package fr.m2m.hal.access.frame.v7;

import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class ShotCharacterizerV7 {
	private static final int SHORT_SIZE = 2;

	public static IShotCharacteristics charaterizeShot( ByteBuffer shot, boolean saturationEnabled ) {
		int p = shot.position();
		/* shotIndex */  shot.getShort(p); p+=SHORT_SIZE;
		/* sampleCount */ int sampleCount = shot.getShort(p)&0xFFFF; p+=SHORT_SIZE;
		int shotType = shot.getShort(p); p+= SHORT_SIZE;
		switch(shotType) {
			case 0 : // ShotType.GATE
				return GateShotCharacterizerV7.caracterizeShot(shot, saturationEnabled);
			case 1 : // ShotType.TFM
				return TfmShotCharacterizerV7.characterizeShot(shot);
			default:
				throw new UnsupportedOperationException();
		}

	}

}
