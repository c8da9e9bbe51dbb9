/*
 * Shows a paged list of returned packages, fetched from a logistics query endpoint with the column
 * fixed to RETURN, and lets the user narrow it by shipping company and by time range. initViews
 * wires the views, starts an async load of the filter option dictionaries and requests the first
 * page. Every filter choice goes through applyFilterEntity, which updates the filter header views
 * and shippingCode. loadPackages reads shippingCode and the start and end times held on
 * timeFilterView to build each request. currentFilter records which dropdown is open, and
 * loadedOrders collects pages until a refresh starts again from page one.
 */
package com.valdanor.station.rural.pkgs;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.delivery_management.FilterDataCallback;
import com.valdanor.station.rural.delivery_management.ManagementModel;
import com.valdanor.station.rural.foundation.Filter.FilterAdapter;
import com.valdanor.station.rural.foundation.Filter.RuralFilterEntity;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;
import com.valdanor.station.rural.foundation.Filter.view.RuralFilterItemView;
import com.valdanor.station.rural.foundation.Filter.view.RuralFilterTimeView;
import com.valdanor.station.rural.foundation.Filter.view.SpaceItemDecoration;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.PackageCardResponse;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailAdapter;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCallback;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.widgets.TimeRangeDialog;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Also acts as the time range dialog's listener through b(long, long), and as the click callback
 * for package cards and the load-more trigger of the list adapter.
 */
public class RejectPackageActivity extends BaseStationActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, com.bigkoo.pickerview.a_2, PackageDetailCallback, LoadMoreAdapter.OnLoadMoreListener {
    private RuralFilterTimeView timeFilterView;
    private RecyclerView packageRecyclerView;
    private LoadMoreAdapter packageAdapter;
    private RuralFilterItemView shippingFilterView;
    private ViewGroup filterContainer;
    private LinearLayout timeRangeLayout;
    private FilterAdapter filterAdapter;
    private SwipeRefreshLayout refreshLayout;
    private TimeRangeDialog timePickerDialog;
    private TextView startTimeText;
    private TextView endTimeText;
    private RecyclerView filterRecyclerView;
    private List<RuralFilterStringEntity> shippingOptions;
    private List<RuralFilterStringEntity> timeOptions;
    /**
     * Null means no shipping filter, so loadPackages sends no shipping_code; applyFilterEntity
     * sets or clears it for scene 3.
     */
    private String shippingCode;
    /**
     * Holds "shipping_code" or "duration_status" while that dropdown is open and is empty when
     * none is, so a second tap on the same header can close it.
     */
    private String currentFilter;
    /**
     * One-based page number that loadPackages updates before each request; it is never read back
     * from the response.
     */
    private int pageNo;
    /**
     * Orders from every page loaded since the last refresh; the adapter gets a fresh copy of this
     * list after each response.
     */
    private final List<DeliveryOrder> loadedOrders = new ArrayList<>();


    public RejectPackageActivity() {
        // Skip the original body when a hotfix patch handles this method
        if (EfixPatchProxy.dispatch(this, 1686).handled) {
            return;
        }
        shippingOptions = new ArrayList();
        timeOptions = new ArrayList();
        this.currentFilter= "";
        this.pageNo = 1;
    }

    /**
     * Turns the current state of timeFilterView into a scene-1 entity and applies it, so the time
     * header shows either its normal text or the chosen range.
     */
    private void applyTimeFilter() {
        if (EfixPatchProxy.dispatch(this, 1694).handled) {
            return;
        }
        RuralFilterStringEntity entity = new RuralFilterStringEntity();
        entity.setScene(1);
        // The code "-1" is the value applyFilterEntity treats as "not selected", which puts the
        // header back to its normal state.
        if (timeFilterView.isUnchanged()) {
            entity.setCode("-1");
        } else {
            entity.setCode("1");
            // The description spans two lines: the start date as month-day, a tilde, a line break,
            // then the end date.
            entity.setDesc(DateTimeUtil.format(timeFilterView.startTime,
                    "MM-dd") + "~\n" + DateTimeUtil.format(timeFilterView.endTime, "MM-dd"));
        }
        applyFilterEntity(entity);
    }

