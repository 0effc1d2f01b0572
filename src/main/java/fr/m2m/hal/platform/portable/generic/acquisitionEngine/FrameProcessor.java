/*
 * Turns one firmware frame into the frame to pass on. If a ContextSettings matching the frame's
 * settings ids has TFM work, a new buffer from the generator pool receives the rewritten frame;
 * otherwise the input buffer is returned unchanged. updatePostProcessing builds contexts ahead of
 * time and queues them, and the switch to a queued context happens only when a frame carrying its
 * ids arrives, with every context passed over disposed. A frame description is cached across
 * frames and rebuilt when the frame version or the context changes.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.access.CaptureFrameInfo;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class FrameProcessor
{
    /**
     * Read once at class load from the KeepFwDataSlot system property; ContextSettings.processAll
     * reads it for every frame.
     */
    public static boolean KEEP_FW_DATA_SLOT = Boolean.parseBoolean(System.getProperty("KeepFwDataSlot", "false"));

    /**
     * -1 until the first frame; a new version drops the cached frameInfo.
     */
    private int fwFrameVersion;
    private IFrameInfo frameInfo;

    private final IFrameGeneratorPool frameAvailable;
    private ContextSettings contextSettingsCurrent = null;
    /**
     * Contexts waiting for their ids to show up in a frame, oldest first.
     */
    private final List<ContextSettings> contextSettingsNext = new LinkedList<>();

    public FrameProcessor(IFrameGeneratorPool frameAvailable)
    {
        this.frameAvailable = frameAvailable;
        fwFrameVersion = -1;
    }

    public boolean exportContext(String rootDir, String prefixId)
    {
        if (contextSettingsCurrent != null)
        {
            return contextSettingsCurrent.exportContext(rootDir, prefixId);
        }
        else
        {
            return false;
        }
    }

    public void clearContextSettings()
    {
        if (contextSettingsCurrent != null)
        {
            contextSettingsCurrent.dispose();
            contextSettingsCurrent = null;
        }
        contextSettingsNext.forEach(x -> x.dispose());
        contextSettingsNext.clear();
        frameInfo = null;
    }

    protected IFrameInfo createFrameInfo(ByteBuffer frame)
    {
        // mark and reset restore the position, so characterization leaves the caller's position
        // intact.
        frame.mark();
        IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(frame, fwFrameVersion);
        IFrameInfo result = new CaptureFrameInfo(frameCharacteristics);
        frame.reset();
        return result;
    }

    public ByteBuffer processFrame(ByteBuffer frameFW) throws HALOutOfMemoryException
    {
        IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(frameFW);

        short settingsMajorId = (short) frameCharacteristics.getSettingsMajorId();
        short settingsMinorId = (short) frameCharacteristics.getSettingsMinorId();
        if (fwFrameVersion != frameCharacteristics.getFrameVersion())
        {
            frameInfo = null;
            fwFrameVersion = frameCharacteristics.getFrameVersion();
        }

        ContextSettings contextSettings = getCurrentContextSettings(settingsMajorId, settingsMinorId);

        if (contextSettings != null)
        {
            if (frameInfo == null)
            {
                frameInfo = createFrameInfo(frameFW);
            }
            ByteBuffer frameSW = getNewFrame();
            contextSettings.processAll(frameFW, frameInfo, frameSW);
            return frameSW;
        }
        else
        {
            // Without post-processing, the firmware buffer itself is returned and no pool buffer
            // is taken.
            return frameFW;
        }
    }

    protected ByteBuffer getNewFrame() throws HALOutOfMemoryException
    {
        return frameAvailable.getNewFrame();
    }

    protected void setFrameAsAvailable(ByteBuffer frame)
    {
        frameAvailable.setFrameAsAvailable(frame);
    }

    public void updatePostProcessing(IFullSettingsDataGeneric settings, short currentSettingsMajorId,
            short currentSettingsMinorId, IFirmwareGenericSupport currentFwSupport)
    {
        // A new context is built only when the ids differ from the current ones. The first becomes
        // current at once; later ones are queued, so frames still carrying the old ids keep being
        // processed with the current context.
        if (contextSettingsCurrent == null || contextSettingsCurrent.getSettingsMajorId() != currentSettingsMajorId
                || contextSettingsCurrent.getSettingsMinorId() != currentSettingsMinorId)
        {
            ContextSettings csCurrent = new ContextSettings(currentSettingsMajorId, currentSettingsMinorId, settings,
                    currentFwSupport);
            if (contextSettingsCurrent == null)
            {
                contextSettingsCurrent = csCurrent;
            }
            else
            {
                contextSettingsNext.add(csCurrent);
            }
        }
    }

    private ContextSettings getCurrentContextSettings(int settingsMajorId, int settingsMinorId)
    {
        // For example, with queue [(1,0), (2,0)] and a frame carrying (2,0), the current context
        // and (1,0) are disposed and (2,0) becomes current. With (3,0), all are disposed, current
        // stays null and frames pass through until updatePostProcessing is called again.
        if (contextSettingsCurrent == null || contextSettingsCurrent.getSettingsMajorId() != settingsMajorId
                || contextSettingsCurrent.getSettingsMinorId() != settingsMinorId)
        {
            frameInfo = null;

            if (contextSettingsCurrent != null)
            {
                contextSettingsCurrent.dispose();
                contextSettingsCurrent = null;
            }

            while (contextSettingsNext.size() > 0)
            {
                ContextSettings context = contextSettingsNext.remove(0);
                if (context.getSettingsMajorId() == settingsMajorId
                        && context.getSettingsMinorId() == settingsMinorId)
                {
                    contextSettingsCurrent = context;
                    break;
                }
                else
                {
                    context.dispose();
                }
            }
        }

        // A context without TFM salvoes stays current but yields null, so its frames pass through
        // unchanged.
        if (contextSettingsCurrent != null && contextSettingsCurrent.needPostProcess())
        {
            return contextSettingsCurrent;
        }
        else
        {
            return null;
        }
    }

    protected int getFwFrameVersion()
    {
        return fwFrameVersion;
    }

}
