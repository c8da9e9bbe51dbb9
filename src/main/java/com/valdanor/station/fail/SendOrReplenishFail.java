/*
 * Shows a paged, selectable list of failed push records and lets the user resubmit the selected
 * ones. There are three filters: fail type from a grid panel, a date range sent back by a calendar
 * page through EventDispatcher2, and a carrier code from a horizontal strip. Fail type and date go
 * into queryParams, carrier into wpCode, and each change calls loadData(true), which clears rows
 * and selection and posts a page request paged by start_id. The first successful response that
 * lists fail types fills the fail-type options and the default date range. submitRepush posts the
 * current filters with the selected detail ids and reloads from the first page on success.
 */
package com.valdanor.station.fail;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.station_packet.FilterContentAdapter;
import com.valdanor.station.station_packet.entity.FilterStringEntity;
import com.valdanor.station.station_packet.view.FilterItemView;
import com.valdanor.station.station_packet.view.HorizontalSpacingDecoration;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.EventDispatcher2;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as click, refresh and load-more listener for its own views; beforeContentLoad and loadData
 * use views found by initViews, so initViews has to run before them.
 */
public class SendOrReplenishFail extends BaseStationActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        LoadMoreAdapter.OnLoadMoreListener {


    private RecyclerView wpCodeList;

    private RecyclerView listView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView repushButton;
    private LoadMoreAdapter adapter;
    private ViewGroup selectAllLayout;
    private ImageView selectAllIcon;

    private FilterItemView failTypeFilter;
    private FilterItemView dateFilter;

    private ViewGroup filterPanel;

    private RecyclerView filterGrid;
    private FilterContentAdapter filterAdapter;

    private FailFilterAdapter wpCodeAdapter;

    private ViewGroup emptyView;

    /**
     * Set once the first response carrying supported fail types has filled the options and default
     * range; later responses leave both untouched.
     */
    private boolean filterInitialized = false;

    /**
     * Sent as select_flag on resubmit; true only while every loaded row is checked, and cleared by
     * each loadData call.
     */
    private boolean selectAll = false;

    /**
     * Paging cursor: the start_id of the last row of the latest page, sent with the next request
     * and reset to empty on refresh.
     */
    private String startId;
    /**
     * Fail-type value sent with resubmit; "-1" means no fail-type filter.
     */
    private String failType = "-1";
    /**
     * Default date bounds from the first response; the calendar URL uses them as min and max
     * dates, and the date chip reverts to unfiltered when they are chosen again.
     */
    private long rangeStart;
    private long rangeEnd;
    /**
     * Currently chosen range, first copied from the default bounds and then updated by the
     * calendar event.
     */
    private long selectEndTime;
    private long selectStartTime;

    /**
     * failItems holds every loaded row across pages; selectedItems holds the checked subset as the
     * same objects, and since FailItem does not override equals, contains and remove match by
     * identity.
     */
    private List<FailItem> failItems = new ArrayList<>();
    private List<FailItem> selectedItems = new ArrayList<>();

    /**
     * Compared with the returned row count to decide hasMore, so it has to match the page_size
     * value sent in loadData.
     */
    private int pageSize = 10;

    /**
     * Fail-type options shown in the filter grid, filled once from the first response that has
     * them.
     */
    private List<FilterStringEntity> failTypeEntities = new ArrayList<>();
    /**
     * getDateSelectListener replaces this with a new instance on every call.
     */
    private EventDispatcher2.Listener dateSelectListener;
    /**
     * True when the last page was full; while true, single taps never light the select-all icon
     * because unloaded rows may exist.
     */
    private boolean hasMore = false;
    /**
     * Key of the open filter: "fail_type" while the grid is shown, "duration" after opening the
     * calendar, empty otherwise; a grid pick is stored in queryParams only under a non-empty key.
     */
    private String pendingFilterKey = "";

    private String logTag = "SendOrReplenishFail";
    /**
     * Filter values sent with both the list and the resubmit request; keys still at "-1" are left
     * out.
     */
    private FailQueryParams queryParams = new FailQueryParams();
    /**
     * Selected carrier code; null until the first refresh response supplies a default or the user
     * picks one.
     */
    private String wpCode;

