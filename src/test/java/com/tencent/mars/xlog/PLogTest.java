package com.tencent.mars.xlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PLogTest {

    @Before
    public void setUp() {
        ShadowLog.clear();
        PLog.setLevel(PLog.LEVEL_VERBOSE);
    }

    private static ShadowLog.LogItem only(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    public void formatsArgsAndWritesAtTheCallsLevel() {
        PLog.i("PLogTest.i", "parcel %s on shelf %d", "YT123", 7);
        PLog.w("PLogTest.w", "plain");

        ShadowLog.LogItem info = only("PLogTest.i");
        assertEquals(Log.INFO, info.type);
        assertEquals("parcel YT123 on shelf 7", info.msg);
        assertEquals(Log.WARN, only("PLogTest.w").type);
    }

    @Test
    public void textWithoutArgsIsNotFormatted() {
        PLog.e("PLogTest.pct", "battery at 100%");
        PLog.d("PLogTest.bad", "count %d", "not a number");

        assertEquals("battery at 100%", only("PLogTest.pct").msg);
        assertTrue(only("PLogTest.bad").msg.startsWith("count %d"));
    }

    @Test
    public void throwableFormsCarryMessageAndStack() {
        PLog.e("PLogTest.t", "upload failed", new IllegalStateException("disk full"));
        PLog.logW("PLogTest.sub", "shelf %s", "move", "A-1");

        ShadowLog.LogItem item = only("PLogTest.t");
        assertEquals(Log.ERROR, item.type);
        assertTrue(item.msg.startsWith("upload failed"));
        assertTrue(item.msg.contains("IllegalStateException: disk full"));
        assertEquals("[move] shelf A-1", only("PLogTest.sub").msg);
    }

    @Test
    public void afterInitRecordsReachListenersAndLevelFilters() {
        int ret = PLog.initWithDefaultPublicKey(RuntimeEnvironment.getApplication(), "main", false,
                PLog.LEVEL_INFO, 0, "/tmp/xlog", "main", true);
        assertEquals(PLog.RET_LOAD_LIB_SUCCESS, ret);

        final List<String> heard = new ArrayList<>();
        XLogListenerManager.ILogListener listener = new XLogListenerManager.ILogListener() {
            @Override
            public void logMessage(int level, String tag, int pid, long tid, long maintid, String text) {
                // The started app logs on its own threads too; only this test's tag counts.
                if ("PLogTest.init".equals(tag)) {
                    heard.add(level + ":" + text);
                }
            }
        };
        XLogListenerManager.registeredLogListener(listener);
        try {
            PLog.d("PLogTest.init", "below the level");
            PLog.i("PLogTest.init", "kept %d", 1);
            PLog.e("PLogTest.init", "error");
        } finally {
            XLogListenerManager.unregisteredLogListener(listener);
        }

        assertEquals(2, heard.size());
        assertEquals("2:kept 1", heard.get(0));
        assertEquals("4:error", heard.get(1));
        assertEquals(2, ShadowLog.getLogsForTag("PLogTest.init").size());

        try {
            PLog.i("Bad[tag]", "x");
            fail("a debug build rejects brackets in tags");
        } catch (IllegalArgumentException expected) {
        } finally {
            // back to a release set-up, so later tests in this JVM are not checked
            PLog.initWithDefaultPublicKey(RuntimeEnvironment.getApplication(), "main", false,
                    PLog.LEVEL_VERBOSE, 0, "/tmp/xlog", "main", false);
        }
    }
}
