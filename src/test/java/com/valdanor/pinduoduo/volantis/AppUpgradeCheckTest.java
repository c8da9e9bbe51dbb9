package com.valdanor.pinduoduo.volantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * The app upgrade check as the home popup starts it (HomeDialogUnion: upgrades off, then
 * showUpgradeWithParams), on the upgrade manager the start's UpgradeInitTask sets up: it asks the
 * upgrade service (the stand-in) and shows the upgrade dialog for a newer build; for the build it
 * runs it shows none and says it is up to date. Taken, the upgrade is downloaded whole, checked
 * and handed to the system installer by the app's file URI.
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

    private void publish(int buildNo, String version) throws Exception {
        JsonObject r = new JsonObject();
        r.addProperty("build_no", buildNo);
        r.addProperty("version", version);
        r.addProperty("version_name", version);
        r.addProperty("title", "New version " + version);
        r.addProperty("content", "Faster parcel scanning");
        r.addProperty("upgrade_type", "Normal");
        r.addProperty("silence", "Never");
        r.addProperty("url", server.baseUrl() + "/cdn/station-" + version + ".apk");
        r.addProperty("md5", md5(server.files().get("station-" + version + ".apk")));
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

    /**
     * The release's package on the CDN: the build's own package (its manifest and resources, as
     * Robolectric is given them), which the package manager reads as this app at its version.
     */
    private void release(String version) throws Exception {
        Properties config = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        server.files().put("station-" + version + ".apk", Files.readAllBytes(Paths.get(config.getProperty("android_resource_apk"))));
    }

    private static String md5(byte[] data) throws Exception {
        return data == null ? "0123456789abcdef0123456789abcdef"
                : String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void newerBuildOfferedShowsTheUpgradeDialog() throws Exception {
        release("2.0.0");
        publish(runningBuild() + 1, "2.0.0");

        checkAsTheHomePopupDoes();
        ApiBackend.await(() -> ShadowDialog.getLatestDialog() != null, 20_000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no upgrade dialog after " + server.requests(), dialog != null && dialog.isShowing());
        TextView title = dialog.findViewById(R.id.tv_title);
        assertEquals("New version 2.0.0", title.getText().toString());
        assertTrue(server.requests().contains("POST /api/app/v2/upgrade"));

        // taken (room on the disk, on wifi): downloaded, checked, and handed to the installer by the
        // app's file URI
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        dialog.findViewById(R.id.btn_install).performClick();
        ApiBackend.await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null, 60_000);
        Intent install = Shadows.shadowOf(app).getNextStartedActivity();
        assertTrue("nothing installed after " + server.requests(), install != null);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(activity.getPackageName() + ".pdd_station.fileProvider", install.getData().getAuthority());
        assertTrue(server.requests().contains("GET /cdn/station-2.0.0.apk"));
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
