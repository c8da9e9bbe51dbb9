package com.valdanor.basiccomponent.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.basiccomponent.titan.jni.Java2CStandIn;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.station.MainActivity;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The long link as the start sets it up in the main process: Titan (inited 1 s in, on a pool
 * thread) takes its remote proxy there, which binds the long link's service (ServiceNative, declared
 * in the ":titan" process; Robolectric runs it in-process, where the service configures the link
 * as the titan process's own start would, with the settings as they are then). The link connects to the
 * gateway (the backend stand-in, through the native library's stand-in) at the start, is bound to the
 * user who signs in, and a message the backend pushes to that user reaches the handler registered in
 * the main process; a notice shows on home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Java2CStandIn.class, instrumentedPackages = "com.valdanor.basiccomponent.titan.jni")
public class LongLinkJobTest {

    private static final int BIZ_TYPE = 20001;

    private static StationServer server;

    /** The stand-in is up before the app starts. */
    @BeforeClass
    public static void startServer() throws IOException {
        server = StationServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The long-link host setting (read as the link's service starts) points at the stand-in. */
    @Before
    public void pointTheLongLinkAtTheStandIn() {
        AppInfo.isSilent = true;
        ServiceEnv.startupSwitch.putString("longlink_base_url", server.baseUrl());
    }

    @After
    public void tearDown() {
        ServiceEnv.startupSwitch.putString("api_base_url", "");
        ServiceEnv.startupSwitch.putString("longlink_base_url", "");
        AppInfo.isSilent = false;
    }

    /**
     * The link connects at the start, before anyone signs in; a station that signs in then gets what
     * the backend pushes to its uid: sign-in tells the long link the new app info, and the link is
     * bound to the signed-in uid. A message reaches the handler registered for its biz type, and a
     * notice (biz type 270002) shows on home.
     */
    @Test
    public void theMainProcessConnectsThroughItsRemoteProxyAndGetsAPushedMessage() throws Exception {
        final BlockingQueue<TitanPushMessage> received = new LinkedBlockingQueue<>();
        Titan.registerTitanPushHandler(BIZ_TYPE, msg -> received.add(msg));

        ApiBackend.await(Titan::hasInit, 20_000);
        assertTrue("the start never inited Titan", Titan.hasInit());
        assertFalse(Titan.isInTitanProcess());
        final BlockingQueue<String> remotePorts = new LinkedBlockingQueue<>();
        Titan.registerConnectionStatusChangeListener(new ConnectionInfoChangeListener() {
            @Override
            public void onConnectionChanged(int status) {
            }

            @Override
            public void onLocalSocketChanged(String ip, int port) {
            }

            @Override
            public void onInfoChanged(String localIp, int localPort, String remoteIp, String remotePort) {
                remotePorts.add(remotePort);
            }
        });
        // the bind is answered on the main looper; the link then connects on its own thread
        ApiBackend.await(Titan::isConnected, 20_000);
        assertTrue("the long link never connected " + server.requests(), Titan.isConnected());
        assertTrue(server.requests().contains("GET /longlink/connect"));
        MainActivity home = StationHome.on(server).home();

        post("/longlink/push", "uid=7201&biz_type=" + BIZ_TYPE + "&msg_id=m-1&payload=%7B%22package_id%22%3A%22P100%22%7D");

        StationHome.advanceUntil(() -> !received.isEmpty());
        TitanPushMessage msg = received.peek();
        assertNotNull("pushed message not handed to the handler", msg);
        assertEquals(BIZ_TYPE, msg.bizType);
        assertEquals("m-1", msg.msgId);
        assertEquals("{\"package_id\":\"P100\"}", msg.msgBody);
        ApiBackend.await(() -> !remotePorts.isEmpty(), 20_000);
        assertEquals("the link's info gives the gateway's port", String.valueOf(server.port()), remotePorts.peek());

        String notice = "{\"business_type\":1,\"show_type\":2,\"template_id\":7,\"mobile_toast\":{\"title\":\"新包裹到站\","
                + "\"content\":\"A1-0001 已入库\",\"show_control\":{\"front_show\":true,\"back_show\":true}}}";
        post("/longlink/push", "uid=7201&biz_type=270002&msg_id=m-2&payload=" + URLEncoder.encode(notice, "UTF-8"));

        ViewGroup screen = (ViewGroup) home.getWindow().getDecorView();
        StationHome.advanceUntil(() -> shows(screen, "新包裹到站"));
        assertTrue("the notice is not shown on home", shows(screen, "新包裹到站"));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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
}
