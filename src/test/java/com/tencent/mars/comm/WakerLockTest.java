package com.tencent.mars.comm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.pmm.PmmReportHost;
import com.valdanor.station.stub.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WakerLockTest {

    /**
     * A timed lock taken in the foreground, the app going to the background, then a plain lock
     * and its unlock: the report's lock record holds the move to the background.
     */
    @Test
    public void lockRecordKeepsForegroundChange() throws Exception {
        StationServer server = StationServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PmmReportHost.pointAt(app, server);
            AppStatusManager.broadcastAppStatus(true);
            WakerLock lock = new WakerLock(app, "longlink");
            lock.lock("send", 60_000);
            ShadowLooper.idleMainLooper();
            AppStatusManager.broadcastAppStatus(false);
            lock.lock("send");
            lock.unLock();

            JsonObject entry = PmmReportHost.awaitReport(server, 90415L)[1];
            assertNotNull(server.requests().toString(), entry);
            String records = entry.getAsJsonObject("labels").get("HistoryLockRecord").getAsString();
            assertTrue(records, records.contains("ForegroundEvent{isForeground=false"));
        } finally {
            server.stop();
        }
    }
}
