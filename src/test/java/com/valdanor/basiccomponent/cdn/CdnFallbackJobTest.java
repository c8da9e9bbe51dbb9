package com.valdanor.basiccomponent.cdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdanor.basiccomponent.cdn.config.FetcherRecord;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.pinduoduo.http.error.UnexpectedCodeException;
import com.valdanor.station.stub.ConfigValues;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The CDN job: a file fetched through the CDN client; its host is down, so the fetch moves to the
 * backup host that the recovery strategy names and gets the file there.
 */
@RunWith(RobolectricTestRunner.class)
public class CdnFallbackJobTest {

    /** Plain HTTP transport for the CDN client, as the app's image and file loaders give it. */
    static final class HttpHandler implements CdnRequestHandler {
        private final OkHttpClient client = new OkHttpClient();

        @Override
        public Response request(String url, CdnRequestOptions options) throws IOException {
            return client.newCall(new Request.Builder().url(url).build()).execute();
        }

        @Override
        public byte[] requestBytes(String url, CdnRequestOptions options) throws UnexpectedCodeException {
            try (Response r = request(url, options)) {
                if (r.code() >= 400) {
                    throw new UnexpectedCodeException(r.code(), r.message());
                }
                return r.body().bytes();
            } catch (UnexpectedCodeException e) {
                throw e;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void reset() {
        }

        @Override
        public void release() {
        }
    }

    private StationServer server;
    private String backupHost;

    @Before
    public void setUp() throws IOException {
        server = StationServer.start();
        backupHost = InetAddress.getLoopbackAddress().getHostAddress();
        ConfigValues.publish("cdn.recovery_strategy", "{\"backup_domain_strategy\":[{\"domain\":\"localhost\",\"backup_domains\":{\""
                + backupHost + "\":100}}]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchMovesToTheBackupHostWhenTheCdnHostIsDown() throws Exception {
        byte[] content = "station-label-template".getBytes(StandardCharsets.UTF_8);
        server.files().put("tpl/label.bin", content);
        server.takeDown("localhost");

        CdnClient client = new CdnClient.Builder()
                .setContext(RuntimeEnvironment.getApplication())
                .setBusinessType("station_test")
                .setFetcherFactory(HttpHandler::new)
                .build();
        byte[] got = client.createDataFetcher("http://localhost:" + server.port() + "/cdn/tpl/label.bin", null)
                .fetchBytes();

        assertArrayEquals(content, got);
        assertEquals(Arrays.asList("localhost", backupHost), server.requestHosts());

        // On wifi, with the CDN host counted as usable again, its failure is not taken for a lost
        // network: the fetch moves to the backup host as well.
        byte[] wifiContent = "station-wifi-template".getBytes(StandardCharsets.UTF_8);
        server.files().put("tpl/wifi.bin", wifiContent);
        FetcherRecord.markDomainRecovered("localhost");
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertArrayEquals(wifiContent, client.createDataFetcher("http://localhost:" + server.port() + "/cdn/tpl/wifi.bin", null)
                .fetchBytes());
        assertEquals(Arrays.asList("localhost", backupHost, "localhost", backupHost), server.requestHosts());
    }
}
