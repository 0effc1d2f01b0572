/*
 * Runs a fixed number of FrameProcessorThread instances that share the same available, unprocessed
 * and processed frame pools, and forwards each control call to every thread in index order.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class FrameProcessPool
{

    /**
     * Read once per instance from the FrameProcess.ThreadCount system property, default 3; a
     * non-numeric value makes construction fail with NumberFormatException.
     */
    private final int FRAME_PROCESS_THREAD_COUNT = Integer
            .parseInt(System.getProperty("FrameProcess.ThreadCount", "3"));

    private final FrameProcessorThread[] threads = new FrameProcessorThread[FRAME_PROCESS_THREAD_COUNT];

    public FrameProcessPool(IFrameGeneratorPool frameAvailable, IFramePool frameUnprocessed, IFramePool frameProcessed)
    {
        for (int i = 0; i < threads.length; i++)
        {
            threads[i] = new FrameProcessorThread(frameAvailable, frameUnprocessed, frameProcessed);
        }
    }

    public void updatePostProcessing(IFullSettingsDataGeneric settings, short currentSettingsMajorId,
            short currentSettingsMinorId, IFirmwareGenericSupport currentFwSupport)
    {
        for (int i = 0; i < threads.length; i++)
        {
            threads[i].updatePostProcessing(settings, currentSettingsMajorId, currentSettingsMinorId, currentFwSupport);
        }
    }

    public void start()
    {
        for (int i = 0; i < threads.length; i++)
        {
            threads[i].start();
        }
    }

    public void stop()
    {
        for (int i = 0; i < threads.length; i++)
        {
            threads[i].stop();
        }
    }

    public void clearContextSettings()
    {
        for (int i = 0; i < threads.length; i++)
        {
            threads[i].clearContextSettings();
        }
    }

    /**
     * Reports the state of the first thread only.
     */
    public boolean isStarted()
    {
        return threads[0].isStarted();
    }

    public boolean exportContext(String rootDir, String prefixId)
    {
        boolean ret = true;
        for (int i = 0; i < threads.length; i++)
        {
            // Each thread exports under its own suffix; for example, prefix run gives run_Th0,
            // run_Th1 and run_Th2 with the default count. Every thread is tried, and the result is
            // true only if all succeed.
            ret = threads[i].exportContext(rootDir, prefixId + "_Th" + i) && ret;
        }
        return ret;
    }

}
