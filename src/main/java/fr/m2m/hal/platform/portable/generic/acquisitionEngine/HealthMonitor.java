/*
 * Judges whether the acquisition pipeline is overloaded, from free memory reported by the HCM
 * system and from the fill of three frame pools, against limits read from the platform properties.
 * initialize must set the frame size before the byte-based pool checks mean anything. While it is
 * 0, only the frame-count limit can trigger.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.platform.IPlatformProperties;

public class HealthMonitor implements IHealthMonitor
{
    private final IFramePool losslessStreamFrameProcessed;
    private final IFramePool losslessStreamFrameUnprocessed;
    private final IFramePool losslessStreamFrameToWrite;
    private final IHCMSystem hcmSystem;

    private int frameSize;
    private final IPlatformProperties properties;
    /**
     * Frame-count cap for the unprocessed and processed pools. MAX_VALUE turns that check off
     * until setMaxFrameCount is called, and resetMaxFrameCount restores it.
     */
    private int maxFrameCount = Integer.MAX_VALUE;

    public HealthMonitor(IFramePool losslessStreamFrameUnprocessed, IFramePool losslessStreamFrameProcessed,
                         IFramePool losslessStreamFrameToWrite, IHCMSystem hcmSystem, IPlatformProperties properties)
    {
        this.losslessStreamFrameUnprocessed = losslessStreamFrameUnprocessed;
        this.losslessStreamFrameProcessed = losslessStreamFrameProcessed;
        this.losslessStreamFrameToWrite = losslessStreamFrameToWrite;
        this.hcmSystem = hcmSystem;
        this.properties = properties;
    }

    public void setMaxFrameCount(int maxFrameCount){
        this.maxFrameCount = maxFrameCount;
    }

    public void resetMaxFrameCount(){
        this.maxFrameCount = Integer.MAX_VALUE;
    }

    public void initialize(int frameSize) {
        this.frameSize = frameSize;
    }

    @Override
    public boolean memoryOverloadDetected()
    {
        // A zero-size request reduces to whether free physical memory and paging file are both
        // still above their reserves.
        return !canAllocateNativeBuffer(0);
    }

    @Override
    public boolean canAllocateNativeBuffer(int bufferSize)
    {
        long physicalMemory = hcmSystem.getAvailablePhysicalMemorySize();
        long pagingFile = hcmSystem.getAvailablePagingFileSize();

        // bufferSize is divided by 1024 with integer division while the reserves are multiplied by
        // 1024, so both sides are in the unit of the HCM values. For example, a request of 10,240
        // subtracts 10. Both conditions must hold.
        return  physicalMemory  - bufferSize/1024L > properties.getPhysicalMemoryReservedFreeSpaceSize()*1024.0
             && pagingFile - bufferSize/1024L > properties.getPagingFileReservedFreeSpaceSize()*1024.0;
    }

    @Override
    public boolean streamOverloadDetected()
    {
        // Byte limits are given in MB. A 200 MB limit is 209,715,200, so with a frame size of
        // 4,000,000, 52 frames (208,000,000) pass and 53 (212,000,000) trigger. The to-write pool
        // has no frame-count check.
        return losslessStreamFrameUnprocessed.size() > maxFrameCount
                || losslessStreamFrameProcessed.size() > maxFrameCount
                || losslessStreamFrameUnprocessed.size()*frameSize >  properties.getFifoFrameUnprocessedSizeMax() * 1024.0 * 1024.0
                || losslessStreamFrameProcessed.size()*frameSize > properties.getFifoFrameProcessedSizeMax() * 1024.0 * 1024.0
                || losslessStreamFrameToWrite.size()*frameSize > properties.getFifoFameToWriteSizeMax() * 1024.0 * 1024.0;
    }
}
