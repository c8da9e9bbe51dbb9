package com.valdanor.station.functional;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times as the station shows and compares them, in the device's time zone unless one is
 * named. Times are epoch milliseconds, except formatTime(long), which takes epoch seconds.
 */
public class DateTimeUtil {
    private static final long DAY_MILLIS = 24L * 3600 * 1000;
    /**
     * The span isWithinInterval checks: one day.
     */
    private static final long INTERVAL_MILLIS = DAY_MILLIS;

    public static String format(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(timeMillis));
    }

    public static String formatTime(long timeMillis, String pattern) {
        return format(timeMillis, pattern);
    }

    /**
     * Epoch seconds as "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(long timeSeconds) {
        return format(timeSeconds * 1000L, "yyyy-MM-dd HH:mm");
    }

    public static String formatDateTime(long timeMillis) {
        return format(timeMillis, "yyyy-MM-dd HH:mm:ss");
    }

    public static boolean isSameDay(long timeMillis1, long timeMillis2) {
        return getDays(timeMillis1) == getDays(timeMillis2);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return isSameDay(date1.getTime(), date2.getTime());
    }

    /**
     * Whole local days since the epoch, so two times of one calendar day give the same number.
     */
    public static long getDays(long timeMillis) {
        long local = timeMillis + TimeZone.getDefault().getOffset(timeMillis);
        return Math.floorDiv(local, DAY_MILLIS);
    }

    /**
     * Whether now is less than a day after lastMillis (and not before it).
     */
    public static boolean isWithinInterval(long lastMillis, long nowMillis) {
        return nowMillis >= lastMillis && nowMillis - lastMillis < INTERVAL_MILLIS;
    }

    /**
     * Midnight of the day timeMillis falls on in the given zone ("GMT+8:00"), moved by dayOffset
     * days.
     */
    public static Long getDayStart(long timeMillis, String timeZone, int dayOffset) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return calendar.getTimeInMillis();
    }
}
