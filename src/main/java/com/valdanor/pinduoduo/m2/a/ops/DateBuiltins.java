/*
 * Computes calendar fields from millisecond time values with the day-count formulas of the
 * ECMAScript Date model, and exposes some of them as builtins that read arguments and push
 * doubles. Year, month and day come from day numbers. yearFromTime estimates a year and then
 * adjusts it, dayFromYear and daysInYear follow the Gregorian leap rules, and month walks use
 * DAYS_IN_MONTH with February corrected for leap years. Timezone offsets come from the JVM's
 * default TimeZone.
 */
package com.valdanor.pinduoduo.m2.a.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.TimeZone;

/**
 * Date built-in operations and day, month and year helpers.
 */
public class DateBuiltins {

    // Date time constants
    static int MS_PER_DAY = 86400000;
    /**
     * MS_PER_DAY equals HOURS_PER_DAY * MS_PER_HOUR, that is 24 * 3600000.
     */
    static int HOURS_PER_DAY = 24;
    static int MINUTES_PER_HOUR = 60;
    static int SECONDS_PER_MINUTE = 60;
    static int MS_PER_SECOND = 1000;
    static int MS_PER_MINUTE = MS_PER_SECOND * SECONDS_PER_MINUTE;
    static int MS_PER_HOUR = MS_PER_MINUTE * MINUTES_PER_HOUR;
    /**
     * Day counts for a common year; each month walk adds daysInYear - 365 to February.
     */
    static int[] DAYS_IN_MONTH = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    static String[] WEEKDAY_NAMES = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    static String[] MONTH_NAMES = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    static String DATE_VALUE_TAG = "[[DateValue]]";

    public static void init() {
    }

    // Timezone offset - arg0: time value, arg1: isUtc
    public static void getTimezoneOffset(ExpressionContext executionState) {
        JsValue timeArg = OpDispatcher.getArg(0, executionState);
        long ts = timeArg.toLong();
        JsValue utcArg = OpDispatcher.getArg(1, executionState);
        boolean isUtc = utcArg.toBoolean();

        TimeZone tz = TimeZone.getDefault();
        // TimeZone.getOffset takes a UTC instant, so a local time is first shifted back by the raw
        // offset. Example: in a UTC+8 zone, a local time minus 28800000 gives an offset of
        // 28800000 ms.
        long adjustedTs = isUtc ? ts : ts - tz.getRawOffset();
        int offset = tz.getOffset(adjustedTs);
        OpDispatcher.pushLong(offset, executionState);
    }

    // Pushes the current time in milliseconds
    public static void now(ExpressionContext executionState) {
        OpDispatcher.pushLong(System.currentTimeMillis(), executionState);
    }

    // Pushes the year of the time value
    public static void getFullYear(ExpressionContext executionState) {
        JsValue timeArg = OpDispatcher.getArg(0, executionState);
        double time = timeArg.toDouble();
        double year = yearFromTime(time);
        OpDispatcher.pushDouble(year, executionState);
    }

    public static void getMonth(ExpressionContext ctx) {
        JsValue timeArg = OpDispatcher.getArg(0, ctx);
        double time = timeArg.toDouble();
        // A second argument supplies the year, so monthFromDay can skip the year search; type tags
        // 7 and 10 fall back to monthFromTime.
        if (OpDispatcher.getArgCount(ctx) > 1) {
            JsValue yearArg = OpDispatcher.getArg(1, ctx);
            if (yearArg.type != 7 && yearArg.type != 10) {
                double year = yearArg.toDouble();
                OpDispatcher.pushDouble(monthFromDay(time, year), ctx);
                return;
            }
        }
        OpDispatcher.pushDouble(monthFromTime(time), ctx);
    }

