package com.valdanor.pinduoduo.xlog_upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.common.upload.interfaces.HostProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadParams;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadStatListener;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.station.appinit.xlog.XlogUploadManager;
import com.valdanor.station.appinit.xlog.XlogUploadMsgHandler;
import com.valdanor.station.appinit.xlog.XlogUtil;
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
import java.util.HashMap;
import java.util.Map;

import okhttp3.Dns;

/**
 * The log upload on request: the backend pushes an upload command (biz type 6) over the long link,
 * the app's handler starts the upload of that day's log files to the log upload host, and the
 * result, with the stored file's address, is reported to the log report host. Both hosts come from
 * the app's host setting ("xlog.xlog_report_host_config"), pointed at the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadJobTest {

    private StationServer server;
    private final Map<String, String> savedProps = new HashMap<>();

    @Before
    public void setUp() throws IOException {
        // past the first start's agreement: until then the start keeps device APIs (DNS answers too) shut
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        server = StationServer.start();
        String tlsHost = server.startTls();
        setProp("javax.net.ssl.trustStore", server.tlsKeyStore().getPath());
        setProp("javax.net.ssl.trustStorePassword", StationServer.TLS_PASSWORD);
        setProp("javax.net.ssl.trustStoreType", "PKCS12");
        ConfigValues.VALUES.put("xlog.xlog_report_host_config", "{\"xlogReportHost\":\"" + tlsHost + "\",\"logUploadHost\":\"" + tlsHost + "\"}");
        Configuration.getInstance().init(ConfigValues.class);
        GalerieService.getInstance().setGalerieInnerImpl(new StationUploadParams(tlsHost));
    }

    @After
    public void tearDown() {
        Configuration.getInstance().init(null);
        ConfigValues.VALUES.clear();
        for (Map.Entry<String, String> e : savedProps.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        server.stop();
    }

    private void setProp(String key, String value) {
        savedProps.put(key, System.getProperty(key));
        System.setProperty(key, value);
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

        // as the start configures the uploader
        XlogUploadManager.getInstance().init(app);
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

    /** The app's upload settings as its start installs them, with the hosts on the stand-in. */
    private static final class StationUploadParams implements UploadParams {
        private final String host;

        StationUploadParams(String host) {
            this.host = host;
        }

        @Override
        public Dns getRequestBody() {
            return Dns.SYSTEM;
        }

        @Override
        public String getSignId() {
            return "test";
        }

        @Override
        public String getUploadHost() {
            return null;
        }

        @Override
        public UploadTypes.UploadEnvironment getEnvironment() {
            return UploadTypes.UploadEnvironment.DEFAULT_ENVIRONMENT;
        }

        @Override
        public String getSignTime() {
            return null;
        }

        @Override
        public String getLastModified() {
            return null;
        }

        @Override
        public String getFilePath() {
            return "10";
        }

        @Override
        public UploadStatListener getListener() {
            return null;
        }

        @Override
        public boolean isParallel() {
            return false;
        }

        @Override
        public boolean isUsingSignature() {
            return false;
        }

        @Override
        public HostProvider getHostProvider() {
            return new HostProvider() {
                @Override
                public String getHost() {
                    return host;
                }

                @Override
                public String getUnLoginHost() {
                    return host;
                }

                @Override
                public String getBackupHost() {
                    return host;
                }
            };
        }

        @Override
        public int getRetryCount() {
            return 0;
        }
    }
}
