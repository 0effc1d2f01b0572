/*
 * Reads the common shot header (shot index, unsigned sample count and three gain ints) with
 * absolute gets to reach the shot type word. It then hands the buffer, with its position
 * unchanged, to the characterizer for that type, which parses the shot again from its start.
 */
package fr.m2m.hal.access.frame.v12.dataSlotCharacterizerV12;

import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.v12.fmcDataSlotCharacterizerV12.FmcShotCharacterizerV12;

import java.nio.ByteBuffer;

public class ShotCharacterizerV12 {

	private static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;
	private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;

	public static IShotCharacteristics charaterizeShot(ByteBuffer shot, boolean saturationEnabled) {
		int position = shot.position();
		shot.getShort(position);
		position += SHORT_SIZE;
		int numerizeLength = (shot.getShort(position) & 0xFFFF);
		position += SHORT_SIZE;
		shot.getInt(position);
		position += INT_SIZE;
		shot.getInt(position);
		position += INT_SIZE;
		shot.getInt(position);
		position += INT_SIZE;
		int type = shot.getShort(position);
		position += SHORT_SIZE;
		
		// Types 0 to 3 select gate, TFM, ATFM and FMC parsing, and any other type throws
		// UnsupportedOperationException. Only the gate parser receives the saturation flag.
		switch(type){
		case 0:
			return GateShotCharacterizerV12.characterizeShot(shot, saturationEnabled);
		case 1:
			return TfmShotCharacterizerV12.characterizeShot(shot);
		case 2:
			return AtfmShotCharacterizerV12.characterizeShot(shot);
		case 3:
			return FmcShotCharacterizerV12.characterizeShot(shot);
		default:
			throw new UnsupportedOperationException();
		}
	}
	
}
