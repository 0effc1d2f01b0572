/*
 * Declares the Java side of a native (JNI) controller library, grouped by concern: session open
 * and close, acquisition start, stop and pause, coder values and resets, settings upload, display,
 * stream and record monitoring, flash slots, K7 queries, supply readings and EPROM access. All
 * calls here are native, and their results are plain booleans or ints whose meaning is set by the
 * native side. The constants give status codes, EPROM selectors, coder reset bits and session
 * error codes as plain ints. The static initializer links the library once, when the class is
 * initialized.
 */
package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class DataProviderC {

    // Constant definition
    public static final int STATUS_FULL = -3;
    /**
     * Status codes: zero means success and each negative value names a distinct outcome (failure,
     * retry, full), so a caller can test success with a single comparison against zero.
     */
    public static final int STATUS_RETRY = -2;
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_SUCCESS = 0;
    /**
     * EPROM selectors are consecutive ints from 0 to 3, one per distinct EPROM.
     */
    public static final int EPROM_PROBE = 0;         ///< probe EPROM
    public static final int EPROM_CHANNELS_0_31 = 1; ///< EPROM for channels 0 - 31
    public static final int EPROM_CHANNELS_32_63 = 2;///< EPROM for channels 32 - 63
    public static final int EPROM_OTHER = 3;


    // Coder reset flags
    public static final int FLAG_CODER_1 = 0x1;      ///< coder 1 reset
    /**
     * Each coder flag is a single bit, so flags combine with bitwise OR; for example FLAG_CODER_1
     * | FLAG_CODER_TIME gives 0x9, and FLAG_CODER_ALL 0x1f is the OR of all five bits (1+2+4+8+16
     * = 31).
     */
    public static final int FLAG_CODER_2 = 0x2;      ///< coder 2 reset
    public static final int FLAG_CODER_3 = 0x4;      ///< coder 3 reset
    public static final int FLAG_CODER_TIME = 0x8;   ///< coder time reset
    public static final int FLAG_CODER_EXT = 0x10;   ///< coder external reset
    public static final int FLAG_CODER_ALL = 0x1f;   ///< all coder reset

    /**
     * Session codes follow the same convention as the status codes: zero for no error, and a
     * distinct negative value for each failure kind.
     */
    public static final int SESSION_NOERROR = 0;
    public static final int SESSION_FPGA_ERROR = -1;
    public static final int SESSION_GENERIC_ERROR = -2;
    public static final int SESSION_DDR_ERROR = -3;

    // Native interface
    public  native int    openSession                ( int pid, int slot, int platformId, int hcmCpuRevision, boolean simulation );
    public  native boolean closeSession               ( );
    public  native boolean startAcquisition           ( );
    public  native boolean stopAcquisition            ( );
    public  native int    timerAcquisition(           );

    public native boolean getCoderValues(ByteBuffer coderValues);
    public native boolean setCoderValues(ByteBuffer coderValues, int coders);

    @unused public         native boolean resetStorageManager      ( );

    public native boolean triggerAcquisition        ( );
    /**
     * Settings arrive as three blocks (full settings, coder settings, tx settings), and each block
     * carries its own buffer, size and valid argument in that order.
     */
    public native boolean updateSettings            ( ByteBuffer fullSettings, int size, int valid, ByteBuffer coderSettings, int csize, int cvalid, ByteBuffer txSettings, int nsize, int tvalid );

    @unused public native boolean beginDisplay                   ( );
    @unused public native boolean endDisplay                     ( );
    @unused public native int     requestDisplay                 ( ByteBuffer channels               );
    @unused public native int     checkDisplay                   ( );
    @unused public native boolean monitorDisplay                 ( FloatBuffer values                );

    public native boolean beginStream                    ( ByteBuffer buffer                 );
    public native boolean endStream                      (                                   );
    /**
     * The stream calls pass a caller-owned ByteBuffer at beginStream. updateStream then takes a
     * consumed count as an int.
     */
    public native int     updateStream                   ( int consumed                      );
    public          native int     checkStream                    (                                   );
    public          native boolean monitorStream                  ( FloatBuffer values                );

    @unused public native boolean openRecord             ( String filename, long interval    );
    @unused public native boolean closeRecord            (                                   );
    @unused public native boolean beginRecord            (                                   );
    @unused public native boolean endRecord              (                                   );
    @unused public native int     checkRecord            (                                   );
    @unused public native boolean monitorRecord          ( FloatBuffer values                );

    public native int     getVersion             (                                   );
    public native int     getTimestamp                                                 ( );
    public native int     getFwAbilities                                               ( );
    /**
     * The flash methods address storage by slot index, so version, timestamp, boot selection and
     * upload all refer to the same slot numbering.
     */
    public native int     getFlashVersion        ( int slot                          );
    public native int     getFlashTimestamp      ( int slot                          );
    public native boolean setFlashBootSlot       ( int slot                          );
    public native boolean uploadFlashSlot        ( int slot, String filename, String checksum   );

    public native boolean K7Reset                                                 ( );
    public native boolean K7Configure                                             ( );
    public native boolean K7Initialize                                            ( );
    public native boolean isK7Ready                                               ( );
    public native int     getK7Version           ( );
    public native int     getK7Timestamp         ( );
    public native int     getK7Temperature       ( );
    public native int     getK7Vccint            ( );
    public native int     getK7Vccaux            ( );
    public native int     getK7Vccbram           ( );

    public native int     getTemperature(                                              );
    public native int     getVccint();
    public native int     getVccaux();

    public native boolean isAcquisitionPaused();
    public native boolean setAcquisitionPause(boolean enable);
    public native boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable);
    public native boolean startStopCoder(boolean start);
    public native boolean startStopTimer(boolean start);
    /**
     * resetCoder takes a coders argument in plural form, unlike incrementCoder and decrementCoder,
     * which each take a single coder plus an amount.
     */
    public native boolean resetCoder(int coders );
    public native boolean incrementCoder(int coder, int amount);
    public native boolean decrementCoder(int coder, int amount);


    /**
     * writeEprom and readEprom share one signature: a target selector, a buffer, a reserved int
     * and a byte size.
     */
    public native boolean writeEprom              ( int target, ByteBuffer data, int reserved, int size );
    public native boolean readEprom               ( int target, ByteBuffer data, int reserved, int size );

    /*
     * =========================================================================================
     * Annotation declarations
     * =========================================================================================
     */
    public @interface unused { }

    static {
        // Runs once, at class initialization. If the library cannot be found or linked, an
        // UnsatisfiedLinkError is thrown, class initialization fails, and no native method of this
        // class can be used.
        System.loadLibrary("Dispatcher" );
    }
}
