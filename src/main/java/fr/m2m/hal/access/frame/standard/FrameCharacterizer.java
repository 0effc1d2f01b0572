/*
 * Reads the fixed frame prelude (a 4-byte ID, a 4-byte frame size, a 2-byte format version and a
 * 2-byte frame version) and routes frames, headers, gates and header layout queries to the
 * characterizer for the matching frame version. Versions 5 through 12 are handled, and any other
 * version throws UnsupportedOperationException. The single-argument characterize methods check the
 * ID and read the version without moving the buffer position, then pass the same buffer on. A
 * command-line entry point loads a capture file capped at MAX_FRAME_SIZE and checks its ID and end
 * marker. Only when both checks pass does it print a text summary built from
 * IFrameCharacteristics.
 */
package fr.m2m.hal.access.frame.standard;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateCharacteristics;
import fr.m2m.hal.access.frame.v10.FrameCharacterizerV10;
import fr.m2m.hal.access.frame.v10.GateCharacterizerV10;
import fr.m2m.hal.access.frame.v10.HeaderCharacterizerV10;
import fr.m2m.hal.access.frame.v11.FrameCharacterizerV11;
import fr.m2m.hal.access.frame.v11.GateCharacterizerV11;
import fr.m2m.hal.access.frame.v11.HeaderCharacterizerV11;
import fr.m2m.hal.access.frame.v12.FrameCharacterizerV12;
import fr.m2m.hal.access.frame.v12.HeaderCharacterizerV12;
import fr.m2m.hal.access.frame.v12.dataSlotCharacterizerV12.GateCharacterizerV12;
import fr.m2m.hal.access.frame.v5.FrameCharacterizerV5;
import fr.m2m.hal.access.frame.v5.HeaderCharacterizerV5;
import fr.m2m.hal.access.frame.v6.FrameCharacterizerV6;
import fr.m2m.hal.access.frame.v6.HeaderCharacterizerV6;
import fr.m2m.hal.access.frame.v7.FrameCharacterizerV7;
import fr.m2m.hal.access.frame.v7.HeaderCharacterizerV7;
import fr.m2m.hal.access.frame.v8.FrameCharacterizerV8;
import fr.m2m.hal.access.frame.v8.HeaderCharacterizerV8;
import fr.m2m.hal.access.frame.v9.FrameCharacterizerV9;
import fr.m2m.hal.access.frame.v9.GateCharacterizerV9;
import fr.m2m.hal.access.frame.v9.HeaderCharacterizerV9;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

public class FrameCharacterizer extends ACharacterizer{

