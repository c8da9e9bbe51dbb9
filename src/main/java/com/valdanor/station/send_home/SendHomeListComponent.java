/*
 * Drives a swipe-refreshable, paged list of package groups: createView builds and wires the views,
 * user searches, filter picks and scrolling are turned into request parameters in a FilterModel2,
 * and the presenter is asked to load; results come back through callbacks such as onListLoaded and
 * onItemUpdated. Loaded groups pile up in packageGroups, and the whole list is handed to the
 * LoadMoreAdapter after every change. Later pages carry a page index and an offset derived from
 * how many packages are already held. Checked groups are kept in selectedPackages, which enables
 * the sign button; signing asks the SignerManager for a signer and sends the checked package ids
 * to the presenter. Most methods rely on fields that createView sets, so it must run first.
 */
package com.valdanor.station.send_home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.scan_component.signer.SignerManager;
import com.valdanor.station.scan_component.signer.SignerSelectDialog;
import com.valdanor.station.station_packet.FilterMoreFragment;
import com.valdanor.station.station_packet.FilterContentAdapter;
import com.valdanor.station.station_packet.entity.FilterConditions;
import com.valdanor.station.station_packet.entity.FilterStringEntity;
import com.valdanor.station.station_packet.filter_more.FilterMoreResult;
import com.valdanor.station.station_packet.view.FilterItemView;
import com.valdanor.station.station_packet.view.HorizontalSpacingDecoration;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.widgets.ActionSheetDialog;
import com.valdanor.station.uikit.widgets.StationSearchFilterView;
import com.valdanor.station.uikit.widgets.StationSearchView;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the presenter's view, the page callback, the card and item listener and the load-more
 * listener at once, so every source of events calls back into this one object and shares its
 * state.
 */
public class SendHomeListComponent implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, SendHomePageCallback, SendHomePageView, CardViewHolder.ItemListener, CardViewHolder.CardListener, LoadMoreAdapter.OnLoadMoreListener {
    private final String logTag = "SendHomeListComponent";
    private FragmentActivity activity;

    private RecyclerView packageRecyclerView;
    /**
     * Page index last reported by onListLoaded; a load-more request asks for this value plus one,
     * while a refresh always asks for page 1.
     */
    private int pageIndex = 1;
    private LoadMoreAdapter adapter;

    /**
     * Options for the stay-status quick filter, replaced on each successful filter response;
     * entries handled here carry scene 2.
     */
    private final List<FilterStringEntity> stayStatusOptions = new ArrayList<>();
    /**
     * Options for the aggregation quick filter, replaced on each successful filter response;
     * entries handled here carry scene 1.
     */
    private final List<FilterStringEntity> aggregationOptions = new ArrayList<>();

    /**
     * Shows whichever quick-filter option list is open; its selection listener reads
     * currentFilterKey to decide which request key to write.
     */
    private FilterContentAdapter filterAdapter;
    private FilterItemView aggregationFilter;
    private FilterItemView stayStatusFilter;

    private RecyclerView filterRecyclerView;
    private ViewGroup filterContainer;
    private View clearFilterView;

    private TextView onlineSettlementView;

    private ImageView onlineSettlementIcon;
    private ViewGroup filterMoreContainer;
    private FilterMoreFragment filterMoreFragment;
    /**
     * Empty while the quick-filter panel is closed, otherwise "aggregation_type" or "stay_status",
     * the request key that a choice in the panel is written under.
     */
    private String currentFilterKey;
    private SwipeRefreshLayout swipeRefreshLayout;

    private View emptyView;
    /**
     * Holds the default option lists and default in-cabinet date range from the filter response;
     * applyFilterMore compares searchParams against it, and resetFilters copies its dates back.
     */
    private final FilterConditions filterModel = new FilterConditions();
    private View footerView;

    private ImageView selectAllIcon;
    private TextView signButton;
    private LinearLayout selectAllLayout;

    private StationSearchView searchView;
    private StationSearchFilterView searchFilterView;
    private SendHomePagerAdapter.TabCountListener loadCallback;
    /**
     * Groups that have at least one checked item; the sign button is enabled exactly when this is
     * non-empty, which each finally block re-applies.
     */
    private List<SendHomeData.AggregationItem> selectedPackages = new ArrayList<>();
    /**
     * Every group loaded so far, in display order; the adapter is always given this same list
     * after a change.
     */
    private final List<SendHomeData.AggregationItem> packageGroups = new ArrayList<>();


    /**
     * Id 1 routes to the batch sign page with request code 800, id 2 opens the batch action page;
     * any other id does nothing.
     */
    private final ActionSheetDialog.OptionSelectListener menuListener = (option, menuId) -> {
        int selectedMenuId = UnboxGuard.unboxInteger((Integer) menuId);
        if (selectedMenuId == 1) {
            Bundle bundle = new Bundle();
            Router.build("batch_sign_home")
                    .with(bundle)
                    .requestCode(800)
                    .go(activity);
        } else if (selectedMenuId == 2) {
            openBatchPage();
        }
    };
    /**
     * Supplies the request count subtracted when computing the load-more offset, and loads package
     * details for a tab.
     */
    private PackageDetailLoader offsetTracker = new PackageDetailLoader();
    /**
     * Tab name held back by openTab for tab index 1 until openPendingTab consumes it.
     */
    private String pendingTabName;
    private Map<String, String> trackingParams;
    private SendHomePresenter presenter;
    private FilterModel2 searchParams;
    /**
     * Descriptions of the chosen stay options in the order they were picked; the stay label shows
     * the last one.
     */
    private List<String> staySelections = new ArrayList<>();
    private SignerManager signer;

