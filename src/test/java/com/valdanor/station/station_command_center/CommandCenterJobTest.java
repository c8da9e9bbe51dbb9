package com.valdanor.station.station_command_center;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.station.appinit.xlog.XlogUtil;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.ApiBackend;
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
import java.util.Calendar;

/**
 * A command from the backend (push biz type 270003): the start has Titan register the command
 * center's handler by name, the push reaches it as the long link's remote proxy hands pushes on
 * in the main process (through Titan's push dispatcher), and the command, asking for a log upload,
 * has that day's log of the named process uploaded and its result reported under the task id.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandCenterJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        server = StationServer.start();
        String tlsHost = server.startTls();
        ConfigValues.publish("xlog.xlog_report_host_config", "{\"xlogReportHost\":\"" + tlsHost + "\",\"logUploadHost\":\"" + tlsHost + "\"}");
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
    public void pushedLogUploadCommandUploadsThatDaysLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File logDir = new File(XlogUtil.getLogPath(app));
        assertTrue(logDir.mkdirs() || logDir.isDirectory());
        byte[] log = new byte[64 * 1024];
        for (int i = 0; i < log.length; i++) {
            log[i] = (byte) (i % 239);
        }
        Files.write(new File(logDir, "main_20261211.xlog").toPath(), log);
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 11, 12, 0, 0);
        long seconds = day.getTimeInMillis() / 1000;
        String payload = "{\"taskId\":\"task-88\",\"processNames\":\"main\",\"start\":" + seconds + ",\"end\":" + seconds
                + ",\"needWifi\":false,\"ignoreSizeLimit\":true}";
        JsonObject command = new JsonObject();
        command.addProperty("command_id", 88);
        command.addProperty("payload", payload);

        ApiBackend.await(Titan::hasInit, 60_000);
        assertTrue("no handler registered for 270003",
                TitanPushDispatcher.handleMessage(270003, new TitanPushMessage(270003, 0, "m-88", command.toString())));

        ApiBackend.await(() -> report("task-88") != null, 60_000);
        JsonObject report = report("task-88");
        assertNotNull("no upload result reported for the command's task", report);
        assertEquals(report.toString(), 0, report.get("code").getAsInt());
        assertTrue(report.get("message").getAsString(), report.get("message").getAsString().startsWith("[Success]date=20261211|scene=COMMAND"));
        String address = report.get("addr").getAsString();
        assertArrayEquals(log, server.files().get(address.substring(address.indexOf("/files/") + "/files/".length())));
    }

    private JsonObject report(String taskId) {
        for (JsonObject r : server.table("log_upload_reports").values()) {
            if (r.has("taskId") && taskId.equals(r.get("taskId").getAsString())) {
                return r;
            }
        }
        return null;
    }
}
