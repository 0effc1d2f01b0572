// Stand-in for com.sun.jna.platform.win32.Kernel32 (JNA binding of kernel32.dll; the real one cannot
// serve on Linux: JNA refuses kernel32's stdcall convention there). Plain Java, called members only.
// Named-event convention: event <name> is the marker file ${java.io.tmpdir}/hal-events/<name> (chars
// outside [A-Za-z0-9._-] replaced by '_'); another process sets the event by creating that file.
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Kernel32 implements WinNT {

    public static final Kernel32 INSTANCE = new Kernel32();

    private static final long POLL_MS = 5;

    /** WaitForSingleObject: the call failed (no event, interrupted). */
    private static final int WAIT_FAILED = 0xFFFFFFFF;

    private Kernel32() {
    }

    /** Marker file of the named event {@code name}. */
    private static Path getEventFile(String name) {
        return Paths.get(System.getProperty("java.io.tmpdir"), "hal-events", name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public int GetCurrentProcessId() {
        return (int) ProcessHandle.current().pid();
    }

    /**
     * Creates the event {@code name} (the HAL names each one uniquely and resets it by hand), signaled when
     * {@code initialState}. {@code lpEventAttributes} and {@code bManualReset} are ignored.
     * @return null on failure
     */
    public HANDLE CreateEvent(WinBase.SECURITY_ATTRIBUTES lpEventAttributes, boolean bManualReset,
            boolean bInitialState, String name) {
        Path marker = getEventFile(name);
        try {
            // Unlike Windows, which opens an existing named event and keeps its state, this resets
            // it.
            Files.createDirectories(marker.getParent());
            // a marker left over by an earlier run must not count as signaled
            Files.deleteIfExists(marker);
            if (bInitialState) {
                Files.createFile(marker);
            }
        } catch (IOException e) {
            return null;
        }
        return new HANDLE(marker);
    }

    /**
     * Polls the event's marker file until it exists or {@code dwMilliseconds} elapsed.
     * @return WAIT_OBJECT_0, WAIT_TIMEOUT, or WAIT_FAILED (no event, interrupted)
     */
    public int WaitForSingleObject(HANDLE hHandle, int dwMilliseconds) {
        if (hHandle == null) {
            return WAIT_FAILED;
        }
        final long deadline = System.nanoTime() + dwMilliseconds * 1_000_000L;
        while (!Files.exists(hHandle.marker)) {
            if (System.nanoTime() - deadline >= 0) {
                return WAIT_TIMEOUT;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return WAIT_FAILED;
            }
        }
        return WAIT_OBJECT_0;
    }

    /** Closes the handle: the event (its marker file) goes. */
    public boolean CloseHandle(HANDLE hObject) {
        try {
            // Windows keeps the event while other handles stay open; here it goes at once.
            Files.deleteIfExists(hObject.marker);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
