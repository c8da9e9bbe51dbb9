/*
 * Implements ILegoLog by passing each of the twelve calls straight to the PLog method of the same
 * level and shape, as a single instance shared by LegoLog and the broadcaster.
 */
package com.valdanor.pinduoduo.lego.log;

import com.tencent.mars.xlog.PLog;

/**
 * Package-private with a private constructor, so code outside this package reaches it only through
 * LegoLog or the broadcaster proxy.
 */
class PLogLogger implements ILegoLog {
    private PLogLogger() {
    }

    private static class InstanceHolder {
        /**
         * Created lazily when getInstance first runs; the static final field also keeps the
         * broadcaster's weak reference to it from clearing.
         */
        private static final PLogLogger instance = new PLogLogger();
    }

    public static PLogLogger getInstance() {
        return PLogLogger.InstanceHolder.instance;
    }

    @Override
    public void d(String tag, String msg) {
        PLog.d(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        PLog.e(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        PLog.i(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        PLog.w(tag, msg);
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
        PLog.d(tag, msg, tr);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        PLog.e(tag, msg, tr);
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        PLog.i(tag, msg, tr);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        PLog.w(tag, msg, tr);
    }

    @Override
    public void d(String tag, String msg, Object... args) {
        PLog.d(tag, msg, args);
    }

    @Override
    public void e(String tag, String msg, Object... args) {
        PLog.e(tag, msg, args);
    }

    @Override
    public void i(String tag, String msg, Object... args) {
        PLog.i(tag, msg, args);
    }

    @Override
    public void w(String tag, String msg, Object... args) {
        PLog.w(tag, msg, args);
    }
}
