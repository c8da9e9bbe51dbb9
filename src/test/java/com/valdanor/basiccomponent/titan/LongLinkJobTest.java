package com.valdanor.basiccomponent.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdanor.basiccomponent.titan.jni.Java2CStandIn;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.station.appinit.inittask.TitanInitTask;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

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
 * registered for that business type gets it. Runs the start's Titan init again as the long link's
 * own process (":titan") would, for the signed-in user, with the setting pointing it at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Java2CStandIn.class, instrumentedPackages = "com.valdanor.basiccomponent.titan.jni")
public class LongLinkJobTest {

    private static final int BIZ_TYPE = 20001;

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = StationServer.start();
        AppInfo.isSilent = true;
        ServiceEnv.startupSwitch.putString("longlink_base_url", server.baseUrl());
    }

    @After
    public void tearDown() {
        Titan.destroy();
        ServiceEnv.startupSwitch.putString("longlink_base_url", "");
        AppInfo.isSilent = false;
        server.stop();
    }

    @Test
    public void connectsAndHandsAPushedMessageToItsHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The start inits Titan 1 s in, on a pool thread, as the main process (no long link there).
        for (int i = 0; i < 100 && !Titan.hasInit(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the start never inited Titan", Titan.hasInit());
        // The long link's own process (":titan") runs the same init; the name read once is dropped.
        ShadowApplication.setProcessName(app.getPackageName() + ":titan");
        ReflectionHelpers.setStaticField(ProcessUtils.class, "processName", null);
        AppSession.getInstance().getUserInfo().updateAccount("token-u42", "u42");

        final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
        final BlockingQueue<TitanPushMessage> received = new LinkedBlockingQueue<>();
        Titan.registerTitanPushHandler(BIZ_TYPE, new ITitanPushHandler() {
            @Override
            public boolean handleMessage(TitanPushMessage msg) {
                received.add(msg);
                return true;
            }
        });

        new TitanInitTask().onAppCreate(app);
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
}
