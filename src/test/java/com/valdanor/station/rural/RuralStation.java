package com.valdanor.station.rural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.StartActivity;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** For the rural screens' tests: a rural station signed in, its orders, and the screens its routes open. */
public final class RuralStation {

    private RuralStation() {
    }

    /** A rural station (business type 2) signs in on the sign-in screen. */
    public static void signIn(StationServer server) throws InterruptedException {
        JsonObject account = ApiBackend.stationAccount(server, "7301", "13800000301", "s3cret", "Village Station", "RS301");
        account.addProperty("business_type", 2);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000301");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        assertTrue(LogoutHelper.isLoggedIn());
    }

    /** The launcher, once signed in: the main screen it goes on to (the rural home). */
    public static MainActivity openHome() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        return next(start, MainActivity.class);
    }

    /** The screen that the given one started last (by its route), built and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen is started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Runs the main looper with its clock moved on 100 ms a step until done holds or 60 s have
     * passed: answers from the stand-in, dialogs and the scan pages' guards come as time moves on.
     */
    public static void advanceUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Taps a view as a user does: past the app's 500 ms double-tap guard (ClickThrottle) since the last tap. */
    public static void tap(View view) throws InterruptedException {
        ApiBackend.await(() -> false, 600);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** An order of the station in the stand-in's rural_orders table. */
    public static JsonObject order(StationServer server, String siteOrderSn, String column, String trackingNumber) {
        JsonObject o = new JsonObject();
        o.addProperty("site_order_sn", siteOrderSn);
        o.addProperty("tracking_number", trackingNumber);
        o.addProperty("column_name", column);
        o.addProperty("shipping_code", "YTO");
        o.addProperty("shipping_name", "YT Express");
        o.addProperty("action_time", System.currentTimeMillis());
        server.table("rural_orders").put(siteOrderSn, o);
        return o;
    }

    /** An entry among the rural home's operate entries (the stand-in's rural_home_modules, row "1"): its text, the route it opens and its icon. */
    public static void homeOperateEntry(StationServer server, String desc, String linkUrl, String iconFile) {
        homeOperateEntry(server, "1", desc, linkUrl, iconFile);
    }

    /** An operate entry in the given row of rural_home_modules (the home lists them in key order). */
    public static void homeOperateEntry(StationServer server, String key, String desc, String linkUrl, String iconFile) {
        JsonObject entry = new JsonObject();
        entry.addProperty("module", "operate");
        entry.addProperty("desc", desc);
        entry.addProperty("link_url", linkUrl);
        entry.addProperty("icon", server.baseUrl() + "/icons/" + iconFile);
        server.table("rural_home_modules").put(key, entry);
    }

    /** What OcrEngine.recognizeBarcode hands a scan page's preview listener for a code it read. */
    public static ScanResult2 read(String waybill) {
        ScanResult2 result = new ScanResult2();
        result.ocrResult = new OcrResult();
        result.ocrResult.waybillCode = waybill;
        return result;
    }
}
