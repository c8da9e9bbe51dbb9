package com.valdanor.pinduoduo.xlog_upload;

import android.os.Looper;
import android.util.Pair;

import com.google.gson.Gson;

import java.util.TimeZone;

/**
 * Small helpers of the log uploader.
 */
class XlogUploadUtil {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Gson GSON = new Gson();

    static Gson getGson() {
        return GSON;
    }

    static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Whether the phone's date is off the host's time, and by how many days (the host's date minus
     * the phone's): log files are named by the phone's date, so the server needs the offset.
     */
    static Pair<Boolean, Integer> getDaysSinceLastUpload() {
        long hostTime = XlogUploadSetup.getHelper().getCurrentTime();
        long localTime = System.currentTimeMillis();
        long offset = TimeZone.getDefault().getOffset(localTime);
        int days = (int) (Math.floor((hostTime + offset) / (double) DAY_MS) - Math.floor((localTime + offset) / (double) DAY_MS));
        return new Pair<>(days != 0, days);
    }
}
