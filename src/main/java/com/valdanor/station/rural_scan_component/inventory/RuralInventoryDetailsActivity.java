/*
 * Shows the results of one inventory check as four tabs, each labelled with its count. Intent
 * extras are read first and decide the title, the fourth tab's wording and the close behaviour;
 * beforeContentLoad then builds the pager adapter, derives the counts and gives the adapter its
 * status codes, counts, order number and shelf. Updated counts arrive through accept, which
 * relabels the tabs and keeps the current selection.
 */
package com.valdanor.station.rural_scan_component.inventory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;
import com.valdanor.station.util.PageStackManager;

import java.util.ArrayList;
import java.util.List;

public class RuralInventoryDetailsActivity extends BaseStationActivity implements ResultCallback {

    RuralTabLayout tabLayout;
    ViewPager viewPager;

    private TextView titleView;
    private TextView subTitleView;
    private LinearLayout bottomLayout;

    private int checkMode;
    private String orderSn;
    private ShelfCodeEntity shelfCode;
    private List<String> numList;
    private boolean showBottom;

    RuralPagerAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.rural_inventory_details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so checkMode, shelfCode and showBottom already
        // hold their values if the base class sets up views or content during that call.
        parseIntent();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        bottomLayout = findViewById(R.id.ll_bottom);
        titleView = findViewById(R.id.tv_title);
        subTitleView = findViewById(R.id.tv_subtitle);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        String title = "";
        // Mode 10 gets a fixed title; any other mode embeds the shelf's display form, e.g. shelf
        // ("A", "3") gives 货架A - 3盘点详情.
        if (checkMode == 10) {
            title = "盘库详情";
        } else {
            title = "货架"+shelfCode+"盘点详情";
        }
        NullSafeOps.safeSetText(titleView, title);
        subTitleView.setVisibility(View.GONE);

        bottomLayout.setVisibility(View.VISIBLE);
        bottomLayout.setOnClickListener(this::onCloseClicked);
    }

    @Override
    public void beforeContentLoad() {
        adapter = new RuralPagerAdapter(getSupportFragmentManager());
        adapter.showBottom = showBottom;
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(tabLayout);
        tabLayout.setViewPager(viewPager);

        int indeedCount = 0;
        int notArrived = 0;
        int notStocked = 0;
        int noIn = 0;
        // All three counts need at least three entries, otherwise every count stays 0. Example:
        // entries "5", "2", "10" give indeedCount 5, notArrived 2, notStocked 10 and noIn 10 - 5 +
        // 2 = 7.
        if (numList != null && NullSafeOps.safeListSize(numList) > 2) {
            indeedCount = NumberUtils2.parseInt(NullSafeOps.safeListGet(numList, 0));
            notArrived = NumberUtils2.parseInt(NullSafeOps.safeListGet(numList, 1));
            notStocked = NumberUtils2.parseInt(NullSafeOps.safeListGet(numList, 2));
            // 未扫 = 库存 - 已扫 + 未在库
            noIn = notStocked - indeedCount + notArrived;
        }

        // Codes are listed in tab order, not ascending, so each sits at the same index as its
        // count and title below; the fourth, 30, lines up with the not-arrived count.
        List<Integer> statusList = new ArrayList<>();
        statusList.add(10);
        statusList.add(20);
        statusList.add(40);
        statusList.add(30);
        adapter.setStatuses(statusList);

        List<String> nums = new ArrayList<>();
        nums.add("" + indeedCount);
        nums.add("" + noIn);
        nums.add("" + notStocked);
        nums.add("" + notArrived);

        showTabs(nums);
        adapter.setNumbers(nums);

        adapter.setOrderSn(orderSn);
        adapter.setShelfCode(shelfCode);

        Router.build("ms_get_condition_list").getModuleService(Runnable.class).run();
    }



    public void refreshTabs(List<String> list) {
        // The selected position is read before the titles are replaced and restored after, so the
        // user stays on the same tab whatever setTabList does to the selection.
        int currentPosition = tabLayout.getCurPosition();
        showTabs(list);
        tabLayout.selectTab(currentPosition);
    }

    @Override
    public void onBackPressed() {
        // -1 is Activity.RESULT_OK; the close button also goes through here, so both exits hand
        // back the same result.
        setResult(-1, new Intent());
        super.onBackPressed();
    }

    private void showTabs(List<String> list) {
        List<String> titles = new ArrayList<>();
        titles.add("已扫(" + ((String)NullSafeOps.safeListGet(list, 0)) + ")");
        titles.add("未扫(" + ((String)NullSafeOps.safeListGet(list, 1)) + ")");
        titles.add("库存(" + ((String)NullSafeOps.safeListGet(list, 2)) + ")");
        // Mode 20 labels the fourth tab as not on the shelf, other modes as not in stock; the
        // count shown is the same fourth entry either way.
        if (this.checkMode == 20) {
            titles.add("未在货架(" + ((String)NullSafeOps.safeListGet(list, 3)) + ")");
        } else {
            titles.add("未在库(" + ((String)NullSafeOps.safeListGet(list, 3)) + ")");
        }

        tabLayout.setTabList(titles);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        // With no intent or no extras the fields keep Java defaults, so checkMode is 0 rather than
        // 10 and the title takes the shelf branch.
        if (intent == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        checkMode = bundle.getInt("check_mode", 10);
        orderSn = bundle.getString("invck_order_sn");
        numList = (List<String>)bundle.getSerializable("num_list");
        shelfCode = bundle.getParcelable("shelf_code");
        showBottom = bundle.getBoolean("show_bottom");
    }

    private void onCloseClicked(View v) {
        // Throttled clicks do nothing; an accepted click first closes this page with its result,
        // then, when showBottom is set, also finishes the page below it in the stack.
        if (!ClickThrottle.isThrottled()) {
            onBackPressed();
        } else {
            return;
        }

        if (showBottom) {
            Activity previousActivity = PageStackManager.getInstance().getPreviousActivity();
            if (previousActivity != null) {
                previousActivity.finish();
            }
        }
    }

    @Override
    public void accept(Object o) {
        // Expects a List<String> in the same four-count order that showTabs reads.
        refreshTabs((List<String>) o);
    }
}
