package com.valdanor.station.rural.delivery_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural.foundation.Dialog.RuralPacketManagementDialog;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The delivery management list, opened from its entry on the rural home (route
 * delivery_manager): its first tab shows the orders out for delivery, and one of them is signed to
 * a signer picked from the station's signer list ("选择签收人") and leaves the list; the other is
 * marked failed (异常) with a type picked from the station's fail types. Opened again, the signed
 * parcel stands under 已签收 and the failed one under 异常件, its card naming the type. In 入库管理
 * (route receive_manager, the second entry) a parcel signed from its 待自提 card stands, opened again, under 已出库.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagementListJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        RuralStation.order(server, "SO1", "SEND", "YT4000001");
        RuralStation.order(server, "SO2", "SEND", "YT4000002").addProperty("receiver_mobile", "13900000002");
        server.table("rural_orders").get("SO1").addProperty("receiver_mobile", "13900000001");
        RuralStation.order(server, "SO3", "SIGN", "YT4000003");
        RuralStation.order(server, "SO5", "SEND", "ZT4000005").addProperty("shipping_code", "ZTO");
        server.table("rural_orders").get("SO5").addProperty("shipping_name", "Zhongtong");
        JsonObject signer = new JsonObject();
        signer.addProperty("signer", "Neighbour Wang");
        server.table("rural_signers").put("Neighbour Wang", signer);
        JsonObject failType = new JsonObject();
        failType.addProperty("code", "NOBODY");
        failType.addProperty("desc", "无人签收");
        server.table("rural_fail_reasons").put("1", failType);
        RuralStation.homeOperateEntry(server, "派件管理", "delivery_manager", "delivery.png");
        RuralStation.order(server, "SO4", "IN_CABINET", "YT4000004");
        RuralStation.homeOperateEntry(server, "2", "入库管理", "receive_manager", "receive.png");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void ordersOutForDeliveryShowAndOneIsSignedToAListedSigner() throws Exception {
        // SO2's addressee was told by SMS; SO6, not told, waits for pickup with SO4
        server.table("rural_orders").get("SO2").addProperty("sms_count", 1);
        server.table("rural_orders").get("SO4").addProperty("receiver_mobile", "13900000004");
        RuralStation.order(server, "SO6", "IN_CABINET", "YT4000006");
        MainActivity home = RuralStation.openHome();
        RecyclerView entries = home.findViewById(R.id.recycler_operate_entrance);
        ApiBackend.await(() -> entries.getChildCount() > 0, 10000);
        RuralStation.tap(entries.getChildAt(0));
        ManagementPackageListPage page = RuralStation.next(home, ManagementPackageListPage.class);
        // as opened, the notify and carrier tabs show their words
        assertEquals("the tabs' words as opened", "通知状态 快递公司", ((TextView) page.findViewById(R.id.notify_status).findViewById(R.id.tv_title)).getText()
                + " " + ((TextView) page.findViewById(R.id.shipping_code).findViewById(R.id.tv_title)).getText());

        RecyclerView cards = page.findViewById(R.id.rv_management_cards);
        List<String> shown = new ArrayList<>();
        ApiBackend.await(() -> {
            shown.clear();
            for (Object item : ((LoadMoreAdapter) cards.getAdapter()).getItems()) {
                if (item instanceof DeliveryOrder && ((DeliveryOrder) item).siteOrderSn != null) {
                    shown.add(((DeliveryOrder) item).siteOrderSn);
                }
            }
            return shown.size() == 3 && cards.getChildCount() > 0;
        }, 10000);
        shown.sort(null);
        assertEquals("[SO1, SO2, SO5]", shown.toString());
        // in a phone's window, the carrier tab (快递公司) opens its panel and, tapped again, closes it
        View window = page.getWindow().getDecorView();
        View carrier = page.findViewById(R.id.shipping_code);
        View filterPanel = page.findViewById(R.id.ll_filter_container);
        for (int visibility : new int[]{View.VISIBLE, View.GONE}) {
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1080, 2339);
            Thread.sleep(600);
            StationHome.fingerTap(window, carrier);
            assertEquals("the carrier tab's panel after a tap", visibility, filterPanel.getVisibility());
        }
        // opened again, led by 全部, its chip YT Express picked by finger leaves only that carrier's cards, each once
        Thread.sleep(600);
        StationHome.fingerTap(window, carrier);
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        RecyclerView chips = page.findViewById(R.id.rv_filter_list);
        assertEquals("the panel's first chip", "全部", ((TextView) chips.getChildAt(0).findViewById(R.id.item_tv)).getText().toString());
        View chip = chips.getChildAt(1);
        assertEquals("the panel's second chip", "YT Express", ((TextView) chip.findViewById(R.id.item_tv)).getText().toString());
        Thread.sleep(600);
        StationHome.fingerTap(window, chip);
        Supplier<String> listed = () -> ((LoadMoreAdapter) cards.getAdapter()).getItems().stream().filter(item -> item instanceof DeliveryOrder)
                .map(item -> ((DeliveryOrder) item).siteOrderSn).filter(Objects::nonNull).sorted().collect(Collectors.toList()).toString();
        ApiBackend.await(() -> !"[SO1, SO2, SO5]".equals(listed.get()), 10000);
        assertEquals("the cards left by the chip YT Express", "[SO1, SO2]", listed.get());
        // 通知状态 by finger: 未通知 leaves the parcels whose addressee was not told, 全部 gives the list back
        for (String[] pick : new String[][] {{"1", "未通知", "[SO1]"}, {"0", "全部", "[SO1, SO2]"}}) {
            Thread.sleep(600);
            StationHome.fingerTap(window, page.findViewById(R.id.notify_status));
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1080, 2339);
            View option = chips.getChildAt(Integer.parseInt(pick[0]));
            assertEquals("the 通知状态 panel's option", pick[1], option == null ? null : ((TextView) option.findViewById(R.id.item_tv)).getText().toString());
            String before = listed.get();
            Thread.sleep(600);
            StationHome.fingerTap(window, option);
            ApiBackend.await(() -> !before.equals(listed.get()), 10000);
            assertEquals("the cards left by 通知状态 " + pick[1], pick[2], listed.get());
        }
        // as a phone lays them out: the title bar's back, search and scan, and a card's body (it opens
        // the detail) and its call icon have room for a finger
        View bar = (View) page.findViewById(R.id.rl_search).getParent();
        bar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        bar.layout(0, 0, 1080, bar.getMeasuredHeight());
        for (int id : new int[]{R.id.close_rl, R.id.rl_search, R.id.rl_title_icon_one}) {
            assertTrue(page.getResources().getResourceEntryName(id), page.findViewById(id).getWidth() > 0 && page.findViewById(id).getHeight() > 0);
        }
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        cards.layout(0, 0, 1080, 1920);
        for (int id : new int[]{R.id.cl_select, R.id.iv_phone}) {
            View view = cards.getChildAt(0).findViewById(id);
            assertTrue(page.getResources().getResourceEntryName(id), view.getWidth() > 0 && view.getHeight() > 0);
        }

        String signed = ((DeliveryOrder) ((LoadMoreAdapter) cards.getAdapter()).getItems().get(0)).siteOrderSn;
        RuralStation.tap(cards.getChildAt(0).findViewWithTag("sign"));
        RuralPacketManagementDialog[] dialog = new RuralPacketManagementDialog[1];
        ApiBackend.await(() -> {
            dialog[0] = (RuralPacketManagementDialog) page.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof RuralPacketManagementDialog).findFirst().orElse(null);
            return dialog[0] != null && dialog[0].getView() != null
                    && ((RecyclerView) dialog[0].getView().findViewById(R.id.v_rc_signer_list)).getChildCount() > 0;
        }, 10000);
        View row = ((RecyclerView) dialog[0].getView().findViewById(R.id.v_rc_signer_list)).getChildAt(0);
        assertEquals("Neighbour Wang", ((TextView) row.findViewById(R.id.tv_choose_title)).getText().toString());
        RuralStation.tap(row);
        RuralStation.tap(dialog[0].getView().findViewById(R.id.tv_rc_confirm_button));

        ApiBackend.await(() -> "SIGN".equals(server.table("rural_orders").get(signed).get("column_name").getAsString())
                && server.table("rural_orders").get(signed).has("signer_name"), 10000);
        assertEquals("SIGN", server.table("rural_orders").get(signed).get("column_name").getAsString());
        assertEquals("Neighbour Wang", server.table("rural_orders").get(signed).get("signer_name").getAsString());

        // the signed card leaves the list, the other stays
        List<String> left = new ArrayList<>();
        ApiBackend.await(() -> {
            left.clear();
            for (Object item : ((LoadMoreAdapter) cards.getAdapter()).getItems()) {
                if (item instanceof DeliveryOrder && ((DeliveryOrder) item).siteOrderSn != null) {
                    left.add(((DeliveryOrder) item).siteOrderSn);
                }
            }
            return !left.contains(signed);
        }, 30000);
        assertEquals("[" + ("SO1".equals(signed) ? "SO2" : "SO1") + "]", left.toString());

        // the parcel still out for delivery offers 异常 and is marked failed with the picked type
        View[] fail = new View[1];
        RuralStation.advanceUntil(() -> {
            RecyclerView.ViewHolder card = cards.findViewHolderForAdapterPosition(0);
            fail[0] = card == null ? null : card.itemView.findViewWithTag("fail");
            return fail[0] != null;
        });
        assertNotNull("a parcel out for delivery offers 异常", fail[0]);
        RuralStation.tap(fail[0]);
        RuralStation.advanceUntil(() -> {
            dialog[0] = (RuralPacketManagementDialog) page.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof RuralPacketManagementDialog && f.isAdded()).findFirst().orElse(null);
            return dialog[0] != null && dialog[0].getView() != null
                    && ((RecyclerView) dialog[0].getView().findViewById(R.id.v_rc_signer_list)).getChildCount() > 0;
        });
        View type = ((RecyclerView) dialog[0].getView().findViewById(R.id.v_rc_signer_list)).getChildAt(0);
        assertEquals("无人签收", ((TextView) type.findViewById(R.id.tv_choose_title)).getText().toString());
        RuralStation.tap(type);
        RuralStation.tap(dialog[0].getView().findViewById(R.id.tv_rc_confirm_button));
        String failed = left.get(0);
        RuralStation.advanceUntil(() -> "FAIL_IN_SEND".equals(server.table("rural_orders").get(failed).get("column_name").getAsString()));
        assertEquals("FAIL_IN_SEND", server.table("rural_orders").get(failed).get("column_name").getAsString());

        // opened again: the signed parcel is under 已签收 (with the one signed before), the failed one under 异常件
        page.finish();
        RuralStation.tap(entries.getChildAt(0));
        ManagementPackageListPage again = RuralStation.next(home, ManagementPackageListPage.class);
        assertEquals("已签收 " + ("SO1".equals(signed) ? "[SO1, SO3]" : "[SO2, SO3]"), tab(again, 1));
        assertEquals("异常件 [" + failed + "]", tab(again, 2));
        RecyclerView failedCards = ((ViewPager) again.findViewById(R.id.page_viewpager)).getChildAt(2).findViewById(R.id.rv_management_cards);
        assertEquals("异常类型：无人签收", ((TextView) failedCards.getChildAt(0).findViewById(R.id.tv_abnormal_type_des)).getText().toString());

        // 入库管理 (the second entry): the parcel signed from its 待自提 card is, opened again, under 已出库
        again.finish();
        // 入库管理's default window ends with the day (GMT+8): not opened in its last five minutes, so SO4 is acted on within it
        while (Math.floorMod(System.currentTimeMillis() + 8 * 3600 * 1000L, 24 * 3600 * 1000L) > 24 * 3600 * 1000L - 300 * 1000L) {
            Thread.sleep(1000);
        }
        RuralStation.tap(entries.getChildAt(1));
        ManagementPackageListPage receive = RuralStation.next(home, ManagementPackageListPage.class);
        RecyclerView pickups = receive.findViewById(R.id.rv_management_cards);
        // SO4 told by 发送通知 on its card by finger is, without reopening, listed under 通知状态 已通知
        Supplier<String> waiting = () -> ((LoadMoreAdapter) pickups.getAdapter()).getItems().stream().filter(item -> item instanceof DeliveryOrder)
                .map(item -> ((DeliveryOrder) item).siteOrderSn).filter(Objects::nonNull).sorted().collect(Collectors.toList()).toString();
        RuralStation.advanceUntil(() -> "[SO4, SO6]".equals(waiting.get()) && pickups.getChildCount() == 2);
        View receiveWindow = receive.getWindow().getDecorView();
        receiveWindow.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        receiveWindow.layout(0, 0, 1080, 2339);
        List<?> items = ((LoadMoreAdapter) pickups.getAdapter()).getItems();
        View card = pickups.findViewHolderForAdapterPosition(items.indexOf(items.stream().filter(item -> item instanceof DeliveryOrder
                && "SO4".equals(((DeliveryOrder) item).siteOrderSn)).findFirst().get())).itemView;
        Thread.sleep(600);
        StationHome.fingerTap(receiveWindow, card.findViewWithTag("sendNotice"));
        DialogFragment[] ask = new DialogFragment[1];
        RuralStation.advanceUntil(() -> (ask[0] = (DialogFragment) receive.getSupportFragmentManager().findFragmentByTag("ConfirmDialog")) != null
                && ask[0].getView() != null && ask[0].getDialog().getWindow().getDecorView().isAttachedToWindow());
        View askWindow = ask[0].getDialog().getWindow().getDecorView();
        askWindow.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        askWindow.layout(0, 0, 1080, 2339);
        ViewGroup content = receive.findViewById(android.R.id.content);
        int layers = content.getChildCount();
        Thread.sleep(600);
        StationHome.fingerTap(askWindow, ask[0].getView().findViewById(R.id.tv_normal_confirm));
        // answered: the mask laid over the page while sending is gone
        RuralStation.advanceUntil(() -> content.getChildCount() > layers && content.getChildAt(layers).getVisibility() == View.GONE);
        assertTrue("SO4's addressee told", server.table("rural_orders").get("SO4").has("sms_count"));
        Thread.sleep(600);
        StationHome.fingerTap(receiveWindow, receive.findViewById(R.id.notify_status));
        receiveWindow.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        receiveWindow.layout(0, 0, 1080, 2339);
        View told = ((RecyclerView) receive.findViewById(R.id.rv_filter_list)).getChildAt(2);
        assertEquals("the 通知状态 panel's option", "已通知", ((TextView) told.findViewById(R.id.item_tv)).getText().toString());
        String before = waiting.get();
        Thread.sleep(600);
        StationHome.fingerTap(receiveWindow, told);
        RuralStation.advanceUntil(() -> !before.equals(waiting.get()));
        assertEquals("the cards under 通知状态 已通知 after 发送通知 on SO4", "[SO4]", waiting.get());
        RuralStation.advanceUntil(() -> pickups.getChildCount() > 0 && pickups.getChildAt(0).findViewWithTag("sign") != null);
        RuralStation.tap(pickups.getChildAt(0).findViewWithTag("sign"));
        RuralStation.advanceUntil(() -> !"IN_CABINET".equals(server.table("rural_orders").get("SO4").get("column_name").getAsString()));
        receive.finish();
        RuralStation.tap(entries.getChildAt(1));
        assertEquals("已出库 [SO4]", tab(RuralStation.next(home, ManagementPackageListPage.class), 2));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void aRangePickedInThePickerLeavesOnlyTheParcelsInside() throws Exception {
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        server.table("rural_orders").get("SO1").addProperty("action_time", now - 20 * day);
        server.table("rural_orders").get("SO2").addProperty("action_time", now - 10 * day);
        MainActivity home = RuralStation.openHome();
        RecyclerView entries = home.findViewById(R.id.recycler_operate_entrance);
        ApiBackend.await(() -> entries.getChildCount() > 0, 10000);
        RuralStation.tap(entries.getChildAt(0));
        ManagementPackageListPage page = RuralStation.next(home, ManagementPackageListPage.class);
        RecyclerView cards = page.findViewById(R.id.rv_management_cards);
        Supplier<String> listed = () -> ((LoadMoreAdapter) cards.getAdapter()).getItems().stream().filter(item -> item instanceof DeliveryOrder)
                .map(item -> ((DeliveryOrder) item).siteOrderSn).filter(Objects::nonNull).sorted().collect(Collectors.toList()).toString();
        ApiBackend.await(() -> "[SO1, SO2, SO5]".equals(listed.get()), 10000);
        // in a phone's window, the time tab's range bar opens the picker; its wheels turned to 15, then 5 days ago, each end confirmed by finger
        View window = page.getWindow().getDecorView();
        for (int id : new int[]{R.id.time_select, R.id.ll_filter_bottom_bar}) {
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1080, 2339);
            Thread.sleep(600);
            StationHome.fingerTap(window, page.findViewById(id));
        }
        ViewGroup wheels = page.findViewById(R.id.timepicker);
        View picker = (View) wheels.getParent();
        assertEquals("the date filter's 取消/确定 shown in the range picker", "false false",
                picker.findViewById(R.id.ll_dialog_cancel).isShown() + " " + picker.findViewById(R.id.tv_dialog_sure).isShown());
        for (int daysAgo : new int[]{15, 5}) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(now - daysAgo * day);
            int[] date = {at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH)};
            for (int i = 0; i < date.length; i++) {
                ReflectionHelpers.callInstanceMethod(wheels.getChildAt(i), "setValueInternal",
                        ReflectionHelpers.ClassParameter.from(int.class, date[i]), ReflectionHelpers.ClassParameter.from(boolean.class, true));
            }
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1080, 2339);
            StationHome.fingerTap(window, picker.findViewById(R.id.tv_right));
        }
        ApiBackend.await(() -> !"[SO1, SO2, SO5]".equals(listed.get()), 10000);
        assertEquals("the cards left by the range picked", "[SO2]", listed.get());
        assertEquals("the picker's labels", "开始时间 结束时间", ((TextView) picker.findViewById(R.id.tv_start_time)).getText() + " "
                + ((TextView) picker.findViewById(R.id.tv_end_time)).getText());
    }

    /** A tab of the page tapped: its title and the orders its list shows, sorted. */
    private static String tab(ManagementPackageListPage page, int index) throws InterruptedException {
        TabLayout tabs = page.findViewById(R.id.tab_menu);
        RuralStation.tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(index));
        // the pager's pages are added in the order they are made: the first two at once, the third with the second tab
        ViewPager pager = page.findViewById(R.id.page_viewpager);
        List<String> shown = new ArrayList<>();
        RuralStation.advanceUntil(() -> {
            shown.clear();
            RecyclerView list = pager.getChildCount() > index ? pager.getChildAt(index).findViewById(R.id.rv_management_cards) : null;
            for (Object item : list == null ? new ArrayList<>() : ((LoadMoreAdapter) list.getAdapter()).getItems()) {
                if (item instanceof DeliveryOrder && ((DeliveryOrder) item).siteOrderSn != null) {
                    shown.add(((DeliveryOrder) item).siteOrderSn);
                }
            }
            return !shown.isEmpty() && list.getChildCount() > 0;
        });
        shown.sort(null);
        return tabs.getTabAt(index).getText() + " " + shown;
    }
}
