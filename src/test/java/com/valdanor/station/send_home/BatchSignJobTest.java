package com.valdanor.station.send_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valdanor.station.push_repo.StationHome;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.scan_component.entity.SignerListResponse;
import com.valdanor.station.send_home.batch_sign.BatchImagesActivity;
import com.valdanor.station.send_home.batch_sign.BatchSignImageReviewActivity;
import com.valdanor.station.send_home.batch_sign.BatchSignStore;
import com.valdanor.station.send_home.batch_sign.SendBatchSignActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Batch photo sign (route batch_sign_home, as the send-home list's menu opens it): two scanned-in
 * parcels are scanned with their waybill photos, a surroundings photo is taken (the lists of the
 * waybill photos and of the surroundings show them) and a place picked, and on submit both leave
 * the station signed at that place with their photos.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchSignJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
        // the photo upload builds https URLs from the API host
        ServiceEnv.startupSwitch.putString("api_base_url", "https://" + server.startTls());
        scanIn("YT6100001", "4001");
        scanIn("YT6100002", "4002");
        // the station's places, as the signer page saves them
        Map<String, Object> signer = new HashMap<>();
        signer.put("desc", "家门口");
        signer.put("can_delete", true);
        List<Object> list = new ArrayList<>(Collections.singletonList(signer));
        Map<String, Object> params = new HashMap<>();
        params.put("op_type", 1);
        params.put("data_version", 1L);
        params.put("signer_list", list);
        final boolean[] done = new boolean[1];
        RequestUtil.postJsonMap("/api/orion/basic/signer_list/update", null, params, new JsonCallback<SignerListResponse>() {
            @Override
            public void onSuccess(int code, SignerListResponse data) {
                done[0] = data != null && data.success;
            }
        });
        ApiBackend.await(() -> done[0], 60000);
        assertTrue("signers not saved", done[0]);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private void scanIn(String waybill, String tail) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("waybill_code", waybill);
        params.put("mobile", "13800004321");
        params.put("shelf_number", "D1");
        params.put("pickup_code", tail);
        params.put("customer_name", "Han Mei");
        final boolean[] done = new boolean[1];
        PushRequestService.createCabinetInNew(params, new JsonCallback<ScanInResultResponse>() {
            @Override
            public void onSuccess(int code, ScanInResultResponse data) {
                done[0] = data != null && data.success;
            }
        });
        ApiBackend.await(() -> done[0], 60000);
        assertTrue("not scanned in: " + waybill, done[0]);
    }

    private static ImageItem2 photo() {
        ImageItem2 image = new ImageItem2();
        image.bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.width = 64;
        image.height = 48;
        return image;
    }

    /** What the camera hands the screen for a waybill it read. */
    private static ScanResult2 scanned(String waybill) {
        ScanResult2 scan = new ScanResult2();
        scan.ocrResult = new OcrResult();
        scan.ocrResult.waybillCode = waybill;
        scan.image = photo();
        return scan;
    }

    private static boolean photosUploaded() {
        for (SendHomeData.PackageItem item : BatchSignStore.getInstance().getSignList()) {
            if (item.uploadUrl == null || item.uploadUrl.isEmpty()) {
                return false;
            }
        }
        return BatchSignStore.getInstance().getSignList().size() == 3;
    }

    private JsonObject parcel(String waybill) {
        for (JsonObject p : server.table("packages").values()) {
            if (waybill.equals(p.get("waybill_code").getAsString())) {
                return p;
            }
        }
        return null;
    }

    /** The screen that a tap on the view opens (taps within 500 ms of another are ignored), built and set up. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) throws InterruptedException {
        Thread.sleep(600);
        from.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(from).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(type.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(type, open).setup().get();
    }

    /** A finger's tap on the middle of the view, as the phone hands it to the window. */
    private static void tap(View window, View target) {
        StationHome.fingerTap(window, target);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void signsTwoParcelsWithPhotos() throws Exception {
        SendBatchSignActivity page = Robolectric.buildActivity(SendBatchSignActivity.class).setup().get();
        TextView count = page.findViewById(R.id.tv_top_count);

        // 设置: its window laid out as a phone's (411 x 891 dp at 420 dpi), each choice has a finger's
        // height and a card's width inside the window, and the back arrow a finger's room
        page.findViewById(R.id.tv_batch_sign_setting).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment settings = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("BatchSignSettingDialog");
        View window = settings.getDialog().getWindow().getDecorView();
        // as the phone's window root measures it: the screen for a side the window fills, at most the screen for a side it wraps
        android.view.WindowManager.LayoutParams size = settings.getDialog().getWindow().getAttributes();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, size.width == -1 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(2339, size.height == -1 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        float dp = page.getResources().getDisplayMetrics().density;
        View choice = window.findViewById(R.id.enable_option);
        int[] at = new int[2];
        choice.getLocationInWindow(at);
        assertTrue("choice " + choice.getWidth() / dp + " x " + choice.getHeight() / dp + " dp at " + at[0] / dp + "," + at[1] / dp,
                choice.getWidth() >= 280 * dp && choice.getHeight() >= 48 * dp && at[0] >= 0 && at[0] + choice.getWidth() <= 1080
                        && at[1] >= 0 && at[1] + choice.getHeight() <= 2339);
        View back = window.findViewById(R.id.back_button);
        assertTrue("back " + back.getWidth() / dp + " x " + back.getHeight() / dp + " dp", back.getWidth() >= 40 * dp && back.getHeight() >= 40 * dp);
        back.performClick();
        ShadowLooper.idleMainLooper();

        page.getResult(scanned("YT6100001"));
        ApiBackend.await(() -> "1".equals(count.getText().toString()), 60000);
        page.getResult(scanned("YT6100002"));
        ApiBackend.await(() -> "2".equals(count.getText().toString()), 60000);
        assertEquals("运单号：YT6100002", ((TextView) page.findViewById(R.id.tv_wayno)).getText().toString());

        Thread.sleep(600); // taps within 500 ms of another are ignored
        page.findViewById(R.id.tv_capture_btn).performClick();
        page.setFrame(photo());
        TextView envCount = page.findViewById(R.id.tv_env_image_count);
        ApiBackend.await(() -> "1".equals(envCount.getText().toString()), 60000);
        BatchImagesActivity waybills = open(page, R.id.cl_top_img, BatchImagesActivity.class);
        RecyclerView waybillRows = waybills.findViewById(R.id.images_rv);
        ApiBackend.await(() -> waybillRows.getChildCount() == 2, 60000);
        assertEquals(2, waybillRows.getChildCount());
        assertEquals("运单号：YT6100002", ((TextView) waybillRows.getChildAt(0).findViewById(R.id.tv_waybill)).getText().toString());
        assertFalse(waybills.findViewById(R.id.empty_text).isShown());
        BatchImagesActivity surroundings = open(page, R.id.cl_signin_env_image, BatchImagesActivity.class);
        RecyclerView envRows = surroundings.findViewById(R.id.env_rv);
        ApiBackend.await(() -> envRows.getChildCount() == 1, 60000);
        assertEquals(1, envRows.getChildCount());
        assertFalse("暂无环境照片 shown", surroundings.findViewById(R.id.empty_text).isShown());
        Thread.sleep(600);
        envRows.getChildAt(0).findViewById(R.id.image).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(BatchSignImageReviewActivity.class.getName(),
                shadowOf(surroundings).getNextStartedActivity().getComponent().getClassName());

        RecyclerView places = page.findViewById(R.id.signer_recyclerview);
        ApiBackend.await(() -> places.getChildCount() > 0, 60000);
        // laid out in a phone's window, a finger on 家门口 picks it
        View pageWindow = page.getWindow().getDecorView();
        pageWindow.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        pageWindow.layout(0, 0, 1080, 2339);
        ArrayList<View> home = new ArrayList<>();
        places.findViewsWithText(home, "家门口", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, home.size());
        tap(pageWindow, home.get(0));
        assertTrue("submit not ready", page.findViewById(R.id.tv_sign_submit).isSelected());

        ApiBackend.await(BatchSignJobTest::photosUploaded, 60000);
        Thread.sleep(600);
        page.findViewById(R.id.tv_sign_submit).performClick();
        ApiBackend.await(() -> "out".equals(parcel("YT6100001").get("status").getAsString())
                && "out".equals(parcel("YT6100002").get("status").getAsString()), 60000);
        for (String waybill : new String[]{"YT6100001", "YT6100002"}) {
            JsonObject p = parcel(waybill);
            synchronized (p) { // the stand-in writes the status first and the sign's fields after it, under this lock
                assertEquals("out", p.get("status").getAsString());
                assertEquals("家门口", p.get("signer").getAsString());
                assertEquals(1, p.getAsJsonArray("waybill_images").size());
                assertEquals(1, p.getAsJsonArray("env_images").size());
            }
        }
    }
}
