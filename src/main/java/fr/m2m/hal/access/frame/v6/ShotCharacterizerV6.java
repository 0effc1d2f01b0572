/*
 * Reads the type word at byte 4 of a shot without moving the buffer position, then hands the same
 * buffer to GateShotCharacterizerV6, TfmShotCharacterizerV6 or AtfmShotCharacterizerV6 for types
 * 0, 1 and 2, and throws UnsupportedOperationException otherwise.
 */
package fr.m2m.hal.access.frame.v6;

import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

public class ShotCharacterizerV6
{
	private final static int SHORT_SIZE = 2;
	
	public static IShotCharacteristics charaterizeShot(ByteBuffer shot, boolean saturationEnabled)
	{
		int position = shot.position();

		shot.getShort(position); position += SHORT_SIZE;
		
		// The index and sample count words are read but not used here.
		int numerizeLength = shot.getShort(position) & 0xFFFF; position += SHORT_SIZE;
		
		int type = shot.getShort(position); position += SHORT_SIZE;
		
		switch(type)
		{
			case 0:
				return GateShotCharacterizerV6.characterizeShot(shot, saturationEnabled);
			
			case 1:
				return TfmShotCharacterizerV6.characterizeShot(shot);
			
			case 2:
				return AtfmShotCharacterizerV6.characterizeShot(shot);
			
			default:
				throw new UnsupportedOperationException();
		}
	}
}
