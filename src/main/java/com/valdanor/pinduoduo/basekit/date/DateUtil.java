/*
 * Converts between epoch timestamps, Date objects and formatted strings, and builds relative
 * labels for display, such as today, yesterday or N minutes ago. Many methods accept either
 * seconds or milliseconds. getMills reads any value below one 365-day year of milliseconds as
 * seconds, and longToString passes the result through longToDate and then dateToString. Formatting
 * and parsing both take their SimpleDateFormat from the nested per-thread cache, keyed by pattern.
 * The day, month and year buckets are plain arithmetic on the raw zone offset, while isSameDay,
 * getChatTime and getSpikeTime read Calendar fields in the default zone.
 */
package com.valdanor.pinduoduo.basekit.date;

import android.app.PddActivityThread;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.station.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * yyyy — 年
 * MM —— 月
 * dd —— 日
 * HH —— 小时（24 小时格式）
 * mm —— 分钟
 * ss —— 秒
 */
public class DateUtil {

    /**
     * These are millisecond units, and MONTH and YEAR are fixed 30-day and 365-day spans rather
     * than calendar lengths. YEAR_LEVEL_VALUE (31,536,000,000) is also the
     * seconds-versus-milliseconds cutoff that isMills uses.
     */
    private static final long SECOND_LEVEL_VALUE = 1000;
    private static final long MINUTE_LEVEL_VALUE = 60 * SECOND_LEVEL_VALUE;
    private static final long HOUR_LEVEL_VALUE = 60 * MINUTE_LEVEL_VALUE;
    private static final long DAY_LEVEL_VALUE = 24 * HOUR_LEVEL_VALUE;
    private static final long MONTH_LEVEL_VALUE = 30 * DAY_LEVEL_VALUE;
    private static final long YEAR_LEVEL_VALUE = 365 * DAY_LEVEL_VALUE;

    /**
     * These are the same spans as the *_LEVEL_VALUE constants, but in seconds and as int; the
     * largest, YEAR, is 31,536,000 and fits. getDescriptionTimeFromTimestamp compares differences
     * in seconds against these.
     */
    public static final int YEAR = 365 * 24 * 60 * 60;
    public static final int MONTH = 30 * 24 * 60 * 60;
    public static final int WEEK = 7 * 24 * 60 * 60;
    public static final int DAY = 24 * 60 * 60;
    public static final int HOUR = 60 * 60;
    public static final int MINUTE = 60;

    /**
     * This pattern uses hh, the 12-hour field, with no AM/PM marker; FORMAT_MONTH_DAY_TIME_24 uses
     * HH instead.
     */
    public static final String FORMAT_MONTH_DAY_TIME = "MM月dd日  hh:mm";
    public static final String FORMAT_MONTH_DAY_TIME_24 = "MM-dd HH:mm";
    public static final String FORMAT_MONTH_DAY = "MM月dd日";
    public static final String FORMAT_MONTH_DAY_NORMAL = "MM-dd";
    public static final String FORMAT_MONTH_DAY_NORMAL2 = "MM.dd";
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_DATE_TIME_SECOND = "yyyy/MM/dd HH:mm:ss";
    public static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_DATE_2 = "yyyy.MM.dd";
    public static final String FORMAT_DATE1_TIME = "yyyy/MM/dd HH:mm";
    public static final String FORMAT_TIME = "HH:mm";
    public static final String FORMAT_DATE_SHORT = "yy-MM-dd";
    public static final String FORMAT_YEAR = "yyyy";

    @Deprecated
    public static boolean MallOnlineCustomInService() {
        final Calendar calendar = getCalendar(System.currentTimeMillis());
        final int i = calendar.get(Calendar.HOUR_OF_DAY);
        // Reads the current hour in the default zone; the range is inclusive, so this is true from
        // 09:00 through 19:59.
        return (9 <= i && i <= 19);
    }

    /**
     * date转long
     *
     * @param date
     * @return long
     */
    public static long dateToLong(Date date) {
        return date.getTime();
    }