    public static void getDate(ExpressionContext ctx) {
        JsValue timeArg = OpDispatcher.getArg(0, ctx);
        double time = timeArg.toDouble();
        // Same year shortcut as getMonth, giving the 1-based day of the month.
        if (OpDispatcher.getArgCount(ctx) > 1) {
            JsValue yearArg = OpDispatcher.getArg(1, ctx);
            if (yearArg.type != 7 && yearArg.type != 10) {
                double year = yearArg.toDouble();
                OpDispatcher.pushDouble(dayOfMonthFromDay(time, year), ctx);
                return;
            }
        }
        OpDispatcher.pushDouble(dateFromTime(time), ctx);
    }

    /**
     * days stays 0, so each step compares the remaining day of the year against that month's
     * length and then subtracts it. Example: day 59 is February (1) in a leap year and March (2)
     * in a common year. Returns 12 only when the day lies past the end of the given year.
     */
    public static double monthFromDay(double time, double numberOfFullYear) {
        if (!NumberBuiltins.isFiniteNumber(time)) return time;
        double doy = dayWithinYear(time, numberOfFullYear);
        double days = 0;
        for (int m = 0; m < DAYS_IN_MONTH.length; ++m) {
            int diff = DAYS_IN_MONTH[m];
            if (m == 1) {
                diff += daysInYear(numberOfFullYear) - 365;
            }
            if (doy < days + (double) diff) {
                return m;
            }
            doy -= (double) diff;
        }
        return DAYS_IN_MONTH.length;
    }

    public static double monthFromTime(double time) {
        // Non-finite times, NaN included, are returned unchanged.
        if (!NumberBuiltins.isFiniteNumber(time)) return time;
        double numberOfFullYear = yearFromTime(time);
        double doy = dayWithinYear(time, numberOfFullYear);
        double days = 0;
        for (int m = 0; m < DAYS_IN_MONTH.length; ++m) {
            int diff = DAYS_IN_MONTH[m];
            if (m == 1) {
                diff += daysInYear(numberOfFullYear) - 365;
            }
            if (doy < days + (double) diff) {
                return m;
            }
            doy -= (double) diff;
        }
        return DAYS_IN_MONTH.length;
    }

    public static double yearFromTime(double time) {
        if (!NumberBuiltins.isFiniteNumber(time)) return time;
        int mod = MS_PER_DAY;
        double doy = Math.floor(time / mod);
        // 10000 * doy / 3652425 divides by 365.2425, the average Gregorian year length. The loop
        // then steps the estimate back or forward until doy falls within that year. Example: time
        // 0 gives day 0, estimate 1970, offset 0, so the result is 1970.
        double year = 1970 + Math.floor(10000.0 * doy / 3652425.0);
        for (; ; ) {
            double minus = doy - dayFromYear(year);
            if (minus < 0) {
                --year;
                daysInYear(year);
            } else if (minus < daysInYear(year)) {
                break;
            } else {
                ++year;
            }
        }
        return year;
    }

    /**
     * Same month walk as monthFromTime, but it returns the leftover day plus one. Example: day 31
     * leaves 0 after January, giving 1 (the 1st of February).
     */
    public static double dateFromTime(double time) {
        double numberOfFullYear = yearFromTime(time);
        double doy = dayWithinYear(time, numberOfFullYear);
        double days = 0;
        for (int m = 0; m < DAYS_IN_MONTH.length; ++m) {
            int diff = DAYS_IN_MONTH[m];
            if (m == 1) {
                diff += daysInYear(numberOfFullYear) - 365;
            }
            if (doy < days + (double) diff) {
                return doy + 1;
            }
            doy -= (double) diff;
        }
        return doy + 1;
    }

    public static double dayOfMonthFromDay(double time, double numberOfFullYear) {
        double doy = dayWithinYear(time, numberOfFullYear);
        double days = 0;
        for (int m = 0; m < DAYS_IN_MONTH.length; ++m) {
            int diff = DAYS_IN_MONTH[m];
            if (m == 1) {
                diff += daysInYear(numberOfFullYear) - 365;
            }
            if (doy < days + (double) diff) {
                return doy + 1;
            }
            doy -= (double) diff;
        }
        return doy + 1;
    }