    public SendHomeListComponent(SignerManager signer){
        // The presenter is built with this object as its view, so its results arrive in the
        // callback methods below.
        this.presenter = new SendHomePresenter(this);
        this.signer = signer;
    }

    /**
     * Returns false at the first group whose checked flag is unset; an empty list yields true.
     * autoLoadMore uses it as its first gate.
     */
    private boolean isAllSelected() {
        Iterator iterator = NullSafeOps.safeListIterator(packageGroups);
        while (iterator.hasNext()) {
            SendHomeData.AggregationItem item = (SendHomeData.AggregationItem) iterator.next();
            if (!item.checked) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the five fields of the more-filter result into searchParams, lights the settlement
     * text and icon when the parameters now differ from filterModel's defaults, and reloads from
     * page 1. Nothing happens before createView has created searchParams.
     */
    private void applyFilterMore(FilterMoreResult result) {
        if (searchParams == null) {
            return;
        }
        searchParams.put("type", result.type);
        searchParams.put("wp_code", result.wpCode);
        searchParams.put("start_in_cabinet_date", result.startInCabinetDate);
        searchParams.put("end_in_cabinet_date", result.endInCabinetDate);
        searchParams.put("online_settlement", result.onlineSettlement);
        final boolean selected = searchParams.differsFrom(filterModel);

        // Text and icon take the same flag, so the two indicators always agree.
        ConsumerUtil.acceptOnUiThread(onlineSettlementView, textView -> updateOnlineSettlementText(selected, textView));
        ConsumerUtil.acceptOnUiThread(onlineSettlementIcon, imageView -> updateOnlineSettlementIcon(selected, imageView));
        loadPackages(true);
    }

    private static void updateOnlineSettlementIcon(boolean selected, ImageView imageView) {
        imageView.setSelected(selected);
    }

    private static void updateOnlineSettlementText(boolean selected, TextView textView) {
        textView.setSelected(selected);
    }

    private static void resetOnlineSettlementIcon(ImageView imageView) {
        imageView.setSelected(false);
    }

    private static void resetOnlineSettlementText(TextView textView) {
        textView.setSelected(false);
    }

    /**
     * Flips the header icon's state. Selecting checks every item of every non-null group, expands
     * it and adds it to selectedPackages; deselecting unchecks and collapses them all and leaves
     * selectedPackages empty. The finally block updates the sign button even if an exception
     * escapes.
     */
    private void toggleSelectAll(View view) {
        try {
            // Cleared first so that selecting all a second time does not add groups twice.
            selectedPackages.clear();
            // The new state is the inverse of the icon: an unselected icon means this tap checks
            // everything.
            boolean isSelected = !selectAllIcon.isSelected();
            if (isSelected) {
                Iterator iterator = NullSafeOps.safeListIterator(packageGroups);
                while (iterator.hasNext()) {
                    SendHomeData.AggregationItem aggregationItem = (SendHomeData.AggregationItem) iterator.next();
                    if(aggregationItem == null) continue;
                    aggregationItem.setExpanded(true);
                    List<SendHomeData.PackageItem> packageItems = aggregationItem.itemList;
                    if (packageItems != null) {
                        Iterator itemIterator = NullSafeOps.safeListIterator(packageItems);
                        while (itemIterator.hasNext()) {
                            ((SendHomeData.PackageItem) itemIterator.next()).setChecked(true);
                        }
                    }
                    // A group is added even when its item list is null, so the button can be
                    // enabled with nothing to sign.
                    selectedPackages.add(aggregationItem);
                }
            } else {
                Iterator iterator = NullSafeOps.safeListIterator(packageGroups);
                while (iterator.hasNext()) {
                    SendHomeData.AggregationItem aggregationItem = (SendHomeData.AggregationItem) iterator.next();
                    if(aggregationItem == null) continue;
                    aggregationItem.setExpanded(false);
                    List<SendHomeData.PackageItem> packageItems = aggregationItem.itemList;
                    if (packageItems != null) {
                        Iterator itemIterator = NullSafeOps.safeListIterator(packageItems);
                        while (itemIterator.hasNext()) {
                            ((SendHomeData.PackageItem) itemIterator.next()).setChecked(false);
                        }
                    }
                }
                selectedPackages.clear();
            }
            selectAllIcon.setSelected(isSelected);
            // The full list is passed again so every card redraws its checkmarks.
            adapter.setItems(packageGroups);
            adapter.notifyDataChanged();
        } finally {
            signButton.setEnabled(!selectedPackages.isEmpty());
        }
    }

    /**
     * The second menu entry is offered only when enableIntelligentCall is true; both entries go
     * through menuListener with ids 1 and 2.
     */
    private void showSignMenu(boolean enableIntelligentCall, Context ctx, View anchor) {
        if (enableIntelligentCall) {
            new ActionSheetDialog(ctx)
                    .addItem("批量拍照签收", 1, false, menuListener)
                    .addItem("智能电联", 2, false, menuListener)
                    .show();
        } else {
            new ActionSheetDialog(ctx)
                    .addItem("批量拍照签收", 1, false, menuListener)
                    .show();
        }
    }

    /**
     * Records a tracking event with whether the device is a PDA, then opens the batch action page
     * with multi_type 3 and request code 800.
     */
    private void openBatchPage() {
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "ispda", String.valueOf(AppInfo.isPda()));
        EventTracker.track("6839327", trackingParams, params, true);
        Bundle bundle = new Bundle();
        bundle.putInt("multi_type", 3);
        Router.build("multi_action_page")
                .with(bundle)
                .requestCode(800)
                .go(activity);
    }

    /**
     * The selected signer's tab name is forwarded with the ids; the third argument is passed as
     * null.
     */
    private void signPackages(ArrayList<String> packageIds, String tabName) {
        presenter.batchOutPackages(packageIds, tabName, null);
    }

    /**
     * Falls back to an empty string while no search view has been supplied.
     */
    private String getSearchText() {
        return searchView != null ? searchView.getETText() : "";
    }

    /**
     * Reads the current search text; refresh true restarts at page 1, false requests the next
     * page.
     */
    private void loadPackages(boolean refresh) {
        if (fillRequestParams(getSearchText(), refresh, false)) {
            presenter.searchPackages(refresh, searchParams, offsetTracker);
        }
    }

    /**
     * Writes paging and search keys into searchParams and returns false only when searchParams is
     * null, which callers take as "do not load". Example: pageIndex 3, 45 held packages, request
     * count 5 gives page_index 4 and offset 40; a request count above the held total clamps the
     * offset to 0. Only a refresh rewrites search_type and content, so later pages keep the values
     * of the search that started them.
     */
    private boolean fillRequestParams(String text, boolean refresh, boolean mobileSearch) {
        if (searchParams == null) {
            return false;
        }
        int currentIndex = refresh ? 1 : pageIndex + 1;
        int offset = refresh ? 0 : Math.max(0, countPackages() - offsetTracker.getRequestCount());
        searchParams.put("page_index", String.valueOf(currentIndex));
        searchParams.put("offset", String.valueOf(offset));
        if (refresh) {
            if (searchFilterView != null) {
                // A mobile search with a valid number uses the type returned by
                // selectWaybillFilter; every other refresh uses the filter view's current type.
                if (mobileSearch && MobileValidator.isValidMobile(text)) {
                    searchParams.put("search_type", String.valueOf(searchFilterView.selectWaybillFilter()));
                } else {
                    searchParams.put("search_type", String.valueOf(searchFilterView.getSearchType()));
                }
            }
            // Empty text removes the key so the request carries no content filter.
            if (!TextUtils.isEmpty(text)) {
                searchParams.put("content", searchView.getETText());
            } else {
                searchParams.remove("content");
            }
        }
        return true;
    }

    /**
     * Restores both quick-filter labels from the values in searchParams. A value with no matching
     * option gives null, which updateFilterLabel ignores.
     */
    private void refreshFilterLabels() {
        Map<String, Object> requestParams = searchParams.toRequestParams();
        if (requestParams.containsKey("aggregation_type")) {
            updateFilterLabel(findFilterEntity((String) NullSafeOps.safeMapGet(requestParams, "aggregation_type"), 1, aggregationOptions));
        }
        if (requestParams.containsKey("stay_status")) {
            updateFilterLabel(findFilterEntity((String) NullSafeOps.safeMapGet(requestParams, "stay_status"), 2, stayStatusOptions));
        }
    }

    /**
     * Returns the first option whose value equals the given one, tagging it with the scene so
     * updateFilterLabel knows which label to change; no match returns null.
     */
    private FilterStringEntity findFilterEntity(String value, int scene, List<FilterStringEntity> options) {
        Iterator iterator = NullSafeOps.safeListIterator(options);
        while (iterator.hasNext()) {
            FilterStringEntity entity = (FilterStringEntity) iterator.next();
            if (entity == null) {
                continue;
            }
            if (TextUtils.equals(value, entity.getValue())) {
                entity.setScene(scene);
                return entity;
            }
        }
        return null;
    }

    /**
     * True when any stay option is flagged as selected.
     */
    private boolean hasSelectedStayFilter() {
        Iterator iterator = NullSafeOps.safeListIterator(stayStatusOptions);
        while (iterator.hasNext()) {
            if (((FilterStringEntity) iterator.next()).isSelect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the current searchParams value in filterModel's default list for the key, so the
     * more-filter sheet opens with that choice shown.
     */
    private void resetFilterSelection(String key) {
        List<FilterStringEntity> options = filterModel.getFilterList(key);
        selectFilterOption(options, key);
    }

    /**
     * Clears every flag, then marks matches. Single-choice keys mark the first option equal to the
     * parameter value; stay_status marks every option whose integer value is in the parsed
     * stay_days_list, so a list parsing to 3 and 7 marks options "3" and "7". A value that does
     * not parse becomes Integer.MIN_VALUE and is not expected to match.
     */
    private void selectFilterOption(List<FilterStringEntity> options, String key) {
        String selectedValue = searchParams.get(key);
        Iterator resetIterator = NullSafeOps.safeListIterator(options);
        while (resetIterator.hasNext()) {
            ((FilterStringEntity) resetIterator.next()).setSelect(false);
        }
        boolean selected = false;
        if (!NullSafeOps.safeStringEquals("stay_status", key)) {
            Iterator iterator = NullSafeOps.safeListIterator(options);
            while (iterator.hasNext()) {
                FilterStringEntity entity = (FilterStringEntity) iterator.next();
                // A value of "-1" skips every option, so the fallback below marks the first one.
                if (TextUtils.equals(selectedValue, "-1") || !NullSafeOps.safeStringEquals(entity.getValue(), selectedValue)) continue;
                entity.setSelect(true);
                selected = true;
                break;
            }
        } else {
            String stayDays = searchParams.get("stay_days_list");
            List<Integer> selectedDays = FilterModel2.splitToIntList(stayDays);
            Iterator iterator = NullSafeOps.safeListIterator(options);
            while (iterator.hasNext()) {
                FilterStringEntity entity = (FilterStringEntity) iterator.next();
                int day = NumberUtils2.parseIntOrDefault(entity.getValue(), Integer.MIN_VALUE);
                if (!selectedDays.contains(day)) continue;
                entity.setSelect(true);
                selected = true;
            }
        }
        // Fall back to the first option when nothing matched
        if (!selected && !options.isEmpty()) {
            NullSafeOps.safeListGet(options, 0).setSelect(true);
        }
    }

    /**
     * Reloads from page 1 when asked by the page.
     */
    @Override
    public void reloadList() {
        loadPackages(true);
    }

    /**
     * Swaps in the updated item at the position of the first item sharing its non-empty package id
     * and redraws only that group's row; items with an empty id never match.
     */
    @Override
    public void onItemClicked(SendHomeData.PackageItem item) {
        for (int groupIndex = 0; groupIndex < NullSafeOps.safeListSize(packageGroups); groupIndex++) {
            List<SendHomeData.PackageItem> items = NullSafeOps.safeListGet(packageGroups, groupIndex).itemList;
            if (items == null) {
                continue;
            }
            for (int itemIndex = 0; itemIndex < NullSafeOps.safeListSize(items); itemIndex++) {
                SendHomeData.PackageItem candidate = NullSafeOps.safeListGet(items, itemIndex);
                if (!TextUtils.isEmpty(candidate.packageId) && TextUtils.equals(candidate.packageId, item.packageId)) {
                    items.remove(itemIndex);
                    NullSafeOps.safeListAdd(items, itemIndex, item);
                    adapter.setItems(packageGroups);
                    adapter.notifyItemUpdated(groupIndex);
                    return;
                }
            }
        }
    }

    /**
     * Handles one page of results. pIndex becomes the base for the next load-more, and hasMoreData
     * stays true while pages are non-empty, so paging continues until an empty page arrives. A
     * reset drops all groups and the selection. The finally block re-syncs the sign button.
     */
    @Override
    public void onListLoaded(List<SendHomeData.AggregationItem> data, boolean isReset, int pIndex, String loaderName) {
        try {
            this.pageIndex = pIndex;
            hasMoreData = false;
            if (NullSafeOps.safeListSize(data) > 0) {
                hasMoreData = true;
            }
            if (isReset) {
                packageGroups.clear();
                selectedPackages.clear();
                selectAllIcon.setSelected(false);
            } else if (NullSafeOps.safeListSize(packageGroups) > 0 && NullSafeOps.safeListSize(data) > 0) {
                SendHomeData.AggregationItem lastGroup = NullSafeOps.safeListGet(packageGroups, NullSafeOps.safeListSize(packageGroups) - 1);
                if (lastGroup.selected) {
                    List<SendHomeData.PackageItem> newTabItems = lastGroup.itemList;
                    if (newTabItems != null && NullSafeOps.safeListSize(newTabItems) != 0) {
                        SendHomeData.AggregationItem newTab = NullSafeOps.safeListGet(data, NullSafeOps.safeListSize(data) - 1);
                        if (newTab.selected) {
                            List<SendHomeData.PackageItem> currentTabItems = newTab.itemList;
                            if (currentTabItems != null) {
                                newTabItems.addAll(currentTabItems);
                                currentTabItems.clear();
                                currentTabItems.addAll(newTabItems);
                            } else {
                                newTab.itemList = newTabItems;
                            }
                        } else {
                            data.add(lastGroup);
                        }
                        packageGroups.remove(NullSafeOps.safeListSize(packageGroups) - 1);
                    } else {
                        packageGroups.remove(NullSafeOps.safeListSize(packageGroups) - 1);
                    }
                }
            }
            // Tells the tab listener which loader produced this page.
            if (loadCallback != null) {
                loadCallback.onCountChanged(loaderName);
            }
            int removeNum = 0;
            // The stored request count is kept at zero or above, since fillRequestParams subtracts
            // it from the held package total.
            offsetTracker.setRequestCount(Math.max(0, offsetTracker.getRequestCount() - removeNum));
            PLog.i(logTag, "removeNum = " + removeNum + ", offsetSub = " + offsetTracker.getRequestCount());

            // Merge the first new group into the last loaded group when both share a key
            if (NullSafeOps.safeListSize(packageGroups) > 0 && NullSafeOps.safeListSize(data) > 0) {
                SendHomeData.AggregationItem lastGroup = NullSafeOps.safeListGet(packageGroups, NullSafeOps.safeListSize(packageGroups) - 1);
                SendHomeData.AggregationItem newGroup = NullSafeOps.safeListGet(data, 0);
                String newKey = newGroup.key;
                String oldKey = lastGroup.key;
                // Example: a held group with key K and 3 items followed by a new first group with
                // key K and 2 items leaves one group of 5. An empty held key never merges. When
                // only the new list is null, nothing is added but the new group is still dropped.
                if (!TextUtils.isEmpty(oldKey) && TextUtils.equals(newKey, oldKey)) {
                    List<SendHomeData.PackageItem> oldItems = lastGroup.itemList;
                    List<SendHomeData.PackageItem> newItems = newGroup.itemList;
                    if (oldItems != null && newItems != null) {
                        oldItems.addAll(newItems);
                    } else if (oldItems == null){
                        lastGroup.itemList = newItems;
                    }
                    data.remove(0);
                }
            }
            packageGroups.addAll(data);

            // When aggregation_type is "1", every held group is flagged as loaded.
            Map<String, Object> requestParams = searchParams.toRequestParams();
            if (requestParams.containsKey("aggregation_type") && TextUtils.equals("1", (String) NullSafeOps.safeMapGet(requestParams, "aggregation_type"))) {
                Iterator iterator = NullSafeOps.safeListIterator(packageGroups);
                while (iterator.hasNext()) {
                    ((SendHomeData.AggregationItem) iterator.next()).loaded = true;
                }
            }

            // The adapter gets the full list, loading is marked finished, and load-more follows
            // hasMoreData.
            adapter.setItems(packageGroups);
            adapter.setLoadingFinished(true);
            adapter.setLoadMoreEnabled(hasMoreData);
            adapter.notifyDataChanged();

            // May chain straight into the next page; autoLoadMore adds its own conditions.
            if (hasMoreData) {
                autoLoadMore();
            }
        } finally {
            signButton.setEnabled(!selectedPackages.isEmpty());
        }
    }

    /**
     * Takes the filter-options response. On failure only the labels are restored from existing
     * parameters, and null data changes nothing. Otherwise it replaces both quick-filter lists,
     * the four more-filter lists and the default dates, with null lists becoming empty. The
     * default dates are also written into searchParams, replacing any range chosen earlier.
     */
    @Override
    public void onItemUpdated(FilterResponse.FilterResult data, boolean success) {
        if (!success) {
            Logger.i(logTag, "request onFailure");
            refreshFilterLabels();
            return;
        }
        if (data == null) {
            Logger.i(logTag, "result is null");
            return;
        }
        aggregationOptions.clear();
        aggregationOptions.addAll(data.getAggregationTypeFilters() == null ? new ArrayList<>() : data.getAggregationTypeFilters());
        stayStatusOptions.clear();
        stayStatusOptions.addAll(data.getStayDaysFilters() == null ? new ArrayList<>() : data.getStayDaysFilters());

        filterModel.setFilterList("type", data.getPackageTypeFilters() == null ? new ArrayList<>() : data.getPackageTypeFilters());
        filterModel.setFilterList("online_settlement", data.getSettlementTypeFilters() == null ? new ArrayList<>() : data.getSettlementTypeFilters());
        filterModel.setFilterList("wp_code", data.getWpFilters() == null ? new ArrayList<>() : data.getWpFilters());
        filterModel.setFilterList("in_cabinet_time", data.getInCabinetTimeFilters() == null ? new ArrayList<>() : data.getInCabinetTimeFilters());
        filterModel.setStartDate(data.getDefaultInCabinetStartDate());
        filterModel.setEndDate(data.getDefaultInCabinetEndDate());

        searchParams.put("end_in_cabinet_date", data.getDefaultInCabinetEndDate());
        searchParams.put("start_in_cabinet_date", data.getDefaultInCabinetStartDate());

        refreshFilterLabels();
    }

    /**
     * A reset reloads from page 1.
     */
    @Override
    public void onReset() {
        loadPackages(true);
    }

    /**
     * Binds the views, builds searchParams for pageType, sets up the package list and then starts
     * the first search and the filter-option fetch. searchParams must exist before the search at
     * the end, and the adapter before initFilterList. pageType 1 hides the stay-status filter.
     */
    public View createView(final Context ctx, FragmentActivity activity, StationSearchView searchView, StationSearchFilterView searchFilterView, final int pageType, SendHomePagerAdapter.TabCountListener loadCallback) {
        this.searchView = searchView;
        this.searchFilterView = searchFilterView;
        this.activity = activity;
        this.loadCallback = loadCallback;
        // Tracking parameters come only from a BaseStationActivity; for any other activity the
        // field stays null.
        if (activity instanceof BaseStationActivity) {
            trackingParams = ((BaseStationActivity) activity).getPageParams();
        }
        searchParams = new FilterModel2(pageType);
        // Inflated without a parent; the caller attaches the returned view.
        View rootView = LayoutInflater.from(ctx).inflate(R.layout.send_home_list, null);
        swipeRefreshLayout = rootView.findViewById(2131362669);
        aggregationFilter = rootView.findViewById(2131361862);
        stayStatusFilter = rootView.findViewById(2131363327);

        packageRecyclerView = rootView.findViewById(2131363139);
        filterRecyclerView = rootView.findViewById(2131363119);
        filterContainer = rootView.findViewById(2131362659);
        clearFilterView = rootView.findViewById(2131364089);
        onlineSettlementView = rootView.findViewById(2131363581);
        onlineSettlementIcon = rootView.findViewById(2131362412);
        filterMoreContainer = rootView.findViewById(2131363357);
        emptyView = rootView.findViewById(2131362648);

        selectAllIcon = rootView.findViewById(2131362439);
        footerView = rootView.findViewById(2131363232);
        signButton = rootView.findViewById(2131363472);
        selectAllLayout = rootView.findViewById(2131362651);

        View batchSignEntry = rootView.findViewById(2131362460);
        View signMenuEntry = rootView.findViewById(2131362858);

        // The batch entry shows only on page type 0, and there only when the station setting
        // delivery_intelligent_call equals 1.
        if (pageType == 0) {
            NullSafeOps.safeSetVisibility(batchSignEntry, View.VISIBLE);
            BasicSettingEntity.StationSettingDetailDTO settingDetail = BasicSettingManager.getStationSettingDetail();
            if (settingDetail != null && settingDetail.delivery_intelligent_call == 1) {
                NullSafeOps.safeSetVisibility(batchSignEntry, View.VISIBLE);
            } else {
                NullSafeOps.safeSetVisibility(batchSignEntry, View.GONE);
            }

            batchSignEntry.setOnClickListener(v -> openBatchPage());
        } else {
            NullSafeOps.safeSetVisibility(batchSignEntry, View.GONE);
        }

        // With the gray flag on and a device that is not a PDA, the menu entry replaces the batch
        // entry. The batch entry's visibility is read before it is hidden, because it decides
        // whether the menu offers the second option; reading it afterwards would always give
        // false.
        if (BasicSettingManager.getGrayConfig() != null && BasicSettingManager.getGrayConfig().batchSignGray && !AppInfo.isPda()) {
            NullSafeOps.safeSetVisibility(signMenuEntry, View.VISIBLE);
            boolean finalEnableIntelligentCall = batchSignEntry.getVisibility() == View.VISIBLE;
            signMenuEntry.setOnClickListener(v -> showSignMenu(finalEnableIntelligentCall, ctx, v));
            NullSafeOps.safeSetVisibility(batchSignEntry, View.GONE);
        }


        selectAllLayout.setOnClickListener(this::toggleSelectAll);

        // Gathers the ids of checked items from the selected groups, or shows a toast and stops
        // when no group is selected. The ids are signed only after a signer is picked in the
        // dialog.
        signButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> packageIds = new ArrayList<>();
                    if (selectedPackages.isEmpty()) {
                        ToastUtil.showInActivity(activity, "请至少选择一个包裹");
                        return;
                    }
                    Iterator iterator = NullSafeOps.safeListIterator(selectedPackages);
                    while (iterator.hasNext()) {
                        SendHomeData.AggregationItem aggregationItem = (SendHomeData.AggregationItem) iterator.next();
                        if(aggregationItem == null) continue;
                        List<SendHomeData.PackageItem> packageItems = aggregationItem.itemList;
                        if (packageItems != null) {
                            Iterator itemIterator = NullSafeOps.safeListIterator(packageItems);
                            while (itemIterator.hasNext()) {
                                SendHomeData.PackageItem item = (SendHomeData.PackageItem) itemIterator.next();
                                if (item != null && item.isChecked()) {
                                    packageIds.add(item.packageId);
                                }
                            }
                        }
                    }
                    signer.showSignerDialog(activity, new SignerSelectDialog.SignerSelectListener() {
                        @Override
                        public void onSignerSelected(String tabName) {
                            signPackages(packageIds, tabName);
                        }
                    });
                }
            });
        // Starts disabled, since nothing is selected yet.
        signButton.setEnabled(false);

        if (pageType == 1) {
            stayStatusFilter.setVisibility(View.GONE);
        } else {
            stayStatusFilter.setVisibility(View.VISIBLE);
        }

        adapter = new LoadMoreAdapter();
        // Cards get the display width minus 24dp.
        int width = ScreenUtil.getDisplayWidth(ctx) - ScreenUtil.dip2px(24f);
        SendHomeAdapter sendHomeAdapter = new SendHomeAdapter(activity, pageType, width, this, this);
        sendHomeAdapter.setFilters(trackingParams);
        adapter.registerItemBinder(SendHomeData.AggregationItem.class, sendHomeAdapter);
        adapter.attachToRecyclerView(packageRecyclerView);
        adapter.setOnLoadMoreListener(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        packageRecyclerView.setLayoutParams(layoutParams);
        packageRecyclerView.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
        packageRecyclerView.setAdapter(adapter);
        // The first load is a refresh with whatever text the search view already holds.
        search(getSearchText(), false);
        initFilterList(pageType);

        return rootView;
    }

    /**
     * Puts the four single-choice more-filter keys back to "-1", restores the default dates from
     * filterModel and clears the settlement indicators. It does not reload the list.
     */
    public void resetFilters() {
        PLog.i(logTag, "resetFilterMore()");
        if (filterMoreFragment != null) {
            filterMoreFragment.resetFilters();
        }
        if (searchParams != null) {
            searchParams.put("type", "-1");
            searchParams.put("wp_code", "-1");
            searchParams.put("start_in_cabinet_date", filterModel.getStartDate());
            searchParams.put("end_in_cabinet_date", filterModel.getEndDate());
            searchParams.put("online_settlement", "-1");

            ConsumerUtil.acceptOnUiThread(onlineSettlementView, SendHomeListComponent::resetOnlineSettlementText);
            ConsumerUtil.acceptOnUiThread(onlineSettlementIcon, SendHomeListComponent::resetOnlineSettlementIcon);
        }
    }

    /**
     * Public entry for a new search; it always restarts at page 1, and isMobileSearch only affects
     * which search_type is written.
     */
    public void search(String text, boolean isMobileSearch) {
        if (fillRequestParams(text, true, isMobileSearch)) {
            presenter.searchPackages(true, searchParams, offsetTracker);
        }
    }

    /**
     * Sums the item counts of all held groups, counting null lists as zero; fillRequestParams uses
     * the total for the load-more offset.
     */
    public int countPackages() {
        int total = 0;
        Iterator iterator = NullSafeOps.safeListIterator(packageGroups);
        while (iterator.hasNext()) {
            List<SendHomeData.PackageItem> items = ((SendHomeData.AggregationItem) iterator.next()).itemList;
            if (items != null) {
                total += NullSafeOps.safeListSize(items);
            }
        }
        return total;
    }

    /**
     * Wires the quick-filter and clear clicks, builds the filter adapter and a three-column grid,
     * registers pull-to-refresh and asks the presenter for filter options. mode 0 tags tracking
     * with page_type "0"; any other value gives "1".
     */
    public void initFilterList(int mode) {
        currentFilterKey = "";
        aggregationFilter.setOnClickListener(this);
        stayStatusFilter.setOnClickListener(this);
        filterMoreContainer.setOnClickListener(this);

        filterAdapter = new FilterContentAdapter(new FilterContentAdapter.FilterSelectListener() {
            @Override
            public void onItemSelected(FilterStringEntity item) {
                // With a panel open, a stay choice writes the adapter's whole selection list and
                // keeps the panel open; any other choice writes its value under currentFilterKey,
                // then closes the panel.
                if (!TextUtils.isEmpty(currentFilterKey)) {
                    // Stay status allows multiple selections, so the panel stays open
                    if (item.getScene() == 2) {
                        searchParams.put("stay_days_list", filterAdapter.toJson());
                        updateFilterLabel(item);
                        loadPackages(true);
                    } else {
                        searchParams.put(currentFilterKey, item.getValue());
                        updateFilterLabel(item);
                        currentFilterKey = "";
                        loadPackages(true);
                        ConsumerUtil.acceptOnUiThread(filterContainer, SendHomeListComponent.this::closeFilterPanel);
                    }
                } else {
                    updateFilterLabel(item);
                    currentFilterKey = "";
                    loadPackages(true);
                    ConsumerUtil.acceptOnUiThread(filterContainer, SendHomeListComponent.this::hideFilterPanel);
                }
            }
        });

        // The tracking map is copied so the page_type entry does not land in the shared
        // trackingParams.
        Map<String, String> map = new HashMap<>(trackingParams);
        if (mode == 0) {
            NullSafeOps.safeMapPut(map, "page_type", "0");
        } else {
            NullSafeOps.safeMapPut(map, "page_type", "1");
        }
        filterAdapter.setTrackInfo(map);
        filterRecyclerView.setAdapter(filterAdapter);

        filterRecyclerView.addItemDecoration(new HorizontalSpacingDecoration());
        filterRecyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        swipeRefreshLayout.setOnRefreshListener(this);
        this.presenter.fetchFilterOptions();

        clearFilterView.setOnClickListener(this);
    }

    private void hideFilterPanel(ViewGroup group) {
        filterContainer.setVisibility(View.GONE);
    }

    private void closeFilterPanel(ViewGroup group) {
        filterContainer.setVisibility(View.GONE);
    }

    /**
     * Updates the label matching the option's scene; a value of "-1" puts the default text back.
     * For stay options, staySelections keeps the pick order: picking 3 then 7 shows 7; unpicking 7
     * shows 3; unpicking 3 as well restores the default. Picking an option already present moves
     * it to the end.
     */
    public void updateFilterLabel(FilterStringEntity option) {
        if (option == null) {
            return;
        }
        boolean selected = !TextUtils.equals(option.getValue(), "-1");
        switch (option.getScene()) {
            case 1:
                if (selected) {
                    aggregationFilter.setStatus(FilterItemView.FilterStatus.SELECT);
                    aggregationFilter.setText(option.getDesc());
                } else {
                    aggregationFilter.setStatus(FilterItemView.FilterStatus.NORMAL);
                    aggregationFilter.setText("聚合方式");
                }
                break;
            case 2:
                if (selected) {
                    String value = option.getDesc();
                    if (option.isSelect()) {
                        if (!staySelections.contains(value)) {
                            staySelections.add(value);
                        } else {
                            staySelections.remove(value);
                            staySelections.add(value);
                        }
                    } else if (staySelections.contains(value)) {
                        staySelections.remove(value);
                        if (NullSafeOps.safeListSize(staySelections) > 0) {
                            stayStatusFilter.setText(NullSafeOps.safeListGet(staySelections, NullSafeOps.safeListSize(staySelections) - 1));
                            stayStatusFilter.setStatus(FilterItemView.FilterStatus.SELECT);
                        } else {
                            stayStatusFilter.setStatus(FilterItemView.FilterStatus.NORMAL);
                            stayStatusFilter.setText("滞留状态");
                        }
                        return;
                    }
                    stayStatusFilter.setText(option.getDesc());
                    stayStatusFilter.setStatus(FilterItemView.FilterStatus.SELECT);
                } else {
                    stayStatusFilter.setStatus(FilterItemView.FilterStatus.NORMAL);
                    stayStatusFilter.setText("滞留状态");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the tab stored by openTab for index 1, then clears it so it loads only once.
     */
    public void openPendingTab() {
        if (!TextUtils.isEmpty(pendingTabName) && offsetTracker != null) {
            offsetTracker.loadPackageDetail(pendingTabName, this, "packet_list_tab");
            pendingTabName = "";
        }
    }

    /**
     * Tab index 1 is deferred until openPendingTab; any other index loads at once.
     */
    @Override
    public void openTab(String tabName, int tabIndex) {
        if (tabIndex == 1) {
            pendingTabName = tabName;
        } else {
            offsetTracker.loadPackageDetail(tabName, this, "packet_list_tab");
        }
    }

    /**
     * Throttled clicks are dropped. Each quick-filter label toggles the panel: tapping the open
     * label closes it, while tapping the other one marks the current choice, shows that list with
     * its scene and resets the other label. The remaining ids open the more-filter sheet or clear
     * the panel; they match the views bound in createView.
     */
    @Override
    public void onClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = v.getId();
        if (id == 2131361862) {
            if (NullSafeOps.safeStringEquals(currentFilterKey, "aggregation_type")) {
                currentFilterKey = "";
                filterContainer.setVisibility(View.GONE);
                aggregationFilter.refresh();
            } else {
                aggregationFilter.setStatus(FilterItemView.FilterStatus.CLICK);
                currentFilterKey = "aggregation_type";
                filterContainer.setVisibility(View.VISIBLE);
                selectFilterOption(aggregationOptions, "aggregation_type");
                filterAdapter.setItems(aggregationOptions, 1);
                stayStatusFilter.refresh();
            }
        } else if (id == 2131363327) {
            if (NullSafeOps.safeStringEquals(currentFilterKey, "stay_status")) {
                currentFilterKey = "";
                filterContainer.setVisibility(View.GONE);
                stayStatusFilter.refresh();
            } else {
                stayStatusFilter.setStatus(FilterItemView.FilterStatus.CLICK);
                currentFilterKey = "stay_status";
                filterContainer.setVisibility(View.VISIBLE);
                selectFilterOption(stayStatusOptions, "stay_status");
                filterAdapter.setItems(stayStatusOptions, 2);
                aggregationFilter.refresh();
            }
        } else if (id == 2131363357) {
            filterContainer.setVisibility(View.GONE);
            // The sheet is created once and reused, keeping its listener and initial tracking
            // parameters.
            if (filterMoreFragment == null) {
                filterMoreFragment = new FilterMoreFragment();
                filterMoreFragment.setInitialParams(trackingParams);
                filterMoreFragment.setResultListener(this::applyFilterMore);
            }

            // Current choices are marked in filterModel's lists before the data is handed to the
            // sheet.
            resetFilterSelection("type");
            resetFilterSelection("online_settlement");
            resetFilterSelection("wp_code");
            aggregationFilter.refresh();
            stayStatusFilter.refresh();

            filterMoreFragment.setFilterData(filterModel, searchParams.get("start_in_cabinet_date"), searchParams.get("end_in_cabinet_date"));

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Shown only when not already added, so a quick second tap does not add the same
            // fragment instance twice; a failure to show is logged.
            if (fragmentManager != null && !filterMoreFragment.isAdded()) {
                try {
                    filterMoreFragment.show(fragmentManager, null);
                } catch (Exception e) {
                    Logger.i(logTag, "filterMoreFragment.show Exception");
                    e.printStackTrace();
                }
            } else {
                Logger.i(logTag, "fragmentManager == null");
            }
        } else if (id == 2131364089) {
            // Leaving the stay panel with nothing selected passes an empty entity to
            // updateFilterLabel.
            if (NullSafeOps.safeStringEquals(currentFilterKey, "stay_status") && !hasSelectedStayFilter()) {
                updateFilterLabel(new FilterStringEntity());
            }
            filterContainer.setVisibility(View.GONE);
            currentFilterKey = "";
            aggregationFilter.refresh();
            stayStatusFilter.refresh();
        }
    }

    /**
     * Set by onListLoaded: true after a non-empty page.
     */
    boolean hasMoreData = false;

    /**
     * The adapter's load-more request fetches the next page.
     */
    @Override
    public void onLoadMore() {
        loadPackages(false);
    }

    /**
     * Opens the package detail page with the package id and request code 800, then records a
     * tracking event.
     */
    @Override
    public void onPacketClick(SendHomeData.PackageItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("package_id", item.packageId);
        Router.build("packet_detail")
                .with(bundle)
                .requestCode(800)
                .go(activity);
        EventTracker.track("6839195", trackingParams, null, true);
    }

    /**
     * The refresh indicator is stopped right away, not when the response arrives.
     */
    @Override
    public void onRefresh() {
        loadPackages(true);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Runs after a card changes a group's checks. The group is expanded only when all its items
     * are checked, and selectedPackages gains or loses it when it gains its first check or loses
     * its last. A first check rescans every group and lights the select-all icon only if every
     * item is checked. Example: two groups of two items with one left unchecked keep the icon off.
     */
    @Override
    public void onGroupChecked(SendHomeData.AggregationItem aggregationItem) {
        try {
            boolean isSelected = selectedPackages.contains(aggregationItem);
            boolean hasChecked = false;
            List<SendHomeData.PackageItem> packageItems = aggregationItem.itemList;
            int checkedCount = 0;
            if (packageItems != null) {
                Iterator iterator = NullSafeOps.safeListIterator(packageItems);
                while (iterator.hasNext()) {
                    if (((SendHomeData.PackageItem) iterator.next()).isChecked()) {
                        checkedCount++;
                        hasChecked = true;
                    }
                }
                if (checkedCount == NullSafeOps.safeListSize(packageItems)) {
                    aggregationItem.setExpanded(true);
                } else {
                    aggregationItem.setExpanded(false);
                }
            }
            // Losing the last check also clears the select-all icon.
            if (isSelected && !hasChecked) {
                selectedPackages.remove(aggregationItem);
                if (selectAllIcon.isSelected()) {
                    selectAllIcon.setSelected(false);
                }
            }
            if (!isSelected && hasChecked) {
                selectedPackages.add(aggregationItem);
                checkedCount = 0;
                int allCount = 0;
                Iterator groupIterator = NullSafeOps.safeListIterator(packageGroups);
                while (groupIterator.hasNext()) {
                    SendHomeData.AggregationItem g = (SendHomeData.AggregationItem) groupIterator.next();
                    List<SendHomeData.PackageItem> items = g.itemList;
                    if (items != null) {
                        g.setExpanded(true);
                        Iterator itemIterator = NullSafeOps.safeListIterator(items);
                        while (itemIterator.hasNext()) {
                            SendHomeData.PackageItem item = (SendHomeData.PackageItem) itemIterator.next();
                            allCount++;
                            if (item.isChecked()) {
                                checkedCount++;
                            } else {
                                g.setExpanded(false);
                                selectAllIcon.setSelected(false);
                                // The first unchecked item ends the scan and collapses its group.
                                return;
                            }
                        }
                    }
                }
                selectAllIcon.setSelected(true);
            }
        } finally {
            signButton.setEnabled(!selectedPackages.isEmpty());
        }
    }

    /**
     * hasData true hides the empty view; nothing happens before the view is bound.
     */
    public void setEmptyViewVisible(boolean hasData) {
        if (emptyView != null) {
            if (hasData) {
                NullSafeOps.safeSetVisibility(emptyView, View.GONE);
            } else {
                NullSafeOps.safeSetVisibility(emptyView, View.VISIBLE);
            }
        }
    }

    /**
     * Fetches the next page only when every group is flagged checked, at most 9 groups are held
     * and more data may remain. For example, 10 held groups stop it.
     */
    @Override
    public void autoLoadMore() {
        if (!isAllSelected()) {
            return;
        }
        if (NullSafeOps.safeListSize(packageGroups) > 9) {
            return;
        }
        if (!hasMoreData) {
            return;
        }
        loadPackages(false);
    }
}
