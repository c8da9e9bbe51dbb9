package com.valdanor.basiccomponent.iris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.pinduoduo.remote_config_default_impl.MmkvConfigImpl;
import com.valdanor.pinduoduo.volantis.VolantisManager;
import com.valdanor.station.biztools.download.BaseDownloadInfo;
import com.valdanor.station.biztools.download.IrisDownloadTask;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The file-download job through the program's own download service (IrisDownloadService ->
 * DownloadManager -> OkDownload on iris's priority dispatcher), as the start's upgrade task sets it
 * up, against file hosts on the stand-in server: a top-priority download pauses a running normal
 * one and is delivered; the paused one then goes on from its breakpoint with a range request,
 * reports its progress up to the whole file and delivers the file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadJobTest {

    private StationServer server;
    private final byte[] data = new byte[3 * 1024 * 1024];
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final CountDownLatch halfSent = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartupUtils.markNotFirstLaunch(app);
        // the phone's part: the manifest's normal permissions granted at install, room on the disk, on wifi
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the start's upgrade task sets up the download service on a pool thread, then the
        // upgrade manager
        ApiBackend.await(() -> VolantisManager.getInstance(app).isInitialized(), 20_000);
        assertTrue("the start never set up the download service", VolantisManager.getInstance(app).isInitialized());
        // the download folder, kept by iris from the first test in this process, has room too
        ShadowStatFs.registerStats(IrisUtils.getDefaultSavePath(), 1 << 20, 1 << 20, 1 << 20);
        // the experiment that lets a running download's priority be changed is on
        new MmkvConfigImpl("mango_ab", false).putString("ab_iris_update_priority_enabled",
                "{\"k\":\"ab_iris_update_priority_enabled\",\"v\":true,\"t\":1}");
        new Random(7).nextBytes(data);
        server = StationServer.start();
        server.files().put("notice.txt", "parcel rules changed".getBytes(StandardCharsets.UTF_8));
        // A slow file host: the first full transfer sends half the file at once, then trickles the
        // rest until the downloader drops the connection (the paused download gives it up).
        server.route("GET", "/slow/*", ex -> {
            String range = ex.header("Range");
            ranges.add(String.valueOf(range));
            long start = range == null ? 0 : Long.parseLong(range.substring(6, range.indexOf('-')));
            long end = range == null || range.endsWith("-") ? data.length - 1 : Long.parseLong(range.substring(range.indexOf('-') + 1));
            ex.http.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.http.getResponseHeaders().set("ETag", "\"v1\"");
            ex.http.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            int length = (int) (end - start + 1);
            ex.http.sendResponseHeaders(206, length);
            OutputStream out = ex.http.getResponseBody();
            if (start == 0 && length > 1 && halfSent.getCount() > 0) {
                out.write(data, 0, data.length / 2);
                out.flush();
                halfSent.countDown();
                for (int sent = data.length / 2; sent < data.length; sent += 1024) {
                    sleep(50);
                    out.write(data, sent, Math.min(1024, data.length - sent));
                    out.flush();
                }
            } else {
                out.write(data, (int) start, length);
            }
            out.close();
        });
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aDownloadPausedForATopPriorityOneResumesFromItsBreakpoint() throws Exception {
        Result rules = download(server.baseUrl() + "/slow/parcel_rules.bin", 2);
        assertTrue(halfSent.await(20, TimeUnit.SECONDS));
        // the first half is on disk and reported before the top-priority download comes
        long end = System.currentTimeMillis() + 20_000;
        while ((rules.progress.isEmpty() || rules.progress.get(rules.progress.size() - 1)[0] < data.length / 2)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        // A top-priority download pauses the normal one, runs, and the paused one goes on.
        Result notice = download(server.baseUrl() + "/files/notice.txt", 8);
        DownloadResponse noticeDone = notice.take();
        assertEquals(noticeDone.getErrorMsg(), 8, noticeDone.getStatus());
        assertEquals("parcel rules changed", new String(Files.readAllBytes(new File(noticeDone.getFileSavePath()).toPath()), StandardCharsets.UTF_8));

        DownloadResponse response = rules.take();
        assertEquals(response.getErrorMsg() + ranges + response.getCurrentSize(), 8, response.getStatus());
        assertTrue(response.isEverBeenInterrupted());
        assertTrue(response.isFromBreakpoint());
        String resumedFrom = ranges.get(ranges.size() - 1);
        assertTrue(ranges.toString(), resumedFrom.startsWith("bytes=") && !resumedFrom.startsWith("bytes=0-"));
        assertFalse(rules.progress.isEmpty());
        long[] last = rules.progress.get(rules.progress.size() - 1);
        assertEquals(data.length, last[0]);
        assertEquals(data.length, last[1]);
        assertArrayEquals(data, Files.readAllBytes(new File(response.getFileSavePath()).toPath()));
    }

    /** With the priority-update experiment on, a running download takes a new priority. */
    @Test
    public void aRunningDownloadTakesANewPriorityWhenTheExperimentIsOn() throws Exception {
        DownloadCaller<DownloadResponse> caller = IrisDownloadService.getInstance()
                .newCaller(new DownloadRequest.RequestBuilder().setUrl(server.baseUrl() + "/slow/price_list.bin").setTag("price_list").setNetworkType(2).build());
        String id = caller.startWithCallback(new Result());
        assertTrue(halfSent.await(20, TimeUnit.SECONDS));

        assertTrue(IrisDownloadService.getInstance().updateIrisPriority(id, 4));
    }

    /** An app download with no md5 (the unofficial-app dialog's) goes on to the install's package check. */
    @Test
    public void anAppDownloadWithoutAnMd5GoesOnToTheInstall() throws Exception {
        LinkedBlockingQueue<String> done = new LinkedBlockingQueue<>();
        IrisDownloadTask[] task = new IrisDownloadTask[1];
        task[0] = new IrisDownloadTask(new BaseDownloadInfo(null, server.baseUrl() + "/files/notice.txt"), new IrisDownloadTask.DownloadListener2() {
            @Override
            public void onSuccess(String filePath, BaseDownloadInfo info) {
                task[0].installApk(filePath, info);
                done.add(filePath);
            }

            @Override
            public void onFailed() {
                done.add("");
            }

            @Override
            public void onProgress3(long progress) {
            }
        }, null, "secure_apk_install");
        task[0].download("App正在下载");
        String path = done.poll(60, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertNotNull("no download result", path);
        // not an APK: the install's package check removes it
        assertFalse("the install stopped before its package check", new File(path).exists());
    }

    private static Result download(String url, int priority) {
        Result result = new Result();
        DownloadCaller<DownloadResponse> caller = IrisDownloadService.getInstance()
                .newCaller(new DownloadRequest.RequestBuilder().setUrl(url).setTag("parcel_rules").setNetworkType(priority).build());
        assertNotNull(caller);
        caller.startWithCallback(result);
        return result;
    }

    private static final class Result implements DownloadCallback<DownloadResponse> {
        final LinkedBlockingQueue<DownloadResponse> done = new LinkedBlockingQueue<>();
        final List<long[]> progress = new CopyOnWriteArrayList<>();

        @Override
        public void onCompleted(DownloadResponse response) {
            done.add(response);
        }

        @Override
        public void onProgress(long currentBytes, long totalBytes) {
            progress.add(new long[]{currentBytes, totalBytes});
        }

        DownloadResponse take() throws InterruptedException {
            DownloadResponse response = done.poll(20, TimeUnit.SECONDS);
            assertNotNull("no download result", response);
            return response;
        }
    }
}
