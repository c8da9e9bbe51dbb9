/*
 * Date arithmetic on epoch-millisecond timestamps in the device's default time zone.
 */
package com.valdanor.station.functional;

import java.util.Calendar;

public class CalendarUtil {

    /**
     * Steps back whole calendar days, so across a daylight-saving change the gap can differ from
     * days × 86,400,000 ms; a negative days value moves forward.
     */
    public static long minusDays(long dateTime, int days) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(dateTime);
        instance.add(Calendar.DAY_OF_YEAR, -days);
        return instance.getTimeInMillis();
    }
}