    /**
     * The fetch is async; the callback routes each dictionary by its dictType, and dictionaries
     * with any other type are ignored.
     */
    private void loadFilterData() {
        if (EfixPatchProxy.dispatch(this, 1704).handled) {
            return;
        }
        new ManagementModel().fetchFilterData(new FilterDataCallback() {
            @Override
            public void onFilterDataLoaded(RuralFilterEntity.FilterDictResult result, boolean isInit) {
                // Without a result or its dictionary list there is nothing to fill, so the options
                // stay as they were.
                if (result == null || result.constantDicts == null) {
                    return;
                }
                Iterator iterator=NullSafeOps.safeListIterator(result.constantDicts);
                while (true) {
                    if (iterator.hasNext()) {
                        RuralFilterEntity.FilterDictResult.ConstantDict dict=(RuralFilterEntity.FilterDictResult.ConstantDict) iterator.next();
                        if (dict == null) {
                        } else {
                            List<RuralFilterStringEntity> list;
                            if (NullSafeOps.safeStringEquals("package_time_select", dict.dictType)) {
                                // This dictionary goes straight to the time header view rather
                                // than into timeOptions.
                                timeFilterView.setData(dict.constantDictInfoList);
                            } else {
                                if (NullSafeOps.safeStringEquals("package_shipping_list", dict.dictType)) {
                                    list = shippingOptions;
                                    // A null option list adds nothing. The options are appended,
                                    // and addAll adds the same objects, so the first entry marked
                                    // selected below is also selected inside shippingOptions.
                                    list.addAll(dict.constantDictInfoList == null ? new ArrayList<>() : dict.constantDictInfoList);
                                    // Only the option's highlight changes here; applyFilterEntity
                                    // is not called, so shippingCode stays as it was.
                                    if (dict.constantDictInfoList != null && NullSafeOps.safeListSize(dict.constantDictInfoList) > 0) {
                                        if (NullSafeOps.safeListGet(dict.constantDictInfoList, 0) != null) {
                                            NullSafeOps.safeListGet(dict.constantDictInfoList, 0).setSelect(true);
                                        }
                                    }
                                } else {
                                    if (NullSafeOps.safeStringEquals("package_time_select_v2", dict.dictType)) {
                                        list = timeOptions;
                                        list.addAll(dict.constantDictInfoList == null ? new ArrayList<>() : dict.constantDictInfoList);
                                        // Once the preset time options arrive, the one flagged as
                                        // default is highlighted and shown in the header.
                                        selectDefaultOption(timeOptions);
                                    }
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }

            }
        });
    }

    /**
     * Builds the page request from the shared filter state. A refresh replaces the list, and any
     * other call appends the next page.
     */
    private void loadPackages(boolean refresh) {
        if (EfixPatchProxy.dispatchWithArg(refresh ? (byte) 1 : (byte) 0, this, 1752).handled) {
            return;
        }
        // Example: after the first page pageNo is 1; a load-more call makes it 2 before the
        // request, and a refresh sets it back to 1.
        if (refresh) {
            pageNo = 1;
        } else {
            pageNo = pageNo + 1;
        }
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "page_no", Integer.valueOf(pageNo));
        NullSafeOps.safeHashMapPut(params, "page_size", Integer.valueOf(20));
        if (shippingCode != null) {
            NullSafeOps.safeHashMapPut(params, "shipping_code", shippingCode);
        }
        // The time range is sent only when the view exists and both bounds are non-zero, so a zero
        // bound means no time filter.
        if (this.timeFilterView == null || this.timeFilterView.startTime == 0 || this.timeFilterView.endTime == 0) {
        } else {
            NullSafeOps.safeHashMapPut(params, "start_time", Long.valueOf(this.timeFilterView.startTime));
            NullSafeOps.safeHashMapPut(params, "end_time", Long.valueOf(this.timeFilterView.endTime));
        }
        NullSafeOps.safeHashMapPut(params, "column_name", "RETURN");
        String url = "/logistics/codelivery/package/page/query";

        RequestUtil.postJsonMap(url, null, params, new JsonCallback<PackageCardResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(int code, PackageCardResponse response) {
                handleResponse(code, response);
            }

            // super.onSuccess runs first. An unsuccessful or empty response returns before any
            // list state changes, so the shown items and load-more state stay as they were.
            public void handleResponse(int code, PackageCardResponse response) {
                super.onSuccess(code, response);
                if (!response.success
                        ||  response.result==null || response.result.deliverySiteOrders == null) {
                    return;
                }

                // A full page means more items may follow
                boolean hasMore = NullSafeOps.safeListSize(response.result.deliverySiteOrders) == 20;
                // Clearing here, after a usable response, means a refresh whose request fails
                // keeps the old items on screen.
                if (refresh) {
                    loadedOrders.clear();
                }
                loadedOrders.addAll(response.result.deliverySiteOrders);
                // Passing a copy keeps the adapter's items apart from loadedOrders, which keeps
                // growing with later pages.
                packageAdapter.setItems(new ArrayList<>(loadedOrders));
                packageAdapter.setDataLoaded(true);
                packageAdapter.setLoadMoreEnabled(hasMore);
                packageAdapter.notifyDataChanged();
                // A refresh jumps back to the top, because the rows shown may all have changed.
                if (refresh) {
                    packageRecyclerView.scrollToPosition(0);
                }
            }
        });
    }

    /**
     * Uses only the first option whose defaultSelected flag is set. It highlights that option,
     * shows its range text without writing the times used for requests, forces scene 1 so
     * applyFilterEntity updates the time header, and then stops looking.
     */
    private void selectDefaultOption(List<RuralFilterStringEntity> list) {
        if (EfixPatchProxy.dispatchWithArg(list, this, 1804).handled) {
            return;
        }
        Iterator<RuralFilterStringEntity> it = NullSafeOps.safeListIterator(list);
        while (it.hasNext()) {
            RuralFilterStringEntity entity = it.next();
            if (entity.getDefaultSelected()) {
                entity.setSelect(true);
                showTimeRange(entity, false);
                entity.setScene(1);
                applyFilterEntity(entity);


                break;
            }
        }
    }

    /**
     * Removes the highlight from every option in the list, for example after a custom range
     * replaces the presets.
     */
    private void clearOptionSelection(List<RuralFilterStringEntity> list) {
        if (EfixPatchProxy.dispatchWithArg(list, this, 1810).handled) {
            return;
        }
        Iterator<RuralFilterStringEntity> it = NullSafeOps.safeListIterator(list);
        while (it.hasNext()) {
            it.next().setSelect(false);
        }
    }

    /**
     * Expects a code of the form "start-end" with two numeric time values. Example: "100-200"
     * gives start 100 and end 200. A code such as "-1" splits into an empty first part, so the
     * parse throws, the error is logged, and neither label changes.
     */
    private void showTimeRange(RuralFilterStringEntity entity, boolean updateTimeRange) {
        if (EfixPatchProxy.dispatchWithArgs(entity, updateTimeRange ? (byte) 1 : (byte) 0, this, 1816).handled) {
            return;
        }
        try {
            long startTime = Long.parseLong(entity.getCode().split("-")[0]);
            long endTime = Long.parseLong(entity.getCode().split("-")[1]);
            this.startTimeText.setText(DateTimeUtil.format(startTime, "yyyy-MM-dd HH:mm"));
            this.endTimeText.setText(DateTimeUtil.format(endTime, "yyyy-MM-dd HH:mm"));
            // With false only the labels change; with true the parsed bounds also become the times
            // that loadPackages sends.
            if (updateTimeRange) {
                this.timeFilterView.startTime = startTime;
                this.timeFilterView.endTime = endTime;
            }
        } catch (Exception e) {
            PLog.e("RejectPackageActivity", e);
        }
    }

    /**
     * The argument is not used; the activity's own filter container is always the one hidden.
     */
    private void hideFilterContainer(ViewGroup viewGroup) {
        if (EfixPatchProxy.dispatchWithArg(viewGroup, this, 1823).handled) {
            return;
        }
        this.filterContainer.setVisibility(View.GONE);
    }

    /**
     * Ends the pull-to-refresh spinner; onRefresh schedules it after a delay.
     */
    private void stopRefreshing() {
        if (EfixPatchProxy.dispatch(this, 1828).handled) {
            return;
        }
        this.refreshLayout.setRefreshing(false);
    }

    /**
     * Binds views and listeners, then starts the filter dictionary load and the first page
     * request.
     */
    @Override
    public void initViews() {
        if (EfixPatchProxy.dispatch(this, 1689).handled) {
            return;
        }
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleView= findViewById(R.id.tv_msg_title);
        NullSafeOps.safeSetText(titleView, "退件列表");
        refreshLayout=
                findViewById(R.id.refresh_layout_send_back_waybill);
        refreshLayout.setOnRefreshListener(this);
        packageRecyclerView =
                findViewById(R.id.recycler_view_send_back_waybill);
        // The card width passed to PackageDetailAdapter is the screen width minus 24dp of margins.
        int margins = ScreenUtil.getDisplayWidth(this) - ScreenUtil.dip2px(24.0f);
        packageAdapter = new LoadMoreAdapter();
        PackageDetailAdapter detailAdapter = new PackageDetailAdapter(this,
                this,
                margins, 1, null);
        // Every DeliveryOrder item in the list is drawn by this detail adapter, which reports card
        // clicks back to this activity.
        packageAdapter.register(DeliveryOrder.class,
                detailAdapter);
        packageAdapter.attachToRecyclerView(packageRecyclerView);
        packageAdapter.setOnLoadMoreListener(this);
        // -1 is MATCH_PARENT in both directions, and the layout manager's orientation 1 is
        // vertical.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
        packageRecyclerView.setLayoutParams(params);
        packageRecyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));

        // Load-more stays off until a response shows that a full page arrived.
        packageAdapter.setLoadMoreEnabled(false);
        packageRecyclerView.setAdapter(packageAdapter);
        timeFilterView = findViewById(R.id.rtv_send_back_date_select);
        shippingFilterView = findViewById(R.id.rtv_send_back_shipping_select);
        filterContainer =
                findViewById(R.id.rl_filter_category_container);
        filterRecyclerView =
                findViewById(R.id.rv_send_back_filter_options);
        timeRangeLayout = findViewById(R.id.ll_send_back_time_range);
        startTimeText = findViewById(R.id.tv_start_time);
        endTimeText=findViewById(R.id.tv_end_time);
        findViewById(R.id.tv_filter_reset).setOnClickListener(this);
        filterAdapter = new FilterAdapter(new FilterAdapter.OnFilterSelectListener() {
            private void hideContainer(ViewGroup container) {
                filterContainer.setVisibility(View.GONE);
            }

            @Override
            public void onFilterSelected(RuralFilterStringEntity entity) {
                // Only a choice made while the time dropdown is open has its code parsed into
                // start and end times. Shipping choices skip this step because their codes are not
                // ranges.
                if (!TextUtils.isEmpty(currentFilter) && NullSafeOps.safeStringEquals("duration_status", currentFilter)) {
                    showTimeRange(entity, true);
                }
                // The dropdown is treated as closed before the choice is applied and a fresh first
                // page is requested with the new filter.
                currentFilter = "";
                applyFilterEntity(entity);
                loadPackages(true);

                // The container is hidden through a UI-thread call, so the view change runs on the
                // main thread.
                ConsumerUtil.acceptOnUiThread(filterContainer, container -> hideContainer(container));

            }
        });
        filterRecyclerView.setAdapter(filterAdapter);
        filterRecyclerView.addItemDecoration(new SpaceItemDecoration());
        // Filter options are laid out three to a row.
        filterRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        shippingFilterView.setOnClickListener(this);
        timeFilterView.setOnClickListener(this);
        timeRangeLayout.setOnClickListener(this);
        // The filter load and the first page request are independent, so the first page uses
        // whatever filter state exists when it is built.
        loadFilterData();
        loadPackages(true);
    }


