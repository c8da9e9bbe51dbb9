/*
 * Decides whether two epoch-millisecond timestamps fall on the same calendar day in the device's
 * default time zone, returning false instead of throwing when any step fails.
 */
package com.valdanor.pinduoduo.oaid.impl;

import android.util.Log;

import com.valdanor.pinduoduo.oaid.interfaces.IDateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtilsImpl implements IDateUtils {
    @Override
    public boolean isSameDay(long dateTime1, long dateTime2) {
        try {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Formatting and then parsing drops the milliseconds but keeps the local date, so only
            // the year and day-of-year read below matter; for example 10:00 and 23:59:59 on one
            // local date give true, while 23:59:59 and 00:00:00 one second later give false.
            String time1 = simpleDateFormat.format(dateTime1);
            String time2  = simpleDateFormat.format(dateTime2);
            Date date1 = simpleDateFormat.parse(time1);
            Date date2 = simpleDateFormat.parse(time2);
            cal1.setTime(date1);
            cal2.setTime(date2);
            // Day-of-year alone repeats every year, so the year must match as well.
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        } catch (Exception throwable) {
            // Any exception from formatting, parsing or the calendars is logged at info level and
            // reported as not the same day.
            Log.i("DateUtilsImpl", "check is same day fail: " + throwable);
            return false;
        }
    }
}