    /**
     * 转string
     *
     * @param date
     * @param format 格式
     * @return string
     */
    public static String dateToString(Date date, String format) {
        try {
            // The cached formatter belongs to the calling thread, so it is used without locking.
            // An invalid pattern fails while the formatter is being created, which happens inside
            // this try, so it is logged and returns an empty string just like a formatting
            // failure.
            SimpleDateFormat simpleDateFormat = DateFormatCache.getFormat(format);
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            Logger.e("DateUtil", e);
            return "";
        }
    }

    /**
     * 计算两个时间相差的天数
     *
     * @param time1 时间1
     * @param time2 时间2
     * @return 0表示当天
     */
    public static int differentDaysByMillisecond(long time1, long time2) {
        // Plain millisecond arithmetic that truncates toward zero, not a count of calendar days.
        // Times 36 hours apart give 1, -36 hours gives -1, and two times on different dates only
        // 23 hours apart give 0.
        return (int) ((time1 - time2) / DAY_LEVEL_VALUE);
    }

    public static String footprintLongToString(long timeStamp, String format) {
        // isToday needs milliseconds, so the value is normalised first; longToString does its own
        // normalising.
        return isToday(getMills(timeStamp))
                ? StringUtil.getString(R.string.utils_today) : longToString(timeStamp, format);
    }

    public static String formatDate(long timestamp) {
        return longToString(timestamp, FORMAT_DATE_2);
    }

    /**
     * 获得12小时制的时间
     *
     * @param timestamp
     * @return
     */
    public static String get12HourTime(long timestamp) {
        // AM uses HH and PM uses hh, so 14:30 prints 02:30 after the afternoon label, and 09:05
        // prints 09:05 after the morning label.
        timestamp = getMills(timestamp);
        Calendar calendar = getCalendar(timestamp);
        int indicator = calendar.get(Calendar.AM_PM);
        if (indicator == Calendar.PM) {
            return StringUtil.getString(R.string.utils_afternoon) + longToString(timestamp, "hh:mm");
        } else {
            return StringUtil.getString(R.string.utils_morning) + longToString(timestamp, FORMAT_TIME);
        }
    }

