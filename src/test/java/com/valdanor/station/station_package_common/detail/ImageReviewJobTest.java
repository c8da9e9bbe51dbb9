package com.valdanor.station.station_package_common.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A parcel's sign pictures (route pic_detail, with the sign records as the parcel's detail page
 * hands them on): one page per record; paging shows each record's waybill and signer, and a record
 * without a picture offers taking one; a photo taken there is uploaded and kept on the parcel, and
 * one taken again takes its place.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageReviewJobTest {

    private static RecordListResponse.SignRecord record(String waybill, String signer, String imageUrl) {
        RecordListResponse.SignRecord r = new RecordListResponse.SignRecord();
        r.setWaybillCode(waybill);
        r.setCustomerName("Li Lei");
        r.setImageUrl(imageUrl);
        r.signer = signer;
        return r;
    }

    private static String text(ImageReviewActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static ImageReviewActivity open(List<RecordListResponse.SignRecord> records) {
        RecordListResponse response = new RecordListResponse();
        response.setResultList(records);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pic_response", response);
        Application app = RuntimeEnvironment.getApplication();
        Router.build("pic_detail").with(bundle).go(app);
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageReviewActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ImageReviewActivity.class, open).setup().get();
    }

    @Test
    public void pagesThroughTheSignRecords() {
        List<RecordListResponse.SignRecord> records = new ArrayList<>();
        records.add(record("YT7000001", "门卫", null));
        records.add(record("YT7000002", "", "http://127.0.0.1:1/sign.png"));
        ImageReviewActivity page = open(records);

        assertEquals("2", text(page, R.id.tv_pic_total));
        assertEquals("1", text(page, R.id.tv_pic_index));
        assertEquals("YT7000001", text(page, R.id.tv_buyer_name));
        assertEquals("门卫", text(page, R.id.tv_label));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_no_sign_pic_1).getVisibility());
        assertTrue(page.findViewById(R.id.tv_take_pic).isClickable());

        ((ViewPager) page.findViewById(R.id.vp_pic)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("2", text(page, R.id.tv_pic_index));
        assertEquals("YT7000002", text(page, R.id.tv_buyer_name));
        assertEquals(View.GONE, page.findViewById(R.id.ll_mark).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_no_sign_pic_1).getVisibility());
        assertFalse(page.findViewById(R.id.tv_take_pic).isClickable());
    }

    /** Taps the button, picks the camera in the chooser and hands back a 64x48 photo as its result. */
    private static void takePhoto(ImageReviewActivity page, int button) throws Exception {
        page.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment chooser = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("ChoosePhotoDialog");
        assertNotNull("no photo chooser", chooser);
        Thread.sleep(600); // the chooser ignores a tap within 500 ms of the last
        chooser.getView().findViewById(R.id.tv_photo).performClick();
        ShadowLooper.idleMainLooper();
        Intent shot = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = page.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(page).receiveResult(shot, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void aPhotoTakenForARecordWithoutOneIsKeptOnTheParcel() throws Exception {
        StationServer server = ApiBackend.start();
        try {
            // the photo upload builds https URLs from the API host
            ServiceEnv.startupSwitch.putString("api_base_url", "https://" + server.startTls());
            // handed out without its photo
            JsonObject parcel = new JsonObject();
            parcel.addProperty("package_id", "9301");
            parcel.addProperty("waybill_code", "YT7000003");
            parcel.addProperty("status", "out");
            server.table("packages").put("9301", parcel);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
            IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
            // the detail's photo count opens the review of its records (package/out/image): 补拍 is
            // offered for the hand-out record without a photo
            PacketDetailActivity detail = Robolectric.buildActivity(PacketDetailActivity.class,
                    new Intent(app, PacketDetailActivity.class).putExtra("package_id", "9301")).setup().get();
            TextView photos = detail.findViewById(R.id.tv_opera_image_count);
            ApiBackend.await(() -> "照片1".contentEquals(photos.getText()), 60000);
            Thread.sleep(600);
            photos.performClick();
            Intent[] review = new Intent[1];
            ApiBackend.await(() -> (review[0] = shadowOf(detail).getNextStartedActivity()) != null, 60000);
            ImageReviewActivity page = Robolectric.buildActivity(ImageReviewActivity.class, review[0]).setup().get();
            assertEquals(View.VISIBLE, page.findViewById(R.id.tv_take_pic).getVisibility());

            takePhoto(page, R.id.tv_take_pic);

            ApiBackend.await(() -> parcel.has("image_url"), 60000);
            String prefix = server.baseUrl() + "/files/";
            assertEquals(1, server.files().size());
            assertEquals(prefix + server.files().keySet().iterator().next(), parcel.get("image_url").getAsString());
            ApiBackend.await(() -> page.findViewById(R.id.tv_no_sign_pic_1).getVisibility() == View.GONE, 60000);
            assertEquals(View.GONE, page.findViewById(R.id.tv_no_sign_pic_1).getVisibility());
            assertTrue(page.findViewById(R.id.tv_reshot).isClickable() && page.findViewById(R.id.tv_reshot).isShown());

            // 重拍 (save/cover): the photo taken again takes the record's place
            String first = parcel.get("image_url").getAsString();
            takePhoto(page, R.id.tv_reshot);
            ApiBackend.await(() -> !first.equals(parcel.get("image_url").getAsString()), 60000);
            String again = parcel.get("image_url").getAsString();
            assertNotEquals(first, again);
            assertEquals(2, server.files().size());
            assertTrue(server.files().containsKey(again.substring(prefix.length())));
        } finally {
            ApiBackend.stop(server);
        }
    }
}
