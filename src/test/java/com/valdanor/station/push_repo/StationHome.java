package com.valdanor.station.push_repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.StartActivity;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.station_packet.PacketListFragment;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.drakeet.multitype.MultiTypeAdapter;

/**
 * For the inbound jobs' tests: the app opened from its launcher by a town station that signs in
 * and lands on the home screen, against a fresh backend stand-in. The home screen's animations
 * never end, so the main looper's clock is moved on step by step, never idled to the end.
 */
public final class StationHome {

    public static final String MOBILE = "13800000201";

    public final StationServer server;

    private StationHome(StationServer server) {
        this.server = server;
    }

    /** The stand-in with the station's account; the device has the ANDROID_ID that scan-in sends. */
    public static StationHome start() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        StationServer server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7201", MOBILE, "s3cret", "Town Station", "ST201");
        return new StationHome(server);
    }

    /**
     * As start, on a stand-in already running (one that other host settings named before the app
     * started): the API host setting points at it too, past the first start's agreement.
     */
    public static StationHome on(StationServer server) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        AppInfo.isSilent = true;
        ServiceEnv.startupSwitch.putString("api_base_url", server.baseUrl());
        ApiBackend.stationAccount(server, "7201", MOBILE, "s3cret", "Town Station", "ST201");
        return new StationHome(server);
    }

    public void stop() {
        ApiBackend.stop(server);
    }

    /**
     * Opens the app (its launcher) and signs in; sign-in goes on to the home screen, which loads the
     * station's settings.
     */
    public MainActivity home() throws InterruptedException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent toLogin = Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        advanceUntil(() -> BasicSettingManager.getPreCheckResult() != null);
        // a tap comes more than the app's double-tap guard (500 ms, on the wall clock) after the sign-in's
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(600);
        return main;
    }

    /** The screen that a tap on the view of the activity opens, built and set up. */
    public static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(type.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(type, open).setup().get();
    }

    /** Runs the main looper with its clock moved on 100 ms a step until done holds or 60 s have passed. */
    public static void advanceUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** A finger's tap on the middle of the view where the laid-out window shows it: the view on top there takes it. */
    public static void fingerTap(View window, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** How many requests for the path the stand-in has served. */
    public long calls(String path) {
        return server.requests().stream().filter(r -> r.endsWith(path)).count();
    }

    /** Scans a parcel in as the scan-in page sends it (createCabinetInNew), once the stand-in has taken it. */
    public static void scanIn(String waybill, String mobile, String shelf, String pickupCode) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("waybill_code", waybill);
        params.put("mobile", mobile);
        params.put("shelf_number", shelf);
        params.put("pickup_code", pickupCode);
        final boolean[] done = new boolean[1];
        PushRequestService.createCabinetInNew(params, new JsonCallback<ScanInResultResponse>() {
            @Override
            public void onSuccess(int code, ScanInResultResponse data) {
                done[0] = data != null && data.success;
            }
        });
        ApiBackend.await(() -> done[0], 10000);
        assertTrue("not scanned in", done[0]);
    }

    /** A parcel in the station on shelf A1 (table packages, keyed by its waybill and "-id"), as scan-in stores it. */
    public JsonObject parcelIn(String waybill, String mobile, String pickupCode) {
        JsonObject p = new JsonObject();
        p.addProperty("package_id", waybill + "-id");
        p.addProperty("waybill_code", waybill);
        p.addProperty("mobile", mobile);
        p.addProperty("pickup_code", pickupCode);
        p.addProperty("shelf_number", "A1");
        p.addProperty("status", "in");
        server.table("packages").put(waybill + "-id", p);
        return p;
    }

    /** The parcel with the waybill that the stand-in holds (table packages), or null. */
    public JsonObject parcel(String waybill) {
        for (JsonObject p : server.table("packages").values()) {
            if (waybill.equals(p.get("waybill_code").getAsString())) {
                return p;
            }
        }
        return null;
    }

    /** A tile among the home screen's menu tiles (table home_menus, row "01"): its name, its type and the route it opens. */
    public void addHomeMenuTile(String name, int type, String linkUrl) {
        JsonObject tile = new JsonObject();
        tile.addProperty("name", name);
        tile.addProperty("icon", "");
        tile.addProperty("type", type);
        tile.addProperty("link_url", linkUrl);
        server.table("home_menus").put("01", tile);
    }

    /** The home screen's menu tile with the name, once the home screen has shown it. */
    public static View homeMenuTile(MainActivity main, String name) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        advanceUntil(() -> {
            found.clear();
            main.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        assertFalse("no " + name + " tile on the home screen", found.isEmpty());
        View tile = found.get(0);
        while (!tile.hasOnClickListeners()) {
            tile = (View) tile.getParent();
        }
        return tile;
    }

    /** What the camera preview hands its listener for a decoded frame. */
    public static ScanResult2 read(String waybill) {
        ScanResult2 result = new ScanResult2();
        result.ocrResult = new OcrResult();
        result.ocrResult.waybillCode = waybill;
        return result;
    }

    /** The home screen's parcels tab (包裹), opened, once its list shows the given number of parcels. */
    public static PacketListFragment openParcelsTab(MainActivity main, int parcelsShown) throws InterruptedException {
        main.findViewById(R.id.layout_package_tab).performClick();
        PacketListFragment[] tab = new PacketListFragment[1];
        advanceUntil(() -> (tab[0] = (PacketListFragment) main.getSupportFragmentManager().findFragmentByTag("PacketListFragment")) != null
                && tab[0].getView() != null && listedParcels(tab[0]).size() == parcelsShown);
        assertEquals(parcelsShown, listedParcels(tab[0]).size());
        return tab[0];
    }

    /** The parcel rows the parcels tab's list shows. */
    public static List<SearchItemEntity> listedParcels(PacketListFragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.station_packet_recycler_view);
        List<SearchItemEntity> rows = new ArrayList<>();
        for (Object row : ((MultiTypeAdapter) list.getAdapter()).getItems()) {
            if (row instanceof SearchItemEntity) {
                rows.add((SearchItemEntity) row);
            }
        }
        return rows;
    }
}