    /**
     * Scene 1 drives the time header and scene 3 drives the shipping header and shippingCode; any
     * other scene is ignored. A null entity does nothing.
     */
    public void applyFilterEntity(RuralFilterStringEntity entity) {
        if (EfixPatchProxy.dispatchWithArg(entity, this, 1697).handled) {
            return;
        }
        if (entity == null) {
            return;
        }
        // Any code other than "-1" counts as a selection, including a null code.
        boolean select =!TextUtils.equals(entity.getCode(), "-1");
        switch (entity.getScene()) {
            case 1:
                if (select) {
                    timeFilterView.setStatus(RuralFilterItemView.ItemStatus.SELECT);
                    timeFilterView.setText(entity.getDesc());
                    return;
                }
                timeFilterView.setStatus(RuralFilterItemView.ItemStatus.NORMAL);
                timeFilterView.updateText();
                return;
            case 3:
                if (select) {
                    shippingFilterView.setStatus(RuralFilterItemView.ItemStatus.SELECT);
                    shippingFilterView.setText(entity.getDesc());
                    // The option's code becomes the shipping_code parameter of later page
                    // requests.
                    shippingCode = entity.getCode();
                    return;
                }
                shippingFilterView.setStatus(RuralFilterItemView.ItemStatus.NORMAL);
                // Clearing the selection puts back the default shipping company label.
                shippingFilterView.setText("快递公司");
                shippingCode = null;
                return;
            default:
        }
    }


