package com.valdanor.station.station_package_common.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.pop_repo.OutReturnActivity;
import com.valdanor.station.pop_repo.PopRepoActivity;
import com.valdanor.station.pop_repo.dialog.PopDialogFragment;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The parcel detail screen (PacketDetailActivity, opened with a "package_id"): a parcel scanned in
 * is shown with its waybill and pickup code and, while it is in the station, its edit, hand-out and
 * return buttons: edit opens the edit page, return the return page and hand-out the hand-out page,
 * which takes the parcel; a parcel handed out with its photo opens the image review with it.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketDetailJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The titles of the buttons the detail shows, in order. */
    private static List<String> titles(ViewGroup buttons) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            titles.add(((TextView) buttons.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps the detail's button with the title, past the app's 500 ms double-tap guard, and returns the screen it opens. */
    private static Intent tap(PacketDetailActivity detail, ViewGroup buttons, String title) throws InterruptedException {
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        buttons.getChildAt(titles(buttons).indexOf(title)).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(detail).getNextStartedActivity()) != null);
        assertTrue("nothing opened for " + title, next[0] != null);
        return next[0];
    }

    /** Picks the option at the index from the hand-out page's option sheet that the row opens. */
    private static void pick(PopRepoActivity page, int row, int index) throws InterruptedException {
        page.findViewById(row).performClick();
        PopDialogFragment[] sheet = new PopDialogFragment[1];
        waitFor(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof PopDialogFragment && ((PopDialogFragment) f).getDialog() != null) {
                    sheet[0] = (PopDialogFragment) f;
                }
            }
            return sheet[0] != null;
        });
        RecyclerView list = sheet[0].getDialog().findViewById(R.id.rv_pop_dialog);
        waitFor(() -> list.getChildCount() > index);
        list.getChildAt(index).performClick();
        for (int i = 0; i < 100 && sheet[0].isAdded(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void showsTheScannedParcel() throws Exception {
        Map<String, String> scanned = new HashMap<>();
        scanned.put("waybill_code", "YT3000001");
        scanned.put("mobile", "13800004321");
        scanned.put("customer_name", "Han Mei");
        scanned.put("shelf_number", "B2");
        scanned.put("pickup_code", "0031");
        scanned.put("type", "1");
        Object[] in = new Object[1];
        PushRequestService.createCabinetInNew(scanned, new JsonCallback<ScanInResultResponse>() {
            @Override
            public void onSuccess(int code, ScanInResultResponse data) {
                in[0] = data;
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                in[0] = errorMsg;
            }
        });
        waitFor(() -> in[0] != null);
        assertTrue(String.valueOf(in[0]), in[0] instanceof ScanInResultResponse);
        String packageId = server.table("packages").keySet().iterator().next();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PacketDetailActivity.class);
        intent.putExtra("package_id", packageId);
        PacketDetailActivity activity = Robolectric.buildActivity(PacketDetailActivity.class, intent).setup().get();
        TextView waybill = activity.findViewById(R.id.tv_waybill_code);
        TextView pickupCode = activity.findViewById(R.id.tv_pickup_code);
        waitFor(() -> "YT3000001".contentEquals(waybill.getText()));

        assertEquals("YT3000001", waybill.getText().toString());
        assertTrue(pickupCode.getText().toString().contains("0031"));

        // in the station: edit, hand out and return
        ViewGroup buttons = activity.findViewById(R.id.label_layout);
        waitFor(() -> buttons.getChildCount() == 3);
        assertEquals(Arrays.asList("修改", "出库", "退回"), titles(buttons));
        Intent edit = tap(activity, buttons, "修改");
        assertEquals(PacketEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(packageId, edit.getStringExtra("package_id"));
        assertEquals("YT3000001", edit.getStringExtra("wall_code"));
        Intent toReturn = tap(activity, buttons, "退回");
        assertEquals(OutReturnActivity.class.getName(), toReturn.getComponent().getClassName());
        assertEquals(packageId, toReturn.getStringExtra("id"));
        assertTrue(toReturn.getBooleanExtra("can_return", false));
        Intent handOut = tap(activity, buttons, "出库");
        assertEquals(PopRepoActivity.class.getName(), handOut.getComponent().getClassName());
        assertEquals(packageId, handOut.getStringExtra("id"));
        PopRepoActivity page = Robolectric.buildActivity(PopRepoActivity.class, handOut).setup().get();
        pick(page, R.id.reason_select, 1);
        pick(page, R.id.status_select, 0);
        Thread.sleep(600); // the confirm button ignores a second tap within 500 ms
        page.findViewById(R.id.tv_back).performClick();
        JsonObject parcel = server.table("packages").get(packageId);
        waitFor(() -> "returned".equals(parcel.get("status").getAsString()));
        assertEquals("returned", parcel.get("status").getAsString());

        // handed out with its photo (kept on the parcel as the hand-out's photo save keeps it): no
        // buttons, and its photo opens the image review
        JsonObject out = new JsonObject();
        out.addProperty("package_id", "YT3000002-id");
        out.addProperty("waybill_code", "YT3000002");
        out.addProperty("mobile", "13800004321");
        out.addProperty("status", "out");
        out.addProperty("image_name", "pop_YT3000002-id");
        out.addProperty("image_url", "https://files.example/pop_YT3000002.jpg");
        long outTime = new java.util.GregorianCalendar(2026, java.util.Calendar.MARCH, 4, 15, 20, 30).getTimeInMillis();
        out.addProperty("out_time", outTime);
        server.table("packages").put("YT3000002-id", out);
        PacketDetailActivity outDetail = Robolectric.buildActivity(PacketDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PacketDetailActivity.class).putExtra("package_id", "YT3000002-id")).setup().get();
        TextView photos = outDetail.findViewById(R.id.tv_opera_image_count);
        waitFor(() -> "照片1".contentEquals(photos.getText()));
        assertEquals("照片1", photos.getText().toString());
        ViewGroup outButtons = outDetail.findViewById(R.id.label_layout);
        waitFor(() -> outButtons.getChildCount() == 1);
        assertEquals(Arrays.asList("重新入库"), titles(outButtons));
        Thread.sleep(600);
        photos.performClick();
        Intent[] review = new Intent[1];
        waitFor(() -> (review[0] = Shadows.shadowOf(outDetail).getNextStartedActivity()) != null);
        assertEquals(ImageReviewActivity.class.getName(), review[0].getComponent().getClassName());
        List<RecordListResponse.SignRecord> shown = ((RecordListResponse) review[0].getSerializableExtra("pic_response")).getResultList();
        assertEquals(1, shown.size());
        assertEquals("https://files.example/pop_YT3000002.jpg", shown.get(0).getImageUrl());
        assertEquals("YT3000002", shown.get(0).getWaybillCode());
        // the review shows when the photo was taken: the hand-out's time
        ImageReviewActivity reviewPage = Robolectric.buildActivity(ImageReviewActivity.class, review[0]).setup().get();
        assertEquals("2026-03-04 15:20:30", ((TextView) reviewPage.findViewById(R.id.tv_date)).getText().toString());

        // the trace tab: its scan-in and hand-out
        out.addProperty("in_time", outTime - 3600000L);
        out.addProperty("shelf_number", "B2");
        outDetail.findViewById(R.id.packet_detail_tab_second).performClick();
        RecyclerView trace = outDetail.findViewById(R.id.rv_express_list);
        waitFor(() -> trace.getAdapter() != null && trace.getAdapter().getItemCount() == 2);
        assertEquals(2, trace.getAdapter().getItemCount());

        // putting it back in, confirmed: the parcel is in the station again
        Thread.sleep(600);
        outButtons.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment confirm = (android.support.v4.app.DialogFragment)
                outDetail.getSupportFragmentManager().findFragmentByTag("CheckPushDialog");
        Thread.sleep(600); // the dialog's confirm ignores a tap within 500 ms of the last
        confirm.getDialog().findViewById(R.id.tv_normal_confirm).performClick();
        waitFor(() -> "in".equals(out.get("status").getAsString()));
        assertEquals("in", out.get("status").getAsString());
    }
}
