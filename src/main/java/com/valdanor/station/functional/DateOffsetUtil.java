package com.valdanor.station.functional;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates counted in days from today, for date pickers' defaults (0 = today, -6 = six days ago).
 */
public class DateOffsetUtil {

    public static String formatDateOffset(int dayOffset, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }
}
