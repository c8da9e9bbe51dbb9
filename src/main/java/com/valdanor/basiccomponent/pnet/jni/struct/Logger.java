/*
 * Forwards log writes to a supplied sink and swallows anything the sink throws. The failure is
 * reported through Android's own log instead.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class Logger implements ILogger {
    private static final String TAG = "Logger";

    /**
     * No-op sink kept by the public no-arg constructor, so a Logger built that way drops every
     * write.
     */
    private ILogger delegate = new ILogger() {
        @Override
        public void Write(int level, String tag, String msg) {
        }
    };

    public Logger() {}

    public Logger(ILogger delegate) {
        this.delegate = delegate;
    }

    @Override
    public void Write(int level, String tag, String msg) {
        try {
            delegate.Write(level, tag, msg);
        } catch (Throwable t) {
            Log.e(TAG, "msg:" + NullSafeOps.safeThrowableMessage(t));
        }
    }
}
