package com.valdanor.basiccomponent.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valdanor.basiccomponent.titan.jni.Java2CStandIn;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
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
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The long link as the start sets it up in the main process: Titan (inited 1 s in, on a pool
 * thread) takes its remote proxy there, which binds the long link's service (ServiceNative, declared
 * in the ":titan" process; Robolectric runs it in-process, where the service configures the link
 * as the titan process's own start would, with the settings as they are then). The link connects to the
 * gateway (the backend stand-in, through the native library's stand-in) for the signed-in user, and
 * a message the backend pushes reaches the handler registered in the main process.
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
        ServiceEnv.startupSwitch.putString("longlink_base_url", "");
        AppInfo.isSilent = false;
    }

    @Test
    public void theMainProcessConnectsThroughItsRemoteProxyAndGetsAPushedMessage() throws Exception {
        AppSession.getInstance().getUserInfo().updateAccount("token-u42", "u42");
        final BlockingQueue<TitanPushMessage> received = new LinkedBlockingQueue<>();
        Titan.registerTitanPushHandler(BIZ_TYPE, msg -> received.add(msg));

        ApiBackend.await(Titan::hasInit, 20_000);
        assertTrue("the start never inited Titan", Titan.hasInit());
        assertFalse(Titan.isInTitanProcess());
        // the bind is answered on the main looper; the link then connects on its own thread
        ApiBackend.await(Titan::isConnected, 20_000);
        assertTrue("the long link never connected " + server.requests(), Titan.isConnected());
        assertTrue(server.requests().contains("GET /longlink/connect"));

        post("/longlink/push", "uid=u42&biz_type=" + BIZ_TYPE + "&msg_id=m-1&payload=%7B%22package_id%22%3A%22P100%22%7D");

        ApiBackend.await(() -> !received.isEmpty(), 20_000);
        TitanPushMessage msg = received.peek();
        assertNotNull("pushed message not handed to the handler", msg);
        assertEquals(BIZ_TYPE, msg.bizType);
        assertEquals("m-1", msg.msgId);
        assertEquals("{\"package_id\":\"P100\"}", msg.msgBody);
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