    /**
     * Receives the custom range chosen in the time range dialog, updates the header and labels,
     * reloads from page one, removes the preset highlight because a custom range replaces it, and
     * closes the dropdown.
     */
    @Override
    public void b(long startTime, long endTime) {
        if (EfixPatchProxy.dispatchWithArgs(startTime, endTime, this, 1766).handled) {
            return;
        }
        currentFilter = "";
        // These fields must be set before applyTimeFilter and loadPackages, because both read
        // them.
        timeFilterView.startTime = startTime;
        timeFilterView.endTime = endTime;
        applyTimeFilter();
        NullSafeOps.safeSetText(this.startTimeText, DateTimeUtil.format(startTime, "yyyy-MM-dd HH:mm"));
        NullSafeOps.safeSetText(this.endTimeText, DateTimeUtil.format(endTime, "yyyy-MM-dd HH:mm"));
        loadPackages(true);
        clearOptionSelection(timeOptions);
        ConsumerUtil.acceptOnUiThread(filterContainer, container -> hideFilterContainer(container));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_send_back_package;
    }

    /**
     * Empty: nothing in this screen reacts to page changes.
     */
    public void onPageChanged(int page) {

    }

    /**
     * Each filter header toggles its dropdown. Opening one loads its options into the shared grid,
     * marks it as clicked and puts the other header back to its normal state.
     */
    @Override
    public void onClick(View view) {
        if (EfixPatchProxy.dispatchWithArg(view, this, 1725).handled) {
            return;
        }
        int id=view.getId();
        if (id == R.id.rtv_send_back_shipping_select) {
            // A second tap on the open shipping header closes the dropdown.
            if (NullSafeOps.safeStringEquals(currentFilter, "shipping_code")) {
                currentFilter = "";
                shippingFilterView.refreshStatus();
                filterContainer.setVisibility(View.GONE);
            } else {
                shippingFilterView.setStatus(RuralFilterItemView.ItemStatus.CLICK);
                currentFilter = "shipping_code";
                filterContainer.setVisibility(View.VISIBLE);
                // The time range row belongs only to the time dropdown, so it is hidden while
                // shipping options are shown.
                timeRangeLayout.setVisibility(View.GONE);
                filterAdapter.setData(shippingOptions, 3);
                timeFilterView.refreshStatus();
            }
        } else if (id == R.id.rtv_send_back_date_select) {
            if (NullSafeOps.safeStringEquals(currentFilter, "duration_status")) {
                currentFilter = "";
                filterContainer.setVisibility(View.GONE);
                timeFilterView.refreshStatus();
            } else {
                timeFilterView.setStatus(RuralFilterItemView.ItemStatus.CLICK);
                currentFilter = "duration_status";
                filterContainer.setVisibility(View.VISIBLE);
                timeRangeLayout.setVisibility(View.VISIBLE);
                // Scene 1 tells the filter adapter these are time options, which applyFilterEntity
                // then sends to the time header.
                filterAdapter.setData(timeOptions, 1);
                shippingFilterView.refreshStatus();
            }
        } else if (id == R.id.ll_send_back_time_range) {
            // The dialog is bounded by limits from the time header view, opens at the current
            // start time, and reports its result back through b.
            timePickerDialog = new TimeRangeDialog(this, timeFilterView.getMaxStartTime(),
                    timeFilterView.getMaxEndTime(), this, timeFilterView.getDayRange());
            timePickerDialog.show(this.timeFilterView.startTime);
        } else if (id == R.id.tv_filter_reset) {
            filterContainer.setVisibility(View.GONE);
            currentFilter = "";
            timeFilterView.refreshStatus();
            shippingFilterView.refreshStatus();
        }
    }

    /**
     * Called by the adapter when the user reaches the end of the list, only while load-more is
     * enabled.
     */
    @Override
    public void onLoadMore() {
        if (EfixPatchProxy.dispatch(this, 1757).handled) {
            return;
        }
        loadPackages(false);
    }

    @Override
    public void onRefresh() {
        if (EfixPatchProxy.dispatch(this, 1701).handled) {
            return;
        }
        loadPackages(true);
        // The spinner is stopped after a fixed 500 ms, whether or not the request has finished.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "RejectPackageActivity#onRefresh", () -> {
            stopRefreshing();
        }, 500L);
    }

    /**
     * Opens the package detail page, passing the card's site order number as site_order_sn.
     */
    @Override
    public void onCardClick(DeliveryOrder packageCard) {
        if (EfixPatchProxy.dispatchWithArg(packageCard, this, 1758).handled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", packageCard.siteOrderSn);
        Router.build("rural_packet_detail").with(bundle).go(this);
    }

    /**
     * Label clicks have no effect on this screen.
     */
    @Override
    public void onLabelClick(String orderSn, int labelCode, String labelContent) {
    }

    /**
     * Label changes are ignored here.
     */
    @Override
    public void onLabelsChanged(List<String> labels) {

    }
}