    private static Calendar getCalendar(long timestamp) {
        // Calendar.getInstance uses the default time zone and locale, so every field read from
        // this calendar is local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    private static Calendar getCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * 方法名：getChatTime
     * 功    能：用于聊天时间显示 如今天下午2:44 昨天下午2:44 前天下午2:4 20010101下午12:23";
     *
     * @param timestamp 时间戳（秒）
     * @return 指定格式的时间
     */
    public static String getChatTime(long timestamp) {
        // The argument is always taken as seconds here, without going through getMills.
        long clearTime = timestamp * 1000;

        Calendar todayCalendar = getCalendar(System.currentTimeMillis());
        Calendar otherCalendar = getCalendar(clearTime);

        String result;
        // Compares day-of-year only within the same year; dates in different years show the full
        // date.
        int flag = todayCalendar.get(Calendar.YEAR) != otherCalendar.get(Calendar.YEAR) ? -1
                : todayCalendar.get(Calendar.DAY_OF_YEAR) - otherCalendar.get(Calendar.DAY_OF_YEAR);

        // flag counts how many days back the time is within the current year. 0, 1 and 2 get the
        // today, yesterday and day-before labels plus HH:mm. -1, negative values (future days) and
        // anything older use the yy-MM-dd HH:mm form.
        switch (flag) {
            case 0:
                result = StringUtil.getString(R.string.utils_today) + getHourAndMin(clearTime);
                break;
            case 1:
                result = StringUtil.getString(R.string.utils_yesterday) + getHourAndMin(clearTime);
                break;
            case 2:
                result = StringUtil.getString(R.string.utils_before_yesterday) + getHourAndMin(clearTime);
                break;
            default:
                result = getTime(clearTime);
                break;
        }
        return result;
    }

    /**
     * 获取优惠券使用时间
     *
     * @param timestamp
     * @return
     */
    public static String getCouponTime(long timestamp) {
        return longToString(timestamp, FORMAT_DATE_2);
    }

    /**
     * 获取时间，yyyy-MM-dd HH:mm
     *
     * @return 现在时间
     */
    public static String getCurrentTime(String format) {
        // A null, empty or whitespace-only pattern falls back to yyyy-MM-dd HH:mm.
        if (format == null || NullSafeOps.safeEquals(NullSafeOps.safeTrim(format), "")) {
            format = FORMAT_DATE_TIME;
        }
        return longToString(System.currentTimeMillis(), format);
    }

    public static int getDay(long timestamp) {
        // Returns whole days since the epoch after shifting by the zone's raw offset, which
        // excludes daylight saving. Example at UTC+8: 57,600,000 ms plus 28,800,000 is exactly one
        // day, so it returns 1. The argument must already be in milliseconds.
        return (int) ((timestamp + TimeZone.getDefault().getRawOffset()) / DAY_LEVEL_VALUE);
    }

    /**
     * 根据指定时间戳描述为多久之前
     *
     * @param timestamp 指定时间(时间戳),秒
     * @return 描述的时间
     */
    public static String getDescriptionTimeFromTimestamp(long timestamp) {
        // Passes the current time in milliseconds; the two-argument overload normalises both
        // values, so a timestamp in seconds still lines up.
        return getDescriptionTimeFromTimestamp(timestamp, System.currentTimeMillis());
    }

    /**
     * 根据指定时间戳描述为多久之前
     *
     * @param specifiedTime 指定时间(时间戳),秒
     * @return 描述的时间
     */
    public static String getDescriptionTimeFromTimestamp(long specifiedTime, long currentTime) {
        // Both ends are normalised to milliseconds, and the gap is taken in whole seconds. Checks
        // run from the largest unit down and use strict greater-than. So exactly 60 seconds is
        // still just now, 90 gives 1 plus the minutes suffix, and 259,205 gives 3 plus the days
        // suffix. A specified time later than the current one gives a negative diff, which also
        // yields just now.
        final long diff = (getMills(currentTime) - getMills(specifiedTime)) / 1000;
        final long year = YEAR;
        if (diff > year) {
            return diff / year + StringUtil.getString(R.string.utils_years_ago);
        }
        final long month = MONTH;
        if (diff > month) {
            return diff / month + StringUtil.getString(R.string.utils_monthes_ago);
        }
        final long day = DAY;
        if (diff > day) {
            return diff / day + StringUtil.getString(R.string.utils_days_ago);
        }
        final long hour = HOUR;
        if (diff > hour) {
            return diff / hour + StringUtil.getString(R.string.utils_hour_ago);
        }
        final long minute = MINUTE;
        if (diff > minute) {
            return diff / minute + StringUtil.getString(R.string.utils_minutes_ago);
        }
        return StringUtil.getString(R.string.utils_just_now);
    }

    /**
     * 根据指定时间戳描述为多久之前
     *
     * @param timestamp      指定时间(时间戳),秒
     * @param currentTime    当前时间
     * @param dateFormatter 时间格式化
     * @return 描述的时间
     */
    public static String getDescriptionTimeFromTimestamp(long timestamp, long currentTime, DescriptionTimeFormatter dateFormatter) {
        // A null formatter falls back to the default unit-based description.
        if (dateFormatter == null) {
            return getDescriptionTimeFromTimestamp(timestamp, currentTime);
        }
        return dateFormatter.describe(timestamp, currentTime);
    }

    /**
     * 倒计时
     *
     * @param startDateTime 毫秒数
     * @param endDateTime   毫秒数
     * @return
     */
    public static String[] getDifference(long startDateTime, long endDateTime) {
        // Pads minutes and seconds to two digits but leaves hours unpadded and unbounded. For
        // example, {1, 2, 3} becomes "1", "02", "03", and 30 hours stays "30".
        int[] origin = getDifferenceInt(startDateTime, endDateTime);
        int hour = NullSafeOps.safeIntArrayGet(origin, 0);
        int minute = NullSafeOps.safeIntArrayGet(origin, 1);
        int second = NullSafeOps.safeIntArrayGet(origin, 2);

        return new String[] { String.valueOf(hour), minute < 10 ? "0" + minute : String.valueOf(minute),
                second < 10 ? "0" + second : String.valueOf(second) };
    }

    /**
     * 倒计时
     *
     * @param startDateTime 毫秒数
     * @param endDateTime   毫秒数
     * @return
     */
    public static int[] getDifferenceInt(long startDateTime, long endDateTime) {
        // The order of the arguments does not matter, because the gap is made absolute. Hours come
        // off first and may exceed 24, then minutes, then seconds, and leftover milliseconds are
        // dropped. Example: 3,723,500 ms gives 1 hour leaving 123,500, then 2 minutes leaving
        // 3,500, then 3 seconds.
        long diff = getMills(endDateTime) - getMills(startDateTime);
        diff = Math.abs(diff);
        int hour = getHour(diff);
        diff -= hour * HOUR_LEVEL_VALUE;
        int minute = getMinute(diff);
        diff -= minute * MINUTE_LEVEL_VALUE;
        int second = getSecond(diff);
        return new int[] { hour, minute, second };
    }

    /**
     * Takes a duration in milliseconds, not a timestamp, and truncates; getMinute and getSecond
     * below work the same way.
     */
    public static int getHour(long mills) {
        return (int) (mills / HOUR_LEVEL_VALUE);
    }

    /**
     * 获取 小时：分
     *
     * @param timestamp
     * @return
     */
    public static String getHourAndMin(long timestamp) {
        return longToString(timestamp, FORMAT_TIME);
    }

    public static long getMills(long timestamp) {
        // Any value below 31,536,000,000 is read as seconds. 1,700,000,000 becomes
        // 1,700,000,000,000, while 1,700,000,000,000 is already at or above the cutoff and comes
        // back unchanged.
        return isMills(timestamp) ? timestamp : timestamp * 1000;
    }

    public static int getMinute(long mills) {
        return (int) (mills / MINUTE_LEVEL_VALUE);
    }

    public static int getMonth(long timestamp) {
        // Counts 30-day blocks since the epoch after the raw-offset shift, not calendar months;
        // getYear does the same with 365-day blocks.
        return (int) ((timestamp + TimeZone.getDefault().getRawOffset()) / MONTH_LEVEL_VALUE);
    }

    /**
     * 格式化时间
     *
     * @param context   {@link Context}
     * @param timestamp 需要格式化的时间戳 秒
     * @return String
     */
    public static String getOrderCardTimeFromTimestamp(Context context, long timestamp) {
        // This overload always treats timestamp as seconds and multiplies it by 1000. In 12-hour
        // mode the output is MM-dd, a space, then get12HourTime, which normalises the same seconds
        // value on its own.
        if (DateUtil.is24HourFormat(context)) {
            return longToString(timestamp * 1000, FORMAT_MONTH_DAY_TIME_24);
        }
        return longToString(timestamp * 1000, FORMAT_MONTH_DAY_NORMAL) + " " + get12HourTime(timestamp);
    }

    /**
     * 格式化时间
     *
     * @param is24HourFormat 是否24小时制
     * @param timestamp      需要格式化的时间戳 秒
     * @return String
     */
    public static String getOrderCardTimeFromTimestamp(boolean is24HourFormat, long timestamp) {
        // This overload normalises through getMills, so it accepts seconds or milliseconds.
        timestamp = getMills(timestamp);
        if (is24HourFormat) {
            return longToString(timestamp, FORMAT_MONTH_DAY_TIME_24);
        }
        return longToString(timestamp, FORMAT_MONTH_DAY_NORMAL) + " " + get12HourTime(timestamp);
    }

    /**
     * 时间戳转时间
     *
     * @param timestamp
     * @return
     */
    public static String getOrderTime(long timestamp) {
        return longToString(timestamp, "yyyy-MM-dd HH:mm:ss");
    }

    public static int getSecond(long mills) {
        return (int) (mills / SECOND_LEVEL_VALUE);
    }

    public static long getSeconds(long timestamp) {
        // The inverse of getMills: values at or above the cutoff are divided down to seconds, and
        // smaller ones are returned as already in seconds.
        return isMills(timestamp) ? timestamp / SECOND_LEVEL_VALUE : timestamp;
    }

    /**
     * 1 今天 4 明天 3 后天 5 更晚，显示 MM月dd日
     *
     * @param timestamp
     * @return string[0] flag string[1] 你要显示的文字描述
     */
    public static String[] getSpikeTime(long timestamp, long currentTime) {
        // result[0] holds the flag and result[1] holds the label. Tomorrow and the day after are
        // now plus exact 24-hour and 48-hour spans. Each is then matched to startDate by calendar
        // day through isSameDay.
        String[] result = new String[2];
        Date startDate = new Date(getMills(timestamp));
        Date today = new Date(getMills(currentTime));
        Date tomorrow = new Date(DAY_LEVEL_VALUE + getMills(currentTime));
        Date dayAfterTomorrow = new Date(getMills(currentTime) + DAY_LEVEL_VALUE * 2);
        // flag / 字符串
        if (isSameDay(startDate, today)) {
            result[0] = "1";
            result[1] = getHourAndMin(timestamp);
        } else if (isSameDay(startDate, tomorrow)) {
            result[0] = "4";
            result[1] = StringUtil.getString(R.string.utils_tomorrow) + getHourAndMin(timestamp);
        } else if (isSameDay(startDate, dayAfterTomorrow)) {
            result[0] = "3";
            result[1] = StringUtil.getString(R.string.utils_after_tomorrow) + getHourAndMin(timestamp);
        } else {
            // Every other day, past days included, gets flag 5 and the MM月dd日 date with no time.
            result[0] = "5";
            result[1] = dateToString(startDate, FORMAT_MONTH_DAY);
        }
        return result;
    }

    public static String getTime(long timestamp) {
        return longToString(timestamp, "yy-MM-dd HH:mm");
    }

    /**
     * 获取时间，缩写
     *
     * @param timestamp 时间戳
     * @return 缩写后时间
     */
    public static String getTimeFromTimestampShort(Context context, long timestamp) {
        // In both clock modes, a timestamp that is not today shows yy-MM-dd. Only today's output
        // differs between modes: HH:mm versus the labelled 12-hour time.
        timestamp = getMills(timestamp);
        if (is24HourFormat(context)) {
            return longToString(timestamp, isToday(timestamp) ? FORMAT_TIME : FORMAT_DATE_SHORT);
        } else {
            if (isToday(timestamp)) {
                return get12HourTime(timestamp);
            } else {
                return longToString(timestamp, FORMAT_DATE_SHORT);
            }
        }
    }

    public static int getYear(long timestamp) {
        return (int) ((timestamp + TimeZone.getDefault().getRawOffset()) / YEAR_LEVEL_VALUE);
    }

    public static long getZeroClockTime(long timestamp) {
        // Finds local midnight using only the raw offset. Example: with a raw offset of 28,800,000
        // (UTC+8) and timestamp 36,000,000, offset is 64,800,000. Its remainder within a day is
        // the same, so the result is -28,800,000, the UTC instant of that local midnight. The
        // remainder is under one day, so the int cast cannot overflow.
        long offset = TimeZone.getDefault().getRawOffset() + timestamp;
        int zeroOffset = (int) (offset % DAY_LEVEL_VALUE);
        return timestamp - zeroOffset;
    }

    public static boolean is24HourFormat() {
        // Uses the application context from PddActivityThread, so no caller-supplied Context is
        // needed.
        return is24HourFormat(PddActivityThread.getApplication());
    }

    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static boolean isMills(long timestamp) {
        // The cutoff equals YEAR_LEVEL_VALUE, so any value under 31,536,000,000 counts as seconds,
        // whatever its intended unit.
        return timestamp >= YEAR_LEVEL_VALUE;
    }

    public static boolean isSameDay(long timestamp1, long timestamp2) {
        return isSameDay(new Date(timestamp1), new Date(timestamp2));
    }

    /**
     * 方法名： isSameDay 功 能： 判断给定的两个时间是否为同一天 参 数： date1 Date类型时间 date2 Date类型时间
     * 返回值：true or false
     *
     * @param date1 Date
     * @param date2 Date
     * @return boolean
     */
    public static boolean isSameDay(Date date1, Date date2) {
        boolean result = false;
        // A null on either side gives false rather than an exception. Era, year and day of year
        // are compared in the default zone.
        if (date1 != null && date2 != null) {
            Calendar calendar1 = getCalendar(date1);
            Calendar calendar2 = getCalendar(date2);
            result = calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA)
                    && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
        }
        return result;
    }

