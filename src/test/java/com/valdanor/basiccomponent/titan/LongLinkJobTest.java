package com.valdanor.basiccomponent.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.jni.Java2CStandIn;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The long-link job: Titan connects to the gateway (the backend stand-in) through its native
 * library's stand-in, the backend pushes one message for this user, and the push handler the app
 * registered for that business type gets it. Runs as the long link's own process (":titan").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Java2CStandIn.class, instrumentedPackages = "com.valdanor.basiccomponent.titan.jni")
public class LongLinkJobTest {

    private static final int BIZ_TYPE = 20001;

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = StationServer.start();
    }

    @After
    public void tearDown() {
        Titan.destroy();
        server.stop();
    }

    @Test
    public void connectsAndHandsAPushedMessageToItsHandler() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName(context.getPackageName() + ":titan");

        final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
        final BlockingQueue<TitanPushMessage> received = new LinkedBlockingQueue<>();
        Titan.registerTitanPushHandler(BIZ_TYPE, new ITitanPushHandler() {
            @Override
            public boolean handleMessage(TitanPushMessage msg) {
                received.add(msg);
                return true;
            }
        });

        HostNetConfig mainLink = new HostNetConfig(1, "127.0.0.1", new String[0],
                new int[]{server.port()}, new String[0], new int[0], true, false);
        StNovaSetupConfig setup = new StNovaSetupConfig(null, false, true, context.getFilesDir().getPath(),
                context.getPackageName() + ":titan", 27, "", 1, "1.0", "pdd-1", false, null, null, null, null, 0);
        TitanNetworkConfig config = new TitanNetworkConfig(new HostNetConfig[]{mainLink}, setup, new String[0], "", 27, null);
        Titan.init(context, config, null, new TestDelegate(), null);
        Titan.registerConnectionStatusChangeListener(new ConnectionStatusChangeListener() {
            @Override
            public void onConnectionChanged(int status) {
                statuses.add(status);
            }

            @Override
            public void onLocalSocketChanged(String ip, int port) {
            }
        });

        Integer status;
        do {
            status = statuses.poll(10, TimeUnit.SECONDS);
            assertNotNull("long link never reported a session", status);
        } while (status != Titan.LONGLINK_STATUS_SESSION_DONE_AUTH);
        assertTrue(Titan.isConnected());

        post("/longlink/push", "uid=u42&biz_type=" + BIZ_TYPE + "&msg_id=m-1&payload=%7B%22package_id%22%3A%22P100%22%7D");

        TitanPushMessage msg = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("pushed message not handed to the handler", msg);
        assertEquals(BIZ_TYPE, msg.bizType);
        assertEquals("m-1", msg.msgId);
        assertEquals("{\"package_id\":\"P100\"}", msg.msgBody);
        assertTrue(server.requests().contains("GET /longlink/connect"));
    }

    private void post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** What the app's init task gives Titan: the signed-in user, and the library loader. */
    private static final class TestDelegate implements ITitanAppDelegate {
        @Override
        public INativeSoLoader getSoLoader() {
            return PLACE_HOLDER.getSoLoader();
        }

        @Override
        public IAppInfoProvider getAppInfoProvider() {
            return new IAppInfoProvider() {
                @Override
                public TitanAppInfo getAppInfo() {
                    TitanAppInfo info = new TitanAppInfo();
                    info.uid = "u42";
                    info.accessToken = "token-u42";
                    return info;
                }

                @Override
                public String getPddId() {
                    return "pdd-1";
                }
            };
        }

        @Override
        public INovaLogicDelegate getNovaLogicDelegate() {
            return PLACE_HOLDER.getNovaLogicDelegate();
        }

        @Override
        public IBizFuncDelegate getBizFuncDelegate() {
            return PLACE_HOLDER.getBizFuncDelegate();
        }

        @Override
        public IHttpRequestDelegate getHttpRequestDelegate() {
            return PLACE_HOLDER.getHttpRequestDelegate();
        }

        @Override
        public INTPServiceDelegate getNTPServiceDelegate() {
            return PLACE_HOLDER.getNTPServiceDelegate();
        }
    }
}
