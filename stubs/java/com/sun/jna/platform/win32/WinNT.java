// Stand-in for com.sun.jna.platform.win32.WinNT (JNA platform mapping of the Windows API; the real
// jna-platform cannot serve on Linux): only HANDLE, as returned by Kernel32.CreateEvent.
package com.sun.jna.platform.win32;

import java.nio.file.Path;

public interface WinNT extends WinError, WinBase {

    /** Handle of a kernel object; here only named events (see Kernel32): the event's marker file. */
    class HANDLE {
        final Path marker;

        HANDLE(Path marker) {
            this.marker = marker;
        }
    }
}
