package com.valdanor.station.rural_scan_component;

import static com.valdanor.station.rural.RuralStation.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural.home.search.RuralSearchActivity;
import com.valdanor.station.rural_scan_component.activity.RuralScanActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rural scan page (route rural_scan_page), opened from the search page's scan icon: a read
 * with no code leaves it scanning, and the next decoded waybill opens the search for it; the page
 * then closes.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralScanJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void blankReadThenWaybillOpensItsSearch() throws Exception {
        MainActivity home = RuralStation.openHome();
        RuralStation.tap(home.findViewById(R.id.entry_search));
        RuralSearchActivity search = RuralStation.next(home, RuralSearchActivity.class);
        RuralStation.tap(search.findViewById(R.id.iv_scan));
        RuralScanActivity scan = RuralStation.next(search, RuralScanActivity.class);

        scan.getResult(read(""));
        assertFalse(scan.isFinishing());

        scan.getResult(read("YT1234567890"));
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(RuralSearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("YT1234567890", next.getStringExtra("search_key"));
        assertTrue(scan.isFinishing());
    }
}
