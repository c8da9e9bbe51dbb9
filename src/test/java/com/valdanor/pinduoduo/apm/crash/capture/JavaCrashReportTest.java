package com.valdanor.pinduoduo.apm.crash.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Parcel;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.crash.data.CrashIntent;
import com.valdanor.pinduoduo.apm.crash.report.CrashFiles;
import com.valdanor.pinduoduo.apm.leak.LeakDetectorStrategy;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class JavaCrashReportTest {

    /** What the platform's own handler got, which the app's handler passes each crash on to. */
    private static final AtomicReference<Throwable> passedOn = new AtomicReference<>();

    private StationServer server;

    /** On a phone the platform's handler is in place before the app starts. */
    @BeforeClass
    public static void platformHandler() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The app's start installs the crash capture: an uncaught exception is caught by its handler
     * and written as a report file; the file stays while the backend refuses it and goes once the
     * backend has stored it.
     */
    @Test
    public void uncaughtExceptionIsCaughtWrittenAndReported() throws Exception {
        server = StationServer.start();
        // first through a host name that is down (503), then through the loopback address
        server.takeDown("localhost");
        Application app = RuntimeEnvironment.getApplication();
        // the agreement was accepted on an earlier start: the report file may be deleted once sent
        StartupUtils.markNotFirstLaunch(app);
        pointReportsAt("http://localhost:" + server.port() + "/cmt/j.webp");

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashExceptionHandler);
        IllegalStateException crash = new IllegalStateException("parcel shelf is null");
        // a deep call chain: the report keeps at most 500 lines of it
        StackTraceElement[] deep = new StackTraceElement[600];
        for (int i = 0; i < deep.length; i++) {
            deep[i] = new StackTraceElement("com.valdanor.station.Shelf", "level" + i, "Shelf.java", i + 1);
        }
        crash.setStackTrace(deep);
        Thread crashed = new Thread("scan-worker");
        handler.uncaughtException(crashed, crash);

        // caught: the platform's handler still gets the exception
        assertSame(crash, passedOn.get());
        // written: one java crash report on disk
        File[] reports = CrashFiles.crashReportDir().listFiles((dir, name) -> name.endsWith(".pddcrash"));
        assertNotNull(reports);
        assertEquals(1, reports.length);
        JSONObject saved = new JSONObject(FileUtils.readFileAsString(reports[0].getPath()));
        assertEquals("JAVA_CRASH", saved.getString("type"));
        JSONObject info = saved.getJSONObject("content").getJSONObject("crashInfoBase");
        assertTrue(info.getString("exceptionName").contains("IllegalStateException"));
        assertEquals(500, saved.getJSONObject("content").getJSONArray("threadBases").getJSONObject(0).getInt("frameCount"));

        String id = saved.getJSONObject("content").getString("id");

        // refused: the report file is kept for a later try
        CrashBuilder.checkCachedCrashFiles();
        long deadline = System.currentTimeMillis() + 10000;
        while (!server.requests().contains("POST /cmt/j.webp") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(server.requests().contains("POST /cmt/j.webp"));
        Thread.sleep(300);
        assertTrue(reports[0].exists());
        assertFalse(server.table("apm_reports").containsKey(id));

        // reported: the next check delivers it, the backend stores it under the report id, the file goes
        pointReportsAt(server.baseUrl() + "/cmt/j.webp");
        CrashBuilder.checkCachedCrashFiles();
        deadline = System.currentTimeMillis() + 10000;
        while (reports[0].exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(reports[0].exists());
        JsonObject stored = server.table("apm_reports").get(id);
        assertNotNull(stored);
        assertEquals("JAVA_CRASH", stored.get("type").getAsString());
        assertTrue(stored.getAsJsonObject("content").getAsJsonObject("crashInfoBase").get("exceptionInfo").getAsString()
                .contains("parcel shelf is null"));
    }

    /** A heap dump is taken only while the data partition has room for the heap, not onto a nearly full one. */
    @Test
    public void heapDumpNeedsRoomForTheHeapOnTheDataPartition() {
        File data = Environment.getDataDirectory();
        ShadowStatFs.registerStats(data, 1 << 20, 16, 16);
        assertFalse(new LeakDetectorStrategy().hasEnoughStorage());
        int heapBlocks = (int) (Runtime.getRuntime().maxMemory() / ShadowStatFs.BLOCK_SIZE) + 1;
        ShadowStatFs.registerStats(data, heapBlocks, heapBlocks, heapBlocks);
        assertTrue(new LeakDetectorStrategy().hasEnoughStorage());
    }

    /** The crash summary handed to the report service carries the app's version, not the user's id. */
    @Test
    public void crashSummaryCarriesTheAppVersion() {
        Parcel parcel = Parcel.obtain();
        CrashIntent.create("java.pddcrash", "JAVA_CRASH").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // foreground flag, pid, live time, crash name and crash info come before the version
        parcel.readInt();
        parcel.readInt();
        parcel.readLong();
        parcel.readString();
        parcel.readString();
        assertEquals(PapmContext.getInstance().getConfig().getAppVersion(), parcel.readString());
        parcel.recycle();
    }

    /** The started app's report url setting (station_base.apm_url), stored and announced as the config fetcher does. */
    private static void pointReportsAt(String url) {
        String apmUrls = "{\\\"demeton_release\\\":\\\"" + url + "\\\"}";
        RemoteConfig.getInstance();
        ConfigFacade.getInstance().setForceUpdate(true);
        Map<String, String> changed = ConfigFacade.getInstance().parseConfigMap(
                ("{\"configs\":{\"station_base.apm_url\":{\"d\":\"" + apmUrls + "\"}}}").getBytes(StandardCharsets.UTF_8));
        ConfigDispatcher.getInstance().dispatchChangeEvent(changed.keySet());
    }
}