    /**
     * 是否同一天
     *
     * @param timestamp1
     * @param timestamp2
     * @return
     */
    public static boolean isSameDay2(long timestamp1, long timestamp2) {
        // Unlike isSameDay, this uses fixed 24-hour buckets shifted by the raw offset, so daylight
        // saving is ignored. getDay does not normalise, so both arguments must be milliseconds.
        return getDay(timestamp1) == getDay(timestamp2);
    }

    /**
     * 判断时间是否当天
     *
     * @param timestamp 毫秒
     * @return boolean
     */
    public static boolean isToday(long timestamp) {
        try {
            // Expects milliseconds; any exception from the platform call is logged and reported as
            // not today.
            return DateUtils.isToday(timestamp);
        } catch (Exception e) {
            Logger.e("DateUtil", e);
            return false;
        }
    }

    /**
     * 方法名： isToday 功 能： 判断是否为当天 参 数： date Date类型时间 返回值：true or false
     *
     * @param date Date
     * @return boolean
     */
    @Deprecated
    public static boolean isToday(Date date) {
        // A null date returns false through isSameDay.
        Date today = new Date();
        return isSameDay(today, date);
    }

    /**
     * long型 转为 date类型
     *
     * @param timestamp 转换参数
     * @return date
     */
    private static Date longToDate(long timestamp) {
        // Accepts seconds or milliseconds through getMills, which is how both longToString
        // overloads accept either unit.
        return new Date(getMills(timestamp));
    }

