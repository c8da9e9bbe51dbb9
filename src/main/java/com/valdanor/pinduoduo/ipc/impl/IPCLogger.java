/*
 * Routes invoker log lines to the app Logger, choosing the Logger method from the Android log
 * level constant.
 */
package com.valdanor.pinduoduo.ipc.impl;

import android.util.Log;

import com.valdanor.core.log.Logger;

public class IPCLogger implements cc.dorteza.ipcinvoker.util.log.LogPrinter {
    public IPCLogger() {
    }

    @Override
    public void println(int level, String tag, String msg, Object... args) {
        switch (level) {
            case Log.VERBOSE:
                Logger.v(tag, msg, args);
                break;
            case Log.DEBUG:
                Logger.d(tag, msg, args);
                break;
            case Log.INFO:
                Logger.i(tag, msg, args);
                break;
            case Log.WARN:
                Logger.w(tag, msg, args);
                break;
            case Log.ERROR:
                Logger.e(tag, msg, args);
                break;
            // ASSERT has no dedicated Logger method here, so it is logged as an error.
            case Log.ASSERT:
                Logger.e(tag, msg, args);
                break;
            // Any other level value is dropped silently.
            default:
                break;
        }
    }
}
