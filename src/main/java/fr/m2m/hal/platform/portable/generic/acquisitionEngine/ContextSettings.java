/*
 * Rewrites a version 12 firmware frame into a software frame in a separate buffer, adding a
 * post-processed slot built from per-salvo TFM contexts. The constructor keeps one SalvoTFMContext
 * for each TFM salvo of the settings. processAll copies the header, the optional FW data slot, the
 * FMC slot and the footer, and between them calls processBlockSW, which lays out salvo and image
 * records and lets each context write its TFM output. Header fields that hold slot addresses and
 * sizes are patched in place with absolute puts, so the output position moves only on relative
 * writes. dispose releases the contexts and empties the list.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ContextSettings
{

    /**
     * Bytes per amplitude sample in the TFM output; together with TFM_DATA_INDEX_SIZE it sizes the
     * pixel and echo regions in processBlockSW.
     */
    private static final int TFM_DATA_AMPLITUDE_SIZE = 2;
    private static final int TFM_DATA_INDEX_SIZE = 2;

    /**
     * Settings identifiers this context was built for; FrameProcessor compares them with each
     * frame's ids to decide whether the context applies.
     */
    private final short settingsMajorId;
    private final short settingsMinorId;
    /**
     * One entry per TFM salvo, in settings order; its size and order define the salvo records that
     * processBlockSW writes.
     */
    private final List<SalvoTFMContext> salvoTFMContext = new ArrayList<SalvoTFMContext>();

    public ContextSettings(short settingsMajorId, short settingsMinorId, IFullSettingsDataGeneric settings,
            IFirmwareGenericSupport currentFwSupport)
    {
        this.settingsMajorId = settingsMajorId;
        this.settingsMinorId = settingsMinorId;

        // Non-TFM salvoes are skipped, but each kept context receives its index in the full salvo
        // list; settings with no TFM salvo yield an empty list, so needPostProcess returns false.
        for (int salvoId = 0; salvoId < settings.getSalvoes().size(); salvoId++)
        {
            ISalvoBase salvo = settings.getSalvoes().get(salvoId);
            if (salvo instanceof ISalvoTFM)
            {
                ISalvoTFM salvoTFM = (ISalvoTFM) salvo;
                this.salvoTFMContext.add(new SalvoTFMContext(salvoId, salvoTFM, currentFwSupport));
            }
        }
    }

    /**
     * Disposes every context and then empties the list, so a second call does nothing and
     * needPostProcess returns false afterwards.
     */
    public void dispose()
    {
        for (SalvoTFMContext context : salvoTFMContext)
        {
            context.dispose();
        }
        salvoTFMContext.clear();
    }

    public boolean exportContext(String rootDir, String prefixId)
    {
        boolean ret = true;
        for (SalvoTFMContext ctx : salvoTFMContext)
        {
            // The export runs before the && so every context is exported even after a failure; the
            // result is true only if all succeed, and true when there are none.
            ret = ctx.exportContext(rootDir, prefixId) && ret;
        }
        return ret;
    }

    public short getSettingsMajorId()
    {
        return settingsMajorId;
    }

    public short getSettingsMinorId()
    {
        return settingsMinorId;
    }

    public boolean needPostProcess()
    {
        return salvoTFMContext.size() > 0;
    }

    /**
     * frameSW must be large enough for the rewritten frame; both buffers are rewound, so reading
     * and writing start at offset 0 whatever their positions were.
     */
    public void processAll(ByteBuffer frameFW, IFrameInfo frameInfoFW, ByteBuffer frameSW)
    {
        long startTime = System.nanoTime();
        frameSW.rewind();
        frameFW.rewind();
        IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(frameFW);

        // Any other version throws before anything is written to frameSW.
        if (frameCharacteristics.getFrameVersion() != 12)
        {
            throw new HALInternalException("Invalid frame version; expected v12, detected v"
                    + frameCharacteristics.getFrameVersion() + "!");
        }

        // Phase 1: Header
        int headerSize = FrameCharacterizer.getHeaderSize(frameCharacteristics.getFrameVersion());
        // The header is copied as is and then patched below with absolute putInt calls at offsets
        // taken from the header layout; those offsets locate header fields, not slots, and
        // patching leaves the position at the end of the copied data.
        frameSW.put(ByteBufferTools.subBufferView(frameFW, 0, headerSize));

        // Information related to the header
        int addrInfoSlotShotAddr = frameCharacteristics.getHeaderAddresses().getAddrSlotShotAddr();
        int addrInfoSlotShotSize = frameCharacteristics.getHeaderAddresses().getAddrSlotShotSize();
        int addrInfoSlotSwAddr = frameCharacteristics.getHeaderAddresses().getAddrSlotSwAddr();
        int addrInfoSlotSwSize = frameCharacteristics.getHeaderAddresses().getAddrSlotSwSize();
        int addrInfoSlotFmcAddr = frameCharacteristics.getHeaderAddresses().getAddrSlotFmcAddr();
        int addrInfoSlotFmcSize = frameCharacteristics.getHeaderAddresses().getAddrSlotFmcSize();
        int addrInfoFooterAddr = frameCharacteristics.getHeaderAddresses().getAddrFooterAddr();
        int addrInfoFooterSize = frameCharacteristics.getHeaderAddresses().getAddrFooterSize();
        int addrInfoFrameSize = frameCharacteristics.getHeaderAddresses().getAddrFrameSize();

        // Phase 2: Slot Shot
        // the FW data slot is only copied when KEEP_FW_DATA_SLOT is set
        if (FrameProcessor.KEEP_FW_DATA_SLOT)
        {
            // The FW data slot is copied right after the header, and its header address and size
            // entries are left as copied.
            frameSW.put(ByteBufferTools.subBufferView(frameFW, frameCharacteristics.getDataSlotAddress(),
                    frameCharacteristics.getDataSlotSize()));
        }
        else
        {
            // so, we update the frame header
            frameSW.putInt(addrInfoSlotShotAddr, 0);
            frameSW.putInt(addrInfoSlotShotSize, 0);
        }

        // Stays 0 when the firmware frame has no FMC slot, so the header then records address 0
        // and size 0; otherwise the slot is copied at the current position, which is right after
        // the header when the FW data slot is dropped.
        int fmcBlockPosition = 0;
        if (frameCharacteristics.getFmcDataSlotSize() > 0)
        {
            fmcBlockPosition = frameSW.position();
            frameSW.put(ByteBufferTools.subBufferView(frameFW, frameCharacteristics.getFmcDataSlotAddress(),
                    frameCharacteristics.getFmcDataSlotSize()));
        }
        frameSW.putInt(addrInfoSlotFmcAddr, fmcBlockPosition);
        frameSW.putInt(addrInfoSlotFmcSize,
                frameCharacteristics.getFmcDataSlotSize());

        // Phase 3: Slot Sw
        int slotSwAddr = frameSW.position();
        // The Slot Sw address is recorded before its content is built; its size is patched once
        // processBlockSW returns.
        frameSW.putInt(addrInfoSlotSwAddr, slotSwAddr);

        // View of the firmware data slot, taken even when that slot is not copied; processBlockSW
        // reads gain, statistics and image data through it, using offsets relative to the slot
        // start.
        ByteBuffer blockTFMFw = ByteBufferTools.subBufferView(frameFW, frameCharacteristics.getDataSlotAddress(),
                frameCharacteristics.getDataSlotSize());

        processBlockSW(blockTFMFw, frameCharacteristics, frameInfoFW, frameSW);

        frameSW.putInt(addrInfoSlotSwSize, frameSW.position() - slotSwAddr);

        // Phase 4: Footer
        int addrFooterSlot = frameSW.position();
        int footerSize = frameCharacteristics.getFooterSlotSize();
        // With padding, only the footer bytes before the padding are copied; for example, a
        // 64-byte footer slot with 16 bytes of padding copies 48 bytes, and the header records 48
        // as the footer size.
        if (frameCharacteristics.hasFooterPadding())
        {
            footerSize -= frameCharacteristics.getFooterPaddingSize();
        }
        frameSW.put(ByteBufferTools.subBufferView(frameFW, frameCharacteristics.getFooterSlotAddress(), footerSize));
        frameSW.putInt(addrInfoFooterAddr, addrFooterSlot);
        frameSW.putInt(addrInfoFooterSize, frameSW.position() - addrFooterSlot);

        // Writing began at offset 0 after the rewind, so the final position is the byte length of
        // the rewritten frame.
        int frameSWSize = frameSW.position();
        frameSW.putInt(addrInfoFrameSize, frameSWSize);

        // Elapsed microseconds since processAll began, taken last so the figure covers every copy
        // and the TFM processing; the int cast keeps the low 32 bits.
        int computeTime = (int) ((System.nanoTime() - startTime) / 1000);
        // Overwrites the int that processBlockSW wrote right after the block id, the one first set
        // to 0.
        frameSW.putInt(slotSwAddr + 4 /* skip "id" field !!! */, computeTime);
    }

    /**
     * Bit 0 marks pixel data, bit 1 echo dynamic along X and bit 2 along Z; for example, pixel
     * data with echo Z only gives 1 + 4 = 5, and all three give 7.
     */
    private static short getFlags(SalvoTFMContext context)
    {
        short flags = 0;
        if (context.isPixelDataEnabled())
        {
            flags += 1;
        }
        if (context.isEchoDynXEnabled())
        {
            flags += 2;
        }
        if (context.isEchoDynZEnabled())
        {
            flags += 4;
        }
        return flags;
    }

    /**
     * Writes the Slot Sw block at frameSW's position: block id, an int, the salvo count, one
     * record per context and an end marker. Offsets into blockTFMFw are firmware addresses minus
     * the data slot address. Each image record ends with a region that processTFM fills at an
     * absolute offset, so the position is moved past that region by hand.
     */
    private void processBlockSW(ByteBuffer blockTFMFw, IFrameCharacteristics frameCharacteristics,
            IFrameInfo frameInfoFW, ByteBuffer frameSW)
    {
        // block id
        frameSW.putInt(-1851016679);
        frameSW.putInt(0); // not compressed

        frameSW.putShort((short) salvoTFMContext.size());
        // Counts contexts in list order from 0, and is the salvo index passed to the frame
        // characteristics and frame info lookups.
        int salvoId = 0;
        for (SalvoTFMContext context : salvoTFMContext)
        {
            frameSW.putShort((short) salvoId);
            int gainDataAddress = frameCharacteristics.getGainDataAddress(salvoId, 0)
                    - frameCharacteristics.getDataSlotAddress();
            int gainDataSize = frameCharacteristics.getGainDataSize(salvoId, 0);
            // The salvo's gain data is copied byte for byte from the firmware block.
            frameSW.put(ByteBufferTools.subBufferView(blockTFMFw, gainDataAddress, gainDataSize));

            frameSW.putShort((short) 0); // reserved0

            // a salvo has exactly one image
            int imageCount = 1;

            // Fixed at one, so the image loop runs once with imageId 0.
            frameSW.putShort((short) imageCount);
            for (int imageId = 0; imageId < imageCount; imageId++)
            {
                frameSW.putShort((short) imageId);

                frameSW.putShort((short) context.getPixelXCount());
                frameSW.putShort((short) context.getPixelZCount());
                frameSW.putShort(getFlags(context));

                // Statistics present in the firmware are copied whole; otherwise a zero count
                // alone is written in their place.
                if (frameInfoFW.hasShotStatistics(salvoId, imageId))
                {
                    int shotStatisticsDataAddress = frameCharacteristics.getShotStatisticsDataAddress(salvoId, imageId,
                            0) - frameCharacteristics.getDataSlotAddress();
                    int shotStatisticsDataSize = frameCharacteristics.getShotStatisticsDataSize(salvoId, imageId, 0);
                    frameSW.put(
                            ByteBufferTools.subBufferView(blockTFMFw, shotStatisticsDataAddress, shotStatisticsDataSize));
                }
                else
                {
                    frameSW.putShort((short) 0); // shotStatisticsCount
                }

                // Offset in blockTFMFw of the image samples, just past the image's 2-byte count.
                int imageAddr = (int) frameInfoFW.getImageDataAddress(Integer.MIN_VALUE, salvoId, imageId)
                        - frameCharacteristics.getDataSlotAddress() + 2 /* skip "count" field !!! */;

                // Both sizes include the 2-byte count and are 0 when pixel data is off; for
                // example, 64 by 32 pixels expects 2*64*32 + 2 = 4098 bytes, and any other
                // firmware size throws before TFM output is written for this image.
                int tfmDataSizeFw = context.isPixelDataEnabled()
                        ? frameInfoFW.getImageDataSize(Integer.MIN_VALUE, salvoId, imageId)
                        : 0;

                int tfmDataSizeExpected = context.isPixelDataEnabled()
                        ? TFM_DATA_AMPLITUDE_SIZE * context.getPixelXCount()
                                * context.getPixelZCount() + 2 /* skip "count" field !!! */
                        : 0;

                if (tfmDataSizeFw != tfmDataSizeExpected)
                {
                    throw new HALInternalException("Invalid TFM data size; expected " + tfmDataSizeExpected
                            + "bytes, detected " + tfmDataSizeFw + " bytes !");
                }

                // Each enabled echo axis adds an amplitude array and an index array of 2 bytes per
                // pixel along that axis plus a 2-byte count; for example, 64 pixels along X give
                // 130 + 130 bytes, and a disabled axis adds nothing.
                int echoXDataAmpSize = context.isEchoDynXEnabled()
                        ? TFM_DATA_AMPLITUDE_SIZE * context.getPixelXCount() + 2 // skip "count" field !!!
                        : 0;
                int echoXDataIdxSize = context.isEchoDynXEnabled()
                        ? TFM_DATA_INDEX_SIZE * context.getPixelXCount() + 2 /* skip "count" field !!! */
                        : 0;

                int echoZDataAmpSize = context.isEchoDynZEnabled()
                        ? TFM_DATA_AMPLITUDE_SIZE * context.getPixelZCount() + 2 /* skip "count" field !!! */
                        : 0;
                int echoZDataIdxSize = context.isEchoDynZEnabled()
                        ? TFM_DATA_INDEX_SIZE * context.getPixelZCount() + 2 /* skip "count" field !!! */
                        : 0;

                // processTFM writes at an absolute offset and the code does not rely on it to move
                // the position. The position is then advanced by the whole region, for example
                // 4098 + 260 + 132 = 4490 bytes for 64 by 32 pixels with both echoes, so the next
                // record starts after it.
                int tfmDstAddr = frameSW.position();
                context.processTFM(blockTFMFw, imageAddr, frameSW, tfmDstAddr);
                frameSW.position(frameSW.position() + tfmDataSizeFw + echoXDataAmpSize + echoXDataIdxSize
                        + echoZDataAmpSize + echoZDataIdxSize);
            }
            ++salvoId;
        }
        // end block marker
        frameSW.putShort((short) 32759);
    }

}