    /**
     * Returns a day number, not a time value. The month is folded into the year first: m = 13
     * gives the next year's February, and m = -1 gives floor(-1/12) = -1 years and -1 % 12 = -1,
     * corrected to 11 (the previous December). Example: (1970, 0, 1) gives 0.
     */
    public static double makeDay(double numberOfFullYear, double m, double dt) {
        if (!NumberBuiltins.isFiniteNumber(numberOfFullYear) || !NumberBuiltins.isFiniteNumber(m) || !NumberBuiltins.isFiniteNumber(dt))
            return Double.NaN;
        numberOfFullYear = toInteger(numberOfFullYear);
        m = toInteger(m);
        dt = toInteger(dt);
        double ym = numberOfFullYear + Math.floor(m / 12);
        double mn = m % 12;
        if (mn < 0) {
            mn = mn + 12;
        }
        if (!NumberBuiltins.isFiniteNumber(ym)) {
            return Double.NaN;
        }
        // The compound additions narrow each double to long; the inputs are already whole numbers
        // after toInteger.
        long days = 0;
        days += dayFromYear(ym);
        for (int i = 0; i < mn; ++i) {
            int days2 = DAYS_IN_MONTH[i];
            if (i == 1) {
                days2 += daysInYear(ym) - 365;
            }
            days += days2;
        }
        days += dt - 1;
        return days;
    }

    public static void getDayFromYear(ExpressionContext executionState) {
        JsValue yearArg = OpDispatcher.getArg(0, executionState);
        double year = yearArg.toDouble();
        double day = dayFromYear(year);
        OpDispatcher.pushDouble(day, executionState);
    }

    // Day number of the first day of the given year
    public static double dayFromYear(double year) {
        // Counts 365 days a year since 1970 plus leap days from the 4-year rule, minus the century
        // years and plus the 400-year years. Example: 1971 gives 365 and 1973 gives 1096.
        return 365 * (year - 1970) + Math.floor((year - 1969) / 4) - Math.floor((year - 1901) / 100) + Math.floor((year - 1601) / 400);
    }

    public static double dayFromTime(double time) {
        int mod = MS_PER_DAY;
        // floor moves negative times to the earlier day, so -1 ms is day -1.
        return Math.floor(time / mod);
    }

    public static double dayWithinYear(double time, double numberOfFullYear) {
        return dayFromTime(time) - dayFromYear(numberOfFullYear);
    }

    public static void getDaysInYear(ExpressionContext executionState) {
        JsValue yearArg = OpDispatcher.getArg(0, executionState);
        double numberOfFullYear = yearArg.toDouble();
        double days = daysInYear(numberOfFullYear);
        OpDispatcher.pushDouble(days, executionState);
    }

    // Number of days in the given year
    public static double daysInYear(double numberOfFullYear) {
        // Gregorian rule: 2000 gives 366, 1900 gives 365 and 2024 gives 366.
        return 365 + (((numberOfFullYear % 4) == 0) ? 1 : 0) - ((numberOfFullYear % 100) == 0 ? 1 : 0) + ((numberOfFullYear % 400) == 0 ? 1 : 0);
    }

    public static void makeDayBuiltin(ExpressionContext executionState) {
        JsValue yearArg = OpDispatcher.getArg(0, executionState);
        double numberOfFullYear = yearArg.toDouble();
        JsValue monthArg = OpDispatcher.getArg(1, executionState);
        double month = monthArg.toDouble();
        JsValue dateArg = OpDispatcher.getArg(2, executionState);
        double date = dateArg.toDouble();
        double day = makeDay(numberOfFullYear, month, date);
        OpDispatcher.pushDouble(day, executionState);
    }

    /**
     * Truncates toward zero, so -2.5 gives -2 and 2.5 gives 2; infinities and NaN pass through.
     */
    public static double toInteger(double d) {
        if (!NumberBuiltins.isFiniteNumber(d)) return d;
        if (d < 0) return -Math.floor(Math.abs(d));
        else return Math.floor(d);
    }

}
