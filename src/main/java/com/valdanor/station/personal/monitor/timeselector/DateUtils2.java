/*
 * Date helpers for the picker: joining a day with a time of day, and showing a millisecond length
 * as minutes and seconds.
 */
package com.valdanor.station.personal.monitor.timeselector;

import com.valdanor.pinduoduo.basekit.util.TimeStamp;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils2 {

    /**
     * Takes year, month and day from date and hour, minute and second from time; a null argument
     * is replaced by the current local time.
     */
    public static Date mergeDateTime(Date date, Date time) {

        // 取date的日期部分与time的时间部分合并
        if (date == null) {
            date = new Date(TimeStamp.getRealLocalTimeV2());
        }
        if (time == null) {
            time = new Date(TimeStamp.getRealLocalTimeV2());
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(time);

        int year = c1.get(Calendar.YEAR);
        int month = c1.get(Calendar.MONTH);
        int day = c1.get(Calendar.DAY_OF_MONTH);

        int hour = c2.get(Calendar.HOUR_OF_DAY);
        int minute = c2.get(Calendar.MINUTE);
        int second = c2.get(Calendar.SECOND);

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }


    public static String formatDuration(long duration) { // 时长格式化
        if (duration < 1000) {
            return "00:01";
        }
        // Minutes are not wrapped into hours: 3,725,000 ms gives 3725 s and "62:05"; anything
        // under one second shows as one second.
        long totalSeconds = duration / 1000;
        // 格式化为 分:秒
        return String.format(Locale.getDefault(), "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
