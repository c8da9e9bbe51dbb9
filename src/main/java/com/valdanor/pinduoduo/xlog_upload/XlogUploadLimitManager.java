package com.valdanor.pinduoduo.xlog_upload;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The daily limit of log bytes sent: what is sent is added up per day, and a request that does
 * not go past the limit is refused once the day's sum has reached it.
 */
class XlogUploadLimitManager {

    /** Bytes of logs that may be sent in one day. */
    static final long DAILY_LIMIT_BYTES = 50L * 1024 * 1024;
    private static final XlogUploadLimitManager INSTANCE = new XlogUploadLimitManager();

    static XlogUploadLimitManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return XlogUploadSetup.application == null ? null
                : XlogUploadSetup.application.getSharedPreferences("xlog_upload_limit", Context.MODE_PRIVATE);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(XlogUploadSetup.getHelper().getCurrentTime()));
    }

    private synchronized long sentToday(SharedPreferences prefs) {
        return today().equals(prefs.getString("date", "")) ? prefs.getLong("bytes", 0L) : 0L;
    }

    /** Whether more may be sent today; the day's figures go into info. */
    synchronized boolean checkUploadLimit(Map<String, String> info) {
        SharedPreferences prefs = prefs();
        long sent = prefs == null ? 0L : sentToday(prefs);
        if (info != null) {
            info.put("sentToday", String.valueOf(sent));
            info.put("dailyLimit", String.valueOf(DAILY_LIMIT_BYTES));
        }
        return sent < DAILY_LIMIT_BYTES;
    }

    /** Adds bytes about to be sent to the day's sum. */
    synchronized void addNetFlow(long bytes) {
        SharedPreferences prefs = prefs();
        if (prefs == null || bytes <= 0) {
            return;
        }
        long sent = sentToday(prefs);
        prefs.edit().putString("date", today()).putLong("bytes", sent + bytes).apply();
    }
}
