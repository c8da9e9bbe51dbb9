/*
 * Sends tagged info and error messages to the core Logger once enableLogging has run, and before
 * that keeps up to 300 of them in memory with their capture times. enableLogging sets the flag
 * once, replays the buffer in arrival order with each line prefixed by its capture time, then
 * clears it. The format helpers apply String.format before routing, so a bad pattern or argument
 * throws in the caller.
 */
package com.android.efix;

import android.util.Log;

import com.valdanor.core.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EfixLogger {
    private static volatile boolean enabled = false;
    private static final List<LogEntry> cachedLogs = new ArrayList<>();
    private static final int MAX_CACHE_COUNT = 300;

    public static synchronized void enableLogging() {
        if (enabled) {
            return;
        }
        enabled = true;
        flushCachedLogs();
    }

    public static void info(String tag, String msg) {
        // Read without the lock; cacheLog re-checks the flag under the lock, so a message racing
        // with enableLogging is printed directly instead of being cached after the flush.
        if (enabled) {
            Logger.i(tag, msg);
        } else {
            cacheLog(false, tag, msg);
        }
    }

    public static void infoFormat(String tag, String msg, Object... args) {
        info(tag, String.format(msg, args));
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Logger.e(tag, msg);
        } else {
            cacheLog(true, tag, msg);
        }
    }

    public static void errorFormat(String tag, String msg, Object... args) {
        error(tag, String.format(msg, args));
    }

    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        if (enabled) {
            Logger.e(tag, msg, tr);
        } else {
            // While disabled the stack trace is folded into the message text, because a cached
            // entry keeps only a string and no Throwable.
            error(tag, msg + " : " + Log.getStackTraceString(tr));
        }
    }

    private static synchronized void cacheLog(boolean isError, String tag, String msg) {
        if (enabled) {
            if (isError) {
                Logger.e(tag, msg);
            } else {
                Logger.i(tag, msg);
            }
            return;
        }
        // Once 300 entries are held, further messages are dropped without notice; the earliest
        // ones are kept.
        if (cachedLogs != null && cachedLogs.size() < MAX_CACHE_COUNT) {
            cachedLogs.add(LogEntry.newEntry(isError, tag, msg, System.currentTimeMillis()));
        }
    }

    /**
     * Runs only from enableLogging under the class lock, so cacheLog cannot add entries while the
     * loop walks the list.
     */
    private static void flushCachedLogs() {
        if (cachedLogs == null) {
            return;
        }

        Logger.i("EfixLog", "output cache size: %s", cachedLogs.size());
        for (LogEntry entry : cachedLogs) {
            if (entry == null) {
                continue;
            }
            // Replayed lines carry "pre," and the capture time so they can be told apart from
            // messages logged live after enabling.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            String date = format.format(new Date(entry.timestamp));
            if (entry.isError) {
                Logger.e(entry.tag, "pre,%s. %s", date, entry.message);
            } else {
                Logger.i(entry.tag, "pre,%s. %s", date, entry.message);
            }
        }
        // After this the list stays empty, since cacheLog prints directly once the flag is set.
        cachedLogs.clear();
    }

    static class LogEntry {
        boolean isError;
        String tag;
        String message;
        long timestamp;

        private LogEntry(boolean isError, String tag, String message, long timestamp) {
            this.isError = isError;
            this.tag = tag;
            this.message = message;
            this.timestamp = timestamp;
        }

        static LogEntry newEntry(boolean isError, String tag, String message, long timestamp) {
            return new LogEntry(isError, tag, message, timestamp);
        }
    }
}
