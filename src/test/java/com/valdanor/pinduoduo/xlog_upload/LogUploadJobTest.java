package com.valdanor.pinduoduo.xlog_upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.station.appinit.xlog.XlogUploadMsgHandler;
import com.valdanor.station.appinit.xlog.XlogUtil;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.ConfigValues;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The log upload on request: the backend pushes an upload command (biz type 6) over the long link,
 * the app's handler starts the upload of that day's log files to the log upload host, and the
 * result, with the stored file's address, is reported to the log report host. Both hosts come from
 * the remote config ("xlog.xlog_report_host_config"); the upload's signature comes from the API
 * host, through the upload settings the start installs. All point at the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        // past the first start's agreement: until then the start keeps device APIs (DNS answers too) shut
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        server = StationServer.start();
        String tlsHost = server.startTls();
        ConfigValues.publish("xlog.xlog_report_host_config", "{\"xlogReportHost\":\"" + tlsHost + "\",\"logUploadHost\":\"" + tlsHost + "\"}");
        // the upload's signature goes to the API host, which the API host setting points at the stand-in
        AppInfo.isSilent = true;
        ServiceEnv.startupSwitch.putString("api_base_url", "https://" + tlsHost);
    }

    @After
    public void tearDown() {
        ServiceEnv.startupSwitch.putString("api_base_url", "");
        AppInfo.isSilent = false;
        server.stop();
    }

    @Test
    public void pushedCommandUploadsThatDaysLogAndReportsWhereItWent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File logDir = new File(XlogUtil.getLogPath(app));
        assertTrue(logDir.mkdirs() || logDir.isDirectory());
        byte[] log = new byte[200 * 1024];
        for (int i = 0; i < log.length; i++) {
            log[i] = (byte) (i % 241);
        }
        Files.write(new File(logDir, "main_20261211.xlog").toPath(), log);
        // another day's log stays on the phone
        Files.write(new File(logDir, "main_20261210.xlog").toPath(), new byte[]{1, 2, 3});

        boolean handled = new XlogUploadMsgHandler().handleMessage(new TitanPushMessage(6, 0, "m-6",
                "{\"uuid\":\"task-77\",\"date\":\"20261211\"}"));
        assertTrue(handled);

        JsonObject report = null;
        long deadline = System.currentTimeMillis() + 20_000;
        while (report == null && System.currentTimeMillis() < deadline) {
            for (JsonObject r : server.table("log_upload_reports").values()) {
                report = r;
            }
            Thread.sleep(100);
        }
        assertNotNull("no upload result reported", report);
        assertEquals(1, server.table("log_upload_reports").size());
        assertEquals("task-77", report.get("taskId").getAsString());
        assertEquals(report.toString(), 0, report.get("code").getAsInt());
        assertTrue(report.get("message").getAsString(), report.get("message").getAsString().startsWith("[Success]date=20261211|scene=USER"));
        String address = report.get("addr").getAsString();
        String filesPrefix = "/files/";
        assertTrue(address, address.contains(filesPrefix));
        assertArrayEquals(log, server.files().get(address.substring(address.indexOf(filesPrefix) + filesPrefix.length())));
        assertEquals(1, server.files().size());
    }
}
