package com.valdanor.station.pop_repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.pop_repo.dialog.PopDialogFragment;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Returning a parcel to the courier (route out_return_page as the home menu's return entry opens
 * it): a parcel scanned in is found by its waybill, a reason and its state are picked from the
 * sheets, and on submit the parcel leaves the station as returned with that reason.
 */
@RunWith(RobolectricTestRunner.class)
public class OutReturnJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
        Map<String, String> params = new HashMap<>();
        params.put("waybill_code", "YT8000001");
        params.put("mobile", "13800005678");
        params.put("shelf_number", "B2");
        params.put("pickup_code", "2001");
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

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    /** Opens an option row's sheet and taps the option at the given row. */
    private void pick(OutReturnActivity page, int row, int index) throws InterruptedException {
        page.findViewById(row).performClick();
        PopDialogFragment[] sheet = new PopDialogFragment[1];
        ApiBackend.await(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof PopDialogFragment && ((PopDialogFragment) f).getDialog() != null) {
                    sheet[0] = (PopDialogFragment) f;
                }
            }
            return sheet[0] != null;
        }, 10000);
        assertNotNull("no option sheet", sheet[0]);
        RecyclerView list = sheet[0].getDialog().findViewById(R.id.rv_pop_dialog);
        ApiBackend.await(() -> list.getChildCount() > index, 10000);
        list.getChildAt(index).performClick();
        // the sheet closes 100 ms after the tap, then slides away for 250 ms
        for (int i = 0; i < 100 && sheet[0].isAdded(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("option sheet still open", !sheet[0].isAdded());
    }

    @Test
    public void parcelIsReturnedWithItsReason() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutReturnActivity.class);
        intent.putExtra("pop_type", 2);
        intent.putExtra("page_from", 2);
        OutReturnActivity page = Robolectric.buildActivity(OutReturnActivity.class, intent).setup().get();

        ((EditTextWithDelete) page.findViewById(R.id.et_input_edit)).setText("YT8000001");
        ApiBackend.await(() -> page.findViewById(R.id.pb_loading).getVisibility() == View.VISIBLE, 10000);
        assertEquals("退回快递公司", ((android.widget.TextView) page.findViewById(R.id.tv_problem_title)).getText().toString());

        pick(page, R.id.group_reason, 1);
        pick(page, R.id.wrong_return, 0);
        View submit = page.findViewById(R.id.btn_submit);
        assertTrue(submit.isEnabled());
        submit.performClick();

        JsonObject parcel = server.table("packages").values().iterator().next();
        ApiBackend.await(() -> "returned".equals(parcel.get("status").getAsString()), 10000);
        assertEquals("returned", parcel.get("status").getAsString());
        assertEquals("拒收", parcel.get("returned_reason_desc").getAsString());
        assertEquals("300", parcel.get("returned_status").getAsString());
    }
}
