package com.valdanor.station.rural_scan_component.rejection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.utils.SerializableMap;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The returned parcel's waybill typed by hand (route rural_edit_pop, as the returns scan opens
 * it): a waybill already in the list is refused once with a toast; a new one is looked up for the
 * return and handed back to the returns scan.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralPopEditJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        RuralStation.order(server, "SO1", "IN_CABINET", "YT8000001");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void typedWaybillIsLookedUpAndAListedOneRefused() throws Exception {
        HashMap<String, Object> request = new HashMap<>();
        request.put("action", "return");
        SerializableMap requestInfo = new SerializableMap();
        requestInfo.setMap(request);
        Bundle bundle = new Bundle();
        bundle.putSerializable("requestInfo", requestInfo);
        bundle.putSerializable("waybillList", new ArrayList<>(Arrays.asList("YT8000009")));
        MainActivity home = RuralStation.openHome();
        Router.build("rural_edit_pop").with(bundle).requestCode(5000).go(home);
        RuralPopEditActivity page = RuralStation.next(home, RuralPopEditActivity.class);
        EditTextWithDelete waybill = page.findViewById(R.id.et_waybill_number);

        waybill.getEditText().setText("YT8000009");
        RuralStation.tap(page.findViewById(R.id.btn_confirm));
        TextView toast = page.getWindow().getDecorView().findViewById(R.id.tv_toast_content);
        assertEquals("已扫描，请勿重复操作", toast.getText().toString());
        assertFalse(page.isFinishing());

        waybill.getEditText().setText("YT8000001");
        RuralStation.tap(page.findViewById(R.id.btn_confirm));
        ApiBackend.await(page::isFinishing, 10000);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        ScanResultItemEntity found = (ScanResultItemEntity) shadowOf(page).getResultIntent().getSerializableExtra("manualSaveResult");
        assertEquals("SO1", found.siteOrderSn);
    }
}
