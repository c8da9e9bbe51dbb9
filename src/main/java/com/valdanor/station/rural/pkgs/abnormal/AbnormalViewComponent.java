/*
 * Shows one tab of a paged list of packages, with three filter buttons, selection checkboxes and
 * two retry buttons. createView builds the views, starts loading the filter dictionaries and
 * requests page one. Each filter choice feeds the shared fields trackStatus, shippingCode and
 * timeFilterView's start and end times, and reloads from page one. Every load shares pageNo,
 * loadSeq and packages, so a late response from an older load cannot overwrite newer data.
 * Selection state lives on each AbnormalPackageItem and in selectAll, and requestRetry sends the
 * selected detailIds.
 */
package com.valdanor.station.rural.pkgs.abnormal;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.delivery_management.FilterDataCallback;
import com.valdanor.station.rural.delivery_management.ManagementModel;
import com.valdanor.station.rural.foundation.Filter.FilterAdapter;
import com.valdanor.station.rural.foundation.Filter.RuralFilterEntity;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;
import com.valdanor.station.rural.foundation.Filter.view.RuralFilterItemView;
import com.valdanor.station.rural.foundation.Filter.view.RuralFilterTimeView;
import com.valdanor.station.rural.foundation.Filter.view.SpaceItemDecoration;
import com.valdanor.station.rural.pkgs.abnormal.entity.AbnormalPackageItem;
import com.valdanor.station.rural.pkgs.abnormal.entity.AbnormalPackageResponse;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.widgets.TimeRangeDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one tab and is its own refresh, click, time-picker and load-more listener.
 * The Context it is given must be a FragmentActivity that also implements ResultCallback, because
 * later code casts it to both and to Activity.
 */
public class AbnormalViewComponent implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        com.bigkoo.pickerview.a_2, LoadMoreAdapter.OnLoadMoreListener {
    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LoadMoreAdapter adapter;

    public AbnormalViewComponent(Context context) {
        this.context = context;
    }

    private RuralFilterTimeView timeFilterView;
    private RuralFilterItemView operateFilterView;
    private RuralFilterItemView shippingFilterView;
    private View filterMask;

    /**
     * Option lists for the three filter panels. They are filled by appending in loadFilterData, so
     * a dictionary type that arrives twice lists its options twice.
     */
    private List<RuralFilterStringEntity> operateStatusList = new ArrayList<>();
    private List<RuralFilterStringEntity> shippingList = new ArrayList<>();
    private List<RuralFilterStringEntity> timeList = new ArrayList<>();
    /**
     * trackStatus and shippingCode stay null while their filter is cleared, and loadPackages then
     * leaves that key out of the request.
     */
    private String trackStatus;
    private String shippingCode;

    private View selectAllView;
    /**
     * Mirrors selectAllView's checked state, and is copied onto every item of each newly loaded
     * page.
     */
    private boolean selectAll;
    private View retryView;
    private View retryAllView;
    private View emptyView;
    private TextView emptyTextView;
    private TimeRangeDialog timePicker;
    private FilterAdapter filterPanel;
    private ViewGroup filterContainer;
    private RecyclerView filterRecyclerView;
    private LinearLayout filterFooter;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * Page numbers start at 1. A load-more failure steps pageNo back so the same page is asked for
     * again.
     */
    private int pageNo = 1;
    /**
     * Generation counter: each clean load increments it, and a callback whose captured value no
     * longer matches drops its result.
     */
    private int loadSeq;
    /**
     * All rows loaded since the last clean load, accumulated page by page and handed to the
     * adapter as one list.
     */
    public List<AbnormalPackageItem> packages = new ArrayList<>();
    /**
     * Request value for push_status. createView sets it to 30 for page 0 and to 10 for page 1, and
     * it also picks the tab index reported to the host.
     */
    private int pushStatus = 30;
    private int pendingPushStatus = 30;

