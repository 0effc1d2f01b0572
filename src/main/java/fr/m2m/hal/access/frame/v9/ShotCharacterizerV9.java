/*
 * Reads the shot type from the third short of a shot header and hands the buffer to the matching
 * characterizer.
 */
package fr.m2m.hal.access.frame.v9;

import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class ShotCharacterizerV9 {
	
	private static final int SHORT_SIZE = 2;
	
	public static IShotCharacteristics charaterizeShot(final ByteBuffer shot, final boolean saturationEnabled) {
		int position = shot.position();
		shot.getShort(position);
		position += SHORT_SIZE;
		final int numerizeLength = shot.getShort(position) & 0x0000FFFF ;
		position += SHORT_SIZE;
		final int type = shot.getShort(position);
		position += SHORT_SIZE;
		// All reads are absolute, so the buffer position is unchanged and the chosen characterizer
		// re-reads the header from the start. Types other than 0, 1 and 2 throw
		// UnsupportedOperationException.
		switch (type) {
		case 0:
			return GateShotCharacterizerV9.characterizeShot(shot, saturationEnabled);
		case 1:
			return TfmShotCharacterizerV9.characterizeShot(shot);
		case 2:
			return AtfmShotCharacterizerV9.characterizeShot(shot);
		default:
			throw new UnsupportedOperationException();
		}
	}

}
