package fr.m2m.hal.access.frame.v10;

import fr.m2m.hal.access.frame.AFrameCharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderAddresses;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;
import fr.m2m.hal.access.frame.standard.EmptyDataSlotCharacteristics;
import fr.m2m.hal.access.frame.standard.EmptyMaxSlotCharacteristics;
import fr.m2m.hal.access.frame.standard.EmptySwSlotCharacteristics;
import fr.m2m.hal.access.frame.swSlot.ISwSlotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Caractérisseur de Frame pour la version 10.
 */
public class FrameCharacterizerV10 extends AFrameCharacterizer implements IFrameCharacteristics {

    /**
     * Les caractéristique de l'entête.
     */
    private IHeaderCharacteristics headerInfo;

    /**
     * Les caractéristique de la data slot.
     */
    private IDataSlotCharacteristics dataSlotInfo;

    /**
     * Les caractéristique de la max data slot.
     */
    private IMaxSlotCharacteristics maxSlotInfo;

    /**
     * Les caractéristique de la FMC data slot.
     */
    private IDataSlotCharacteristics fmcDataSlotInfo;

    /**
     * Les caractéristique du footer.
     */
    private IFooterCharacteristics footerInfo;

    /**
     * Les adresses de l'entête.
     */
    private static final IHeaderAddresses headerAddresses = new HeaderAddressesV10();


    /**
     * Factory de FrameCharacterizerV10.
     * 
     * @param frame
     *            Buffer contenant la frame à caractériser.
     * 
     * @return le caractérisseur de Frame.
     */
    public static IFrameCharacteristics characterizeFrame(ByteBuffer frame) {

        FrameCharacterizerV10 characterizer = new FrameCharacterizerV10();

        int idx = frame.position();
        // Every section address taken from the header is relative to frameStart. The header must
        // be characterized first because its sizes and addresses drive every later section. The
        // footer is always characterized, with no size check. It receives its offset within the
        // frame and the header's frame size so it can derive its padding.
        final int frameStart = idx;

        //
        // CARACTERISATION DE L'ENTETE
        //

        // Caractérisation des données de la section d'entête
        characterizer.headerInfo = HeaderCharacterizerV10.characterizeHeader(subBufferView(frame, idx));


        //
        // CARACTERISATION DE LA DATA SLOT
        //

        if (characterizer.headerInfo.getDataSlotSize() > 0) {

            // Déplacement au début de la data slot
            idx = frameStart + characterizer.headerInfo.getDataSlotAddress();

            // Caractérisation des données de la section data slot
            characterizer.dataSlotInfo =
                    DataSlotCharacterizerV10.characterizeDataSlot(subBufferView(frame, idx));
        }
        else {
            // A zero or negative size yields the shared empty object instead of null, so the
            // getters below never return null. The ordinary data slot uses
            // DataSlotCharacterizerV10, while the FMC slot uses the FMC characterizer.
            characterizer.dataSlotInfo = EmptyDataSlotCharacteristics.get();
        }


        //
        // CARACTERISATION DE LA MAX SLOT
        //

        if (characterizer.headerInfo.getMaxSlotSize() > 0) {

            // Déplacement au début de la max slot
            idx = frameStart + characterizer.headerInfo.getMaxSlotAddress();

            // Caractérisation des données de la section max slot
            characterizer.maxSlotInfo =
                    MaxSlotCharacterizerV10.characterizeMaxSlot(subBufferView(frame, idx));
        }
        else {
            // Same rule as the data slot: a missing max slot is represented by the shared empty
            // instance.
            characterizer.maxSlotInfo = EmptyMaxSlotCharacteristics.get();
        }


        //
        // CARACTERISATION DE LA FMC DATA SLOT
        //

        if (characterizer.headerInfo.getFmcDataSlotSize() > 0) {

            // Déplacement au début de la FMC data slot
            idx = frameStart + characterizer.headerInfo.getFmcDataSlotAddress();

            // Caractérisation des données de la section FMC data slot
            characterizer.fmcDataSlotInfo =
                    DataSlotFMCCharacterizerV10.characterizeDataSlot(subBufferView(frame, idx));
        }
        else {
            // A missing FMC slot shares the same empty data slot object as a missing ordinary data
            // slot.
            characterizer.fmcDataSlotInfo = EmptyDataSlotCharacteristics.get();
        }


        //
        // CARACTERISATION DU FOOTER
        //

        // Déplacement au début du footer
        idx = frameStart + characterizer.headerInfo.getFooterAddress();

        // Caractérisation des données de la section de footer
        characterizer.footerInfo =
                FooterCharacterizerV10.characterizeFooter(subBufferView(frame, idx), idx - frameStart, characterizer.headerInfo.getFrameSize());

        return characterizer;
    }


    /**
     * Instances are created only through characterizeFrame, so every field is set before use.
     */
    private FrameCharacterizerV10() {
    }


    @Override
    protected IHeaderCharacteristics getHeaderCharacteristics() {
        return headerInfo;
    }

    @Override
    protected IDataSlotCharacteristics getDataSlotCharacteristics() {
        return dataSlotInfo;
    }

    @Override
    protected IMaxSlotCharacteristics getMaxSlotCharacteristics() {
        return maxSlotInfo;
    }

    @Override
    protected IDataSlotCharacteristics getFmcDataSlotCharacteristics() {
        return fmcDataSlotInfo;
    }

    @Override
    protected ISwSlotCharacteristics getSwSlotCharacteristics() {
        // This version has no software slot, so the empty instance is always returned.
        return EmptySwSlotCharacteristics.get();
    }

    @Override
    protected IFooterCharacteristics getFooterCharacteristics() {
        return footerInfo;
    }

    @Override
    public IHeaderAddresses getHeaderAddresses() {
        // One header address table is shared by all frames of this version.
        return headerAddresses;
    }

}
