package com.valdanor.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Before
    public void setUp() {
        ShadowLog.clear();
    }

    private static ShadowLog.LogItem only(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    public void logsThroughTheDefaultProviderToPLog() {
        Logger.i("LoggerTest.i", "signed %d parcels", 3);
        Logger.e("LoggerTest.e", new IllegalArgumentException("bad code"));

        ShadowLog.LogItem info = only("LoggerTest.i");
        assertEquals(Log.INFO, info.type);
        assertEquals("signed 3 parcels", info.msg);
        ShadowLog.LogItem error = only("LoggerTest.e");
        assertEquals(Log.ERROR, error.type);
        assertTrue(error.msg.contains("IllegalArgumentException: bad code"));
    }

    @Test
    public void subTagAndExtraFormsKeepTheirArguments() {
        Logger.logW("LoggerTest.sub", "moved %s to %s", "shelf", "A-1", "B-2");
        Logger.logI("LoggerTest.plain", "opened", "scan");
        Logger.logE("LoggerTest.extra", "print failed", new RuntimeException("no paper"), "printer=2");

        assertEquals("[shelf] moved A-1 to B-2", only("LoggerTest.sub").msg);
        assertEquals(Log.WARN, only("LoggerTest.sub").type);
        assertEquals("[scan] opened", only("LoggerTest.plain").msg);
        String extra = only("LoggerTest.extra").msg;
        assertTrue(extra.startsWith("print failed extra:printer=2"));
        assertTrue(extra.contains("no paper"));
    }
}
