package com.valdanor.pinduoduo.volantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.app_upgrade.AppUpgradeServiceImpl;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.station.R;
import com.valdanor.station.appinit.inittask.FoundationInitTask;
import com.valdanor.station.appinit.inittask.SoLoaderInitTask;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app upgrade check as the home popup starts it: VolantisManager asks the upgrade service
 * (the stand-in), and when it offers a newer build the upgrade dialog shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeCheckTest {

    private StationServer server;
    private final List<Integer> events = new ArrayList<>();
    private final List<AppUpgradeInfo> offered = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // the key-value store and the foundation, as the start's init tasks set them up
        new SoLoaderInitTask().onAppCreate(app);
        new FoundationInitTask().onAppCreate(app);
        // the agreement accepted on an earlier start (until then the app makes no guarded calls)
        StartupUtils.markNotFirstLaunch(app);
        server = StationServer.start();
        AppInfo.isSilent = true;
        ServiceEnv.startupSwitch.putString("upgrade_base_url", server.baseUrl());
        // as the upgrade init task sets it up (the first init of the process counts)
        VolantisManager.getInstance(app).init(new VolantisBuilder().setUpgradeCallbacks(
                AppUpgradeServiceImpl.getInstance(app), null, null, null));
        AppUpgradeServiceImpl.getInstance(app).setUpgradeListener((event, info, extras) -> {
            events.add(event);
            offered.add(info);
            return false;
        });
    }

    @After
    public void tearDown() {
        ServiceEnv.startupSwitch.putString("upgrade_base_url", "");
        server.stop();
    }

    private void publish(int buildNo, String version) {
        JsonObject r = new JsonObject();
        r.addProperty("build_no", buildNo);
        r.addProperty("version", version);
        r.addProperty("version_name", version);
        r.addProperty("title", "New version " + version);
        r.addProperty("content", "Faster parcel scanning");
        r.addProperty("upgrade_type", "Normal");
        r.addProperty("silence", "Never");
        r.addProperty("url", server.baseUrl() + "/cdn/station-" + version + ".apk");
        r.addProperty("md5", "0123456789abcdef0123456789abcdef");
        server.table("app_releases").put(String.valueOf(buildNo), r);
    }

    private void awaitEvent() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("no answer within 10 s", !events.isEmpty());
    }

    @Test
    public void newerBuildOfferedShowsTheUpgradeDialog() throws Exception {
        publish(200, "2.0.0");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        VolantisManager.getInstance(activity).showUpgradeWithParams(activity, null);
        awaitEvent();

        assertEquals("answer to " + server.requests(), Integer.valueOf(1), events.get(0));
        assertEquals(200, offered.get(0).buildNo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the upgrade dialog is shown", dialog);
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.tv_title);
        assertEquals("New version 2.0.0", title.getText().toString());
        assertTrue(server.requests().contains("POST /api/app/v2/upgrade"));
    }

    @Test
    public void noNewerBuildShowsNoDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        VolantisManager.getInstance(activity).showUpgradeWithParams(activity, null);
        awaitEvent();

        assertEquals("answer to " + server.requests(), Integer.valueOf(1), events.get(0));
        assertNull("nothing offered", offered.get(0));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
