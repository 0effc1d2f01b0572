package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.dataSlot.ADataSlotCharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Caractérisseur de FMC data slot pour la version 10.
 */
public class DataSlotFMCCharacterizerV10 extends ADataSlotCharacterizer implements IDataSlotCharacteristics {

    /**
     * Nombre de shots dans la FMC data slot.
     */
    private int shotCount;

    /**
     * Liste des adresses des shots de la FMC data slot.
     */
    private int[] shotAddress;

    /**
     * Liste des caractéristiques des shots de la FMC data slot.
     */
    private IShotCharacteristics[] shotCharacteristics;

    /**
     * Information de saturation.
     */
    private short saturation;

    /**
     * Factory de DataSlotFMCCharacterizerV10.
     * 
     * @param dataSlot
     *            Buffer d'entrée contenant la data slot à caractériser.
     * 
     * @return le caractérisseur de FMC data slot.
     */
    public static IDataSlotCharacteristics characterizeDataSlot(ByteBuffer dataSlot) {

        DataSlotFMCCharacterizerV10 characterizer = new DataSlotFMCCharacterizerV10();

        // Reads below use absolute indexes, so the buffer position stays unchanged until the shot
        // loop sets it.
        int idx = dataSlot.position();
        final int start = idx;

        // Lire le nombre de shots dans la data slot
        int shotCount = dataSlot.getShort(idx);
        // The shot count is a signed short. A value read as negative makes the array allocations
        // below throw.
        idx += 2;

        // Nombre maximal de salves
        int salvoCount = dataSlot.get(idx);
        idx += 1;

        // Octet suivant ignoré
        dataSlot.get(idx);
        // Header layout: 2-byte shot count, 1-byte salvo count, 1 ignored byte, then one short per
        // salvo. For example, 3 salvos put the saturation flag at offset 10 and the first shot at
        // 12.
        idx += 1;

        // Le nombre de shots
        characterizer.shotCount = shotCount;
        characterizer.shotAddress = new int[shotCount];
        characterizer.shotCharacteristics = new IShotCharacteristics[shotCount];

        // Skip la liste des salves
        idx += salvoCount * 2;

        // Le prochain short contient le flag de saturation
        characterizer.saturation = dataSlot.getShort(idx);
        idx += 2;

        // CONSTRUCTION DES CHARACTERISSEURS DES ACQUISITIONS

        IShotCharacteristics shotChar;

        // Boucle pour créer les shots et identifier la taille des shots
        for (int shotIdx = 0; shotIdx < shotCount; ++shotIdx) {

            // The shot characterizer reads from the buffer position, so it must point at each
            // shot. Afterwards the position is left at the last shot's start.
            dataSlot.position(idx);

            // Extraire les caractéristique de l'acquisition
            shotChar = FmcShotCharacterizerV10.characterizeShot(dataSlot);
            characterizer.shotCharacteristics[shotIdx] = shotChar;

            // Backup de l'adresse du shot dans la tableau
            characterizer.shotAddress[shotIdx] = idx - start;

            // Shots are contiguous: each one starts right after the previous shot's computed size.
            idx += shotChar.getShotSize();
        }

        return characterizer;
    }


    private DataSlotFMCCharacterizerV10() {
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int getSalvoCount() {
        // Exactly one salvo is exposed, and the salvo index passed to the getters below is
        // ignored.
        return 1;
    }

    @Override
    public int getShotCount(int salvoIndex) {
        return shotCount;
    }

    @Override
    public int getShotAddress(int salvoIndex, int shotIndex) {
        return shotAddress[shotIndex];
    }

    @Override
    public int getShotSize(int salvoIndex, int shotIndex) {
        return shotCharacteristics[shotIndex].getShotSize();
    }

    @Override
    protected IShotCharacteristics getShotCharacteristics(int salvoIndex, int shotIndex) {
        return shotCharacteristics[shotIndex];
    }

    @Override
    public boolean hasFmcData(int salvoIndex) {
        return salvoIndex == 0;
    }

    @Override
    public boolean isSaturationEnabled(int salvoIndex, int shotIndex) {
        // Only the exact value 1 counts as enabled. Any other value, including 2, means disabled.
        return saturation == 1;
    }

}
