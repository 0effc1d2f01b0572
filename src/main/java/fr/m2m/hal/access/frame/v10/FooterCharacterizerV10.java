package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;

import java.nio.ByteBuffer;

/**
 * Caractérisseur de footer pour la version 10.
 */
public class FooterCharacterizerV10 extends ACharacterizer implements IFooterCharacteristics {

    //
    // Champs de configuration du firmware
    //

    /**
     * Taille du padding du footer.
     */
    private int footerPaddingSize;


    /**
     * Factory de FooterCharacterizerV10.
     * 
     * @param buffer
     *            Buffer contenant le footer à calculer.
     * 
     * @param offset
     *            Offset du footer dans la frame.
     * 
     * @param frameSize
     *            Taille totale de la frame.
     * 
     * @return le caractérisseur de footer.
     */
    public static IFooterCharacteristics characterizeFooter(ByteBuffer buffer, int offset, int frameSize) {

        FooterCharacterizerV10 characterizer = new FooterCharacterizerV10();

        int idx = buffer.position();
        final int start = idx;

        //
        // LECTURE DES DONNEES DU FOOTER
        //

        // Lecture du premier short du footer
        buffer.getShort(idx);
        idx += 2;

        // Calcul de la taille du padding
        characterizer.footerPaddingSize = frameSize - (offset + idx);

        return characterizer;
    }


    @Override
    public boolean hasFooterPadding() {
        // Padding is reported as present even when the computed size is zero or negative.
        return true;
    }

    @Override
    public int getFooterPaddingSize() {
        return footerPaddingSize;
    }

    @Override
    public boolean hasFrameStatistics() {
        return false;
    }

    @Override
    public int getFrameStatisticsDataAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFrameStatisticsDataSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractFrameDuration(ByteBuffer frameStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

}
