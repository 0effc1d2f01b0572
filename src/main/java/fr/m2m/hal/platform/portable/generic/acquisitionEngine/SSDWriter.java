/*
 * Streams frames from a queue of filled buffers into a recording file on a background thread, and
 * returns each written buffer to the pool of available buffers. open must come before start, and
 * stop must come before close, because the thread writes through the channel that open creates.
 * The thread writes while one frame still fits on storage and sleeps when the queue is empty or
 * the disk is short. It also sets ssdFull when the whole backlog would not fit. After stop clears
 * running, the thread drains the queue before the join in stop returns, and the file can then be
 * kept by renaming it or deleted.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.exceptions.HALException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class SSDWriter {

  private Thread thSSD;

  private final IFramePool frameFifo;
  private final IFrameGeneratorPool frameAvailable;

  private File recordingFile;
  private FileOutputStream fsoRecordingFile;
  private FileChannel wChRecordingFile;

  /**
   * The writer thread polls this flag; stop clears it to move the thread into its final drain.
   */
  private boolean             running = false;

  /**
   * Set by the writer thread when the queued frames would not all fit in free storage, or when the
   * final drain stops for lack of space; start resets it.
   */
  private boolean ssdFull = false;

  private final IPlatform platform;

  public SSDWriter(IFramePool frameFifo, IFrameGeneratorPool frameAvailable, IPlatform platform) {
    this.frameFifo = frameFifo;
    this.frameAvailable = frameAvailable;
    this.platform = platform;
  }

  public void open(final File recordingFile) {
    this.recordingFile = recordingFile;
    try {
      // Passing false truncates any existing file, so each recording starts empty.
      this.fsoRecordingFile = new FileOutputStream(recordingFile, false);
    }
    catch (FileNotFoundException e) {
       throw new HALException("Fail to open recording file !", e);
    }
    this.wChRecordingFile = this.fsoRecordingFile.getChannel();
  }

  public void close() {
    try {
      this.wChRecordingFile.close();
      this.fsoRecordingFile.close();
    }
    catch (IOException e) {
      throw new HALException("Fail to close recording file !", e);
    }
  }

  public boolean acquisitionFileExists() {
    // A file that exists but holds no bytes counts as absent.
    return this.recordingFile != null && this.recordingFile.exists() && this.recordingFile.length() > 0;
  }

  public boolean saveAcquisitionFileTo(final File acquisitionFile) {
    // Returns false when the rename fails, and recordingFile still names the old path afterwards.
    return this.recordingFile.renameTo(acquisitionFile);
  }

  public boolean deleteAcquisitionFile() {
   return this.recordingFile.delete();
  }

  private boolean processOneFrame() {
    ByteBuffer bb = frameFifo.popFrame();
    if(bb == null) {
      return false;
    }
    else {
      // On success the buffer goes back to the pool for reuse. On failure it goes back into the
      // queue, so the frame is retried later instead of being lost.
      if(this.addLosslessLockedFrameIdToRecording_write(bb)) {
        frameAvailable.setFrameAsAvailable(bb);
        return true;
      }
      else { // Echec de l'ecriture !
        frameFifo.unpopFrame(bb); // Frame put back
        return false;
      }
    }
  }

  private boolean isEnoughSpaceForAllFrames() {
    int frameSize = frameAvailable.getFrameSize();
    int frameCount = frameFifo.size();
    // True only when free space exceeds the bytes of every queued frame: 10 frames of 1,000,000
    // bytes need more than 10,000,000 free bytes.
    return (platform.getStorageFreeSpace() - (frameCount * frameSize) > 0);
  }

  private boolean isEnoughSpaceForOneFrame() {
    int frameSize = frameAvailable.getFrameSize();
    int frameCount = 1;
    return (platform.getStorageFreeSpace() - (frameCount * frameSize) > 0);
  }

  private Runnable getThSSDRunnable() {
    return new Runnable() {

      @Override
      public void run() {
        long tLastPrint = 0;
        while(running) {
          // ssdFull warns about the backlog, but writing goes on one frame at a time as long as
          // one frame fits.
          ssdFull = ! isEnoughSpaceForAllFrames();
          if(! isEnoughSpaceForOneFrame()) {
            try { Thread.sleep(2000); } // Not enough disk space: Wait a while
            catch (InterruptedException e) {}
          } else {
            if(! processOneFrame()) {
              try {
                Thread.sleep(50); // Wait for new frame
              } catch (InterruptedException e) {}
            }
            else {
              // Logs the queue depth at most every 5 s (5e9 ns). The size in Mo is the capacity of
              // the last queued frame times the frame count, divided by 1,000,000.
              if((System.nanoTime() - tLastPrint) >= (5 * 1000000000L)) {
                ByteBuffer tmp = frameFifo.peekLastFrame();
                int frameSize = tmp != null ? tmp.capacity() : 0;
                int fifoSize = frameFifo.size();
                LogSettings.printLn(String.format("[HALPP][FIFO SSD] Frame count = %d (%.2f Mo)", fifoSize, ((double) (fifoSize * frameSize)) / (1000*1000)));
                tLastPrint = System.nanoTime();
              }
            }
          }
        }

        // Finish the task before stop
        while(true) {
          if(! isEnoughSpaceForOneFrame()) {
            ssdFull = true;
            break; // Not enough space !
          }
          else if(! processOneFrame()) {
            break; // No data
          }
        }
      }
    };
  }

  /**
   * Throughput counters used only by the write method; they reset when the frame capacity changes
   * or after each 5 s report.
   */
  private long totalFrameCount = 0L;
  private long frameSize = 0;
  private long tLastPrint = 0L;

  private boolean addLosslessLockedFrameIdToRecording_write(final ByteBuffer frame) {
    boolean added = false;

    if(tLastPrint == 0) {
      tLastPrint = System.nanoTime();
    }

    // Reset if frame capacity changes
    if(frameSize == 0 || frameSize != frame.capacity()) {
      frameSize = frame.capacity();
      totalFrameCount = 0;
    }

    if(addLosslessLockedFrameIdToRecording_Internal(frame)) {
      ++totalFrameCount;
      added = true;
    }

    long deltaT = System.nanoTime() - tLastPrint;
    if(deltaT >= (5 * 1000000000L)) {
      // Rate in MPixel/s, counting 4-byte float pixels: 10 frames of 4,000,000 bytes over 5 s give
      // 40 / 4 / 5 = 2 MPixel/s.
      double stream = ((frame.capacity() * totalFrameCount) / 1000000.) / Float.BYTES / (deltaT / 1000000000.);

      LogSettings.printLn(String.format("[HALPP][SSD]: FrameSize = %d Stream=%.2f MPixel/s", frame.capacity(), stream));

      tLastPrint = 0;
      totalFrameCount = 0;
    }

    return added;
  }

  private boolean addLosslessLockedFrameIdToRecording_Internal(final ByteBuffer frame) {
    frame.rewind();
    // Write the frame's own size (header, offset 4), not the pooled buffer's capacity max(fw, sw) size
    final ByteBuffer data = frame.duplicate();
    // The header int at byte offset 4 gives the length, capped at capacity: a header of 800 in a
    // 1000-byte buffer writes 800 bytes.
    data.limit(Math.min(frame.getInt(4), frame.capacity()));
    long startPos = -1;
    try {
      startPos = this.wChRecordingFile.position();
      // A channel write can write fewer bytes than remain, so it is repeated until the copy is
      // exhausted.
      while(data.remaining() > 0) {
        this.wChRecordingFile.write(data);
      }
      return true;
    }
    catch (IOException e) {
      // Failure only tolerated when the disk is full
      if(this.isEnoughSpaceForOneFrame()) {
        throw new RuntimeException(e);
      }
      // Drop the partially written bytes so the frame can be rewritten from its start
      if(startPos >= 0) {
        try {
          this.wChRecordingFile.truncate(startPos);
        }
        catch (IOException e2) {
          throw new RuntimeException(e2);
        }
      }
    }
    return false;
  }

  public void start() {
    this.running = true;
    this.ssdFull = false;
    this.thSSD = new Thread(this.getThSSDRunnable());
    this.thSSD.setName("Capture HALPP - SSD Writer");
    this.thSSD.start();
  }

  public void stop() {
    this.running = false;
    try {
      // Blocks until the thread has finished its drain, so a close after stop does not cut off
      // pending writes.
      this.thSSD.join();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    this.thSSD = null;
  }

  public boolean isSSDFull() {
    return ssdFull;
  }
}
