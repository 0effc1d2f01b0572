/*
 * Wraps any IDataProvider, writing a LogSettings entry before delegating and returning the wrapped
 * result unchanged. It keeps no state besides the delegate, so the session and acquisition flags
 * it reports come from the wrapped provider. Most commands and queries are logged, and a few
 * include their arguments: openSession, resetCoder, the pause setters and the start/stop toggles.
 * The stream calls, timerAcquisition, monitorStream, isSessionOpened, isAcquisitionPaused and the
 * flash slot queries pass through without a log entry. Because the log call always comes first, an
 * entry is written even when the delegate then throws.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class DataProviderLogWrapper implements IDataProvider {

    /**
     * Set once in the constructor and never replaced; it is not checked for null, so a null here
     * fails on the first forwarded call.
     */
    private final IDataProvider dp;

    public DataProviderLogWrapper(IDataProvider dataProvider) {
        dp = dataProvider;
    }

    @Override
    public EDPCSessionError openSession(int jvmPid, int slot, boolean force) {
        // Logs the three arguments as name=value pairs before the call, so the returned session
        // error does not appear in this entry.
        LogSettings.printLn("jvmPid=" + jvmPid + ", slot=" + slot + ", force=" + force);
        return dp.openSession(jvmPid, slot, force);
    }

    @Override
    public boolean isSessionOpened() {
        return dp.isSessionOpened();
    }

    @Override
    public boolean closeSession() {
        // The argument-free printLn form is used for commands logged without their parameters.
        LogSettings.printLn();
        return dp.closeSession();
    }

    @Override
    public boolean startAcquisition() {
        LogSettings.printLn();
        return dp.startAcquisition();
    }

    @Override
    public boolean triggerAcquisition() {
        LogSettings.printLn();
        return dp.triggerAcquisition();
    }

    @Override
    public boolean stopAcquisition() {
        LogSettings.printLn();
        return dp.stopAcquisition();
    }

    @Override
    public int timerAcquisition() {
        return dp.timerAcquisition();
    }

    @Override
    public boolean resetStorageManager() {
        LogSettings.printLn();
        return dp.resetStorageManager();
    }

    @Override
    public boolean getCoderValues(ByteBuffer buffer) {
        LogSettings.printLn();
        return dp.getCoderValues(buffer);
    }

    @Override
    public boolean setCoderValues(ByteBuffer buffer, int flagCoder) {
        LogSettings.printLn();
        return dp.setCoderValues(buffer, flagCoder);
    }

    @Override
    public boolean updateSettings(ByteBuffer bufferACQ, int offsetACQ, int lengthACQ, ByteBuffer bufferFTP, int offsetFTP, int lengthFTP) {
        LogSettings.printLn();
        // None of the six buffer, offset and length arguments are included in the log entry.
        return dp.updateSettings(bufferACQ, offsetACQ, lengthACQ, bufferFTP, offsetFTP, lengthFTP);
    }

    /**
     * Stream calls from here to checkStream are forwarded without any logging.
     */
    @Override
    public boolean beginStream(ByteBuffer buffer) {
        return dp.beginStream(buffer);
    }

    @Override
    public boolean endStream() {
        return dp.endStream();
    }

    @Override
    public int updateStream(int consumed) {
        return dp.updateStream(consumed);
    }

    @Override
    public int checkStream() {
        return dp.checkStream();
    }

    @Override
    public int getVersion() {
        LogSettings.printLn();
        return dp.getVersion();
    }

    @Override
    public int getTimestamp() {
        LogSettings.printLn();
        return dp.getTimestamp();
    }

    @Override
    public int getFlashTimestamp(int slot) {
        return dp.getFlashTimestamp(slot);
    }

    @Override
    public int getFlashVersion(int slot) {
        return dp.getFlashVersion(slot);
    }

    @Override
    public int getTemperature() {
        LogSettings.printLn();
        return dp.getTemperature();
    }

    @Override
    public int getVccint() {
        LogSettings.printLn();
        return dp.getVccint();
    }

    @Override
    public int getVccaux() {
        LogSettings.printLn();
        return dp.getVccaux();
    }

    @Override
    public boolean resetCoder(int resetMask) {
        // The mask is concatenated as an int, so it appears in decimal.
        LogSettings.printLn("resetMask=" + resetMask);
        return dp.resetCoder(resetMask);
    }

    @Override
    public boolean isAcquisitionPaused() {
        return dp.isAcquisitionPaused();
    }

    @Override
    public boolean setAcquisitionPause(boolean pause) {
        LogSettings.printLn("pause=" + pause);
        return dp.setAcquisitionPause(pause);
    }

    @Override
    public boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable) {
        LogSettings.printLn("enable=" + enable);
        return dp.setAcquisitionPauseResumeFromCoderEnable(enable);
    }

    @Override
    public boolean startStopCoder(boolean startStop) {
        LogSettings.printLn("startStop=" + startStop);
        return dp.startStopCoder(startStop);
    }

    @Override
    public boolean startStopTimer(boolean startStop) {
        LogSettings.printLn("startStop=" + startStop);
        return dp.startStopTimer(startStop);
    }

    @Override
    public boolean writeEprom(int identifier, ByteBuffer buffer, int offset, int length) {
        LogSettings.printLn();
        return dp.writeEprom(identifier, buffer, offset, length);
    }

    @Override
    public boolean readEprom(int identifier, ByteBuffer buffer, int offset, int length) {
        // Identifier, offset and length are not logged, only the fact that a read was made.
        LogSettings.printLn();
        return dp.readEprom(identifier, buffer, offset, length);
    }

    @Override
    public boolean monitorStream(FloatBuffer buffer) {
        return dp.monitorStream(buffer);
    }

    @Override
    public boolean incrementCoder(int id, int value) {
        // The coder id and increment value are not part of the entry; decrementCoder below follows
        // the same rule.
        LogSettings.printLn();
        return dp.incrementCoder(id, value);
    }

    @Override
    public boolean decrementCoder(int id, int value) {
        LogSettings.printLn();
        return dp.decrementCoder(id, value);
    }

    /**
     * Unlike isSessionOpened and isAcquisitionPaused, this flag query is logged each time it is
     * read.
     */
    @Override
    public boolean isAcquisitionStarted() {
        LogSettings.printLn();
        return dp.isAcquisitionStarted();
    }

    /**
     * Every K7 method below is logged with the argument-free form and forwarded unchanged.
     */
    @Override
    public boolean K7Reset() {
        LogSettings.printLn();
        return dp.K7Reset();
    }

    @Override
    public boolean K7Configure() {
        LogSettings.printLn();
        return dp.K7Configure();
    }

    @Override
    public boolean K7Initialize() {
        LogSettings.printLn();
        return dp.K7Initialize();
    }

    @Override
    public boolean isK7Ready() {
        LogSettings.printLn();
        return dp.isK7Ready();
    }

    @Override
    public int getK7Version() {
        LogSettings.printLn();
        return dp.getK7Version();
    }

    @Override
    public int getK7Timestamp() {
        LogSettings.printLn();
        return dp.getK7Timestamp();
    }

    @Override
    public int getK7Temperature() {
        LogSettings.printLn();
        return dp.getK7Temperature();
    }

    @Override
    public int getK7Vccint() {
        LogSettings.printLn();
        return dp.getK7Vccint();
    }

    @Override
    public int getK7Vccaux() {
        LogSettings.printLn();
        return dp.getK7Vccaux();
    }

    @Override
    public int getK7Vccbram() {
        LogSettings.printLn();
        return dp.getK7Vccbram();
    }
}
