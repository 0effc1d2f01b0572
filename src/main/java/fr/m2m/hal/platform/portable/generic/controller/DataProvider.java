/*
 * Passes each IDataProvider call to a single DataProviderC object and returns its result
 * unchanged, adding a little Java-side state on the way. The platform id and CPU revision are
 * fixed at construction and used only when opening a session. openSession turns the integer return
 * code into an EDPCSessionError and closes the session again when the open failed. The session and
 * acquisition flags are updated as open, close, start and stop pass through. updateSettings first
 * requires direct buffers and always sends empty calibration arguments. Every other method is a
 * plain forward, so any rule on call order is the one DataProviderC imposes.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.lowlevel.DataProviderC;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * (DataProviderC) Data Provider Controller
 */
public class DataProvider implements IDataProvider {

    /**
     * Every forwarded call goes to this one object, so whatever state DataProviderC keeps is
     * shared by all methods of this instance.
     */
    private final DataProviderC dpc = new DataProviderC();
    /**
     * Records the last open or close request on the Java side; isSessionOpened reads it without
     * asking dpc.
     */
    private boolean sessionOpened = false;
    private final int nPlatformId;
    private final int nCPURevision;

    /**
     * Both values are only stored here and handed to dpc.openSession on each open.
     */
    public DataProvider(int nPlatformId, int nCPURevision) {
        this.nPlatformId = nPlatformId;
        this.nCPURevision = nCPURevision;
    }

    @Override
    public EDPCSessionError openSession(int jvmPid, int slot, boolean force) {

        // Measures only the open call; the elapsed time is printed through LogSettings whatever
        // the return code.
        final LogSettings.Chrono chrono = new LogSettings.Chrono();
        chrono.start();
        final int ret = dpc.openSession(jvmPid, slot, nPlatformId, nCPURevision, force);
        // Only return code 0 counts as open. Any other code clears the flag, including an unknown
        // code that throws further down.
        sessionOpened = ret == 0;
        chrono.stop();
        LogSettings.printLn(chrono.getDeltaMsStr("Open Session"));

        // Close the session again when opening failed
        if(!sessionOpened) {
            // Calls dpc directly rather than this.closeSession; the flag is already false at this
            // point.
            dpc.closeSession();
        }
        
        // Known codes are -3, -2, -1 and 0. Any other value, such as 1 or -4, throws
        // HALInternalException after the close above has already run, so the caller gets no enum
        // value.
        switch (ret) {
            case -3:
                return EDPCSessionError.DPC_Session_FPGA_DDRError;
            case -2:
                return EDPCSessionError.DPC_Session_GenericError;
            case -1:
                return EDPCSessionError.DPC_Session_FPGAError;
            case 0:
                return EDPCSessionError.DPC_Session_NoError;
            default:
                throw new HALInternalException("Unknown DPC Session Error Code  <" + ret + "> !");
        }
    }

    @Override
    public boolean isSessionOpened() {
        return sessionOpened;
    }

    @Override
    public boolean closeSession() {
        // The flag is cleared before the delegate runs and stays false whatever dpc.closeSession
        // returns.
        sessionOpened = false;
        return dpc.closeSession();
    }

    /**
     * startAcquisition sets this true and stopAcquisition sets it false before their delegate call
     * and regardless of its result, so it reflects the last request rather than a confirmed state;
     * triggerAcquisition leaves it alone.
     */
    private boolean acquisitionStarted = false;

    @Override
    public boolean isAcquisitionStarted() {
        return acquisitionStarted;
    }

    @Override
    public boolean startAcquisition() {
        acquisitionStarted = true;
        return dpc.startAcquisition();
    }

    @Override
    public boolean triggerAcquisition() {
        return dpc.triggerAcquisition();
    }

    @Override
    public boolean stopAcquisition() {
        acquisitionStarted = false;
        return dpc.stopAcquisition();
    }

    @Override
    public int timerAcquisition() {
        return dpc.timerAcquisition();
    }

    @Override
    public boolean resetStorageManager() {
        return dpc.resetStorageManager();
    }

    @Override
    public boolean getCoderValues(ByteBuffer buffer) {
        return dpc.getCoderValues(buffer);
    }

    @Override
    public boolean setCoderValues(ByteBuffer buffer, int flagCoder) {
        return dpc.setCoderValues(buffer, flagCoder);
    }

