package com.valdanor.station.functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtilTest {
    private TimeZone saved;
    /** 2024-03-01 23:30:00 in GMT+8. */
    private static final long T = 1709307000000L;
    private static final long HOUR = 3600_000L;

    @Before
    public void setUp() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void formatsMillisAndSeconds() {
        assertEquals("24-03-01", DateTimeUtil.format(T, "yy-MM-dd"));
        assertEquals("2024/03/01 23:30:00", DateTimeUtil.formatTime(T, "yyyy/MM/dd HH:mm:ss"));
        assertEquals("2024-03-01 23:30", DateTimeUtil.formatTime(T / 1000));
        assertEquals("2024-03-01 23:30:00", DateTimeUtil.formatDateTime(T));
    }

    /** Days are local calendar days, not 24-hour spans. */
    @Test
    public void sameDayAndDayCounts() {
        assertTrue(DateTimeUtil.isSameDay(T, T - 23 * HOUR));
        assertFalse(DateTimeUtil.isSameDay(T, T + HOUR));
        assertTrue(DateTimeUtil.isSameDay(new Date(T), new Date(T - HOUR)));
        assertFalse(DateTimeUtil.isSameDay(null, new Date(T)));
        assertEquals(1, DateTimeUtil.getDays(T + HOUR) - DateTimeUtil.getDays(T));
    }

    @Test
    public void dayStartAndInterval() {
        long start = DateTimeUtil.getDayStart(T, "GMT+8:00", 0);
        assertEquals(T - 23 * HOUR - 30 * 60_000L, start);
        assertEquals(start + 24 * HOUR, (long) DateTimeUtil.getDayStart(T, "GMT+8:00", 1));

        assertTrue(DateTimeUtil.isWithinInterval(T, T + 23 * HOUR));
        assertFalse(DateTimeUtil.isWithinInterval(T, T + 24 * HOUR));
        assertFalse(DateTimeUtil.isWithinInterval(0, T));
    }
}