    @Override
    public void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title_c);
        NullSafeOps.safeSetText(tvTitle, "补到派失败");
        findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendOrReplenishFail.this.finish();
            }
        });
        repushButton = findViewById(R.id.submitBtn);
        selectAllLayout = findViewById(R.id.selectAllLayout);
        selectAllLayout.setOnClickListener(this);
        selectAllIcon = findViewById(R.id.selectAllIcon);

        filterPanel = findViewById(R.id.filter_panel);
        failTypeFilter = findViewById(R.id.failType);
        failTypeFilter.setOnClickListener(this);
        filterGrid = findViewById(R.id.filterGrid);
        listView = findViewById(R.id.listView);
        adapter =  new LoadMoreAdapter();
        emptyView = findViewById(R.id.emptyLayout);
        findViewById(R.id.filter_backdrop).setOnClickListener(this);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        dateFilter = findViewById(R.id.dateFilterItem);
        dateFilter.setOnClickListener(this);

        // Nothing is checked at start, so resubmit stays disabled until a selection exists.
        repushButton.setEnabled(false);
        // Runs after a row's flag has changed and reconciles selectedItems with it: an unchecked
        // row is dropped, a newly checked one is added, then the button follows whether anything
        // is selected.
        FailItemAdapter failItemAdapter = new FailItemAdapter(new ItemSelectListener() {
            @Override
            public void onItemSelected(FailItem item) {
                boolean isInList = selectedItems.contains(item);
                boolean isSelected = item.isSelected();
                // Unchecking any row breaks select-all.
                if (isInList && !isSelected) {
                    selectedItems.remove(item);
                    selectAll = false;
                    if (selectAllIcon.isSelected()) {
                        selectAllIcon.setSelected(false);
                    }
                }
                // A newly checked row may complete the set: with 3 loaded rows and 2 already
                // checked, checking the third makes isAllSelected true, but the icon lights only
                // if hasMore is false.
                if (!isInList && isSelected) {
                    selectedItems.add(item);
                    boolean isAllSelected = true;
                    for (FailItem failItem : failItems) {
                        if (!failItem.isSelected()) {
                            isAllSelected = false;
                            break;
                        }
                    }
                    selectAll = isAllSelected;
                    selectAllIcon.setSelected(isAllSelected && !hasMore);
                }
                repushButton.setEnabled(!selectedItems.isEmpty());
            }
        });
        // FailItem rows render through FailItemAdapter inside the load-more adapter, which is
        // given onLoadMore for paging.
        adapter.register(FailItem.class, failItemAdapter);
        adapter.bindRecyclerView(listView);
        adapter.setOnLoadMoreListener(this);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Registers for the start and end values sent back by the calendar page that the date chip
        // opens.
        EventDispatcher2.getInstance().addListener(getDateSelectListener());
        repushButton.setOnClickListener(this);
        wpCodeList = findViewById(R.id.wp_code_recycle);
        wpCodeList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        wpCodeAdapter = new FailFilterAdapter();
        wpCodeList.setAdapter(wpCodeAdapter);
        // Picking a carrier stores it and reloads from the first page for that carrier.
        wpCodeAdapter.setSelectListener(new ResultCallback() {
            @Override
            public void accept(Object o) {
                String wpCode = (String) o;
                onWpCodeSelected(wpCode);
            }

            private void onWpCodeSelected(String wpCode) {
                Logger.i(logTag, "select wp_code:" + wpCode);
                SendOrReplenishFail.this.wpCode = wpCode;
                loadData(true);
            }
        });
    }


    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();

        // A grid pick records the value under the open panel's key, updates the chip label,
        // reloads from the first page and hides the panel on the UI thread.
        filterAdapter = new FilterContentAdapter(new FilterContentAdapter.FilterSelectListener() {
            @Override
            public void onItemSelected(FilterStringEntity entity) {
                // 保存选中的状态
                if (!TextUtils.isEmpty(pendingFilterKey)) {
                    SendOrReplenishFail.this.failType = entity.getValue();
                    queryParams.put(pendingFilterKey, entity.getValue());
                } else {
                    // Without a pending key, the value is not stored in queryParams and failType
                    // falls back to no filter.
                    SendOrReplenishFail.this.failType = "-1";
                }
                pendingFilterKey = "";
                updateFilterLabel(entity);
                loadData(true);
                ConsumerUtil.acceptOnUiThread(filterPanel, panel -> hidePanel(panel));
            }

            private void hidePanel(ViewGroup panel) {
                filterPanel.setVisibility(View.GONE);
            }
        });
        filterGrid.setAdapter(filterAdapter);

        HorizontalSpacingDecoration divider = new HorizontalSpacingDecoration();
        filterGrid.addItemDecoration(divider);
        // Three options per row.
        filterGrid.setLayoutManager(new GridLayoutManager(this, 3));
        // First load, with empty selection and cursor.
        loadData(true);
    }

    /**
     * Scene 1 labels the fail-type chip and scene 2 the date chip. Value "-1" shows the unfiltered
     * look, and for the date chip that means the default range as yy-MM-dd～yy-MM-dd. A null
     * entity, which findFilterEntity returns on no match, does nothing.
     */
    public void updateFilterLabel(FilterStringEntity filterStringEntity) {
        if (filterStringEntity == null) {
            return;
        }
        boolean filterApplied = !TextUtils.equals(filterStringEntity.getValue(), "-1");

        // 设置文字与状态
        switch (filterStringEntity.getScene()) {
            case 1: {
                // 失败类型
                if (filterApplied) {
                    failTypeFilter.setStatus(FilterItemView.FilterStatus.SELECT);
                    failTypeFilter.setText(filterStringEntity.getDesc());
                } else {
                    failTypeFilter.setStatus(FilterItemView.FilterStatus.NORMAL);
                    failTypeFilter.setText("失败类型");
                }
                break;
            }

            case 2: {
                if (filterApplied) {
                    dateFilter.setStatus(FilterItemView.FilterStatus.SELECT);
                    dateFilter.setText(filterStringEntity.getDesc());
                } else {
                    dateFilter.setStatus(FilterItemView.FilterStatus.NORMAL);
                    dateFilter.setText(DateTimeUtil.format(rangeStart, "yy-MM-dd") + "～" + DateTimeUtil.format(rangeEnd, "yy-MM-dd"));
                }
                break;
            }
        }
    }

    /**
     * Builds and stores a listener for the calendar's start and end values; the times are parsed
     * when the event arrives, and the label update, query params and reload run in a task posted
     * through ThreadPool.uiTask.
     */
    public EventDispatcher2.Listener getDateSelectListener() {
        this.dateSelectListener = new EventDispatcher2.Listener() {
            @Override
            public void onEvent(String start, String end) {
                selectStartTime = SafeCalls.parseLongSafely(start);
                selectEndTime = SafeCalls.parseLongSafely(end);
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "SendOrReplenishFail#getSelectDateListener", new Runnable() {
                    @Override
                    public void run() {
                        FilterStringEntity filterStringEntity = new FilterStringEntity();
                        filterStringEntity.setScene(2);
                        // Choosing exactly the default range resets the chip to unfiltered; any
                        // other range marks it with value "4" and shows the chosen dates.
                        if (rangeEnd == selectEndTime && rangeStart == selectStartTime) {
                            filterStringEntity.setValue("-1");
                        } else {
                            filterStringEntity.setValue("4");
                            filterStringEntity.setDesc(DateTimeUtil.format(selectStartTime, "yy-MM-dd") + "～" + DateTimeUtil.format(selectEndTime, "yy-MM-dd"));
                        }
                        updateFilterLabel(filterStringEntity);

                        // The chosen times are stored even when they equal the defaults, since the
                        // defaults are stored under the same keys.
                        queryParams.put("start_time", selectStartTime + "");
                        queryParams.put("end_time", selectEndTime + "");
                        loadData(true);
                    }
                });

            }
        };
        return this.dateSelectListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_send_or_replenish_fail_list;
    }

    @Override
    public void onClick(View view) {
        // Taps that come too quickly after another are dropped by ClickThrottle.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = view.getId();
        // The fail-type chip toggles its panel: a tap while it is open closes it; otherwise the
        // grid opens with the stored choice highlighted, or the first option when none matches.
        if (id == R.id.failType) {
            if (NullSafeOps.safeStringEquals(pendingFilterKey, "fail_type")) {
                pendingFilterKey = "";
                filterPanel.setVisibility(View.GONE);
                failTypeFilter.refresh();
            } else {
                failTypeFilter.setStatus(FilterItemView.FilterStatus.CLICK);
                pendingFilterKey = "fail_type";
                filterPanel.setVisibility(View.VISIBLE);
                selectFilterEntity(failTypeEntities, "fail_type");
                filterAdapter.setItems(failTypeEntities, 1);
            }
        }

        // Select-all switches between checking every loaded row and clearing all of them;
        // selectedItems is cleared and rebuilt, so it cannot hold duplicates.
        if (view.getId() == R.id.selectAllLayout) {
            if (selectAllIcon.isEnabled()) {
                selectedItems.clear();
                if (!selectAllIcon.isSelected()) {
                    for (FailItem failItem : failItems) {
                        failItem.setSelected(true);
                        selectedItems.add(failItem);
                    }
                    // An empty list leaves select-all off, which keeps the button disabled.
                    selectAll = !selectedItems.isEmpty();
                    selectAllIcon.setSelected(!selectedItems.isEmpty());
                } else {
                    for (FailItem failItem : failItems) {
                        failItem.setSelected(false);
                    }
                    selectAll = false;
                    selectAllIcon.setSelected(false);
                }
                // Rows are bound again so their checkboxes show the new flags.
                adapter.setData(failItems);
                adapter.notifyDataSetChanged();
            }
            repushButton.setEnabled(!selectedItems.isEmpty());
        }
        // Opens the calendar page with the current bounds and selection; its answer arrives
        // through dateSelectListener.
        if (id == R.id.dateFilterItem) {
            RouteNavigator.getInstance().navigateByUrl(this, buildCalendarUrl());
            filterPanel.setVisibility(View.GONE);
            pendingFilterKey = "duration";
            failTypeFilter.refresh();
        }

        if (id == R.id.submitBtn) {
            submitRepush();
        }
        // Tapping the backdrop closes the panel without changing any filter.
        if (id == R.id.filter_backdrop) {
            filterPanel.setVisibility(View.GONE);
            pendingFilterKey = "";
            failTypeFilter.refresh();
        }
    }

    /**
     * Pull-to-refresh restarts from the first page, and the spinner stops right away instead of
     * waiting for the response.
     */
    @Override
    public void onRefresh() {
        loadData(true);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Fetches the page after startId and keeps the current rows and selection.
     */
    @Override
    public void onLoadMore() {
        loadData(false);
    }

    /**
     * Posts a form request for one page; with refresh true, it first clears rows, cursor and
     * selection so the request starts at the first page.
     */
    private void loadData(boolean refresh) {
        if (refresh) {
            failItems.clear();
            hasMore = false;
            startId = "";
            selectedItems.clear();
            selectAllIcon.setSelected(false);
            repushButton.setEnabled(false);
        }
        // Newly loaded items arrive unselected, so select-all no longer covers every loaded item.
        selectAll = false;
        selectAllIcon.setSelected(false);

        // Starts from the non-default filters, then adds keys queryParams never holds: page size,
        // cursor and carrier.
        Map<String, String> params = new HashMap<>(queryParams.getNonDefaultParams());

        // 没主动筛失败类型， 默认-1
        if (!queryParams.getNonDefaultParams().containsKey("fail_type")) {
            // fail_type is always sent, as "-1" when no fail type is chosen.
            NullSafeOps.safeMapPut(params, "fail_type", "-1");
        }
        NullSafeOps.safeMapPut(params, "page_size", "10");
        if (!TextUtils.isEmpty(startId)) {
            NullSafeOps.safeMapPut(params, "start_id", startId);
        }
        // 回传wp_code
        if (!TextUtils.isEmpty(wpCode)) {
            NullSafeOps.safeMapPut(params, "wp_code", wpCode);
        }

        RequestUtil.postForm("/api/station/trackpush/arr_and_send/push_fail/page_list", null, params, new JsonCallback<FailListEntity>() {
            // Captures wpCode at request time so the response can tell whether the user switched
            // carrier while it was in flight; a mismatch is logged and the stale data is
            // dropped.
            private final String lastWpCode = wpCode;

            // On failure the rows stay as they were, the empty view is hidden and the adapter is
            // told more data exists, so loading can be attempted again.
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showInActivity(SendOrReplenishFail.this, msg);
                // Restores the fail-type chip label from the stored filter.
                syncFailTypeFilter();
                emptyView.setVisibility(View.GONE);
                adapter.setLoadingComplete(true);
                adapter.setHasMoreData(true);
            }


            @Override
            public void onSuccess(int status, FailListEntity list) {
                super.onSuccess(status, list);
                // A null entity only ends the loading state.
                if (list == null) {
                    adapter.setLoadingComplete(true);
                    return;
                }

                // 请求途中 wp_code 被修改时丢弃结果
                if (lastWpCode != null && !NullSafeOps.safeStringEquals(lastWpCode, wpCode)) {
                    // A null lastWpCode means the request went out before any carrier was chosen;
                    // it always passes, so that response can set the default carrier.
                    Logger.e(logTag, "ignore data, last: " + lastWpCode + " ,now " + wpCode);
                    return;
                }

                if (!list.success) {
                    ToastUtil.showInActivity(SendOrReplenishFail.this, list.errorMsg);
                    adapter.setLoadingComplete(true);
                    return;
                }
                FailListEntity.FailResultEntity result = list.result;
                if (result == null) {
                    adapter.setLoadingComplete(true);
                    return;
                }
                List<FailItem> details = result.details;
                if (details != null) {
                    // Refresh replaces the rows instead of adding to them.
                    if (refresh) {
                        failItems.clear();
                    }
                    failItems.addAll(details);
                }
                if (details != null && NullSafeOps.safeListSize(details) > 0) {
                    // The last row's start_id becomes the next cursor; an empty or missing page
                    // leaves the cursor unchanged.
                    startId = NullSafeOps.safeListGet(details, NullSafeOps.safeListSize(details) - 1).startId;
                }
                adapter.setData(failItems);
                adapter.setLoadingComplete(true);
                // A full page, e.g. 10 rows with pageSize 10, means another page may exist; 7 rows
                // ends paging.
                hasMore = details != null && NullSafeOps.safeListSize(details) == pageSize;
                adapter.setHasMoreData(hasMore);
                adapter.notifyDataSetChanged();
                // The carrier strip becomes visible only when a response lists carriers.
                if (result.wpCodes != null) {
                    if (refresh) {
                        // 首次刷新且未选 wp_code 时默认取第一个
                        if (wpCode == null && NullSafeOps.safeListSize(result.wpCodes) > 0 && NullSafeOps.safeListGet(result.wpCodes, 0) != null) {
                            // On a refresh with no carrier chosen yet, the first listed carrier
                            // becomes the default for later requests; this response was itself
                            // fetched without wp_code.
                            wpCode = NullSafeOps.safeListGet(result.wpCodes, 0).code;
                        }
                    }
                    wpCodeList.setVisibility(View.VISIBLE);
                    wpCodeAdapter.setItems(result.wpCodes);
                    wpCodeAdapter.notifyDataSetChanged();
                }

                // Responses without supported fail types stop here, so the one-time setup waits
                // for a response that has them.
                List<FilterStringEntity> supportFailTypes = result.supportFailTypes;
                if (supportFailTypes == null) {
                    return;
                }
                if (!filterInitialized) {
                    failTypeEntities.clear();
                    failTypeEntities.addAll(supportFailTypes);
                    filterInitialized = true;
                    // The response's time range becomes both the default bounds and the current
                    // selection, and is stored so later list and resubmit requests send it.
                    queryParams.put("start_time", queryParams.normalize("" + result.startTime));
                    queryParams.put("end_time", queryParams.normalize("" + result.endTime));
                    rangeStart = result.startTime;
                    rangeEnd = result.endTime;
                    selectStartTime = rangeStart;
                    selectEndTime = rangeEnd;
                    syncFailTypeFilter();
                    FilterStringEntity entity = new FilterStringEntity();
                    entity.setScene(2);
                    updateFilterLabel(entity);
                }
            }
        });
    }

    /**
     * Looks up the option for the stored fail type and labels the chip with it; nothing changes
     * when no fail type is stored or no option matches.
     */
    private void syncFailTypeFilter() {
        Map<String, String> nonDefaultParams = queryParams.getNonDefaultParams();
        if (nonDefaultParams.containsKey("fail_type")) {
            String failType = (String) NullSafeOps.safeMapGet(nonDefaultParams, "fail_type");
            FilterStringEntity entity = findFilterEntity(failType, 1, failTypeEntities);
            updateFilterLabel(entity);
        }
    }

    /**
     * Returns the first option whose value equals failType, after setting its scene so
     * updateFilterLabel targets the right chip; null when nothing matches.
     */
    private FilterStringEntity findFilterEntity(String failType, int scene, List<FilterStringEntity> list) {
        Iterator iterator = NullSafeOps.safeListIterator(list);
        while (iterator.hasNext()) {
            FilterStringEntity entity = (FilterStringEntity) iterator.next();
            if (entity != null && TextUtils.equals(failType, entity.getValue())) {
                entity.setScene(scene);
                return entity;
            }
        }
        return null; // Will return null if there is no match
    }

    /**
     * The default no-op lets an implementation ignore selection changes.
     */
    public interface ItemSelectListener {
        default void onItemSelected(FailItem item) {
        }
    }

    /**
     * Collects the detailId of each selected row in selection order, one entry per row.
     */
    private List<String> getRetryList() {
        List<String> retryIdList = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(selectedItems);
        while (iterator.hasNext()) {
            FailItem failItem = (FailItem) iterator.next();
            retryIdList.add(failItem.detailId);
        }
        return retryIdList;
    }

    /**
     * Refuses an empty selection, then posts the current filters, select_flag, failType, carrier
     * and selected detail ids as JSON; on success it shows the server's toast and reloads from the
     * first page.
     */
    private void submitRepush() {
        Logger.i(logTag, "selectList.size == " + NullSafeOps.safeListSize(selectedItems));
        if (selectedItems.isEmpty()) {
            ToastUtil.showForActivity(this, "请选择包裹");
            return;
        }

        // 填入所有已筛选的参数
        Map<String, Object> postData = new HashMap<>(queryParams.getNonDefaultParams());
        // "1" only when select-all covered every loaded row.
        NullSafeOps.safeMapPut(postData, "select_flag", selectAll ? "1" : "0");
        NullSafeOps.safeMapPut(postData, "fail_type", failType);
        NullSafeOps.safeMapPut(postData, "retry_list", getRetryList());

        // 回传wp_code
        if (!TextUtils.isEmpty(wpCode)) {
            NullSafeOps.safeMapPut(postData, "wp_code", wpCode);
        }

        RequestUtil.postJsonMap("/api/station/trackpush/arr_and_send/push_fail/re_push", null, postData, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showInActivity(SendOrReplenishFail.this, msg);
            }

            @Override
            public void onSuccess(int rawCode, StationBaseHttpEntity entity) {
                super.onSuccess(rawCode, entity);
                if (entity == null) {
                    return;
                }
                GlobalToastUtils.showWithCallback(entity, SendOrReplenishFail.this, new ValueConsumer() {
                    @Override
                    public void accept(Object o) {
                        handleButton((SuccessToast.Button) o);
                    }

                    // Only a button with event_type 1 acts, by opening its schema URL; a null
                    // button or any other type is ignored.
                    private void handleButton(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        if (button.event_type == 1) {
                            RouteNavigator.getInstance().navigateByUrl(SendOrReplenishFail.this, button.schema);
                        }
                    }
                });
                // The reload after a successful resubmit also clears the selection and cursor.
                if (entity.success) {
                    loadData(true);
                }
            }
        });

    }

    /**
     * Passes the default range as min and max dates, the current selection as start and end, a
     * fixed max_range of 90, and a flag asking the page to hide its title.
     */
    private String buildCalendarUrl() {
        return ServiceEnv.getWebBaseUrl()
                + "/cm/calendar?max_range=" + 90
                + "&forbidWebViewTitle=true"
                + "&min_date=" + rangeStart
                + "&max_date=" + rangeEnd
                + "&end_time=" + selectEndTime
                + "&start_time=" + selectStartTime;
    }

    /**
     * Highlights the option whose value matches the stored one for key, after clearing every flag.
     * When none matches, e.g. the stored value is the "-1" default and no option carries it, the
     * first option is highlighted instead.
     */
    private void selectFilterEntity(List<FilterStringEntity> list, String key) {
        String lastSelectedValue = queryParams.get(key);
        boolean isValueFound = false;

        Iterator iterator = NullSafeOps.safeListIterator(list);
        while (iterator.hasNext()) {
            FilterStringEntity entity = (FilterStringEntity) iterator.next();
            entity.setSelect(false);
        }
        iterator = NullSafeOps.safeListIterator(list);
        while (iterator.hasNext()) {
            FilterStringEntity entity = (FilterStringEntity) iterator.next();
            if (NullSafeOps.safeStringEquals(entity.getValue(), lastSelectedValue)) {
                entity.setSelect(true);
                isValueFound = true;
                break; // Value found, stop the loop
            }
        }
        if (!isValueFound) {
            if (!list.isEmpty()) {
                Object firstItem = NullSafeOps.safeListGet(list, 0);
                ((FilterStringEntity) firstItem).setSelect(true);
            }
        }
    }
}
