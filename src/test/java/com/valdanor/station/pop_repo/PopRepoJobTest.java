package com.valdanor.station.pop_repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.home.HomeFragment;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handing parcels out (route pop_repo_page as the home screen's hand-out card opens it): two
 * parcels of one addressee scanned in; the first goes out by its pickup code and the screen lists
 * the one still waiting, the second goes out by its waybill; a code that names nothing is told. A
 * camera read of a parcel already out is refused, and its frame is not the photo of the next parcel
 * handed out; the panel shows a read parcel's own pickup code. Coming back to the page asks again
 * for the addressee's waiting parcels; the pickup tasks the addressees asked for are listed (the
 * home screen's 出库 card opens them), one parcel of a task is handed out, and the rest removed.
 */
@RunWith(RobolectricTestRunner.class)
public class PopRepoJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
        scanIn("YT7000001", "1001");
        scanIn("YT7000002", "1002");
    }

    @After
    public void tearDown() {
        // the next test starts signed out (the pickup tasks' test signs in from the start)
        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "PopRepoJobTest", "test done");
        ApiBackend.stop(server);
    }

    /** Scans a parcel in through the scan-in service, as the scan-in screen sends it. */
    private void scanIn(String waybill, String tail) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("waybill_code", waybill);
        params.put("mobile", "13800001234");
        params.put("shelf_number", "A1");
        params.put("pickup_code", tail);
        params.put("customer_name", "Li Lei");
        params.put("wp_name", "Express");
        final boolean[] done = new boolean[1];
        PushRequestService.createCabinetInNew(params, new JsonCallback<ScanInResultResponse>() {
            @Override
            public void onSuccess(int code, ScanInResultResponse data) {
                done[0] = data != null && data.success;
            }
        });
        ApiBackend.await(() -> done[0], 10000);
        assertTrue("not scanned in: " + waybill, done[0]);
    }

    private JsonObject parcel(String waybill) {
        for (JsonObject p : server.table("packages").values()) {
            if (waybill.equals(p.get("waybill_code").getAsString())) {
                return p;
            }
        }
        return null;
    }

    /** The camera's read of a waybill with the frame it was read in (a saved frame, with its file). */
    private static ScanResult2 cameraRead(String waybill, String frameFile) {
        ScanResult2 read = new ScanResult2();
        read.ocrResult = new OcrResult();
        read.ocrResult.waybillCode = waybill;
        read.image = new ImageItem2();
        read.image.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        read.image.path = frameFile;
        return read;
    }

    private String status(String waybill) {
        for (JsonObject p : server.table("packages").values()) {
            if (waybill.equals(p.get("waybill_code").getAsString())) {
                return p.get("status").getAsString();
            }
        }
        return null;
    }

    private void handOut(PopRepoActivity page, String code) throws InterruptedException {
        Thread.sleep(600); // the confirm button ignores a second tap within 500 ms
        ((EditTextWithDelete) page.findViewById(R.id.scan_result)).setText(code);
        page.findViewById(R.id.tv_back).performClick();
    }

    @Test
    public void handsOutByPickupCodeAndByWaybill() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopRepoActivity.class);
        intent.putExtra("pop_type", 1);
        intent.putExtra("show_pickup_task", false);
        intent.putExtra("scan_auto_out", true);
        intent.putExtra("page_from", 2);
        intent.putExtra("setting", true);
        PopRepoActivity page = Robolectric.buildActivity(PopRepoActivity.class, intent).setup().get();
        // laid out in a phone's window, the camera box leaves 确认出库 on screen
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        View confirm = page.findViewById(R.id.tv_back);
        int[] at = new int[2];
        confirm.getLocationInWindow(at);
        assertTrue("确认出库 ends at " + (at[1] + confirm.getHeight()), confirm.getHeight() > 0 && at[1] + confirm.getHeight() <= 1920);

        handOut(page, "A1-1001");
        ApiBackend.await(() -> "out".equals(status("YT7000001")), 10000);
        assertEquals("out", status("YT7000001"));
        TextView waiting = page.findViewById(R.id.display_name);
        ApiBackend.await(() -> waiting.getText().length() > 0, 10000);
        assertEquals("该收件人还有1个包裹未取", waiting.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pickup_info_view).getVisibility());

        handOut(page, "YT7000002");
        ApiBackend.await(() -> "out".equals(status("YT7000002")), 10000);
        assertEquals("out", status("YT7000002"));

        handOut(page, "YT7000002");
        TextView tip = page.findViewById(R.id.tv_return_tip);
        ApiBackend.await(() -> tip.getVisibility() == View.VISIBLE, 10000);
        assertEquals("未找到可出库的包裹：YT7000002", tip.getText().toString());
    }

    @Test
    public void refusedReadsPhotoIsNotHandedOn() throws Exception {
        // a third parcel, of another addressee
        Map<String, String> params = new HashMap<>();
        params.put("waybill_code", "YT7000003");
        params.put("mobile", "13800005678");
        params.put("shelf_number", "A1");
        params.put("pickup_code", "A1-1003"); // as the scan-in screen sends it: the shelf's fixed part, then the tail
        final boolean[] done = new boolean[1];
        PushRequestService.createCabinetInNew(params, new JsonCallback<ScanInResultResponse>() {
            @Override
            public void onSuccess(int code, ScanInResultResponse data) {
                done[0] = data != null && data.success;
            }
        });
        ApiBackend.await(() -> done[0], 30000);
        // the hand-out card as a new station opens it (no auto hand-out on a read)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopRepoActivity.class);
        intent.putExtra("pop_type", 1);
        intent.putExtra("show_pickup_task", false);
        intent.putExtra("scan_auto_out", false);
        intent.putExtra("page_from", 2);
        intent.putExtra("setting", true);
        PopRepoActivity page = Robolectric.buildActivity(PopRepoActivity.class, intent).setup().get();
        handOut(page, "YT7000001");
        ApiBackend.await(() -> "out".equals(status("YT7000001")), 30000);

        // the camera reads the parcel already out: refused, and its frame is not kept
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.getResult(cameraRead("YT7000001", "refused-frame.jpg"));
        TextView tip = page.findViewById(R.id.tv_return_tip);
        ApiBackend.await(() -> tip.getVisibility() == View.VISIBLE && "包裹已出库".contentEquals(tip.getText()), 30000);
        assertEquals("包裹已出库", tip.getText().toString());

        // the next parcel, typed in, goes out without a photo
        handOut(page, "YT7000002");
        ApiBackend.await(() -> "out".equals(status("YT7000002")), 30000);
        assertEquals("out", status("YT7000002"));
        // the page has taken that answer (its photo step found none) before the next read, whose frame the step
        // would take if the answer came after it
        assertTrue("the answer was not taken", ApiBackend.awaitLog("imageName=" + parcel("YT7000002").get("image_name").getAsString(), 30000));

        // a read that goes out keeps its own frame as its photo
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.getResult(cameraRead("YT7000003", "third-frame.jpg"));
        TextView shown = page.findViewById(R.id.pickup_waybill_code);
        ApiBackend.await(() -> "YT7000003".contentEquals(shown.getText()), 30000);
        assertEquals("YT7000003", shown.getText().toString());
        assertEquals("A1-1003", ((TextView) page.findViewById(R.id.pickup_code)).getText().toString());
        Thread.sleep(600); // the confirm button ignores a second tap within 500 ms
        page.findViewById(R.id.tv_back).performClick();
        ApiBackend.await(() -> parcel("YT7000003").has("image_url"), 30000);
        assertEquals("third-frame.jpg", parcel("YT7000003").get("image_url").getAsString());
        assertFalse(parcel("YT7000002").toString(), parcel("YT7000002").has("image_url"));
    }

    private Intent handOutPage(boolean pickupTasks) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopRepoActivity.class);
        intent.putExtra("pop_type", 1);
        intent.putExtra("show_pickup_task", pickupTasks);
        intent.putExtra("scan_auto_out", true);
        intent.putExtra("page_from", 2);
        intent.putExtra("setting", true);
        return intent;
    }

    private long returnedLookups() {
        return server.requests().stream().filter("POST /api/orion/op/package/wb/returned"::equals).count();
    }

    @Test
    public void cameraReadsOnTheReturnPageLookTheParcelsUp() throws Exception {
        Intent intent = handOutPage(false);
        intent.putExtra("pop_type", 2);
        PopRepoActivity page = Robolectric.buildActivity(PopRepoActivity.class, intent).setup().get();
        EditTextWithDelete input = page.findViewById(R.id.scan_result);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.getResult(cameraRead("YT7000001", "return-frame.jpg"));
        com.valdanor.station.pop_repo.component.PopComponent flow = ReflectionHelpers.getField(page, "flowController");
        ApiBackend.await(() -> flow.getPackageId() > 0, 60000);
        assertTrue("no returned lookup: " + server.requests(), returnedLookups() > 0 && flow.getPackageId() > 0);
        assertFalse("handed out: " + server.requests(), server.requests().contains("POST /api/orion/op/cabinet/out/wb"));
        assertEquals("in", status("YT7000001"));
        // the next read is taken too
        page.getResult(cameraRead("YT7000002", "next-frame.jpg"));
        ApiBackend.await(() -> "YT7000002".equals(input.getCurrentText()), 60000);
        assertEquals("YT7000002", input.getCurrentText());
    }

    @Test
    public void waitingParcelsAreAskedAgainWhenThePageComesBack() throws Exception {
        ActivityController<PopRepoActivity> controller = Robolectric.buildActivity(PopRepoActivity.class, handOutPage(false)).setup();
        PopRepoActivity page = controller.get();
        handOut(page, "A1-1001");
        TextView waiting = page.findViewById(R.id.display_name);
        ApiBackend.await(() -> waiting.getText().length() > 0, 10000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pickup_info_view).getVisibility());

        // the addressee's other parcel is handed out at another counter meanwhile
        parcel("YT7000002").addProperty("status", "out");
        controller.pause().resume();
        ApiBackend.await(() -> page.findViewById(R.id.pickup_info_view).getVisibility() == View.GONE, 10000);
        assertEquals(View.GONE, page.findViewById(R.id.pickup_info_view).getVisibility());
    }

    @Test
    public void pickupTaskIsRemoved() throws Exception {
        // the addressee asked to collect both parcels
        for (String waybill : new String[]{"YT7000001", "YT7000002"}) {
            JsonObject task = new JsonObject();
            task.addProperty("package_id", parcel(waybill).get("package_id").getAsString());
            server.table("pickup_tasks").put(task.get("package_id").getAsString(), task);
        }
        // opened from the home screen's 出库 card, which shows the tasks as home's aggregate tells
        MainActivity main = StationHome.on(server).home();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        StationHome.advanceUntil(() -> ReflectionHelpers.<Boolean>getField(home, "showPickupTask"));
        PopRepoActivity page = StationHome.open(main, R.id.ll_item_chuku, PopRepoActivity.class);
        RecyclerView tasks = page.findViewById(R.id.rv_task);
        ApiBackend.await(() -> tasks.getAdapter().getItemCount() == 1, 60000);
        assertEquals(1, tasks.getAdapter().getItemCount());

        // one parcel of the task handed out (出库): it goes out and the list is loaded again
        TextView summary = page.findViewById(R.id.tv_summary);
        tasks.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tasks.layout(0, 0, 1080, 1920);
        ((RecyclerView) tasks.getChildAt(0).findViewById(R.id.rv_task_item)).getChildAt(1).findViewById(R.id.iv_select).performClick();
        ShadowLooper.idleMainLooper();
        page.findViewById(R.id.tv_confirm).performClick();
        ApiBackend.await(() -> "out".equals(status("YT7000001")) && summary.getText().toString().endsWith("共 1 个包裹"), 60000);
        assertEquals("今日任务 1 项，共 1 个包裹", summary.getText().toString());

        page.findViewById(R.id.tv_select_all).performClick();
        ShadowLooper.idleMainLooper();
        page.findViewById(R.id.tv_remove).performClick();
        ShadowLooper.idleMainLooper();
        StandardNormalDialog dialog = (StandardNormalDialog) page.getSupportFragmentManager().findFragmentByTag("PopTaskDialog");
        Thread.sleep(600); // the dialog ignores a tap within 500 ms of an earlier one (ClickThrottle)
        dialog.getDialog().findViewById(R.id.tv_normal_confirm).performClick();
        String left = parcel("YT7000002").get("package_id").getAsString();
        ApiBackend.await(() -> !server.table("pickup_tasks").containsKey(left) && tasks.getAdapter().getItemCount() == 0, 60000);
        assertEquals(0, tasks.getAdapter().getItemCount());
        assertEquals("in", status("YT7000002"));
    }
}
