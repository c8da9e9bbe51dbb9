package com.valdanor.pinduoduo.apm.crash.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;
import com.valdanor.pinduoduo.apm.crash.report.CrashFiles;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class JavaCrashReportTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** An uncaught exception is caught by the crash handler, written as a report file and sent to the report url. */
    @Test
    public void uncaughtExceptionIsCaughtWrittenAndReported() throws Exception {
        final CountDownLatch received = new CountDownLatch(1);
        final AtomicReference<String> body = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/crash", exchange -> {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            body.set(out.toString("UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            received.countDown();
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/crash";

        Application app = RuntimeEnvironment.getApplication();
        PapmContext.getInstance().init(app, new ApmConfig() {
            @Override
            public String getAppId() {
                return "107";
            }

            @Override
            public String getUploadUrl() {
                return url;
            }
        });
        final AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = (t, e) -> passedOn.set(e);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        CrashPlugin.getInstance().doInit(new PluginCallback() {
        });

        IllegalStateException crash = new IllegalStateException("parcel shelf is null");
        Thread crashed = new Thread("scan-worker");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(crashed, crash);

        // caught: the previous handler still gets the exception
        assertSame(crash, passedOn.get());
        // written: one java crash report on disk
        File[] reports = CrashFiles.crashReportDir().listFiles((dir, name) -> name.endsWith(".pddcrash"));
        assertNotNull(reports);
        assertEquals(1, reports.length);
        JSONObject saved = new JSONObject(FileUtils.readFileAsString(reports[0].getPath()));
        assertEquals("JAVA_CRASH", saved.getString("type"));
        JSONObject info = saved.getJSONObject("content").getJSONObject("crashInfoBase");
        assertTrue(info.getString("exceptionName").contains("IllegalStateException"));

        // reported: the cached report goes to the report url
        CrashBuilder.checkCachedCrashFiles();
        assertTrue(received.await(10, TimeUnit.SECONDS));
        JSONObject sent = new JSONObject(body.get());
        assertEquals("JAVA_CRASH", sent.getString("type"));
        assertTrue(sent.getJSONObject("content").getJSONObject("crashInfoBase").getString("exceptionInfo")
                .contains("parcel shelf is null"));
    }
}
