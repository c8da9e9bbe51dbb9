/*
 * Buffers log records in memory and writes them out later through Xlog.logWriteWrapper, all
 * through one lazily created instance. addToCache records the time, process id, calling thread id
 * and main-thread id when it is called. flushToXLog takes the whole buffer under the same lock and
 * writes the records after releasing it, so logging threads never wait on the write.
 */
package com.tencent.mars.xlog;

import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PLogCachedManager {

    /**
     * Must stay volatile for the double-checked locking in getInstance, so other threads never see
     * a half-built instance.
     */
    private static volatile PLogCachedManager instance;
    private final Object lock = new Object();

    public static final String TAG = "PLogCachedManager";
    /**
     * Guarded by lock and replaced with a fresh list on each flush rather than cleared.
     */
    private ArrayList<XLoggerInfo> cacheLogInfo = new ArrayList<>();

    private PLogCachedManager() {

    }

    public static PLogCachedManager getInstance() {
        if (instance == null) {
            synchronized (PLogCachedManager.class) {
                if (instance == null) {
                    instance = new PLogCachedManager();
                }
            }
        }
        return instance;
    }

    public void addToCache(int level, String tag, String msg) {
        XLoggerInfo infoEntity = new XLoggerInfo();
        infoEntity.level = level;
        infoEntity.time = System.currentTimeMillis();
        infoEntity.tag = tag;
        // Stored messages get the DELAY_LOG: prefix; biz, filename and funcname keep their empty
        // defaults and line stays 0.
        infoEntity.log = "DELAY_LOG:" + msg;
        infoEntity.pid = Process.myPid();
        infoEntity.tid = Thread.currentThread().getId();
        infoEntity.maintid = Looper.getMainLooper().getThread().getId();
        synchronized (lock) {
            cacheLogInfo.add(infoEntity);
        }
    }

    public void flushToXLog() {
        int cnt = 0;
        long start = SystemClock.elapsedRealtime();
        try {
            List<XLoggerInfo> infoCopy;
            // swap the cache under the lock, write outside of it
            synchronized (lock) {
                cnt = cacheLogInfo.size();
                infoCopy = cacheLogInfo;
                // Records added after this point go into the new list, so the iteration below
                // never runs alongside a concurrent add.
                cacheLogInfo = new ArrayList<>();
            }
            Iterator<XLoggerInfo> iterator = infoCopy.iterator();

            while (iterator.hasNext()) {
                XLoggerInfo xLoggerInfo = iterator.next();
                Xlog.logWriteWrapper(xLoggerInfo.level, xLoggerInfo.time, xLoggerInfo.biz,
                        xLoggerInfo.tag, xLoggerInfo.filename, xLoggerInfo.funcname,
                        xLoggerInfo.line, xLoggerInfo.pid, xLoggerInfo.tid,
                        xLoggerInfo.maintid, xLoggerInfo.log);
            }
        } catch (Throwable e) {
            PLog.w(TAG, "flushToXLog error:%s", e.getMessage());
        }
        // cnt is the number of records taken from the buffer, which is reported even when writing
        // threw partway.
        PLog.i(TAG, "flushToXLog cost:%d flush count:%d",
                SystemClock.elapsedRealtime() - start, cnt);
    }
}