    @Override
    public boolean updateSettings(ByteBuffer bufferACQ, int offsetACQ, int lengthACQ,
                                  ByteBuffer bufferFTP, int offsetFTP, int lengthFTP) {
        // bufferACQ must be direct and non-null, since a null makes isDirect throw
        // NullPointerException; bufferFTP may be null but, if given, must also be direct.
        if (!bufferACQ.isDirect() || (bufferFTP != null && !bufferFTP.isDirect())) {
            throw new HALInternalException("Byte Buffer must be direct !");
        }
        // No calibration data is passed
        final ByteBuffer bufferCalibrationData = null;
        final int offsetCalibrationData = 0;
        final int lengthCalibrationData = 0;
        // Arguments go in three buffer/offset/length groups in the order acquisition, FTP,
        // calibration.
        return dpc.updateSettings(bufferACQ, offsetACQ, lengthACQ,
                bufferFTP, offsetFTP, lengthFTP,
                bufferCalibrationData, offsetCalibrationData, lengthCalibrationData);
    }

    @Override
    public boolean beginStream(ByteBuffer buffer) {
        return dpc.beginStream(buffer);
    }

    @Override
    public boolean endStream() {
        return dpc.endStream();
    }

    @Override
    public int updateStream(int consumed) {
        return dpc.updateStream(consumed);
    }

    @Override
    public int checkStream() {
        return dpc.checkStream();
    }

    @Override
    public int hashCode() {
        // The hash follows the wrapped DataProviderC object, not the platform id or CPU revision.
        return dpc.hashCode();
    }

    @Override
    public int getVersion() {
        return dpc.getVersion();
    }

    @Override
    public int getTimestamp() {
        return dpc.getTimestamp();
    }

    @Override
    public int getFlashTimestamp(int slot) {
        return dpc.getFlashTimestamp(slot);
    }

    @Override
    public int getFlashVersion(int slot) {
        return dpc.getFlashVersion(slot);
    }

    @Override
    public int getTemperature() {
        return dpc.getTemperature();
    }

    @Override
    public int getVccint() {
        return dpc.getVccint();
    }

    @Override
    public int getVccaux() {
        return dpc.getVccaux();
    }

    @Override
    public boolean resetCoder(int resetMask) {
        return dpc.resetCoder(resetMask);
    }

    @Override
    public boolean isAcquisitionPaused() {
        return dpc.isAcquisitionPaused();
    }

    @Override
    public boolean setAcquisitionPause(boolean pause) {
        return dpc.setAcquisitionPause(pause);
    }

    @Override
    public boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable) {
        return dpc.setAcquisitionPauseResumeFromCoderEnable(enable);
    }

    @Override
    public boolean startStopCoder(boolean startStop) {
        return dpc.startStopCoder(startStop);
    }

    @Override
    public boolean startStopTimer(boolean startStop) {
        return dpc.startStopTimer(startStop);
    }

    @Override
    public boolean writeEprom(int identifier, ByteBuffer buffer, int offset, int length) {
        return dpc.writeEprom(identifier, buffer, offset, length);
    }

    /**
     * The EEPROM block readers call this with the block address as offset and the capacity of a
     * freshly allocated direct buffer as length, then parse the buffer themselves.
     */
    @Override
    public boolean readEprom(int identifier, ByteBuffer buffer, int offset, int length) {
        return dpc.readEprom(identifier, buffer, offset, length);
    }

    @Override
    public boolean monitorStream(FloatBuffer buffer) {
        return dpc.monitorStream(buffer);
    }

    @Override
    public boolean incrementCoder(int id, int value) {
        return dpc.incrementCoder(id, value);
    }

    @Override
    public boolean decrementCoder(int id, int value) {
        return dpc.decrementCoder(id, value);
    }

    public int getFwAbilities() {
        return dpc.getFwAbilities();
    }

    public boolean setFlashBootSlot(int slot) {
        return dpc.setFlashBootSlot(slot);
    }

    /**
     * Both names reach dpc unchanged; nothing here checks them.
     */
    public boolean uploadFlashSlot(int slot, String infoName, String binName) {
        return dpc.uploadFlashSlot(slot, infoName, binName);
    }

    /**
     * Every K7 method below forwards to the matching dpc method and returns its result without
     * touching the Java-side flags.
     */
    @Override
    public boolean K7Reset() {
        return dpc.K7Reset();
    }

    @Override
    public boolean K7Configure() {
        return dpc.K7Configure();
    }

    @Override
    public boolean K7Initialize() {
        return dpc.K7Initialize();
    }

    @Override
    public boolean isK7Ready() {
        return dpc.isK7Ready();
    }

    @Override
    public int getK7Version() {
        return dpc.getK7Version();
    }

    @Override
    public int getK7Timestamp() {
        return dpc.getK7Timestamp();
    }

    @Override
    public int getK7Temperature() {
        return dpc.getK7Temperature();
    }

    @Override
    public int getK7Vccint() {
        return dpc.getK7Vccint();
    }

    @Override
    public int getK7Vccaux() {
        return dpc.getK7Vccaux();
    }

    @Override
    public int getK7Vccbram() {
        return dpc.getK7Vccbram();
    }
}
