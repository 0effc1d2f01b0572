package fr.m2m.hal.access.frame.v7;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Reads a data slot: the total shot count, the maximum and actual salvo counts, a table of last
 * shot indices, a saturation word, then the shots of each salvo back to back.
 */
public class DataSlotCharacterizerV7 extends ADataSlotCharacterizer implements IDataSlotCharacteristics
{
	// Facteurs d'échelle.
	private static final int	BYTE_SIZE	= Byte.SIZE / Byte.SIZE;
	/**
	 * BYTE_SIZE evaluates to 1.
	 */
	private static final int	SHORT_SIZE	= BYTE_SIZE * 2;

	// Interface du caractérisant.
	private int					salvoCount;
	private int					firstShotIndex[];
	private int					shotCount[];
	private int					shotAddress[];
	private IShotCharacteristics	shotInfo[];
	private int					saturation;

	public static IDataSlotCharacteristics characterizeDataSlot(final ByteBuffer dataSlot)
	{
		// Nouvelle instance D-Slot.
		DataSlotCharacterizerV7 characterizer = new DataSlotCharacterizerV7();

		// Offset (en octets) de depart (doit etre conserve).
		int origin, offset;
		origin = offset = dataSlot.position();

		// Nombre total de tirs.
		int shotCount = dataSlot.getShort(offset);
		offset += SHORT_SIZE;

		// Nombre maximum de tetes.
		int salvoMaxCount = dataSlot.get(offset);
		offset += BYTE_SIZE;

		// Nombre de tetes.
		int salvoCount = dataSlot.get(offset);
		offset += BYTE_SIZE;

		// Reserve memoire.
		characterizer.firstShotIndex = new int[salvoCount];
		characterizer.shotCount = new int[salvoCount];
		// Shot addresses are indexed globally. Every last shot index read from the table must be
		// below the total shot count, or storing addresses goes out of bounds.
		characterizer.shotAddress = new int[shotCount];
		characterizer.shotInfo = new IShotCharacteristics[salvoCount];

		// Calcul de l'indice locale du premier tir de chaque tetes.
		int lastShotIndex = -1;
		// Salvo i starts right after the last shot of salvo i - 1. For example, last indices 3 and
		// 7 give shots 0 to 3 and 4 to 7, four shots each.
		for (int i = 0; i < salvoCount; i++)
		{
			// Indice global du premier tir du lot.
			characterizer.firstShotIndex[i] = lastShotIndex + 1;

			// Lecture des indices globaux des derniers tirs de chaque tetes.
			lastShotIndex = dataSlot.getShort(offset + i * SHORT_SIZE);

			// Nombre de tirs dans le lot i.
			characterizer.shotCount[i] = lastShotIndex - characterizer.firstShotIndex[i] + 1;
		}
		// The table always spans salvoMaxCount entries, even if fewer salvos are used. A maximum
		// of 4 with 2 salvos still skips 8 bytes.
		offset += salvoMaxCount * SHORT_SIZE;

		// Activation de la saturation.
		characterizer.saturation = dataSlot.getShort(offset);
		// Only the first shot of each salvo is characterized. Its size is then used as the step
		// for every shot of that salvo.
		offset += SHORT_SIZE;

		// Mémorisation du nombre de têtes.
		characterizer.salvoCount = salvoCount;

		// Characterisation des tirs.
		for (int i = 0; i < salvoCount; i++)
		{
			// Characterisation du tir.
			characterizer.shotInfo[i] = ShotCharacterizerV7.charaterizeShot(DataSlotCharacterizerV7.subBufferView(dataSlot, offset), characterizer.saturation != 0);

			// Calcul des adresses des tirs du lot i.
			for (int shotIndex = characterizer.firstShotIndex[i]; shotIndex < characterizer.firstShotIndex[i] + characterizer.shotCount[i]; shotIndex++)
			{
				// Mémorisation.
				characterizer.shotAddress[shotIndex] = offset - origin;

				// Décalage.
				offset += characterizer.shotInfo[i].getShotSize();
			}
		}

		// On rend la main.
		return (characterizer);
	}

	private DataSlotCharacterizerV7()
	{
	}

	@Override
	public boolean isEmpty()
	{
		return (false);
	}

	@Override
	public int getSalvoCount()
	{
		return (this.salvoCount);
	}

	@Override
	public int getShotCount(int salvoIndex)
	{
		return (this.shotCount[salvoIndex]);
	}

	@Override
	public int getShotAddress(int salvoIndex, int shotIndex)
	{
		// The shot index is local to the salvo and is mapped through firstShotIndex to the global
		// address table.
		return (this.shotAddress[this.firstShotIndex[salvoIndex] + shotIndex]);
	}

	@Override
	public int getShotSize(int salvoIndex, int shotiIndex)
	{
		// The shot index is ignored, because all shots of a salvo share one characterization.
		return (this.shotInfo[salvoIndex].getShotSize());
	}

	@Override
	protected IShotCharacteristics getShotCharacteristics(int salvoIndex, int shotiIndex)
	{
		return (this.shotInfo[salvoIndex]);
	}

	@Override
	public boolean hasFmcData(int salvoIndex)
	{
		return (false);
	}

	@Override
	public boolean isSaturationEnabled(int salvoIndex, int shotIndex)
	{
		return (this.saturation == 1);
	}

}
