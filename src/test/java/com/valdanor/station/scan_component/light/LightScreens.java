package com.valdanor.station.scan_component.light;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.push_repo.StationHome;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * For the light strip screens' tests: the screen opened by its route from the signed-in home, the
 * strips the stand-in knows, and what the camera hands a screen for a code or a waybill it read.
 */
final class LightScreens {

    private LightScreens() {
    }

    static <T extends Activity> T open(StationHome station, String route, Bundle params, Class<T> type) throws InterruptedException {
        MainActivity main = station.home();
        RouteNavigator.getInstance().navigateByPath(main, route, params);
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(type, open).setup().get();
    }

    /** A strip of a box (table "light_devices"), bound to the station or not. */
    static JsonObject strip(StationHome station, String sn, String box, boolean bound) {
        JsonObject d = new JsonObject();
        d.addProperty("device_sn", sn);
        d.addProperty("group_no", box);
        d.addProperty("bound", bound);
        station.server.table("light_devices").put(sn, d);
        return d;
    }

    /** A code the camera read (a strip's or a box's). */
    static ScanResult2 code(String code) {
        ScanResult2 scan = new ScanResult2();
        scan.codeString = code;
        scan.ocrResult = new OcrResult();
        scan.ocrResult.codeString = code;
        return scan;
    }

    /** A waybill the camera read. */
    static ScanResult2 waybill(String waybill) {
        ScanResult2 scan = new ScanResult2();
        scan.ocrResult = new OcrResult();
        scan.ocrResult.waybillCode = waybill;
        return scan;
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps a view as a user does: past the app's 500 ms double-tap guard (ClickThrottle, on the wall clock). */
    static void tap(View view) throws InterruptedException {
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        view.performClick();
    }
}
