package com.valdanor.station.rural_scan_component.move;

import static com.valdanor.station.rural.RuralStation.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.dialog.WpCodeInputDialog;
import com.valdanor.station.rural_scan_component.move.dialog.MoveRuleSelectFragment;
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
 * The move (route rural_move_repo): a scanned shelf code sets the shelf, two parcels read by the
 * camera (the first while the list is empty) and one typed in are listed, and sliding the bar gives
 * their pick codes on that shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralMoveRepoJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RuralStation.order(server, "SO1", "IN_CABINET", "YT8001").addProperty("pick_code", "1-1-1");
        RuralStation.order(server, "SO2", "IN_CABINET", "YT8002").addProperty("pick_code", "1-1-2");
        RuralStation.order(server, "SO3", "IN_CABINET", "YT8003").addProperty("pick_code", "1-1-3");
        RuralStation.order(server, "SO4", "IN_CABINET", "YT8004").addProperty("pick_code", "1-1-4");
        JsonObject rule = new JsonObject();
        rule.addProperty("rule_code", 1);
        rule.addProperty("rule_desc", "货架-序号");
        server.table("rural_pick_code_rules").put("1", rule);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private String pickCode(String sn) {
        return server.table("rural_orders").get(sn).get("pick_code").getAsString();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi") // a phone's window: the camera panel's torch is tapped where it shows
    public void twoParcelsMoveToTheScannedShelf() throws Exception {
        MainActivity home = RuralStation.openHome();
        // the slider loops its arrow animation: frames run only when the clock moves on
        ShadowChoreographer.setPaused(true);
        Router.build("rural_move_repo").go(home);
        RuralMoveRepoActivity page = RuralStation.next(home, RuralMoveRepoActivity.class);
        MoveRepoAdapter list = (MoveRepoAdapter) ((android.support.v7.widget.RecyclerView)
                page.findViewById(R.id.rv_package_result)).getAdapter();
        // as the page opens, laid out as a phone's window: the page's tip shows, and a finger on the torch turns its art on
        View window = page.getWindow().getDecorView();
        RuralStation.advanceUntil(window::isAttachedToWindow); // its first frame, with the clock paused
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        TextView tip = page.findViewById(R.id.tipText);
        assertTrue("the tip shows", tip.isShown() && tip.getHeight() > 0);
        assertEquals("请扫货架码\n再扫描运单", tip.getText().toString());
        ImageView torch = page.findViewById(R.id.lightView);
        StationHome.fingerTap(window, torch);
        // the click is taken with the next frame (the clock paused)
        RuralStation.advanceUntil(() -> ((GradientDrawable) torch.getDrawable()).getColor().getDefaultColor() == 0xFFFFCC00);
        assertEquals("the torch's art after a finger on it", 0xFFFFCC00,
                ((GradientDrawable) torch.getDrawable()).getColor().getDefaultColor());

        page.getResult(read("B2-3"));
        TextView shelf = page.findViewById(R.id.tv_placeholder);
        RuralStation.advanceUntil(() -> "B2 - 3".contentEquals(shelf.getText()));
        assertEquals("B2 - 3", shelf.getText().toString());
        // the shelf's own tap opens the shelf-code input; its 取消 closes it, the shelf kept
        RuralStation.tap(page.findViewById(R.id.layout_shelf_code));
        android.support.v4.app.Fragment[] input = new android.support.v4.app.Fragment[1];
        RuralStation.advanceUntil(() -> (input[0] = page.getSupportFragmentManager().findFragmentByTag("shelfCodeInputDialog")) != null
                && input[0].getView() != null);
        TextView cancel = input[0].getView().findViewById(R.id.rural_shelf_input_cancel);
        // its words dark on the white card (the dialog theme's own are light grey, 1.9 : 1)
        int words = cancel.getCurrentTextColor();
        assertTrue("取消 #" + Integer.toHexString(words), 1.05 / (Color.luminance(words) + 0.05) >= 4.5);
        RuralStation.tap(cancel);
        RuralStation.advanceUntil(() -> page.getSupportFragmentManager().findFragmentByTag("shelfCodeInputDialog") == null);
        assertEquals("B2 - 3", shelf.getText().toString());
        // the rule dialog marks the chosen rule (不变更取件码 at first); its 取消 keeps it
        RuralStation.tap(page.findViewById(R.id.layout_wp_code));
        RuralStation.advanceUntil(() -> (input[0] = page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MoveRuleSelectFragment && f.getView() != null).findFirst().orElse(null)) != null);
        android.support.v7.widget.RecyclerView rules = input[0].getView().findViewById(R.id.rcv_rule_list);
        rules.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rules.layout(0, 0, 1080, rules.getMeasuredHeight());
        ImageView chosen = rules.getChildAt(0).findViewById(R.id.iv_checked_status);
        assertTrue(chosen.isSelected() && chosen.getWidth() > 0 && chosen.getDrawable() != null);
        RuralStation.tap(input[0].getView().findViewById(R.id.tv_cancel));

        // past the camera's one-second guard against reading one frame twice
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        page.getResult(read("YT8001"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 1);
        assertEquals(1, list.getItems().size());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        page.getResult(read("YT8002"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 2);
        assertEquals(2, list.getItems().size());

        ((RuralCameraPreView) page.findViewById(R.id.layout_camera_preview)).getEditView().performClick();
        WpCodeInputDialog[] dialog = new WpCodeInputDialog[1];
        RuralStation.advanceUntil(() -> {
            dialog[0] = (WpCodeInputDialog) page.getSupportFragmentManager().findFragmentByTag("WpCodeInputDialog");
            return dialog[0] != null && dialog[0].getView() != null;
        });
        ((EditText) dialog[0].getView().findViewById(R.id.tracking_input)).setText("YT8003");
        dialog[0].getView().findViewById(R.id.confirm_button).performClick();
        RuralStation.advanceUntil(() -> list.getItems().size() == 3);
        assertEquals(3, list.getItems().size());

        SeekBar slider = page.findViewById(R.id.sb_seek);
        slider.setProgress(slider.getMax());
        RuralStation.advanceUntil(() -> pickCode("SO1").startsWith("B2-3-") && pickCode("SO2").startsWith("B2-3-")
                && pickCode("SO3").startsWith("B2-3-"));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("B2-3-1", "B2-3-2", "B2-3-3")),
                new java.util.HashSet<>(java.util.Arrays.asList(pickCode("SO1"), pickCode("SO2"), pickCode("SO3"))));
        assertEquals("1-1-4", pickCode("SO4"));
    }
}