    /**
     * Characterize the frame.
     */
    public static IFrameCharacteristics characterizeFrame(ByteBuffer frame){
        // Absolute gets from the starting position leave the buffer position unchanged, so the
        // version-specific characterizer sees the frame from its first byte.
        int begin = frame.position();
        int ID = frame.getInt(begin); begin += 4;
        // A buffer that does not start with the expected frame ID is rejected before any version
        // dispatch.
        if (ID != -3232534) {
          throw new IllegalStateException();
        }
        int frameSize = frame.getInt(begin); begin += 4;
        short frameFormatVersion = frame.getShort(begin); begin += Short.BYTES;
        // The version is stored as a 2-byte short at offset 10 from the start and widened to int
        // for the switch; for example, a stored 12 dispatches to FrameCharacterizerV12.
        int frameVersion = frame.getShort(begin); begin += Short.BYTES;
        return characterizeFrame(frame, frameVersion);
    }
    /**
     * Characterize the frame.
     */
    public static IFrameCharacteristics characterizeFrame(ByteBuffer frame, int frameVersion){
        // Versions 5 to 12 each have their own frame characterizer; any other value, including one
        // read from a corrupt prelude, ends in UnsupportedOperationException.
        switch (frameVersion) {
            case 5: return FrameCharacterizerV5.characterizeFrame(frame); 
            case 6: return FrameCharacterizerV6.characterizeFrame(frame); 
            case 7: return FrameCharacterizerV7.characterizeFrame(frame);
            case 8: return FrameCharacterizerV8.characterizeFrame(frame);
            case 9: return FrameCharacterizerV9.characterizeFrame(frame);
            case 10: return FrameCharacterizerV10.characterizeFrame(frame);
            case 11: return FrameCharacterizerV11.characterizeFrame(frame);
            case 12: return FrameCharacterizerV12.characterizeFrame(frame);
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static IHeaderCharacteristics characterizeHeader(ByteBuffer header) {
        // Parses the prelude the same way as characterizeFrame: the header buffer position is not
        // advanced, so the header characterizer receives the buffer unchanged.
        int begin = header.position();
        int ID = header.getInt(begin); begin += 4;
        if (ID != -3232534) {
          throw new IllegalStateException();
        }
        int frameSize = header.getInt(begin); begin += 4;
        short frameFormatVersion = header.getShort(begin); begin += Short.BYTES;
        int frameVersion = header.getShort(begin); begin += Short.BYTES;
        return characterizeHeader(header, frameVersion);
    }

    public static IHeaderCharacteristics characterizeHeader(ByteBuffer header, int frameVersion) {
        // Mirrors characterizeFrame(ByteBuffer, int) version for version, but yields only header
        // characteristics.
        switch (frameVersion) {
            case 5: return HeaderCharacterizerV5.characterizeHeader(header); 
            case 6: return HeaderCharacterizerV6.characterizeHeader(header); 
            case 7: return HeaderCharacterizerV7.characterizeHeader(header);
            case 8: return HeaderCharacterizerV8.characterizeHeader(header);
            case 9: return HeaderCharacterizerV9.characterizeHeader(header);
            case 10: return HeaderCharacterizerV10.characterizeHeader(header);
            case 11: return HeaderCharacterizerV11.characterizeHeader(header);
            case 12: return HeaderCharacterizerV12.characterizeHeader(header);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Address of the frame id inside the header for the given frame version.
     */
    public static int positionFrameIdFromHeader(int frameVersion) {
        // Each version defines its own frame id offset, so callers must know the version before
        // they read the id; unknown versions throw.
        switch (frameVersion) {
            case 5: return HeaderCharacterizerV5.getFrameIdAddress(); 
            case 6: return HeaderCharacterizerV6.getFrameIdAddress(); 
            case 7: return HeaderCharacterizerV7.getFrameIdAddress();
            case 8: return HeaderCharacterizerV8.getFrameIdAddress();
            case 9: return HeaderCharacterizerV9.getFrameIdAddress();
            case 10: return HeaderCharacterizerV10.getFrameIdAddress();
            case 11: return HeaderCharacterizerV11.getFrameIdAddress();
            case 12: return HeaderCharacterizerV12.getFrameIdAddress();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Reads the frame version from the header at the start of the file.
     */
    public static int getFrameVersion(FileInputStream fileInputStream, long position) throws IOException {
        int bbPos = 0;
        // Twelve bytes cover exactly the prelude: 4 (ID) + 4 (size) + 2 (format version) + 2
        // (frame version).
        ByteBuffer header = ByteBuffer.allocate(12);
        // The fields are decoded in the platform's native byte order, the same order used by the
        // other readers in this class.
        header.order(ByteOrder.nativeOrder());
        // A positional read at file offset 0 fills the buffer without moving the channel's own
        // position.
        fileInputStream.getChannel().read(header, 0L);
        int ID = header.getInt(bbPos); bbPos += Integer.BYTES;
        if (ID != -3232534) {
          throw new IllegalStateException();
        }
        int frameSize = header.getInt(bbPos); bbPos += 4;
        short frameFormatVersion = header.getShort(bbPos); bbPos += Short.BYTES;
        int frameVersion = header.getShort(bbPos); bbPos += Short.BYTES;
        header.clear();
        return frameVersion;
    }
    
    /**
     * Returns the header length defined by the header characterizer for the given version, and
     * throws for versions outside 5 to 12.
     */
    public static int getHeaderSize(int frameVersion){
        switch (frameVersion) {
            case 5: return HeaderCharacterizerV5.getHeaderSize(); 
            case 6: return HeaderCharacterizerV6.getHeaderSize();
            case 7: return HeaderCharacterizerV7.getHeaderSize();
            case 8: return HeaderCharacterizerV8.getHeaderSize();
            case 9: return HeaderCharacterizerV9.getHeaderSize();
            case 10: return HeaderCharacterizerV10.getHeaderSize();
            case 11: return HeaderCharacterizerV11.getHeaderSize();
            case 12: return HeaderCharacterizerV12.getHeaderSize();
            default:
                throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Caps how much of a file is loaded into memory at 64 * 1024 * 1024 = 67,108,864 bytes, which
     * also keeps the file size cast to int in range.
     */
    private static int MAX_FRAME_SIZE = 64*1024*1024;

    /**
     * Start point.
     * Characterize Frame.bin file.
     * @param args
     */
    public static void main(String[] args) {
        // The capture file location is fixed relative to the directory named by an environment
        // variable.
        File baseRepo = new File(System.getenv("GEK_APP_HOME") + "/DefaultRepository/inspection files");
        File acqDef = new File(baseRepo, "TFM+FMC.capture_acq/data.bin");

        // Check footer and header
        if (checkHeaderAndFooter(acqDef)) {
            // The description is printed only when both the ID check and the end marker check
            // pass.
            printFrameInfoDescription(acqDef);
        }
    }

    /**
     * Check that the frame is readable. Si HEADER non valide = header HS, si FOOTER non valide = mauvaise detection de la taille de la frame
     * @param frameBin
     * @return true when header and footer are valid
     */
    private static boolean checkHeaderAndFooter(File frameBin) {
        try (FileInputStream inputStream = new FileInputStream(frameBin)) {
            int bbPos = 0;
            // Loads at most MAX_FRAME_SIZE bytes; a larger file is truncated, so a footer beyond
            // that point is not in the buffer.
            int dataSize = (int) (inputStream.getChannel().size() < MAX_FRAME_SIZE ? inputStream.getChannel().size() : MAX_FRAME_SIZE);
            ByteBuffer frameBuffer = ByteBuffer.allocate(dataSize);
            frameBuffer.order(ByteOrder.nativeOrder());
            inputStream.getChannel().read(frameBuffer);
            // Rewinding puts the position back to 0 after the read, so the absolute reads below
            // and the remaining() bound in searchFooter cover all the loaded data.
            frameBuffer.rewind();

            // Header
            bbPos = frameBuffer.position();
            int ID = frameBuffer.getInt(bbPos); bbPos += Integer.BYTES;
            if (ID != -3232534) {
                LogSettings.printLn("Bad HEADER !");
                return false;
            }
            // Footer
            int frameSize = frameBuffer.getInt(bbPos); bbPos += 4;
            // Scans backwards over the last seven bytes of the declared frame (indexes frameSize-1
            // down to frameSize-7), skipping zero bytes. Only the first non-zero byte is tested,
            // and if all seven bytes are zero the loop exits and the check passes.
            for (int i = frameSize-1 ; i > frameSize-8 ; i--) {
                if (frameBuffer.get(i) == 0)
                    continue;
                // The marker is the 2-byte value that ends at the non-zero byte, so it is read
                // from i-1; for example, with frameSize 1008 and bytes 1005 to 1007 zero, the
                // short at bytes 1003 and 1004 is compared.
                short endMarker = frameBuffer.getShort(i-1);

                if (endMarker != -12628) {
                    LogSettings.printLn("Bad FOOTER (bad frame size computed ?)");
                    // On a mismatch, the whole buffer is searched for the marker to report how far
                    // the declared size is from the real one.
                    int reelFrameSize = searchFooter(frameBuffer);
                    if (reelFrameSize == -1) {
                        LogSettings.printLn("Bad FOOTER (Footer not found !)");
                    }
                    else {
                        // Turns the marker index into a frame length: add 2 for the marker itself,
                        // then round up to a multiple of 8. For example, index 1000 gives 1002,
                        // and since 1002 % 8 = 2, adding 6 gives 1008.
                        reelFrameSize += 2;
                        reelFrameSize += reelFrameSize%8 > 0 ? 8-reelFrameSize%8 : 0;
                        // A positive delta means the declared size is larger than the size implied
                        // by the marker that was found.
                        LogSettings.printLn("Size SW = " + frameSize + " Size FW = " + reelFrameSize + " delta SW-FW=" + (frameSize - reelFrameSize));
                    }
                    // Failure is reported even when the marker was found elsewhere, because the
                    // declared size does not match it.
                    return false;
                }
                return true;
            }

            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    /**
     * Scans the buffer for the footer marker.
     * @return index of the footer, or -1 when not found
     */
    private static int searchFooter(ByteBuffer frameBuffer) {
        // Starts after the 4-byte ID and stops one byte before the end so the 2-byte read at i+1
        // stays inside the buffer; the first matching index is returned.
        for (int i = 4 ; i < frameBuffer.remaining()-1 ; i++) {
            if (frameBuffer.getShort(i) == -12628) {
                return i;
            }
        }
        return -1;
    }

    private static void printFrameInfoDescription(File frameBin) {
        try (FileInputStream inputStream = new FileInputStream(frameBin)) {
            // Uses the same capped load as checkHeaderAndFooter, since the file is reopened here
            // to be described.
            int dataSize = (int) (inputStream.getChannel().size() < MAX_FRAME_SIZE ? inputStream.getChannel().size() : MAX_FRAME_SIZE);
            ByteBuffer frameBuffer = ByteBuffer.allocate(dataSize);
            frameBuffer.order(ByteOrder.nativeOrder());
            inputStream.getChannel().read(frameBuffer);
            frameBuffer.rewind();

            // The position is 0 after the rewind, so characterizeFrame reads the prelude from the
            // start of the file.
            IFrameCharacteristics frameInfo = characterizeFrame(frameBuffer);
            System.out.println("##########################################################");
            System.out.println(frameBin.getAbsolutePath());
            System.out.println("##########################################################");
            System.out.println(buildFrameInfoDescription(frameInfo));
            System.out.println("##########################################################");
            System.out.println("##########################################################");

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Builds a multi-line report: the frame-wide fields first, then for each salvo its shots and
     * each data gate with its peak and signal data sizes.
     */
    private static String buildFrameInfoDescription(IFrameCharacteristics frameInfo) {
        StringBuilder sb = new StringBuilder();

        sb.append("Frame info :"); sb.append(System.lineSeparator());
        sb.append("Frame version : "); sb.append(frameInfo.getFrameVersion()); sb.append(System.lineSeparator());
        sb.append("Frame settings id : "); sb.append(frameInfo.getSettingsMajorId()); sb.append("."); sb.append(frameInfo.getSettingsMinorId()); sb.append(System.lineSeparator());
        sb.append("Frame size : "); sb.append(frameInfo.getFrameSize()); sb.append(System.lineSeparator());
        sb.append("Dataslot size : "); sb.append(frameInfo.getDataSlotSize()); sb.append(System.lineSeparator());
        sb.append("Maxslot size : "); sb.append(frameInfo.getFrameVersion() >= 12 ? 0 : frameInfo.getMaxSlotSize()); sb.append(System.lineSeparator()); // v12 has no max slot
        sb.append("Salvo count : "); sb.append(frameInfo.getSalvoCount()); sb.append(System.lineSeparator());
        for (int iSalvo = 0 ; iSalvo < frameInfo.getSalvoCount() ; iSalvo++) {
            sb.append("Salvo #"); sb.append(iSalvo); sb.append(System.lineSeparator());
            sb.append("--- Shot count :"); sb.append(frameInfo.getShotCount(iSalvo)); sb.append(System.lineSeparator());
            for (int iShot = 0 ; iShot < frameInfo.getShotCount(iSalvo) ; iShot++) {
                // Shot sizes are appended on a single line, each with its own prefix; the line
                // break comes after the loop.
                sb.append("  #"); sb.append(iShot); sb.append(" size="); sb.append(frameInfo.getShotSize(iSalvo, iShot));
            }
            sb.append(System.lineSeparator());
            Set<Integer> ids = frameInfo.getDataIds(iSalvo);
            Set<Integer> peakIds = frameInfo.getPeakGateIds(iSalvo);
            Set<Integer> signalIds = frameInfo.getSignalGateIds(iSalvo);
            sb.append("--- Gate count :"); sb.append(ids.size()); sb.append(System.lineSeparator());
            // The gates listed are those returned by getDataIds; membership in the peak and signal
            // sets decides whether a gate reports peak, signal, both or neither.
            for (int id : ids){
                sb.append("--- --- Gate id"); sb.append(id); sb.append(System.lineSeparator());
                if (peakIds.contains(id)) {
                    // The peak size is queried for shot 0 only, and so is the signal size below.
                    sb.append("--- --- Peak Gate data size  "); sb.append(frameInfo.getPeakGateDataSize(iSalvo, 0, id)); sb.append(System.lineSeparator());
                }
                if (signalIds.contains(id)) {
                    // A signal gate may have several compression factors, and each one gets its
                    // own data size line.
                    Set<Integer> compressionFactors = frameInfo.getGateCompressionFactors(iSalvo, id);
                    for (int compressionFactor : compressionFactors) {
                        sb.append("--- --- Signal Gate data size (compression x" + compressionFactor+ ") "); sb.append(frameInfo.getSignalGateDataSize(iSalvo, 0, id, compressionFactor)); sb.append(System.lineSeparator());
                    }
                }
            }
            sb.append("------------------------------------------"); sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Versions 5 through 9 fall through to the version 9 gate characterizer; versions 10, 11 and
     * 12 have their own, and any other version throws.
     */
    public static IGateCharacteristics caraterizeGate(ByteBuffer buffer , int frameVersion) {
        switch (frameVersion) {
            case 5:
            case 6: 
            case 7: 
            case 8:
            case 9: return GateCharacterizerV9.characterizeGate(buffer);
            case 10: return GateCharacterizerV10.characterizeGate(buffer);
            case 11: return GateCharacterizerV11.characterizeGate(buffer);
            case 12: return GateCharacterizerV12.characterizeGate(buffer);
            default:
                throw new UnsupportedOperationException();
        }
    }
}
