// Stand-in for com.sun.jna.platform.win32.WinBase (JNA platform mapping of the Windows API; the real
// jna-platform cannot serve on Linux): plain Java constants, only those that the HAL uses.
package com.sun.jna.platform.win32;

public interface WinBase {

    /** WaitForSingleObject: the object is signaled. */
    int WAIT_OBJECT_0 = 0;

    /** Security attributes of a kernel object; ignored here (the HAL passes null). */
    class SECURITY_ATTRIBUTES {
    }
}
