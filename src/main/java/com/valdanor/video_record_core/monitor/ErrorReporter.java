/*
 * Keeps the latest stop error, running error and running exception codes reported during
 * recording, for later retrieval. Every setter logs its value and overwrites the previous one, and
 * every accessor is synchronized on the instance, so a writer thread and a reader thread see whole
 * updates. Each code reads 0 until its setter is first called.
 */
package com.valdanor.video_record_core.monitor;

import com.valdanor.core.log.Logger;
import com.valdanor.video_record_core.base.data.ElementData;

import java.util.concurrent.atomic.AtomicBoolean;

public class ErrorReporter {
    private String TAG = "ErrorReporter";
    private int stopError;
    private int runningError;
    private int runningException;

    private AtomicBoolean reported = new AtomicBoolean(false);

    public ErrorReporter() { }

    public synchronized void setStopError(int error) {
        Logger.i(TAG, "recordStopError: " + error);
        // These four codes are ignored, so a stop error stored earlier stays in place instead of
        // being overwritten by them.
        if (error == ElementData.ErrorCode.CodeNeg6004
                || error == ElementData.ErrorCode.CodeNeg6001
                || error == ElementData.ErrorCode.CodeNeg6002
                || error == ElementData.ErrorCode.CodeNeg6003) {
            return;
        }
        this.stopError = error;
    }

    public synchronized void setRunningError(int error) {
        Logger.i(TAG, "recordRunningError: " + error);
        this.runningError = error;
    }

    public synchronized void setRunningException(int exception) {
        Logger.i(TAG, "recordRunningException: " + exception);
        this.runningException = exception;
    }

    public synchronized int getStopError() {
        return stopError;
    }

    public synchronized int getRunningError() {
        return runningError;
    }

    public synchronized int getRunningException() {
        return runningException;
    }
}
