package com.valdanor.pinduoduo.volantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.ApiBackend;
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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * The app upgrade check as the home popup starts it (HomeDialogUnion: upgrades off, then
 * showUpgradeWithParams), on the upgrade manager the start's UpgradeInitTask sets up: it asks the
 * upgrade service (the stand-in) and shows the upgrade dialog for a newer build; for the build it
 * runs it shows none and says it is up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeCheckTest {

    private StationServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the agreement accepted on an earlier start (until then the app makes no guarded calls)
        StartupUtils.markNotFirstLaunch(app);
        server = StationServer.start();
        AppInfo.isSilent = true;
        ServiceEnv.startupSwitch.putString("upgrade_base_url", server.baseUrl());
        // the start sets the upgrade manager up on a pool thread, then begins its patch check
        assertTrue("the start never set up the upgrade manager", ApiBackend.awaitLog("[startCheckPatch]", 60_000));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ServiceEnv.startupSwitch.putString("upgrade_base_url", "");
        AppInfo.isSilent = false;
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

    /** As HomeDialogUnion shows the upgrade popup. */
    private void checkAsTheHomePopupDoes() {
        VolantisManager.getInstance(activity).disableUpgrade();
        VolantisManager.getInstance(activity).showUpgradeWithParams(activity, null);
    }

    private static int runningBuild() {
        return Foundation.getInstance().getAppTools().getVersionCode();
    }

    @Test
    public void newerBuildOfferedShowsTheUpgradeDialog() throws Exception {
        publish(runningBuild() + 1, "2.0.0");

        checkAsTheHomePopupDoes();
        ApiBackend.await(() -> ShadowDialog.getLatestDialog() != null, 20_000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no upgrade dialog after " + server.requests(), dialog != null && dialog.isShowing());
        TextView title = dialog.findViewById(R.id.tv_title);
        assertEquals("New version 2.0.0", title.getText().toString());
        assertTrue(server.requests().contains("POST /api/app/v2/upgrade"));
    }

    @Test
    public void theRunningBuildShowsNoDialog() throws Exception {
        publish(runningBuild(), "1.0.0");
        String upToDate = activity.getString(R.string.strToastYourAreTheLatestVersion);

        checkAsTheHomePopupDoes();
        ApiBackend.await(() -> upToDate.equals(ShadowToast.getTextOfLatestToast()), 20_000);

        assertEquals("answer to " + server.requests(), upToDate, ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().contains("POST /api/app/v2/upgrade"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
