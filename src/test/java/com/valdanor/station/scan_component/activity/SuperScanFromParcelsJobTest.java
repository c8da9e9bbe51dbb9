package com.valdanor.station.scan_component.activity;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static com.valdanor.station.push_repo.StationHome.listedParcels;
import static com.valdanor.station.push_repo.StationHome.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.station_packet.PacketListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The scan page (route super_scan_page) opened from the parcels tab's search box: it hands the
 * scanned waybill back, and the tab lists the parcel it names.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperScanFromParcelsJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
        station.parcelIn("YT9100001", "13900001234", "A1-0001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    public void parcelsTabSearchesTheScannedWaybill() throws Exception {
        JsonObject other = station.server.table("packages").get("YT9100001-id").deepCopy();
        other.addProperty("package_id", "YT9100003-id");
        other.addProperty("waybill_code", "YT9100003");
        other.addProperty("mobile", "13700005678");
        station.server.table("packages").put("YT9100003-id", other);
        MainActivity main = station.home();
        PacketListFragment tab = StationHome.openParcelsTab(main, 2);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(600); // taps within 500 ms of the last are ignored
        tab.getView().findViewById(R.id.iv_scan_btn).performClick();
        ShadowLooper.idleMainLooper();
        // the starts before it (the sign-in's) are passed over
        ShadowActivity.IntentForResult toScan;
        do {
            toScan = shadowOf(main).getNextStartedActivityForResult();
        } while (toScan != null && toScan.requestCode != 2000);
        assertNotNull(toScan);
        assertEquals(SuperScanActivity.class.getName(), toScan.intent.getComponent().getClassName());
        SuperScanActivity scan = Robolectric.buildActivity(SuperScanActivity.class, toScan.intent).setup().get();
        scan.getResult(read("YT9100003"));
        ShadowLooper.idleMainLooper();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        shadowOf(main).receiveResult(toScan.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        advanceUntil(() -> listedParcels(tab).size() == 1);
        assertEquals(1, listedParcels(tab).size());
        assertEquals("YT9100003", listedParcels(tab).get(0).getWaybillCode());
    }
}
