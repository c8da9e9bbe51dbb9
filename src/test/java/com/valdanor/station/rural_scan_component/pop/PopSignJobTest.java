package com.valdanor.station.rural_scan_component.pop;

import static com.valdanor.station.rural.RuralStation.read;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.commonUi.CommonCodeInputDialog;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The sign scan (route rural_pop_sign): two waybills read by the camera are listed, a read of one
 * already listed is not added again, and sliding the bar signs both to the station's signer. In the
 * station's photo mode a waybill typed through 手动输入, photographed, is listed by 重新扫描 with its
 * addressee and signed.
 */
@RunWith(RobolectricTestRunner.class)
public class PopSignJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RuralStation.order(server, "SO1", "IN_CABINET", "YT7001");
        RuralStation.order(server, "SO2", "IN_CABINET", "YT7002");
        RuralStation.order(server, "SO3", "IN_CABINET", "YT7003");
        JsonObject signer = new JsonObject();
        signer.addProperty("signer", "Neighbour Li");
        server.table("rural_signers").put("Neighbour Li", signer);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private String column(String sn) {
        return server.table("rural_orders").get(sn).get("column_name").getAsString();
    }

    /** The window measured and laid out as a phone's (1080 x 2339 px, 411 x 891 dp at 420 dpi). */
    private static View laidOut(View window) {
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        return window;
    }

    /** A finger's tap on the middle of the view where the window, laid out as a phone's, shows it. */
    private static void fingerTap(View window, View target) throws InterruptedException {
        laidOut(window);
        ApiBackend.await(() -> false, 600); // past the app's 500 ms double-tap guard, as RuralStation.tap
        StationHome.fingerTap(window, target);
    }

    /** The waybill looked up is photographed (a finger on the shutter, the camera's frame handed over) and a finger on 重新扫描 lists it. */
    private static void photographed(PopSignActivity page, View window) throws InterruptedException {
        View shutter = page.findViewById(R.id.iv_take_photo);
        RuralStation.advanceUntil(shutter::isEnabled);
        fingerTap(window, shutter);
        ImageItem2 photo = new ImageItem2();
        photo.bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        page.setFrame(photo);
        View rescan = page.findViewById(R.id.tv_image_rescan);
        RuralStation.advanceUntil(rescan::isShown);
        fingerTap(window, rescan);
    }

    /** The sign page opened from the home screen, once it shows its signer. */
    private static PopSignActivity openSignPage(MainActivity home) throws Exception {
        // the slider loops its arrow animation: frames run only when the clock moves on
        ShadowChoreographer.setPaused(true);
        Router.build("rural_pop_sign").go(home);
        PopSignActivity page = RuralStation.next(home, PopSignActivity.class);
        TextView signerName = page.findViewById(R.id.tv_signer_name);
        RuralStation.advanceUntil(() -> "Neighbour Li".contentEquals(signerName.getText()));
        return page;
    }

    @Test
    public void twoReadParcelsAreSignedToTheSigner() throws Exception {
        MainActivity home = RuralStation.openHome();
        PopSignActivity page = openSignPage(home);
        PopSignBottomSheetAdapter list = (PopSignBottomSheetAdapter) ((RecyclerView) page.findViewById(R.id.rv_package_result)).getAdapter();

        page.getResult(read("YT7001"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 1);
        page.getResult(read("YT7002"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 2);
        page.getResult(read("YT7001"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, list.getItems().size());

        SeekBar slider = page.findViewById(R.id.sb_seek);
        slider.setProgress(slider.getMax());
        RuralStation.advanceUntil(() -> "OUT_CABINET".equals(column("SO1")) && "OUT_CABINET".equals(column("SO2"))
                && server.table("rural_orders").get("SO2").has("signer_name"));
        assertEquals("OUT_CABINET", column("SO1"));
        assertEquals("OUT_CABINET", column("SO2"));
        assertEquals("Neighbour Li", server.table("rural_orders").get("SO2").get("signer_name").getAsString());
        assertEquals("IN_CABINET", column("SO3"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 0);
        assertEquals(0, list.getItems().size());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi") // a phone's window: 手动输入, the shutter and 重新扫描 are tapped where they show
    public void aTypedParcelIsPhotographedListedWithItsAddresseeAndSigned() throws Exception {
        // the station signs with a photo taken by hand (take_photo_mode 2); the typed waybill's addressee
        server.table("rural_station_settings").put("RS301", JsonParser.parseString(
                "{\"sign_img_gray_setting\": {\"show_entrance\": true, \"sign_img_setting\": {\"take_photo_mode\": 2}}}").getAsJsonObject());
        server.table("rural_orders").get("SO2").addProperty("receiver_mobile", "13700007002");
        MainActivity home = RuralStation.openHome();
        RuralStation.advanceUntil(() -> RuralBaseSettingManager.getInstance().getSignImgGraySetting() != null);
        PopSignActivity page = openSignPage(home);
        PopSignBottomSheetAdapter list = (PopSignBottomSheetAdapter) ((RecyclerView) page.findViewById(R.id.rv_package_result)).getAdapter();
        View window = page.getWindow().getDecorView();
        RuralStation.advanceUntil(window::isAttachedToWindow); // its first frame, with the clock paused

        // YT7002 typed through 手动输入 (the camera panel's pen), photographed and listed with its addressee
        fingerTap(window, ((RuralCameraPreView) page.findViewById(R.id.rural_scan_camera_view)).getEditView());
        CommonCodeInputDialog[] typed = new CommonCodeInputDialog[1];
        RuralStation.advanceUntil(() -> (typed[0] = (CommonCodeInputDialog) page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommonCodeInputDialog && f.getView() != null).findFirst().orElse(null)) != null
                && typed[0].getDialog().getWindow().getDecorView().isAttachedToWindow());
        ((com.valdanor.station.scan_component.EditTextWithDelete) typed[0].getView().findViewById(R.id.et_tracking_number)).setText("YT7002");
        fingerTap(typed[0].getDialog().getWindow().getDecorView(), typed[0].getView().findViewById(R.id.btn_submit));
        photographed(page, window);
        RuralStation.advanceUntil(() -> list.getItems().size() == 1);
        assertEquals("the typed waybill is listed", 1, list.getItems().size());
        java.util.ArrayList<View> addressee = new java.util.ArrayList<>();
        laidOut(window).findViewsWithText(addressee, "13700007002", View.FIND_VIEWS_WITH_TEXT);
        assertEquals("the typed waybill's row shows its addressee", 1, addressee.size());
        SeekBar slider = page.findViewById(R.id.sb_seek);
        slider.setProgress(slider.getMax());
        RuralStation.advanceUntil(() -> "OUT_CABINET".equals(column("SO2")) && server.table("rural_orders").get("SO2").has("signer_name"));
        assertEquals("the typed parcel is signed", "OUT_CABINET", column("SO2"));
        assertEquals("IN_CABINET", column("SO1"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi") // a phone's window: a row's 删除 is tapped where it shows
    public void aDeletedParcelReadAgainIsListedAgain() throws Exception {
        MainActivity home = RuralStation.openHome();
        PopSignActivity page = openSignPage(home);
        PopSignBottomSheetAdapter list = (PopSignBottomSheetAdapter) ((RecyclerView) page.findViewById(R.id.rv_package_result)).getAdapter();
        View window = page.getWindow().getDecorView();

        // 自动拍照 switched off: a read parcel is listed without a photo
        RuralStation.tap(page.findViewById(R.id.switchView));
        page.getResult(read("YT7001"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 1);
        assertEquals(1, list.getItems().size());

        // its row's 删除, confirmed, takes it off the list
        RecyclerView groups = page.findViewById(R.id.rv_package_result);
        laidOut(window);
        RecyclerView waybills = groups.getChildAt(0).findViewById(R.id.rv_waybill);
        RuralStation.tap(waybills.getChildAt(0).findViewById(R.id.tv_delete));
        android.support.v4.app.Fragment[] confirm = new android.support.v4.app.Fragment[1];
        RuralStation.advanceUntil(() -> (confirm[0] = page.getSupportFragmentManager().findFragmentByTag("PopSignDeleteDialog")) != null
                && confirm[0].getView() != null);
        RuralStation.tap(confirm[0].getView().findViewById(R.id.tv_normal_confirm));
        RuralStation.advanceUntil(() -> list.getItems().size() == 0);
        assertEquals(0, list.getItems().size());

        // read again, it is listed again rather than refused as already scanned
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.getResult(read("YT7001"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 1);
        assertEquals("the deleted parcel read again is listed", 1, list.getItems().size());
    }
}
