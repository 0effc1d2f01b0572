// Stand-in for fr.cea.impact.core.utils.io.ByteBufferTools (CEA "impact" library, not available here):
// only subBufferView and writeToFile, the members that the HAL calls.
package fr.cea.impact.core.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public final class ByteBufferTools {

    private ByteBufferTools() {
    }

    /**
     * View of {@code size} bytes of {@code src} starting at absolute index {@code offset}: shares the
     * content, keeps the byte order, position 0 and limit {@code size}; {@code src}'s position and
     * limit are left untouched.
     */
    public static ByteBuffer subBufferView(ByteBuffer src, int offset, int size) {
        return src.slice(offset, size).order(src.order());
    }

    /**
     * Writes bytes 0 to limit of {@code buffer} into {@code file} ({@code append}: at the end of the
     * existing file, else the file is replaced). The buffer's position is left untouched.
     */
    public static void writeToFile(File file, ByteBuffer buffer, boolean append) {
        ByteBuffer view = buffer.duplicate();
        view.rewind();
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileChannel ch = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
            while (view.hasRemaining()) {
                ch.write(view);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Fail to write <" + file + ">", e);
        }
    }

    public static void writeToFile(String fileName, ByteBuffer buffer, boolean append) {
        writeToFile(new File(fileName), buffer, append);
    }
}
