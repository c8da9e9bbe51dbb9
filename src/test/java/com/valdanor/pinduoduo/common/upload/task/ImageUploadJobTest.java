package com.valdanor.pinduoduo.common.upload.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.HostProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadParams;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadStatListener;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Dns;

/**
 * The upload job through GalerieService against the backend stand-in: an image (signature, then
 * a multipart post to the store endpoint) and a log file sent in parts that the backend joins.
 * Each ends with the stored file's URL, whose bytes are the ones sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadJobTest {

    private StationServer server;
    private final CountDownLatch finished = new CountDownLatch(1);
    private final AtomicReference<Integer> code = new AtomicReference<>();
    private final AtomicReference<String> url = new AtomicReference<>();
    private final AtomicLong lastProgress = new AtomicLong(-1);

    @Before
    public void setUp() throws Exception {
        // past the first start's agreement: until then the start keeps device APIs (DNS answers too) shut
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        server = StationServer.start();
        // the upload hosts are reached over https: the stand-in's TLS listener
        GalerieService.getInstance().setGalerieInnerImpl(new StationUploadParams(server.startTls()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static byte[] content(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + 7);
        }
        return bytes;
    }

    private void assertStored(byte[] sent) throws InterruptedException {
        assertTrue("no finish within 20 s", finished.await(20, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(0), code.get());
        String prefix = server.baseUrl() + "/files/";
        assertTrue(String.valueOf(url.get()), url.get() != null && url.get().startsWith(prefix));
        assertArrayEquals(sent, server.files().get(url.get().substring(prefix.length())));
        assertEquals(sent.length, lastProgress.get());
    }

    @Test
    public void imageBytesAreStoredAndTheListenerGetsTheirUrl() throws Exception {
        byte[] image = content(150 * 1024);
        UploadTask task = UploadTask.UploadTaskBuilder.create()
                .setListener(new SignatureProvider() {
                    @Override
                    public String getSignatureUrl() {
                        return server.baseUrl() + "/image/signature";
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return new HashMap<>();
                    }
                })
                .setUploadUrl("station-sign").setToken("image/png").setThreadCount(0)
                .setSource(new FileUploadListener() {
                    @Override
                    public void onFileStart(UploadTask request) {
                    }

                    @Override
                    public void onFileProgress(long uploaded, long total, UploadTask request) {
                        lastProgress.set(uploaded);
                    }

                    @Override
                    public void onFileFailure(int errorCode, String errorMessage, UploadTask request,
                                              ImageUploadResponse response) {
                        code.set(errorCode);
                        url.set(response == null ? null : response.getUrl());
                        finished.countDown();
                    }
                })
                .setData(image)
                .build();

        GalerieService.getInstance().asyncUpload(task);

        assertStored(image);
    }

    @Test
    public void aLogFileGoesUpInPartsAndTheBackendJoinsThem() throws Exception {
        // as the log uploader builds it: app "3", upload type 1 (a large file, sent in parts)
        byte[] log = content(300 * 1024);
        File file = File.createTempFile("station-log", ".xlog");
        file.deleteOnExit();
        Files.write(file.toPath(), log);
        ImageUploadRequest request = ImageUploadRequest.ImageUploadRequestBuilder.create()
                .withAppId("3").withUploadType(1).withBucketTag("station-log")
                .withFilePath(file.getPath()).withRegionHost("device.xlog")
                .withMediaType("application/octet-stream").withHeaders(new HashMap<String, String>())
                .withCacheResult(new PartUploadListener() {
                    @Override
                    public void onPartStart(ImageUploadRequest r) {
                    }

                    @Override
                    public void onPartProgress(long uploaded, long total, ImageUploadRequest r) {
                        lastProgress.set(uploaded);
                    }

                    @Override
                    public void onPartFailure(int errorCode, String errorMessage, ImageUploadRequest r,
                                              String result) {
                        code.set(errorCode);
                        url.set(result);
                        finished.countDown();
                    }
                })
                .build();

        GalerieService.getInstance().asyncUpload(request);

        assertStored(log);
    }

    /** The app's upload settings as the start installs them, with the hosts on the stand-in. */
    private static final class StationUploadParams implements UploadParams {
        private final String host;

        StationUploadParams(String host) {
            this.host = host;
        }

        @Override public Dns getRequestBody() { return Dns.SYSTEM; }
        @Override public String getSignId() { return "test"; }
        @Override public String getUploadHost() { return null; }
        @Override public UploadTypes.UploadEnvironment getEnvironment() {
            return UploadTypes.UploadEnvironment.DEFAULT_ENVIRONMENT;
        }
        @Override public String getSignTime() { return null; }
        @Override public String getLastModified() { return null; }
        @Override public String getFilePath() { return "10"; }
        @Override public UploadStatListener getListener() { return null; }
        @Override public boolean isParallel() { return false; }
        @Override public boolean isUsingSignature() { return false; }
        @Override public int getRetryCount() { return 0; }

        @Override
        public HostProvider getHostProvider() {
            return new HostProvider() {
                @Override public String getHost() { return host; }
                @Override public String getUnLoginHost() { return host; }
                @Override public String getBackupHost() { return host; }
            };
        }
    }
}
