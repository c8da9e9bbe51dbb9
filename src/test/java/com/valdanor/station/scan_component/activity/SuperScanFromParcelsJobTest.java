package com.valdanor.station.scan_component.activity;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.entity.SearchItemEntity;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.drakeet.multitype.MultiTypeAdapter;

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
        JsonObject p = new JsonObject();
        p.addProperty("package_id", "YT9100001-id");
        p.addProperty("waybill_code", "YT9100001");
        p.addProperty("mobile", "13900001234");
        p.addProperty("pickup_code", "A1-0001");
        p.addProperty("shelf_number", "A1");
        p.addProperty("status", "in");
        station.server.table("packages").put("YT9100001-id", p);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private static ScanResult2 read(String waybill) {
        // what the camera preview hands its listener for a decoded frame
        ScanResult2 result = new ScanResult2();
        result.ocrResult = new OcrResult();
        result.ocrResult.waybillCode = waybill;
        return result;
    }

    /** The parcel rows the parcels tab lists. */
    private static List<SearchItemEntity> listed(PacketListFragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.station_packet_recycler_view);
        List<SearchItemEntity> rows = new ArrayList<>();
        for (Object row : ((MultiTypeAdapter) list.getAdapter()).getItems()) {
            if (row instanceof SearchItemEntity) {
                rows.add((SearchItemEntity) row);
            }
        }
        return rows;
    }

    @Test
    public void parcelsTabSearchesTheScannedWaybill() throws Exception {
        JsonObject other = station.server.table("packages").get("YT9100001-id").deepCopy();
        other.addProperty("package_id", "YT9100003-id");
        other.addProperty("waybill_code", "YT9100003");
        other.addProperty("mobile", "13700005678");
        station.server.table("packages").put("YT9100003-id", other);
        MainActivity main = station.home();
        main.findViewById(R.id.layout_package_tab).performClick();
        PacketListFragment[] tab = new PacketListFragment[1];
        advanceUntil(() -> (tab[0] = (PacketListFragment) main.getSupportFragmentManager().findFragmentByTag("PacketListFragment")) != null
                && tab[0].getView() != null && listed(tab[0]).size() == 2);
        assertEquals(2, listed(tab[0]).size());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(600); // taps within 500 ms of the last are ignored
        tab[0].getView().findViewById(R.id.iv_scan_btn).performClick();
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
        advanceUntil(() -> listed(tab[0]).size() == 1);
        assertEquals(1, listed(tab[0]).size());
        assertEquals("YT9100003", listed(tab[0]).get(0).getWaybillCode());
    }
}
