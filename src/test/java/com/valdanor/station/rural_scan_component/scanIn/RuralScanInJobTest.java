package com.valdanor.station.rural_scan_component.scanIn;

import static com.valdanor.station.rural.RuralStation.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.push_repo.dialog.TemporaryMobileDialog;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural_scan_component.scanIn.dialog.PickUpRuleSelectFragment;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scan-in (route rural_scan_in): with a pick-code rule (shelf "A", running number) chosen, an
 * announced parcel is listed with the next free code and one already in the cabinet is refused;
 * sliding the bar puts the listed one in. A rule whose running number is cleared is refused and
 * not saved. A shelf code read with a shelf-layer rule chosen asks to change the rule's shelf:
 * 更换 moves it there, its running number starting anew.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralScanInJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RuralStation.order(server, "SO1", "CANDIDATE", "YT9001").addProperty("receiver_mobile", "13900000001");
        RuralStation.order(server, "SO2", "IN_CABINET", "YT9002").addProperty("pick_code", "A-1");
        JsonObject rule = new JsonObject();
        rule.addProperty("rule_code", 1);
        rule.addProperty("rule_desc", "货架-序号");
        JsonArray inputs = new JsonArray();
        inputs.add(input("货架", 0, "A"));
        inputs.add(input("序号", 1, null));
        rule.add("inputs", inputs);
        server.table("rural_pick_code_rules").put("1", rule);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static JsonObject input(String desc, int type, String defaultValue) {
        JsonObject input = new JsonObject();
        input.addProperty("desc", desc);
        input.addProperty("input_type", type);
        input.addProperty("can_edit", true);
        input.addProperty("default_value", defaultValue);
        return input;
    }

    /** The text of the message the page shows over itself, if any. */
    private static String told(RuralScanInActivity page) {
        TextView toast = page.getWindow().getDecorView().findViewById(R.id.tv_toast_content);
        return toast == null ? null : toast.getText().toString();
    }

    /** The rule dialog opened from the sheet's rule row, shown with its rules laid out. */
    private PickUpRuleSelectFragment ruleDialog(RuralScanInActivity page) throws InterruptedException {
        page.findViewById(R.id.pick_code_rule).performClick();
        PickUpRuleSelectFragment[] dialog = new PickUpRuleSelectFragment[1];
        RuralStation.advanceUntil(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof PickUpRuleSelectFragment && f.getView() != null
                        && ((RecyclerView) f.getView().findViewById(R.id.rule_lv)).getChildCount() > 0) {
                    dialog[0] = (PickUpRuleSelectFragment) f;
                }
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    private RuralScanInActivity open() throws InterruptedException {
        MainActivity home = RuralStation.openHome();
        // the sheet's slider loops its arrow animation: frames run only when the clock moves on
        ShadowChoreographer.setPaused(true);
        Router.build("rural_scan_in").go(home);
        RuralScanInActivity page = RuralStation.next(home, RuralScanInActivity.class);
        RuralStation.advanceUntil(() -> server.requests().contains("POST /logistics/codelivery/action/incabinet/init"));
        return page;
    }

    /** Chooses the rule: its running number starts at the next free one, 2 ("A-1" is taken). */
    private void chooseRule(RuralScanInActivity page) throws InterruptedException {
        PickUpRuleSelectFragment dialog = ruleDialog(page);
        RecyclerView rules = dialog.getView().findViewById(R.id.rule_lv);
        rules.getChildAt(0).performClick();
        RuralStation.advanceUntil(() -> "2".equals(lastField(rules.getChildAt(0).findViewById(R.id.container_input))));
        dialog.getView().findViewById(R.id.confirm_tv).performClick();
        TextView ruleText = page.findViewById(R.id.tv_pick_code_rule);
        RuralStation.advanceUntil(() -> "A - 2".contentEquals(ruleText.getText()));
        assertEquals("A - 2", ruleText.getText().toString());
    }

    @Test
    public void anAnnouncedParcelIsListedWithItsPickCodeOneAlreadyInIsToldAndTheListGoesIn() throws Exception {
        RuralScanInActivity page = open();
        chooseRule(page);
        ScanInBottomSheetLayout sheet = page.findViewById(R.id.bottom_sheet_layout);
        RecyclerView list = sheet.findViewById(R.id.rv_list);
        ScanInSheetAdapter adapter = (ScanInSheetAdapter) list.getAdapter();

        page.getResult(read("YT9001"));
        RuralStation.advanceUntil(() -> adapter.getDataCount() == 1);
        assertEquals(1, adapter.getDataCount());
        assertEquals("A-2", server.table("rural_scan_in").values().iterator().next().get("pick_code").getAsString());

        page.getResult(read("YT9002"));
        RuralStation.advanceUntil(() -> told(page) != null);
        assertEquals("该包裹已入库，取件码A-1", told(page));
        assertEquals(1, adapter.getDataCount());

        SeekBar slider = sheet.findViewById(R.id.seek_bar).findViewById(R.id.sb_seek);
        slider.setProgress(slider.getMax());
        RuralStation.advanceUntil(() -> "IN_CABINET".equals(column("SO1")) && server.table("rural_scan_in").isEmpty());
        assertEquals("IN_CABINET", column("SO1"));
        assertEquals("A-2", server.table("rural_orders").get("SO1").get("pick_code").getAsString());
        assertEquals("A-1", server.table("rural_orders").get("SO2").get("pick_code").getAsString());
        assertEquals(0, server.table("rural_scan_in").size());
    }

    @Test
    public void aRuleWithItsRunningNumberClearedIsNotSaved() throws Exception {
        RuralScanInActivity page = open();
        PickUpRuleSelectFragment dialog = ruleDialog(page);
        RecyclerView rules = dialog.getView().findViewById(R.id.rule_lv);
        rules.getChildAt(0).performClick();
        RuralStation.advanceUntil(() -> "2".equals(lastField(rules.getChildAt(0).findViewById(R.id.container_input))));
        ViewGroup fields = rules.getChildAt(0).findViewById(R.id.container_input);
        ((EditText) fields.getChildAt(fields.getChildCount() - 1)).setText("");

        // the app drops a message that comes within 2 s (wall clock) of the last one shown
        ApiBackend.await(() -> System.currentTimeMillis() - (long) ReflectionHelpers.getStaticField(ToastUtil.class, "lastShowTime") > 2000, 10000);
        // the dialog as a finger meets it: one 关闭, 取消 and 确定 shown, each doing its word
        touch(dialog.getView(), "确定");
        RuralStation.advanceUntil(() -> "请先输入起始编码".equals(systemToast()));
        assertEquals("请先输入起始编码", systemToast());
        assertFalse(server.requests().contains("POST /logistics/codelivery/setting/pick_code/setting/save"));
        assertTrue(dialog.isAdded());
        assertEquals("", ((TextView) page.findViewById(R.id.tv_pick_code_rule)).getText().toString());
        touch(dialog.getView(), "取消");
        RuralStation.advanceUntil(() -> !dialog.isAdded());
        assertFalse(dialog.isAdded());
    }

    /**
     * Lays the dialog out as a phone does (1080 px wide, at most 1920 high), checks that 关闭, 取消 and 确定 each
     * show once with room, and taps the one showing the word where a finger would: at its middle.
     */
    private static void touch(View box, String word) {
        box.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        box.layout(0, 0, box.getMeasuredWidth(), box.getMeasuredHeight());
        View target = null;
        for (String each : new String[] {"关闭", "取消", "确定"}) {
            ArrayList<View> shown = new ArrayList<>();
            box.findViewsWithText(shown, each, View.FIND_VIEWS_WITH_TEXT);
            shown.removeIf(v -> !v.isShown() || v.getWidth() == 0 || v.getHeight() == 0);
            assertEquals(each + " shown", 1, shown.size());
            target = each.equals(word) ? shown.get(0) : target;
        }
        float x = target.getWidth() / 2f;
        float y = target.getHeight() / 2f;
        for (View v = target; v != box; v = (View) v.getParent()) {
            x += v.getLeft() - ((View) v.getParent()).getScrollX();
            y += v.getTop() - ((View) v.getParent()).getScrollY();
        }
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0);
        box.dispatchTouchEvent(down);
        box.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aShelfCodeReadMovesTheRuleToThatShelfOnChange() throws Exception {
        JsonObject rule = new JsonObject();
        rule.addProperty("rule_code", 2);
        rule.addProperty("rule_desc", "货架-层-序号");
        JsonArray inputs = new JsonArray();
        inputs.add(input("货架", 0, "A"));
        inputs.add(input("层", 0, "1"));
        inputs.add(input("序号", 1, null));
        rule.add("inputs", inputs);
        server.table("rural_pick_code_rules").put("2", rule);
        RuralScanInActivity page = open();
        PickUpRuleSelectFragment dialog = ruleDialog(page);
        RecyclerView rules = dialog.getView().findViewById(R.id.rule_lv);
        RuralStation.advanceUntil(() -> rules.getChildCount() == 2);
        rules.getChildAt(1).performClick();
        RuralStation.advanceUntil(() -> "1".equals(lastField(rules.getChildAt(1).findViewById(R.id.container_input))));
        dialog.getView().findViewById(R.id.confirm_tv).performClick();
        TextView ruleText = page.findViewById(R.id.tv_pick_code_rule);
        RuralStation.advanceUntil(() -> "A - 1 - 1".contentEquals(ruleText.getText()));

        ScanResult2 shelf = new ScanResult2();
        shelf.shelfCode = "B-2";
        page.getResult(shelf);
        // the prompt asks whether to change the rule's shelf (its tag is the shelf prompt's)
        RuralStation.advanceUntil(() -> page.getSupportFragmentManager().findFragmentByTag("ShelfCodeDialog") != null
                && page.getSupportFragmentManager().findFragmentByTag("ShelfCodeDialog").getView() != null);
        StandardNormalDialog ask = (StandardNormalDialog) page.getSupportFragmentManager().findFragmentByTag("ShelfCodeDialog");
        RuralStation.tap(ask.getView().findViewById(R.id.tv_normal_confirm));
        RuralStation.advanceUntil(() -> "B - 2 - 1".contentEquals(ruleText.getText()));
        assertEquals("B - 2 - 1", ruleText.getText().toString());
        assertEquals("[\"B\",\"2\",\"1\"]", server.table("rural_pick_code_saved").values().iterator().next()
                .get("pick_code_part_list").toString());
    }

    @Test
    public void aParcelWithNoMobileGoesInUnderTheTemporaryMobileSaved() throws Exception {
        RuralStation.order(server, "SO3", "CANDIDATE", "YT9003");
        JsonObject temp = new JsonObject();
        temp.addProperty("used", true);
        temp.addProperty("temp_mobile", "13800000301");
        JsonObject setting = new JsonObject();
        setting.add("temp_mobile_setting", temp);
        server.table("rural_station_settings").put("RS301", setting);
        RuralScanInActivity page = open();
        chooseRule(page);

        page.getResult(read("YT9003"));
        TemporaryMobileDialog[] asked = new TemporaryMobileDialog[1];
        RuralStation.advanceUntil(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof TemporaryMobileDialog && f.getView() != null) {
                    asked[0] = (TemporaryMobileDialog) f;
                }
            }
            return asked[0] != null;
        });
        assertEquals("13800000301", asked[0].getCurrentMobile());
        // laid out as a phone lays a dialog out (1080 px wide, at most 1920 high), the save button has room and its word
        View box = asked[0].getView();
        box.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        box.layout(0, 0, box.getMeasuredWidth(), box.getMeasuredHeight());
        TextView save = box.findViewById(R.id.station_wait_for_scan_scan_btn);
        assertTrue(save.getHeight() > 0 && "保存".contentEquals(save.getText()));
        ((EditTextWithDelete) asked[0].getView().findViewById(R.id.station_exception_edit_area_edt)).setText("13700001111");
        RuralStation.tap(asked[0].getView().findViewById(R.id.station_wait_for_scan_scan_btn));
        RuralStation.advanceUntil(() -> server.table("rural_scan_in").size() == 1);
        assertEquals("13700001111", server.table("rural_station_settings").get("RS301")
                .getAsJsonObject("temp_mobile_setting").get("temp_mobile").getAsString());
        JsonObject listed = server.table("rural_scan_in").values().iterator().next();
        assertEquals("YT9003", listed.get("tracking_number").getAsString());
        assertEquals("13700001111", listed.get("receiver_mobile").getAsString());
        assertEquals("A-2", listed.get("pick_code").getAsString());
    }

    @Test
    public void aLightCodeReadInLightModeIsTheLightShown() throws Exception {
        JsonObject light = new JsonObject();
        light.addProperty("content", "A架1层");
        server.table("rural_lights").put("L1", light);
        // the station keeps its parcels on light strips (light_mode): a code read is first a light's
        JsonObject setting = new JsonObject();
        setting.addProperty("light_mode", true);
        server.table("rural_station_settings").put("RS301", setting);
        RuralScanInActivity page = open();
        RuralStation.advanceUntil(() -> RuralBaseSettingManager.getInstance().isLightMode());

        ScanResult2 code = new ScanResult2();
        code.codeString = "L1";
        page.getResult(code);
        TextView lightShown = page.findViewById(R.id.topTips);
        RuralStation.advanceUntil(() -> "A架1层".contentEquals(lightShown.getText()));
        assertEquals("A架1层", lightShown.getText().toString());
    }

    private static String systemToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private String column(String sn) {
        return server.table("rural_orders").get(sn).get("column_name").getAsString();
    }

    /** The text of the last field a rule row lays out (its running number). */
    private static String lastField(ViewGroup fields) {
        for (int i = fields.getChildCount() - 1; i >= 0; i--) {
            if (fields.getChildAt(i) instanceof EditText) {
                return ((EditText) fields.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }
}