    /**
     * Any page value other than 0 or 1 keeps the current pushStatus, which starts at 30. The
     * checkbox flag passed to the row adapter is true only for page 0, and the filter mask is
     * hidden only on page 1.
     */
    public View createView(ViewGroup container,int page) {
        if(page == 0){
            pushStatus = 30;
        }else if (page == 1){
            pushStatus =10;
        }
        // Inflated without attaching and then added by hand, so the view is in the container
        // before the listeners and data loads start.
        View createView = LayoutInflater.from(context).inflate(R.layout.abnormal_package_view_page, container, false);
        container.addView(createView);
        swipeRefreshLayout = createView.findViewById(R.id.srl_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        //RecyclerView
        recyclerView = createView.findViewById(R.id.recycler_view);
        // Row width is the screen width minus 28dp, passed to the row adapter.
        int width = ScreenUtil.getDisplayWidth(context) - ScreenUtil.dip2px(28.0F);
        AbnormalPackageAdapter packageAdapter = new AbnormalPackageAdapter((FragmentActivity)context, width, page == 0 ? true : false, selectCallback);
        adapter = new LoadMoreAdapter();
        adapter.registerDelegate(AbnormalPackageItem.class,packageAdapter);
        adapter.attachToRecyclerView(recyclerView);
        adapter.setOnLoadMoreListener(this);
        ViewGroup.LayoutParams staggeredGridParams= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(staggeredGridParams);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Load-more stays off until a successful response returns a full page of 50.
        adapter.setLoadMoreEnabled(false);
        recyclerView.setAdapter(adapter);

        timeFilterView = (RuralFilterTimeView) createView.findViewById(R.id.filter_time);
        operateFilterView = (RuralFilterItemView) createView.findViewById(R.id.filter_operate_status);
        shippingFilterView = (RuralFilterItemView) createView.findViewById(R.id.filter_shipping);
        filterMask = createView.findViewById(R.id.view_filter_mask);
        if(page == 1) {
            NullSafeOps.safeSetVisibility(filterMask, View.GONE);
        }
        filterMask.setOnClickListener(this);
        selectAllView = createView.findViewById(R.id.cb_select_all);
        selectAllView.setOnClickListener(this);
        retryView = createView.findViewById(R.id.btn_retry);
        retryView.setOnClickListener(this);
        retryAllView = createView.findViewById(R.id.btn_all_retry);
        retryAllView.setOnClickListener(this);
        emptyView = createView.findViewById(R.id.empty_view);
        emptyTextView = createView.findViewById(R.id.message_text);
        NullSafeOps.safeSetText(emptyTextView,page == 0 ? "暂无回传失败运单" : "暂无等待回传运单");

        //二级筛选
        filterContainer = createView.findViewById(R.id.ll_filter_layout);
        filterRecyclerView = createView.findViewById(R.id.rv_filter_item);
        filterFooter = createView.findViewById(R.id.ll_time_select);
        startTimeView = createView.findViewById(R.id.tv_pickup_time_start);
        endTimeView = createView.findViewById(R.id.tv_pickup_time_end);
        createView.findViewById(R.id.view_mask).setOnClickListener(this);
        // Runs when an option is picked in the secondary filter panel. The panel's scene value (1,
        // 3 or 6) tells applyFilter which filter button the option belongs to.
        filterPanel = new FilterAdapter(new FilterAdapter.OnFilterSelectListener() {
            @Override
            public void onFilterSelected(RuralFilterStringEntity entity) {
                // Only a pick from the time panel has a "start-end" code, and that code is
                // back-filled into timeFilterView so the next request carries the range.
                if(!TextUtils.isEmpty(currentFilter) &&NullSafeOps.safeStringEquals("duration_status",currentFilter)) {
                    showTimeRange(entity, true);
                }
                // Clearing currentFilter marks the panel closed, so the next tap on any filter
                // button opens it again instead of toggling it shut.
                currentFilter = "";
                applyFilter(entity);
                loadPackages(true);
                timeFilterView.refreshStatus();
                operateFilterView.refreshStatus();
                shippingFilterView.refreshStatus();
                // Hides the panel on the UI thread after the reload has been requested and the
                // three buttons have redrawn their state.
                ConsumerUtil.acceptOnUiThread(filterContainer, AbnormalViewComponent.this::hideFilterPanel);
            }
        });
        filterRecyclerView.setAdapter(filterPanel);
        filterRecyclerView.addItemDecoration(new SpaceItemDecoration());
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        filterRecyclerView.setLayoutManager(layoutManager);
        filterFooter.setOnClickListener(this);
        loadFilterData();
        loadPackages(true);
        return createView;
    }

    /**
     * Called only after a non-null filter dictionary arrives, so the three filter buttons ignore
     * taps until then.
     */
    private void bindFilterClicks() {
        timeFilterView.setOnClickListener(this);
        operateFilterView.setOnClickListener(this);
        shippingFilterView.setOnClickListener(this);

    }

    /**
     * Requests the filter dictionaries with the scene parameters from getFilterParams and sorts
     * each dictionary into its view or list by dictType. A null body or a null dict list leaves
     * the lists empty and the buttons unbound.
     */
    private void loadFilterData() {
        ManagementModel manageModel = new ManagementModel();
        manageModel.fetchFilterData(new FilterDataCallback() {
            @Override
            public void onFilterDataLoaded(RuralFilterEntity.FilterDictResult body, boolean success) {
                if (body != null && body.constantDicts != null) {
                    //筛选条件赋值
                    Iterator<RuralFilterEntity.FilterDictResult.ConstantDict> iterator = NullSafeOps.safeListIterator(body.constantDicts);
                    while (iterator.hasNext()) {
                        RuralFilterEntity.FilterDictResult.ConstantDict dict = iterator.next();
                        if (dict == null)
                            continue;
                        // The "package_time_select" options go straight to the time button, while
                        // "package_time_select_v2" fills timeList, which is what the time panel
                        // shows.
                        if (NullSafeOps.safeStringEquals("package_time_select", dict.dictType)) {
                            timeFilterView.setData(dict.constantDictInfoList);
                        } else if (NullSafeOps.safeStringEquals("return_status_list", dict.dictType)) {
                            operateStatusList.addAll(dict.constantDictInfoList == null ? new ArrayList<>(): dict.constantDictInfoList);
                            // The first option of the operate and shipping lists is pre-marked as
                            // selected, and null entries or empty lists are skipped.
                            if (dict.constantDictInfoList != null && NullSafeOps.safeListSize(dict.constantDictInfoList)>0 && NullSafeOps.safeListGet(dict.constantDictInfoList,0) != null) {
                                NullSafeOps.safeListGet(dict.constantDictInfoList,0).setSelect(true);
                            }
                        } else if (NullSafeOps.safeStringEquals("package_shipping_list", dict.dictType)) {
                            shippingList.addAll(dict.constantDictInfoList == null ? new ArrayList<>():dict.constantDictInfoList);
                            if (dict.constantDictInfoList != null && NullSafeOps.safeListSize(dict.constantDictInfoList)>0 && NullSafeOps.safeListGet(dict.constantDictInfoList,0) != null) {
                                NullSafeOps.safeListGet(dict.constantDictInfoList,0).setSelect(true);
                            }
                        }  else if(NullSafeOps.safeStringEquals("package_time_select_v2",dict.dictType)){
                            timeList.addAll(dict.constantDictInfoList == null ? new ArrayList<>():dict.constantDictInfoList);
                            // Applies the option the server flags as default, which also sets the
                            // time button's label.
                            selectDefaultFilter(timeList);
                        }
                    }
                    bindFilterClicks();
                }
            }

            @Override
            public HashMap<String, String> getFilterParams() {
                HashMap<String, String> param = new HashMap<>();
                NullSafeOps.safeHashMapPut(param,"ship_list_scene","incabinetSet");
                NullSafeOps.safeHashMapPut(param,"time_select_scene","returnFail");
                return param;
            }
        });
    }

    /**
     * clean=true restarts at page 1, empties packages and starts a new generation, and clean=false
     * requests the next page. For example, pageNo 3 becomes 4, and a failed request returns it to
     * 3.
     */
    private void loadPackages(boolean clean) {
        if (clean) {
            pageNo = 1;
            packages.clear();
            loadSeq++;
        } else {
            pageNo = pageNo + 1;
        }
        // Captured so both callbacks can tell whether a newer clean load has started since this
        // request was sent.
        final int seq = loadSeq;
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params,"page_no", pageNo);
        NullSafeOps.safeHashMapPut(params,"page_size", 50);
        NullSafeOps.safeHashMapPut(params,"push_status", pushStatus);
        if (trackStatus != null) {
            NullSafeOps.safeHashMapPut(params,"track_status", trackStatus);
        }
        if (shippingCode != null) {
            NullSafeOps.safeHashMapPut(params,"shipping_code", shippingCode);
        }
        if(timeFilterView != null){
            // The time range is sent only when both ends are non-zero, so a half-set range sends
            // neither.
            if(timeFilterView.startTime != 0 && timeFilterView.endTime != 0) {
                NullSafeOps.safeHashMapPut(params, "start_time", timeFilterView.startTime);
                NullSafeOps.safeHashMapPut(params, "end_time", timeFilterView.endTime);
            }
        }
        requestPackages(params, new JsonCallback<AbnormalPackageResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                // A failed clean load needs no rollback because pageNo is already 1. A stale
                // load-more leaves pageNo alone, since the newer load owns it.
                if (!clean && seq == loadSeq) {
                    pageNo = pageNo - 1;
                }
            }

            @Override
            public void onSuccess(int statusCode, AbnormalPackageResponse response) {
                super.onSuccess(statusCode, response);
                // Drops the result of any load overtaken by a clean reload. Without this check,
                // page 2 of an old filter could be appended after page 1 of the new one.
                if (seq != loadSeq) {
                    return;
                }
                if (response.success && response.result != null && response.result.logs != null) {
                    // An empty first page switches to the empty view. An empty later page falls
                    // through and only turns load-more off.
                    if (clean && NullSafeOps.safeListSize(response.result.logs) == 0) {
                        //更新tab采、代数量
                        ((ResultCallback) context).accept(new int[]{pushStatus == 30 ? 0 : 1, response.result.total});
                        NullSafeOps.safeSetVisibility(emptyView, View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        return;
                    }
                    NullSafeOps.safeSetVisibility(emptyView, View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Matches page_size. With 50 rows back load-more stays on, and with 37 rows it
                    // turns off and the list ends.
                    boolean hasMore = NullSafeOps.safeListSize(response.result.logs) == 50;
                    List<AbnormalPackageItem> packageList = response.result.logs;
                    if(NullSafeOps.safeListSize(packageList)>0)
                        packages.addAll(packageList);

                    //设置勾选框
                    Iterator<AbnormalPackageItem> iterator = NullSafeOps.safeListIterator(packageList);
                    while (iterator.hasNext()) {
                        AbnormalPackageItem packageItem = iterator.next();
                        if (packageItem != null) {
                            packageItem.setSelected(selectAll);
                        }
                    }
                    // The whole accumulated list is set again, not only the new page.
                    adapter.setItems(packages);
                    //更新tab采、代数量
                    ((ResultCallback) context).accept(new int[]{pushStatus == 30 ? 0 : 1, response.result.total});
                    adapter.finishLoading(true);
                    adapter.setLoadMoreEnabled(hasMore);
                    adapter.notifyDataChanged();

                } else {
                    // A failed response or a missing result on a clean load reports a total of 0
                    // and shows the empty view. On load-more it rolls pageNo back by one.
                    if (clean) {
                        //更新tab采、代数量
                        ((ResultCallback) context).accept(new int[]{pushStatus == 30 ? 0 : 1, 0});
                        NullSafeOps.safeSetVisibility(emptyView, View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        pageNo = pageNo - 1;
                    }
                }
            }
        });
    }

    /**
     * Row checkbox callback given to the row adapter. It flips one item, then rescans packages so
     * the header checkbox matches.
     */
    private ResultCallback<AbnormalPackageItem> selectCallback = new ResultCallback<AbnormalPackageItem>() {
        @Override
        public void accept(AbnormalPackageItem item) {
            toggleSelection(item);
        }

        private void toggleSelection(AbnormalPackageItem item) {
            if (item != null) {
                item.setSelected(!item.isSelected());
                adapter.notifyDataChanged();
                // Null rows are ignored in the scan, so the list counts as fully selected when
                // every non-null row is ticked.
                boolean allSelected = true;
                Iterator<AbnormalPackageItem> iterator = NullSafeOps.safeListIterator(packages);
                while (iterator.hasNext()) {
                    AbnormalPackageItem packageItem = iterator.next();
                    if (packageItem != null && !packageItem.isSelected()) {
                        allSelected = false;
                    }
                }
                // selectAll changes only when the scan result disagrees with it. Unticking one row
                // of a fully ticked list clears the header, and ticking the last row sets it.
                if (!selectAll && allSelected) {
                    selectAllView.setSelected(true);
                    selectAll = true;
                } else if (selectAll && !allSelected) {
                    selectAllView.setSelected(false);
                    selectAll = false;
                }

            }
        }
    };

    /**
     * Both buttons send only the ticked rows, by detailId, with select_all always false. all=true
     * sends operate_type "10" at once, and all=false sends "20" only after the confirmation dialog
     * is accepted.
     */
    private void requestRetry(boolean all) {
        List<String> list = new ArrayList<>();
        Iterator<AbnormalPackageItem> iterator = NullSafeOps.safeListIterator(packages);
        while (iterator.hasNext()) {
            AbnormalPackageItem packageItem = iterator.next();
            if (packageItem != null && packageItem.isSelected()) {
                list.add(packageItem.detailId);
            }
        }
        Logger.i("AbnormalViewComponent", "requestRetry list size: " + NullSafeOps.safeListSize(list));
        // With nothing ticked, a toast is shown and no request is made, for either button.
        if (NullSafeOps.safeListSize(list) == 0) {
            ToastUtil.showTextCentered("请勾选要处理的运单");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params,"operate_type", all ? "10" : "20");
        NullSafeOps.safeHashMapPut(params,"select_all", false);
        NullSafeOps.safeHashMapPut(params,"retry_list", list);
        if (!all) {
            StandardNormalDialog normalDialog = new StandardNormalDialog();
            normalDialog.setContent(null, "数据移除后不可恢复，是否移除选中的数据？", "确定", "取消");
            normalDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    // 确定
                    postRetry(params);
                    return true;
                }
            });
            normalDialog.show(((FragmentActivity)context ).getSupportFragmentManager(), "confirmDeleteDialog");
        } else {
            postRetry(params);
        }
    }

    /**
     * On success the list reloads from page one and the header checkbox is cleared. On a failure
     * response the host shows the server message, and a transport failure is left to the base
     * callback.
     */
    private void postRetry(Map<String, Object> params) {
        RequestUtil.postJsonMap("/logistics/codelivery/action/return_fail/retry", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int failureCode, String failureMsg) {
                super.onFailure(failureCode, failureMsg);
            }

            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity response) {
                Logger.i("AbnormalViewComponent", "requestRetry: " + response);
                if (response.success) {
                    ToastUtil.showTextCentered("操作成功");
                    loadPackages(true);
                    selectAll = false;
                    selectAllView.setSelected(false);
                } else {
                    GlobalToastUtils.show(response, (FragmentActivity) context);
                }
            }
        });
    }

    /**
     * Every page load goes through this one endpoint, so all filters must already be in params.
     */
    private void requestPackages(HashMap<String, Object> params, JsonCallback<AbnormalPackageResponse> callback) {
        RequestUtil.postJsonMap("/logistics/codelivery/package/page/query/return_fail_new", null, params, callback);
    }

    /**
     * Names the open filter panel: "duration_status", "operate_status" or "shipping_code", or
     * empty when no panel is open.
     */
    private String currentFilter = "";

    /**
     * Updates one filter button and its request field, chosen by entity's scene: 1 is the time
     * button, 3 sets shippingCode and 6 sets trackStatus. A code of "-1" means none, which resets
     * the label and nulls the field. Other scenes change nothing.
     */
    public void applyFilter(RuralFilterStringEntity entity) {
        if(entity == null){
            return;
        }
        boolean selected = !TextUtils.equals(entity.getCode(),"-1") ;
        int scene = entity.getScene();
        switch (scene) {
            case 1:
                if (selected) {
                    timeFilterView.setStatus(RuralFilterItemView.ItemStatus.SELECT);
                    timeFilterView.setText(entity.getDesc());
                } else {
                    timeFilterView.setStatus(RuralFilterItemView.ItemStatus.NORMAL);
                    timeFilterView.updateText();
                }
                break;
            case 3:
                if (selected) {
                    shippingFilterView.setStatus(RuralFilterItemView.ItemStatus.SELECT);
                    shippingFilterView.setText(entity.getDesc());
                    shippingCode = entity.getCode();
                } else {
                    shippingFilterView.setStatus(RuralFilterItemView.ItemStatus.NORMAL);
                    shippingFilterView.setText("快递公司");
                    shippingCode = null;
                }
                break;
            case 6:
                if (selected) {
                    operateFilterView.setStatus(RuralFilterItemView.ItemStatus.SELECT);
                    operateFilterView.setText(entity.getDesc());
                    trackStatus = entity.getCode();
                } else {
                    operateFilterView.setStatus(RuralFilterItemView.ItemStatus.NORMAL);
                    operateFilterView.setText("操作类型");
                    trackStatus = null;
                }
                break;
        }

    }

    public void setPushStatusTab(int tabIndex) {
        pendingPushStatus = tabIndex == 0 ? 30 : 10;
    }

    /**
     * Each filter button toggles its panel. A second tap on the open one closes it, and a tap on
     * another swaps the panel contents and resets the other buttons' looks. The panel's footer row
     * is visible only for the time panel.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.filter_time) {
            if (NullSafeOps.safeStringEquals(currentFilter,"duration_status")) {
                currentFilter = "";
                filterContainer.setVisibility(View.GONE);
                timeFilterView.refreshStatus();
            } else {
                timeFilterView.setStatus(RuralFilterItemView.ItemStatus.CLICK);
                currentFilter = "duration_status";
                filterContainer.setVisibility(View.VISIBLE);
                filterFooter.setVisibility(View.VISIBLE);
                filterPanel.setData(timeList, 1);
                shippingFilterView.refreshStatus();
                operateFilterView.refreshStatus();
            }
        } else if (id == R.id.filter_operate_status) {
            if (NullSafeOps.safeStringEquals(currentFilter,"operate_status")) {
                currentFilter = "";
                filterContainer.setVisibility(View.GONE);
                operateFilterView.refreshStatus();
            } else {
                operateFilterView.setStatus(RuralFilterItemView.ItemStatus.CLICK);
                currentFilter = "operate_status";
                filterContainer.setVisibility(View.VISIBLE);
                filterFooter.setVisibility(View.GONE);
                filterPanel.setData(operateStatusList, 6);
                shippingFilterView.refreshStatus();
                timeFilterView.refreshStatus();
            }

        } else if (id == R.id.filter_shipping) {
            if (NullSafeOps.safeStringEquals(currentFilter,"shipping_code")) {
                currentFilter = "";
                filterContainer.setVisibility(View.GONE);
                shippingFilterView.refreshStatus();
            } else {
                shippingFilterView.setStatus(RuralFilterItemView.ItemStatus.CLICK);
                currentFilter = "shipping_code";
                filterContainer.setVisibility(View.VISIBLE);
                filterFooter.setVisibility(View.GONE);
                filterPanel.setData(shippingList, 3);
                operateFilterView.refreshStatus();
                timeFilterView.refreshStatus();
            }
        } else if(id == R.id.cb_select_all){
            // Flips the header state and copies it to every loaded row.
            selectAll = !selectAll;
            selectAllView.setSelected(selectAll);
            Iterator<AbnormalPackageItem> iterator = NullSafeOps.safeListIterator(packages);
            while (iterator.hasNext()) {
                AbnormalPackageItem packageItem = iterator.next();
                if (packageItem != null) {
                    packageItem.setSelected(selectAll);
                }
            }
            adapter.notifyDataChanged();
        } else if(id == R.id.btn_retry) {
            requestRetry(false);
        }else if (id == R.id.btn_all_retry){
            requestRetry(true);
        }else if (id == R.id.ll_time_select) {
            // The picker is bounded by timeFilterView's limits and day range, opens at the current
            // start time, and gets this component as its listener.
            timePicker = new TimeRangeDialog((Activity) context, timeFilterView.getMaxStartTime(), timeFilterView.getMaxEndTime(), this, timeFilterView.getDayRange(),true);
            timePicker.show(timeFilterView.startTime);

        }else if (id == R.id.view_mask) {
            // Tapping the mask outside the panel closes it and restores all three buttons without
            // changing any filter.
            filterContainer.setVisibility(View.GONE);
            currentFilter = "";
            timeFilterView.refreshStatus();
            shippingFilterView.refreshStatus();
            operateFilterView.refreshStatus();
        }
    }


    /**
     * Unmarks every preset option. A null entry in the list would throw here.
     */
    private void clearSelection(List<RuralFilterStringEntity> data) {
        Iterator<RuralFilterStringEntity> iterator = NullSafeOps.safeListIterator(data);
        while (iterator.hasNext()) {
            RuralFilterStringEntity entity = iterator.next();
            entity.setSelect(false);
        }
    }

    /**
     * Stores a custom start/end range on timeFilterView, updates the time button and the footer's
     * two time texts, and reloads. Reloading before the preset options are cleared means the
     * request already carries the new range.
     */
    @Override
    public void b(long startTime, long endTime) {
        //选择自定义
        currentFilter = "";
        timeFilterView.startTime = startTime;
        timeFilterView.endTime = endTime;
        applyTimeFilter();
        NullSafeOps.safeSetText(startTimeView, DateTimeUtil.format(startTime, "yyyy-MM-dd HH:mm"));
        NullSafeOps.safeSetText(endTimeView, DateTimeUtil.format(endTime, "yyyy-MM-dd HH:mm"));
        loadPackages(true);
        // With a custom range in place, no preset in the time panel stays marked.
        clearSelection(timeList);
        ConsumerUtil.acceptOnUiThread(filterContainer, this::hideFilterPanel);
    }

    @Override
    public void c(int minute) {

    }

    /**
     * Builds a scene-1 entity from timeFilterView's range. An unchanged range becomes "-1", which
     * resets the button, and any other range becomes a two-line "MM-dd~\nMM-dd" label.
     */
    private void applyTimeFilter() {
        RuralFilterStringEntity entity = new RuralFilterStringEntity();
        entity.setScene(1);
        if (timeFilterView.isUnchanged()) {
            entity.setCode("-1");
        } else {
            entity.setCode("1");
            entity.setDesc(DateTimeUtil.format(timeFilterView.startTime,"MM-dd")
                    +"~\n"+ DateTimeUtil.format(timeFilterView.endTime,"MM-dd"));
        }

        applyFilter(entity);

    }

    /**
     * Only the first option flagged default-selected is applied. It fills the footer texts without
     * back-fill, so timeFilterView's times stay as they were.
     */
    private void selectDefaultFilter(List<RuralFilterStringEntity> options) {
        Iterator<RuralFilterStringEntity> iterator = NullSafeOps.safeListIterator(options);
        while (iterator.hasNext()) {
            RuralFilterStringEntity entity = iterator.next();
            if (entity.getDefaultSelected()) {
                entity.setSelect(true);
                showTimeRange(entity, false);
                entity.setScene(1);
                applyFilter(entity);

                break;
            }
        }
    }

    /**
     * Expects a code of the form "start-end" in epoch milliseconds, for example "100-200", which
     * gives start 100 and end 200. A null code, a missing part or a non-number throws before any
     * text is set, and the error is only logged.
     */
    private void showTimeRange(RuralFilterStringEntity entity, boolean backFill) {
        try {
            long startTime = Long.parseLong(entity.getCode().split("-")[0]);
            long endTime = Long.parseLong(entity.getCode().split("-")[1]);
            startTimeView.setText(DateTimeUtil.format(startTime, "yyyy-MM-dd HH:mm"));
            endTimeView.setText(DateTimeUtil.format(endTime, "yyyy-MM-dd HH:mm"));
            // Only a user pick back-fills timeFilterView. The default applied from the dictionary
            // updates the texts alone.
            if (backFill) {
                timeFilterView.startTime = startTime;
                timeFilterView.endTime = endTime;
            }
        } catch (Exception e) {
            PLog.e("AbnormalViewComponent", e);
        }
    }

    /**
     * The argument is not used, and the field filterContainer is hidden instead.
     */
    private void hideFilterPanel(ViewGroup container ) {
        filterContainer.setVisibility(View.GONE);
    }

    /**
     * Pull-to-refresh reloads from page one, and the spinner stops after 500ms whether or not the
     * response has arrived.
     */
    @Override
    public void onRefresh() {
        loadPackages(true);
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "AbnormalViewComponent#onRefresh", this::stopRefresh, 500L);
    }

    private void stopRefresh() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Called by the adapter at the list's end while load-more is on, and requests the next page
     * with the current filters.
     */
    @Override
    public void onLoadMore() {
        loadPackages(false);
    }
}