    /**
     * long型 转为 string
     *
     * @param timestamp 转换参数
     * @return String
     */
    public static String longToString(long timestamp) {
        return longToString(timestamp, FORMAT_DATE_SHORT);
    }

    /**
     * long型 转为 string
     *
     * @param timestamp 转换参数
     * @param format    string格式
     * @return string
     */
    public static String longToString(long timestamp, String format) {
        return dateToString(longToDate(timestamp), format);
    }

    /**
     * string转date
     *
     * @param date
     * @param format
     * @return date
     */
    public static Date stringToDate(String date, String format) {
        // The formatter is fetched outside the try, so a bad pattern throws to the caller. Only a
        // parse failure is caught; it is logged and becomes null, which stringToLong then maps to
        // 0.
        SimpleDateFormat sdf = DateFormatCache.getFormat(format);
        Date result = null;
        try {
            result = sdf.parse(date);
        } catch (ParseException e) {
            Logger.e("DateUtil", "stringToDate" + e.getMessage());
        }
        return result;
    }

    /**
     * string转long
     *
     * @param date
     * @param format
     * @return long
     */
    public static long stringToLong(String date, String format) {
        Date d = stringToDate(date, format);
        return d == null ? 0 : dateToLong(d);
    }

    /**
     * SimpleDateFormat is not thread-safe, so the cache keeps one ThreadLocal per pattern and each
     * thread gets its own instance. Once a pattern's entry is stored, nothing in this class
     * replaces or removes it.
     */
    private static class DateFormatCache {
        private static final Object lock = new Object();
        private static Map<String, ThreadLocal<SimpleDateFormat>> formatCache = Collections.synchronizedMap(new HashMap<String, ThreadLocal<SimpleDateFormat>>());

        public static SimpleDateFormat getFormat(final String pattern) {
            // Read through the synchronized map first. It is written only under the lock and read
            // again there before inserting.
            ThreadLocal<SimpleDateFormat> threadLocal = NullSafeOps.safeMapGet(formatCache, pattern);
            if (threadLocal == null) {
                synchronized (lock) {
                    threadLocal = NullSafeOps.safeMapGet(formatCache, pattern);
                    if (threadLocal == null) {
                        // The anonymous ThreadLocal captures pattern, and initialValue builds the
                        // formatter the first time each thread calls get.
                        threadLocal = new ThreadLocal<SimpleDateFormat>() {
                            protected SimpleDateFormat createFormat() {
                                return new SimpleDateFormat(pattern);
                            }

                            @Override
                            protected SimpleDateFormat initialValue() {
                                return createFormat();
                            }
                        };
                        NullSafeOps.safeMapPut(formatCache, pattern, threadLocal);
                    }
                }
            }
            // Returns the calling thread's instance, creating it on first use.
            return threadLocal.get();
        }
    }
}
