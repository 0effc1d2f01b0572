// Stand-in for com.sun.jna.platform.win32.WinError (JNA platform mapping of the Windows error codes;
// the real jna-platform cannot serve on Linux): only the constant that the HAL uses.
package com.sun.jna.platform.win32;

public interface WinError {

    /** WaitForSingleObject: the time-out elapsed and the object is not signaled. */
    int WAIT_TIMEOUT = 258;
}
