package com.valdanor.station.rural.foundation.UiComponent.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural.foundation.Dialog.RuralPacketManagementDialog;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.UiComponent.Detail.RuralPacketDetailActivity;
import com.valdanor.station.rural.foundation.UiComponent.Detail.WatermarkResponse;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.station.rural.home.search.RuralSearchActivity;
import com.valdanor.station.station_package_common.detail.PacketDetailJobTest;
import com.valdanor.station.station_package_common.detail.PacketEditActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.WpListDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The review of an operation's pictures (route rural_pic_detail, as a parcel's operation log
 * opens it): it shows the count, the page and the first picture's watermark lines, and paging
 * moves both on to the next picture. A parcel signed by photo shows its sign in its detail's
 * operation log, and the review opens from the detail, from the log's photo and from the photo
 * button its signed state gives it; a parcel in the cabinet gets the sign buttons instead.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralImageReviewJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
    }

    @After
    public void tearDown() {
        PacketDetailJobTest.disconnectPrinter();
        ApiBackend.stop(server);
    }

    private WatermarkResponse.WatermarkImage picture(String id, String... lines) {
        WatermarkResponse.WatermarkImage image = new WatermarkResponse.WatermarkImage();
        image.imageId = id;
        image.watermarkUrl = server.baseUrl() + "/img/" + id + ".jpg";
        image.waterMarkContentList = Arrays.asList(lines);
        return image;
    }

    @Test
    public void picturesArePagedWithTheirWatermarks() throws Exception {
        WatermarkResponse.WatermarkResult result = new WatermarkResponse.WatermarkResult();
        result.imageInfoList = Arrays.asList(picture("P1", "2026-12-13 09:00", "Village Station"), picture("P2", "2026-12-13 09:05"));
        Bundle bundle = new Bundle();
        bundle.putSerializable("pic_response", result);
        bundle.putString("action_type", "sign");
        MainActivity home = RuralStation.openHome();
        Router.build("rural_pic_detail").with(bundle).go(home);
        RuralImageReviewActivity page = RuralStation.next(home, RuralImageReviewActivity.class);

        RecyclerView lines = page.findViewById(R.id.rv_right_mask);
        assertEquals("2", ((TextView) page.findViewById(R.id.cl_total_count)).getText().toString());
        assertEquals("1", ((TextView) page.findViewById(R.id.cl_image_index)).getText().toString());
        assertEquals(2, lines.getAdapter().getItemCount());

        ((ViewPager) page.findViewById(R.id.image_viewpager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals("2", ((TextView) page.findViewById(R.id.cl_image_index)).getText().toString());
        assertEquals(1, lines.getAdapter().getItemCount());
    }

    /** The screen of the given type started last from the given one (passing over the home the sign-in may still open), built and shown. */
    private static <T extends Activity> T started(Activity from, Class<T> type) throws InterruptedException {
        Intent[] intent = new Intent[1];
        ApiBackend.await(() -> {
            for (Intent next; intent[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                intent[0] = type.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return intent[0] != null;
        }, 30000);
        assertNotNull(type.getSimpleName() + " is opened", intent[0]);
        T activity = Robolectric.buildActivity(type, intent[0]).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private RuralPacketDetailActivity detail(MainActivity home, String siteOrderSn) throws InterruptedException {
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", siteOrderSn);
        Router.build("rural_packet_detail").with(bundle).go(home);
        RuralPacketDetailActivity detail = started(home, RuralPacketDetailActivity.class);
        View buttons = detail.findViewById(R.id.ll_detail_buttons);
        ApiBackend.await(() -> buttons.findViewWithTag("signByPhoto") != null || buttons.findViewWithTag("watermarkImage") != null, 30000);
        return detail;
    }

    private RuralImageReviewActivity reviewOpened(RuralPacketDetailActivity detail) throws InterruptedException {
        RuralImageReviewActivity review = started(detail, RuralImageReviewActivity.class);
        assertEquals("1", ((TextView) review.findViewById(R.id.cl_total_count)).getText().toString());
        assertEquals(2, ((RecyclerView) review.findViewById(R.id.rv_right_mask)).getAdapter().getItemCount()); // time, 签收
        return review;
    }

    @Test
    public void aParcelSignedByPhotoShowsItsLogAndItsPictureFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001");
        RuralStation.order(server, "SO2", "IN_CABINET", "YT6000002");
        MainActivity home = RuralStation.openHome();
        // SO1 signed by photo as the photo sign page sends it, with the address of its uploaded picture
        JSONObject item = new JSONObject();
        item.put("site_order_sn", "SO1");
        item.put("img_url", server.baseUrl() + "/files/sign-SO1.jpg");
        Map<String, Object> params = new HashMap<>();
        params.put("package_manage_item_list", Collections.singletonList(item));
        params.put("site_order_status", "IN_CABINET");
        RuralBaseUtils.sign(params, null, adjust -> { }, null);
        ApiBackend.await(() -> "OUT_CABINET".equals(server.table("rural_orders").get("SO1").get("column_name").getAsString()), 30000);

        RuralPacketDetailActivity inCabinet = detail(home, "SO2");
        View buttons = inCabinet.findViewById(R.id.ll_detail_buttons);
        assertNotNull(buttons.findViewWithTag("sign"));
        assertNotNull(buttons.findViewWithTag("signScan"));
        assertNull(buttons.findViewWithTag("watermarkImage"));

        RuralPacketDetailActivity signed = detail(home, "SO1");
        assertNull(signed.findViewById(R.id.ll_detail_buttons).findViewWithTag("sign"));
        RecyclerView log = signed.findViewById(R.id.operate_log_list);
        ApiBackend.await(() -> log.getChildCount() > 0, 30000);
        View row = log.getChildAt(0);
        assertEquals("签收", ((TextView) row.findViewById(R.id.tv_action_type)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_image).getVisibility());

        RuralStation.tap(row.findViewById(R.id.ll_image)); // the log's photo
        reviewOpened(signed);
        signed.findViewById(R.id.ll_detail_buttons).findViewWithTag("watermarkImage").performClick();
        reviewOpened(signed);
    }

    // ---- the detail's buttons and log of a parcel in the cabinet, and an other site's order

    private void light(String lightSn, String content) {
        com.google.gson.JsonObject light = new com.google.gson.JsonObject();
        light.addProperty("content", content);
        server.table("rural_lights").put(lightSn, light);
    }

    private String field(String siteOrderSn, String key) {
        com.google.gson.JsonElement value = server.table("rural_orders").get(siteOrderSn).get(key);
        return value == null ? null : value.getAsString();
    }

    private void confirm(RuralPacketDetailActivity detail, String tag) throws InterruptedException {
        RuralStation.advanceUntil(() -> detail.getSupportFragmentManager().findFragmentByTag(tag) != null
                && detail.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        RuralStation.tap(detail.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.tv_normal_confirm));
    }

    @Test
    public void aLightScannedForTheBindButtonIsBoundAndShown() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001");
        light("L1", "A架1层");
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        RuralStation.tap(detail.findViewById(R.id.ll_detail_buttons).findViewWithTag("bindLight"));
        assertNotNull(shadowOf(detail).getNextStartedActivityForResult());
        detail.onActivityResult(1600, Activity.RESULT_OK, new Intent().putExtra("light_sn", "L1")); // as the scan page answers
        TextView content = detail.findViewById(R.id.tv_detail_light_content);
        RuralStation.advanceUntil(() -> "A架1层".contentEquals(content.getText()));
        assertEquals("A架1层", content.getText().toString());
        assertEquals("L1", field("SO1", "light_sn"));
    }

    @Test
    public void aBoundLightIsFlashedFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001").addProperty("light_sn", "L1");
        light("L1", "A架1层");
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        RuralStation.tap(detail.findViewById(R.id.ll_detail_buttons).findViewWithTag("lightFlash"));
        RuralStation.advanceUntil(() -> server.table("rural_lights").get("L1").has("lit_site_order_sn"));
        assertEquals("SO1", server.table("rural_lights").get("L1").get("lit_site_order_sn").getAsString());
    }

    @Test
    public void aBoundLightIsUnboundFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001").addProperty("light_sn", "L1");
        light("L1", "A架1层");
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        RuralStation.tap(detail.findViewById(R.id.ll_detail_buttons).findViewWithTag("unbindLight"));
        confirm(detail, "StationMoveDialog");
        RuralStation.advanceUntil(() -> field("SO1", "light_sn") == null);
        assertNull(field("SO1", "light_sn"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi") // a phone's row, its words at their real widths: not all the buttons fit
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theButtonsThatDontFitAreBehindMore() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001");
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        android.view.ViewGroup row = detail.findViewById(R.id.ll_detail_buttons);
        TextView more = (TextView) row.getChildAt(0);
        assertEquals("更多", more.getText().toString());
        assertTrue(more.getLayoutParams().height >= 40 * more.getResources().getDisplayMetrics().density);

        // each shown button's words are painted (not transparent) and readable on its fill, as the answer colours them
        View decor = detail.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 2339);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).getTag() instanceof String) {
                TextView button = (TextView) row.getChildAt(i);
                android.graphics.Bitmap fill = android.graphics.Bitmap.createBitmap(button.getWidth(), button.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                fill.eraseColor(android.graphics.Color.WHITE); // the detail's page under the button
                button.getBackground().setBounds(0, 0, button.getWidth(), button.getHeight());
                button.getBackground().draw(new android.graphics.Canvas(fill));
                int words = button.getCurrentTextColor();
                assertEquals(button.getText() + "'s words are painted", 0xFF, android.graphics.Color.alpha(words));
                double contrast = (luminance(words) + 0.05) / (luminance(fill.getPixel(button.getWidth() / 2, button.getHeight() / 2)) + 0.05);
                assertTrue(button.getText() + "'s words on its fill: " + contrast, Math.max(contrast, 1 / contrast) >= 4.5);
            }
        }
    }

    private static double luminance(int color) {
        double[] c = {android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            c[i] /= 255;
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    @Test
    public void aReturnedParcelIsPutBackInTheCabinetFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "RETURN", "YT6000001");
        MainActivity home = RuralStation.openHome();
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", "SO1");
        Router.build("rural_packet_detail").with(bundle).go(home);
        RuralPacketDetailActivity detail = started(home, RuralPacketDetailActivity.class);
        View buttons = detail.findViewById(R.id.ll_detail_buttons);
        RuralStation.advanceUntil(() -> buttons.findViewWithTag("reInCabinet") != null);
        RuralStation.tap(buttons.findViewWithTag("reInCabinet"));
        confirm(detail, "ReInCabinetDialog");
        RuralStation.advanceUntil(() -> "IN_CABINET".equals(field("SO1", "column_name")));
        assertEquals("IN_CABINET", field("SO1", "column_name"));
    }

    @Test
    public void theAddresseeIsToldFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001").addProperty("receiver_mobile", "13900001234");
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        RuralStation.tap(detail.findViewById(R.id.ll_detail_buttons).findViewWithTag("sendNotice"));
        confirm(detail, "ConfirmDialog");
        RuralStation.advanceUntil(() -> field("SO1", "sms_count") != null);
        assertEquals("1", field("SO1", "sms_count"));
    }

    @Test
    public void anOtherSitesOrderOpensInDetail() throws Exception {
        RuralStation.order(server, "SO1", "SEND", "YT6000001").addProperty("delivery_order_sn", "DO1");
        server.table("rural_orders").get("SO1").addProperty("pick_code", "3-2-1");
        MainActivity home = RuralStation.openHome();
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", "DO1");
        bundle.putInt("pure_search_scene", 2);
        Router.build("rural_packet_detail").with(bundle).go(home);
        RuralPacketDetailActivity detail = started(home, RuralPacketDetailActivity.class);
        TextView pickCode = detail.findViewById(R.id.tv_detail_sub_tip);
        RuralStation.advanceUntil(() -> "3-2-1".contentEquals(pickCode.getText()));
        assertEquals("3-2-1", pickCode.getText().toString());
    }

    @Test
    public void aSignLogsMobileIsShownInFull() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001").addProperty("receiver_mobile", "13900001234");
        MainActivity home = RuralStation.openHome();
        JSONObject item = new JSONObject();
        item.put("site_order_sn", "SO1");
        Map<String, Object> params = new HashMap<>();
        params.put("package_manage_item_list", Collections.singletonList(item));
        params.put("site_order_status", "IN_CABINET");
        RuralBaseUtils.sign(params, null, adjust -> { }, null);
        ApiBackend.await(() -> "OUT_CABINET".equals(field("SO1", "column_name")), 30000);
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", "SO1");
        Router.build("rural_packet_detail").with(bundle).go(home);
        RuralPacketDetailActivity detail = started(home, RuralPacketDetailActivity.class);
        RecyclerView log = detail.findViewById(R.id.operate_log_list);
        RuralStation.advanceUntil(() -> log.getChildCount() > 0);
        TextView mobile = log.getChildAt(0).findViewById(R.id.tv_mobile);
        assertEquals("手机尾号1234", mobile.getText().toString());
        RuralStation.tap(mobile);
        RuralStation.advanceUntil(() -> detail.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.valdanor.station.biztools.packetDetail.MobileRecordDialog));
        assertTrue(detail.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.valdanor.station.biztools.packetDetail.MobileRecordDialog));

        // its 反馈 link, confirmed, reports that the picker can't be reached (package/identity/feedback)
        android.support.v4.app.Fragment record = detail.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.valdanor.station.biztools.packetDetail.MobileRecordDialog).findFirst().get();
        RuralStation.advanceUntil(() -> record.getView() != null);
        TextView feedback = record.getView().findViewById(R.id.tv_identity_feedback);
        android.text.Spanned link = (android.text.Spanned) feedback.getText();
        link.getSpans(0, link.length(), android.text.style.ClickableSpan.class)[0].onClick(feedback);
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment confirm = (android.support.v4.app.DialogFragment)
                detail.getSupportFragmentManager().findFragmentByTag("feedbackDialog");
        RuralStation.tap(confirm.getDialog().findViewById(R.id.tv_normal_confirm));
        RuralStation.advanceUntil(() -> "已反馈无法联系取件人".contentEquals(feedback.getText()));
        assertEquals("已反馈无法联系取件人", feedback.getText().toString());
        assertTrue(server.table("rural_operate_logs").values().stream().anyMatch(l -> "SO1".equals(l.get("site_order_sn").getAsString())
                && l.has("identity_feedback")));

        // the detail's phone icon shows the receiver's mobile in full (package/complete/receiver/mobile)
        View phone = detail.findViewById(R.id.iv_detail_phone).getVisibility() == View.VISIBLE
                ? detail.findViewById(R.id.iv_detail_phone) : detail.findViewById(R.id.iv_detail_phone_alt);
        RuralStation.tap(phone);
        RuralStation.advanceUntil(phone::isSelected);
        assertTrue(phone.isSelected());
        assertEquals("13900001234", ((TextView) detail.findViewById(R.id.tv_detail_phone)).getText().toString().trim());
    }

    @Test
    public void aParcelIsSignedOnBehalfFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001");
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        RuralStation.tap(detail.findViewById(R.id.ll_detail_buttons).findViewWithTag("signOnBehalf"));
        RuralStation.advanceUntil(() -> "SIGN_ON_BEHALF".equals(field("SO1", "column_name")));
        assertEquals("SIGN_ON_BEHALF", field("SO1", "column_name"));
    }

    @Test
    public void aParcelIsReturnedWithTheChosenReasonFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001");
        com.google.gson.JsonObject reason = new com.google.gson.JsonObject();
        reason.addProperty("reason", "地址错误");
        server.table("rural_return_reasons").put("1", reason);
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        RuralStation.tap(detail.findViewById(R.id.ll_detail_buttons).findViewWithTag("return"));
        RecyclerView[] reasons = new RecyclerView[1];
        RuralStation.advanceUntil(() -> {
            for (android.support.v4.app.Fragment f : detail.getSupportFragmentManager().getFragments()) {
                if (f instanceof com.valdanor.station.rural.foundation.Dialog.RejectionListDialog && f.getView() != null) {
                    reasons[0] = f.getView().findViewById(R.id.br_reject_reason_recycleView);
                }
            }
            return reasons[0] != null;
        });
        reasons[0].measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        reasons[0].layout(0, 0, reasons[0].getMeasuredWidth(), reasons[0].getMeasuredHeight());
        RuralStation.tap(reasons[0].getChildAt(0));
        RuralStation.advanceUntil(() -> "RETURN".equals(field("SO1", "column_name")));
        assertEquals("RETURN", field("SO1", "column_name"));
        assertEquals("地址错误", field("SO1", "return_reason"));
    }

    @Test
    public void aParcelIsMarkedFailedWithTheChosenTypeFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001");
        com.google.gson.JsonObject type = new com.google.gson.JsonObject();
        type.addProperty("code", "DAMAGED");
        type.addProperty("desc", "包裹破损");
        server.table("rural_fail_reasons").put("1", type);
        // the search page (the home's search entry) loads the station's lists, the fail types among them
        MainActivity home = RuralStation.openHome();
        RuralStation.tap(home.findViewById(R.id.entry_search));
        RuralSearchActivity search = RuralStation.next(home, RuralSearchActivity.class);
        ((android.widget.EditText) search.findViewById(R.id.et_input)).setText("YT6000001");
        RuralStation.tap(search.findViewById(R.id.tv_search));
        LoadMoreAdapter cards = (LoadMoreAdapter) ((RecyclerView) search.findViewById(R.id.rv_package)).getAdapter();
        DeliveryOrder[] found = new DeliveryOrder[1];
        RuralStation.advanceUntil(() -> {
            for (Object item : cards.getItems()) {
                if (item instanceof DeliveryOrder && ((DeliveryOrder) item).siteOrderSn != null) {
                    found[0] = (DeliveryOrder) item;
                }
            }
            return found[0] != null;
        });
        search.onCardClick(found[0]);
        RuralPacketDetailActivity detail = started(search, RuralPacketDetailActivity.class);
        View buttons = detail.findViewById(R.id.ll_detail_buttons);
        RuralStation.advanceUntil(() -> buttons.findViewWithTag("fail") != null);
        RuralStation.tap(buttons.findViewWithTag("fail"));
        RuralPacketManagementDialog[] dialog = new RuralPacketManagementDialog[1];
        RuralStation.advanceUntil(() -> {
            dialog[0] = (RuralPacketManagementDialog) detail.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof RuralPacketManagementDialog).findFirst().orElse(null);
            return dialog[0] != null && dialog[0].getView() != null
                    && ((RecyclerView) dialog[0].getView().findViewById(R.id.v_rc_signer_list)).getChildCount() > 0;
        });
        View row = ((RecyclerView) dialog[0].getView().findViewById(R.id.v_rc_signer_list)).getChildAt(0);
        assertEquals("包裹破损", ((TextView) row.findViewById(R.id.tv_choose_title)).getText().toString());
        RuralStation.tap(row);
        RuralStation.tap(dialog[0].getView().findViewById(R.id.tv_rc_confirm_button));
        RuralStation.advanceUntil(() -> "DAMAGED".equals(field("SO1", "fail_code")));
        assertEquals("DAMAGED", field("SO1", "fail_code"));
        assertTrue(server.table("rural_operate_logs").values().stream().anyMatch(l -> l.get("content").isJsonPrimitive()
                && "异常类型：包裹破损".equals(l.get("content").getAsString())));
        TextView failType = detail.findViewById(R.id.tv_detail_exception);
        RuralStation.advanceUntil(() -> failType.isShown());
        assertEquals("异常类型：包裹破损", failType.getText().toString());

        // the failed parcel is put back in (重新入库); one failed and then signed isn't offered it
        RuralStation.advanceUntil(() -> buttons.findViewWithTag("reInCabinet") != null);
        RuralStation.tap(buttons.findViewWithTag("reInCabinet"));
        confirm(detail, "ReInCabinetDialog");
        RuralStation.advanceUntil(() -> "IN_CABINET".equals(field("SO1", "column_name")));
        assertEquals("IN_CABINET", field("SO1", "column_name"));
        RuralStation.order(server, "SO2", "FAIL_IN_CABINET", "YT6000002").addProperty("fail_code", "DAMAGED");
        View offered = detail(home, "SO2").findViewById(R.id.ll_detail_buttons);
        assertTrue(offered.findViewWithTag("reInCabinet").isShown());
        RuralStation.tap(offered.findViewWithTag("sign"));
        RuralStation.advanceUntil(() -> !offered.findViewWithTag("sign").isShown()); // signed: its buttons are gone
        assertEquals("OUT_CABINET", field("SO2", "column_name"));
        assertFalse(offered.findViewWithTag("reInCabinet").isShown());
    }

    @Test
    public void aParcelsLabelIsPrintedFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001").addProperty("pick_code", "3-2-1");
        android.bluetooth.BluetoothSocket printer = PacketDetailJobTest.connectPrinter();
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        RuralStation.tap(detail.findViewById(R.id.ll_detail_buttons).findViewWithTag("printLabel"));
        String label = PacketDetailJobTest.printedLabel(printer);
        assertTrue(label, label.contains("\"3-2-1\"") && label.contains("\"YT6000001\""));
    }

    @Test
    public void aParcelsEditOpensWithItsInfoFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001").addProperty("receiver_name", "Wang");
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        RuralStation.tap(detail.findViewById(R.id.ll_detail_buttons).findViewWithTag("modify"));
        Intent[] edit = new Intent[1];
        RuralStation.advanceUntil(() -> {
            for (Intent next; edit[0] == null && (next = shadowOf(detail).getNextStartedActivity()) != null; ) {
                edit[0] = PacketEditActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return edit[0] != null;
        });
        assertEquals(PacketEditActivity.class.getName(), edit[0].getComponent().getClassName());
        Bundle extras = edit[0].getExtras();
        assertEquals("YT6000001", extras.getString("wall_code"));
        assertEquals("Wang", extras.getString("user_name"));
        assertFalse(extras.getBoolean("onlyModifyRemark"));

        // saved (package_manage/modify): the order takes the new receiver, mobile and remark
        PacketEditActivity page = Robolectric.buildActivity(PacketEditActivity.class, edit[0]).setup().get();
        ((com.valdanor.station.scan_component.EditTextWithDelete) page.findViewById(R.id.name_input)).setText("Li Lei");
        ((com.valdanor.station.scan_component.EditTextWithDelete) page.findViewById(R.id.moblie_input)).setText("13700009999");
        ((android.widget.EditText) page.findViewById(R.id.remark_content)).setText("放门口");
        // its carrier row lists the station's carriers (setting/shipping/list); the one chosen is saved with the edit
        com.google.gson.JsonObject carrier = new com.google.gson.JsonObject();
        carrier.addProperty("shipping_code", "ZTO");
        carrier.addProperty("shipping_name", "ZT Express");
        server.table("rural_shippings").put("ZTO", carrier);
        RuralStation.tap(page.findViewById(R.id.rl_site));
        RecyclerView[] carriers = new RecyclerView[1];
        RuralStation.advanceUntil(() -> page.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WpListDialog
                && f.getView() != null && (carriers[0] = f.getView().findViewById(R.id.wp_recycler)).getAdapter().getItemCount() > 0));
        assertNotNull("the carrier list opens", carriers[0]);
        carriers[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        carriers[0].layout(0, 0, 1080, 1920);
        assertEquals("ZT Express", ((TextView) carriers[0].getChildAt(0).findViewById(R.id.wp_name)).getText().toString());
        RuralStation.tap(carriers[0].getChildAt(0));
        RuralStation.tap(page.getSupportFragmentManager().findFragmentByTag("WpModifyDialog").getView().findViewById(R.id.tv_normal_confirm));
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef"); // the device's id, sent with the edit
        RuralStation.tap(page.findViewById(R.id.tv_save));
        RuralStation.advanceUntil(page::isFinishing);
        assertEquals("Li Lei", field("SO1", "receiver_name"));
        assertEquals("13700009999", field("SO1", "receiver_mobile"));
        assertEquals("放门口", field("SO1", "remark"));
        assertEquals("ZTO", field("SO1", "shipping_code"));
        assertEquals("ZT Express", field("SO1", "shipping_name"));
    }

    @Test
    public void aSignsPhotoIsTakenAndUploadedFromItsLogInTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "IN_CABINET", "YT6000001");
        // the upload library reaches its hosts over https: the API host setting names the stand-in's TLS listener
        com.valdanor.station.functional.ServiceEnv.startupSwitch.putString("api_base_url", "https://" + server.startTls());
        // the phone's part: a camera app, and the camera granted
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        android.content.ComponentName camera = new android.content.ComponentName("com.android.camera", "com.android.camera.Camera");
        android.content.IntentFilter capture = new android.content.IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        RuralStation.tap(detail.findViewById(R.id.ll_detail_buttons).findViewWithTag("sign"));
        RecyclerView log = detail.findViewById(R.id.operate_log_list);
        RuralStation.advanceUntil(() -> log.getChildCount() > 0
                && log.getChildAt(0).findViewById(R.id.button_image).getVisibility() == View.VISIBLE);
        // as a phone lays the log out, the photo button has room for a finger
        log.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        log.layout(0, 0, 1080, log.getMeasuredHeight());
        assertTrue(log.getChildAt(0).findViewById(R.id.button_image).getWidth() > 0);

        // the sign log's photo button: the chooser's camera, which writes its picture where the app points it
        RuralStation.tap(log.getChildAt(0).findViewById(R.id.button_image));
        RuralStation.advanceUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("ChoosePhotoDialog") != null
                && detail.getSupportFragmentManager().findFragmentByTag("ChoosePhotoDialog").getView() != null);
        detail.getSupportFragmentManager().findFragmentByTag("ChoosePhotoDialog").getView().findViewById(R.id.tv_photo).performClick();
        ShadowLooper.idleMainLooper();
        Intent shot = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(detail).receiveResult(shot, Activity.RESULT_OK, new Intent());
        RuralStation.advanceUntil(() -> log.getChildCount() > 0
                && log.getChildAt(0).findViewById(R.id.ll_image).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, log.getChildAt(0).findViewById(R.id.ll_image).getVisibility());
        String url = server.table("rural_operate_logs").values().stream().filter(l -> "sign".equals(l.get("action_type").getAsString()))
                .findFirst().get().getAsJsonArray("image_info_list").get(0).getAsJsonObject().get("image_url").getAsString();
        assertTrue(url, url.startsWith(server.baseUrl() + "/files/"));
    }

    @Test
    public void aParcelOutForDeliveryIsPutInTheCabinetFromTheDetail() throws Exception {
        RuralStation.order(server, "SO1", "SEND", "YT6000001");
        RuralPacketDetailActivity detail = detail(RuralStation.openHome(), "SO1");
        RuralStation.tap(detail.findViewById(R.id.ll_detail_buttons).findViewWithTag("inCabinet"));
        RuralStation.advanceUntil(() -> "IN_CABINET".equals(field("SO1", "column_name")));
        assertEquals("IN_CABINET", field("SO1", "column_name"));
    }
}
