/*
 * Buffers tagged log lines in memory, stamping each with wall-clock time, process id and thread
 * id, and later writes them all together as a single info log. addLog appends entries until
 * printAndClear runs. printAndClear then sets the exit flag, dumps and empties the buffer, and
 * every later addLog is ignored. Both methods catch any failure and log it instead of throwing.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import android.os.Process;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 收集临时log的工具
 */
public class TempLogCollector {

    public static class TempLogEntry {
        /**
         * SimpleDateFormat is not thread-safe, and this one instance is shared by all entries,
         * hence the lock around format below.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long timeMs;
        String tag;
        String message;
        long tid;
        long pid;

        @Override
        public String toString() {
            StringBuffer log = new StringBuffer("");
            Date date = new Date(timeMs);
            String time;
            synchronized (dateFormat) {
                time = dateFormat.format(date);
            }
            // Tab-separated in the order time, pid, tid, tag, message, with a tab after the
            // message as well.
            log.append(time).append('\t').append(pid).append('\t').append(tid)
                    .append('\t').append(tag).append('\t').append(message).append('\t');
            return log.toString();
        }
    }

    private List<TempLogEntry> logs;
    private boolean exited;

    public TempLogCollector() {
        this.logs = new ArrayList<>();
        this.exited = false;
    }

    public void addLog(String tag, String message) {
        try {
            if(!this.exited) {
                // TextUtils.isEmpty is true for null as well, so entries with a null or empty tag
                // or message are dropped without notice.
                if(TextUtils.isEmpty(tag) || TextUtils.isEmpty(message)) {
                    return;
                }
                TempLogEntry logEntry = new TempLogEntry();
                logEntry.timeMs = System.currentTimeMillis();
                logEntry.tag = tag;
                logEntry.message = message;
                logEntry.pid = Process.myPid();
                logEntry.tid = Process.myTid();
                logs.add(logEntry);
            }
        } catch (Throwable e) {
            Logger.e("TempLogCollector", "addTempLog" + NullSafeOps.safeThrowableMessage(e));
        }
    }


    /**
     * 调用后日志禁止
     */
    public void printAndClear() {
        try {
            this.exited = true;
            if (this.logs.size() > 0) {
                // Loops over a copy so the loop does not walk the live list, and the original is
                // cleared afterwards.
                List<TempLogEntry> rawData = new ArrayList<>(logs);
                StringBuilder logResult = new StringBuilder();
                for (TempLogEntry log : rawData) {
                    if(log != null) {
                        logResult.append(log.toString());
                        logResult.append("\n");
                    }
                }
                Logger.i("TempLogCollector",logResult.toString());
            }
            this.logs.clear();

        } catch (Throwable e) {
            Logger.i("TempLogCollector", "printLogAndClear:occur:" +
                    NullSafeOps.safeThrowableMessage(e));
        }
    }
}
