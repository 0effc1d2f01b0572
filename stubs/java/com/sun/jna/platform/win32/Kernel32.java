// Stand-in for com.sun.jna.platform.win32.Kernel32 (JNA binding of kernel32.dll; the real one cannot
// serve on Linux: JNA refuses kernel32's stdcall convention there). Plain Java, called members only.
// Named-event convention: event <name> is the marker file ${java.io.tmpdir}/hal-events/<name> (chars
// outside [A-Za-z0-9._-] replaced by '_'); another process sets the event by creating that file.
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class Kernel32 implements WinNT {

    public static final Kernel32 INSTANCE = new Kernel32();

    private static final long POLL_MS = 5;

    /** Open handles per event name in this JVM (a second CreateEvent of a name opens the same event). */
    private final Map<String, Integer> openCount = new HashMap<>();

    private Kernel32() {
    }

    /** Folder of the named-event marker files. */
    public static Path getEventFolder() {
        return Paths.get(System.getProperty("java.io.tmpdir"), "hal-events");
    }

    /** Marker file of the named event {@code name}. */
    public static Path getEventFile(String name) {
        return getEventFolder().resolve(name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public int GetCurrentProcessId() {
        return (int) ProcessHandle.current().pid();
    }

    /**
     * Creates (or opens, when this JVM already has it open) the event {@code name}; an unnamed event
     * gets a private name. {@code initialState}: created signaled. {@code lpEventAttributes} is ignored.
     * @return null on failure
     */
    public synchronized HANDLE CreateEvent(WinBase.SECURITY_ATTRIBUTES lpEventAttributes, boolean bManualReset,
            boolean bInitialState, String name) {
        if (name == null) {
            name = "unnamed_" + GetCurrentProcessId() + "_" + System.nanoTime();
        }
        Path marker = getEventFile(name);
        try {
            Files.createDirectories(marker.getParent());
            int count = openCount.getOrDefault(name, 0);
            if (count == 0) {
                // new event: a marker left over by an earlier run must not count as signaled
                Files.deleteIfExists(marker);
                if (bInitialState) {
                    Files.createFile(marker);
                }
            }
            openCount.put(name, count + 1);
        } catch (IOException e) {
            return null;
        }
        return new HANDLE(name, marker, bManualReset);
    }

    /**
     * Polls the event's marker file until it exists or {@code dwMilliseconds} elapsed
     * ({@link WinBase#INFINITE}: no limit). An auto-reset event is reset (file deleted) when the wait succeeds.
     * @return WAIT_OBJECT_0, WAIT_TIMEOUT, or WAIT_FAILED (bad or closed handle, interrupted)
     */
    public int WaitForSingleObject(HANDLE hHandle, int dwMilliseconds) {
        if (hHandle == null || hHandle.closed) {
            return WAIT_FAILED;
        }
        final long deadline = System.nanoTime() + dwMilliseconds * 1_000_000L;
        while (true) {
            if (Files.exists(hHandle.marker)) {
                if (!hHandle.manualReset) {
                    try {
                        Files.deleteIfExists(hHandle.marker);
                    } catch (IOException e) {
                        return WAIT_FAILED;
                    }
                }
                return WAIT_OBJECT_0;
            }
            if (dwMilliseconds != INFINITE && System.nanoTime() - deadline >= 0) {
                return WAIT_TIMEOUT;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return WAIT_FAILED;
            }
        }
    }

    /** Closes the handle; the event (its marker file) goes when its last handle in this JVM is closed. */
    public synchronized boolean CloseHandle(HANDLE hObject) {
        if (hObject == null || hObject.closed) {
            return false;
        }
        hObject.closed = true;
        int count = openCount.getOrDefault(hObject.name, 1) - 1;
        if (count > 0) {
            openCount.put(hObject.name, count);
            return true;
        }
        openCount.remove(hObject.name);
        try {
            Files.deleteIfExists(hObject.marker);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
