/*
 * Reads fixed-size frames out of a circular native buffer that the data provider fills as a
 * stream. The reader keeps its own read offset and a count of ready frames. Every consumption is
 * reported back through updateStream, whose return value refreshes that count, so the provider
 * knows which space it may overwrite. The call order is initialize, start, extract or drop, stop,
 * then clear or release, and release and clear refuse to run while started. The first frame read
 * after initialize or clear builds the frame info and extractor exposed by the getters.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.m2m.hal.access.CaptureFrameExtractorFactory;
import fr.m2m.hal.access.CaptureFrameInfo;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.portable.generic.IPlatformBufferProvider;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.ReentrantLock;

public class RingBuffer implements IRingBuffer
{
    /**
     * Upper bound on the native stream buffer; initialize rounds it down to a whole number of
     * frames.
     */
    private final static int LOSSLESS_STREAM_BUFFER_SIZE_MAX = 128 * 1024 * 1024; // = 128 MB

    private final IDataProvider dataProvider;
    private final IPlatformBufferProvider platformBufferProvider;

    private int losslessFrameVersion;
    private ByteBuffer losslessStreamBuffer;
    /**
     * Frames written by the provider and not yet consumed; reads wait while it is 0.
     */
    private int  losslessFrameCountAvailable;
    private boolean started = false;
    private int losslessFrameSize;
    /**
     * Byte offset of the next frame to read. It stays a multiple of the frame size because the
     * capacity is one too.
     */
    private int losslessStreamBufferReadOffset;
    private int losslessFrameId;
    private IFrameInfo losslessFrameInfo;
    private IFrameExtractor losslessFrameExtractor;
    /**
     * Serialises the extract methods. The public ones take it and extractFrame_internal takes it
     * again, which ReentrantLock allows.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public RingBuffer(IDataProvider dataProvider, IPlatformBufferProvider platformBufferProvider)
    {
        this.dataProvider = dataProvider;
        this.platformBufferProvider = platformBufferProvider;
    }

    public void initialize(int frameSize, int frameVersion){
        losslessFrameSize = frameSize;
        losslessFrameVersion = frameVersion;
        losslessFrameInfo = null;
        losslessFrameExtractor = null;
        losslessFrameCountAvailable = 0;
        // Rounding to a multiple means a frame never straddles the end of the buffer, so adding a
        // frame size and taking the offset modulo capacity wraps exactly to 0. For example, a
        // 3,000,000 byte frame gives 44 frames, 132,000,000 bytes. A frame above 128 MB gives 0
        // and throws.
        int bufferSize = (LOSSLESS_STREAM_BUFFER_SIZE_MAX / losslessFrameSize) * losslessFrameSize;
        if(bufferSize == 0)
            throw new HALException("Frame size too big. Can not allocate lossless stream buffer !");
        losslessStreamBuffer = platformBufferProvider.allocateBuffer(bufferSize);
        // Multi-byte reads from the stream buffer, including those during characterization, use
        // little-endian order.
        losslessStreamBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Restarts the throughput statistics for the new frame size.
        totalFrameCount = 0;
        tLastPrint = 0;
        started = false;
    }

    public int getFrameCountMax(){
        return losslessStreamBuffer.capacity()  / losslessFrameSize;
    }

    @Override
    public boolean isInitialized(){
        // Tied to the frame size, which release sets back to 0.
        return  losslessFrameSize > 0;
    }

    public void release(){
        if(started)
            throw new HALException("Must be stopped before release");

        // After release isInitialized is false, so extract and drop throw until initialize runs
        // again.
        if(losslessStreamBuffer != null){
            platformBufferProvider.releaseBuffer(losslessStreamBuffer);
        }
        losslessStreamBuffer = null;
        losslessStreamBufferReadOffset = 0;
        losslessFrameSize = 0;
        losslessFrameCountAvailable = 0;
    }

    public void clear(){
        if(started)
            throw new HALException("Must be stopped before clear");

        losslessFrameCountAvailable = 0;
        losslessFrameInfo = null;
        losslessFrameExtractor = null;
    }

    /**
     * Restarts the provider stream on the same buffer and discards any pending frames by resetting
     * offset and count; started keeps its value.
     */
    public void recover(){
        LogSettings.printLn("[RingBuffer]: Lossless stream error; try to recover...");

        dataProvider.endStream();

        losslessStreamBufferReadOffset = 0;
        losslessFrameCountAvailable = 0;
        dataProvider.beginStream(losslessStreamBuffer);
    }

    /**
     * Throughput statistics shared by both extract methods and updated under the lock.
     */
    private long totalFrameCount = 0;
    private long tLastPrint = 0;
    @Override
    public void extractLastFrameAndDrop(ByteBuffer frameDst) throws InterruptedException
    {
        try
        {
            lock.lockInterruptibly();

            if(tLastPrint == 0) tLastPrint = System.nanoTime();

            // Reads the newest pending frame and consumes the older ones with it.
            extractFrame_internal(frameDst, true);

            totalFrameCount++;

            long deltaT = System.nanoTime() - tLastPrint;

            long second = 1000000000L;
            // Logs throughput every 5 seconds. For example, 1,000,000 byte frames, 100 frames over
            // 5 s: 100,000,000 / 1,000,000 = 100, / 4 = 25, / 5 gives 5.00. Setting tLastPrint
            // back to 0 makes the next call start a new window.
            if(deltaT >= second * 5)
            {
                double stream = (  losslessFrameSize * totalFrameCount )  / 1000000.0 /  // Stream in MByte
                               4.0                                                             /
                               (deltaT/(double)second);

                LogSettings.printLn(String.format("[RingBuffer] FrameSize = %d Stream=%.2f MPixel/s",
                                               losslessFrameSize, stream));
                tLastPrint = 0;
                totalFrameCount = 0;
            }
        }
        finally
        {
            // lockInterruptibly may throw before the lock is taken. Checking the hold keeps the
            // thread from unlocking a lock it does not own.
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    /**
     * Same steps as extractLastFrameAndDrop, but only the oldest pending frame is consumed.
     */
    @Override
    public void extractFrame(ByteBuffer frameDst) throws InterruptedException
    {
        try
        {
            lock.lockInterruptibly();

            if(tLastPrint == 0) tLastPrint = System.nanoTime();

             extractFrame_internal(frameDst, false);

            totalFrameCount++;

            long deltaT = System.nanoTime() - tLastPrint;

            long second = 1000000000L;
            if(deltaT >= second * 5)
            {
                double stream = (  losslessFrameSize * totalFrameCount )  / 1000000.0 /  // Stream in MByte
                        4.0                                                             /
                        (deltaT/(double)second);

                LogSettings.printLn(String.format("[RingBuffer] FrameSize = %d Stream=%.2f MPixel/s",
                        losslessFrameSize, stream));
                tLastPrint = 0;
                totalFrameCount = 0;
            }
        }
        finally
        {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    @Override
    public void dropFrame()
    {
        if(!isInitialized())
            throw new HALException("Fail to drop frame from Ringbuffer : Ringbuffer not initialized");

        // If no frame available, ignore
        if(losslessFrameCountAvailable <= 0)
            return;

        // Update the position at which the last frame was read
        losslessStreamBufferReadOffset += losslessFrameSize;
        losslessStreamBufferReadOffset %= losslessStreamBuffer.capacity();

        // Notify FW that one frame can be overwritten in the stream memory
        updateLossLessFrameCountAvailable(1);
    }




    /**
     * Reports consumed frames and refreshes the pending count. While started, the provider
     * receives the consumed byte count and returns the bytes now ready; for example, 10,500 ready
     * with 1,000 byte frames gives 10, and a negative return means failure. When stopped, no
     * provider is asked and the count just falls by the consumed frames, which lets a drain after
     * stop end.
     */
    private void updateLossLessFrameCountAvailable(int frameConsummedCount)
    {
        if(isStarted()){
            int producedBytes = dataProvider.updateStream(frameConsummedCount * losslessFrameSize);
            if(producedBytes < 0)
                throw new HALException("Fail to update lossless stream !");

            // Update available frame count
            losslessFrameCountAvailable = producedBytes / losslessFrameSize;
        }
        else
            losslessFrameCountAvailable -= frameConsummedCount;
    }

    /**
     * Blocks until at least one frame is ready, then copies one frame into frameDst at its current
     * position. With lastAndDrop the older pending frames are skipped first. For example, 5 ready
     * with 1,000 byte frames moves the offset by 4,000 and reports all 5 consumed.
     */
    public void extractFrame_internal(ByteBuffer frameDst, boolean lastAndDrop) throws InterruptedException
    {
        try
        {
            lock.lockInterruptibly();

            if(!isInitialized())
                throw new HALException("Fail to extract frame from Ringbuffer : Ringbuffer not initialized");

            // Waiting for a new frame to be produced
            while(losslessFrameCountAvailable == 0)
            {
                // Update available frame count
                updateLossLessFrameCountAvailable(0);

                // Sleep to avoid a busy waiting
                if(losslessFrameCountAvailable == 0)
                    Thread.sleep(5);
            }

            int frameConsumed = 0;

            // If last frame required
            if(lastAndDrop && losslessFrameCountAvailable > 1)
            {
                // Update the position at which the last frame will be readed
                losslessStreamBufferReadOffset += (losslessFrameCountAvailable - 1) * losslessFrameSize;
                losslessStreamBufferReadOffset %= losslessStreamBuffer.capacity();
                frameConsumed = losslessFrameCountAvailable - 1;
            }

            // Set the Buffer position at which the last frame was readed
            losslessStreamBuffer.position(losslessStreamBufferReadOffset);

            // Characterize Frame (for first time only)
            if (losslessFrameInfo == null || losslessFrameExtractor == null)
            {
                // characterize frame
                losslessStreamBuffer.mark();

                IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(losslessStreamBuffer, losslessFrameVersion);

                losslessFrameInfo = new CaptureFrameInfo(frameCharacteristics);
                losslessFrameExtractor = new CaptureFrameExtractorFactory(frameCharacteristics).create();
            }

            // A duplicate limited to one frame lets put copy exactly losslessFrameSize bytes
            // without moving the stream buffer's own position or limit.
            final ByteBuffer frame = losslessStreamBuffer.duplicate();
            frame.limit(frame.position() + losslessFrameSize);

            // mark and reset return frameDst to where the copy started, so the caller reads the
            // frame from there. frameDst must have room for a full frame or put throws.
            frameDst.mark();
            frameDst.put(frame);
            frameDst.reset();

            losslessStreamBufferReadOffset += losslessFrameSize;
            losslessStreamBufferReadOffset %= losslessStreamBuffer.capacity();
            frameConsumed++;

            // Update available frame count
            updateLossLessFrameCountAvailable(frameConsumed);
        }
        finally
        {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    public void start(){
        if(started)
            throw new HALException("Fail to start Ringbuffer : already started");

        // A fresh stream starts writing at the beginning, so reading starts there too.
        losslessStreamBufferReadOffset = 0;
        losslessFrameCountAvailable = 0;

        if(!dataProvider.beginStream(losslessStreamBuffer))
            throw new HALException("Fail to start lossless stream !");

        started = true;
    }

    public void stop(){
        // Refreshes the pending count from the provider before ending the stream, so frames
        // already written can still be drained after stop.
        if(started)
        {
            // please note: '0' argument of this function does not mean 0 bytes.
            updateLossLessFrameCountAvailable(0);
            if(!dataProvider.endStream())
                throw new HALException("Fail to stop lossless stream !");

            started = false;
        }
    }

    public void export(File file)
    {
        ByteBufferTools.writeToFile(file, losslessStreamBuffer, false);
    }

    public int getLosslessFrameId() {
        return losslessFrameId;
    }

    public IFrameInfo getLosslessFrameInfo() {
        return losslessFrameInfo;
    }

    public IFrameExtractor getLosslessFrameExtractor() {
        return losslessFrameExtractor;
    }

    @Override
    public int getLosslessFrameCountAvailable() {
        return losslessFrameCountAvailable;
    }

    public boolean isStarted() {
        return started;
    }
}
