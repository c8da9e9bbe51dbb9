package com.valdanor.station.pop_repo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.scan_component.activity.PicScanActivity;
import com.valdanor.station.send_home.SendHomeMainActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The photo hand-out page (route capture_pop_repo, as the scan page opens it once a parcel's photo
 * is taken from a send-home card's 拍照签收, from the home menu's send-home tile): confirming hands
 * the parcel out, and the send-home list, back in front, loads the parcel's row again.
 */
@RunWith(RobolectricTestRunner.class)
public class PopRepoCaptureJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
        StationHome.scanIn("YT8200001", "13800005678", "B2", "B2-0001");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void confirmedPhotoHandsTheParcelOut() throws Exception {
        JsonObject parcel = server.table("packages").values().iterator().next();
        // a parcel to send home, listed by the home menu's send-home tile; its row offers 拍照签收
        parcel.addProperty("address", "Room 3, Block 2");
        StationHome station = StationHome.on(server);
        station.addHomeMenuTile("送货上门", 1, "delivery_to_home");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = station.home();
        StationHome.homeMenuTile(main, "送货上门").performClick();
        ShadowLooper.idleMainLooper();
        ActivityController<SendHomeMainActivity> sendHomeController = Robolectric.buildActivity(SendHomeMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SendHomeMainActivity sendHome = sendHomeController.get();
        RecyclerView list = sendHome.findViewById(R.id.send_home_list_packages);
        ViewGroup[] buttons = new ViewGroup[1];
        ApiBackend.await(() -> list.getChildCount() > 0 && (buttons[0] = ((ViewGroup) list.getChildAt(0).findViewById(R.id.send_home_card_items))
                .getChildAt(0).findViewById(R.id.send_home_item_buttons)).getChildCount() == 3, 60000);
        TextView photoSign = (TextView) buttons[0].getChildAt(2);
        assertEquals("拍照签收", photoSign.getText().toString());
        Thread.sleep(600); // the buttons ignore a tap within 500 ms of the tile's
        photoSign.performClick();
        ShadowLooper.idleMainLooper();
        sendHomeController.pause().stop();
        Intent toScan = shadowOf(sendHome).getNextStartedActivity();
        assertEquals(PicScanActivity.class.getName(), toScan.getComponent().getClassName());
        PicScanActivity scan = Robolectric.buildActivity(PicScanActivity.class, toScan).setup().get();
        // the frame the camera takes on the shutter goes on to the photo hand-out page
        ImageItem2 photo = new ImageItem2();
        photo.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        scan.findViewById(R.id.capture_btn).performClick();
        scan.setFrame(photo);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(PopRepoCaptureActivity.class.getName(), intent.getComponent().getClassName());
        PopRepoCaptureActivity page = Robolectric.buildActivity(PopRepoCaptureActivity.class, intent).setup().get();

        Thread.sleep(600); // the confirm ignores a tap within 500 ms of the button's
        page.findViewById(R.id.confirm_receive_btn).performClick();
        ApiBackend.await(() -> "out".equals(parcel.get("status").getAsString()), 60000);
        assertEquals("out", parcel.get("status").getAsString());
        assertEquals("pop_" + parcel.get("package_id").getAsString(), parcel.get("image_name").getAsString());

        // back on the list, the parcel's row is loaded again: no longer 出库/通知/拍照签收
        sendHomeController.restart().start().resume();
        ApiBackend.await(() -> list.getChildCount() > 0 && (buttons[0] = ((ViewGroup) list.getChildAt(0).findViewById(R.id.send_home_card_items))
                .getChildAt(0).findViewById(R.id.send_home_item_buttons)).getChildCount() == 1, 60000);
        assertEquals(1, buttons[0].getChildCount());
        assertEquals("撤回出库", ((TextView) buttons[0].getChildAt(0)).getText().toString());
    }
}
