package com.valdanor.station.pop_repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.pop_repo.dialog.PopDialogFragment;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.widgets.StationSelectView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The home menu's 出库 entry (pop_repo_page in mode 2, as HomeAdapter opens it): a parcel scanned
 * in is found by its waybill, a reason and a state are picked, and on confirm it leaves the
 * station.
 */
@RunWith(RobolectricTestRunner.class)
public class PopRepoHomeOutJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
        StationHome.scanIn("YT8100001", "13800005678", "B2", "3001");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    /** Opens the pop page's option sheet of the row and picks the option at index. */
    public static void pick(PopRepoActivity page, int row, int index) throws InterruptedException {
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
        for (int i = 0; i < 100 && sheet[0].isAdded(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void scannedParcelLeavesTheStation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopRepoActivity.class);
        intent.putExtra("pop_type", 2);
        intent.putExtra("page_from", 2);
        PopRepoActivity page = Robolectric.buildActivity(PopRepoActivity.class, intent).setup().get();

        ((EditTextWithDelete) page.findViewById(R.id.scan_result)).setText("YT8100001");
        ApiBackend.await(() -> page.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_result).getVisibility());
        assertEquals("退回原因", ((StationSelectView) page.findViewById(R.id.reason_select)).getText());
        assertEquals("退回状态", ((StationSelectView) page.findViewById(R.id.status_select)).getText());

        pick(page, R.id.reason_select, 1);
        pick(page, R.id.status_select, 0);
        Thread.sleep(600); // the confirm button ignores a second tap within 500 ms
        page.findViewById(R.id.tv_back).performClick();

        JsonObject parcel = server.table("packages").values().iterator().next();
        ApiBackend.await(() -> "returned".equals(parcel.get("status").getAsString()) && parcel.has("returned_reason_desc"), 10000);
        assertEquals("returned", parcel.get("status").getAsString());
        assertEquals("拒收", parcel.get("returned_reason_desc").getAsString());
    }
}
