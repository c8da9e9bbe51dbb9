/*
 * A start/end pair serialized as start_time and end_time, which toString prints as two local
 * wall-clock times.
 */
package com.valdanor.pinduoduo.apm.message;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StartAndEndTime {
    @SerializedName("start_time")
    public long startTime;
    @SerializedName("end_time")
    public long endTime;

    /**
     * Shared by every instance for toString; the pattern yields hours, minutes, seconds and
     * milliseconds, e.g. 12:00:01.500.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    public StartAndEndTime(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // Both values are treated as epoch milliseconds and formatted in the default time zone,
        // giving for example "12:00:00.000-12:00:01.500" for two instants 1500 ms apart.
        return dateFormat.format(new Date(startTime)) + "-" + dateFormat.format(new Date(endTime));
    }
}
