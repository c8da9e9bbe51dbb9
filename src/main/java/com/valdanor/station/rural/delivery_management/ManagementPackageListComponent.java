/*
 * Builds and drives one tab page of a package management list: it inflates the page, wires three
 * filter chips, a "more" filter sheet and a date-range dialog, and turns every filter choice into
 * entries of the shared `queryParams` before asking the presenter for packages. The order of calls
 * matters. The constructor creates the presenter, and `createView` must run next because it sets
 * the activity, `queryParams` and all views. `createView` ends in `initFilters`, which requests
 * the filter dictionaries. `onFilterDataLoaded` then fills the option lists and time defaults and
 * issues the first `loadPackages(true)`. Search results come back through `onSearchResult`, which
 * merges pages into `packageCards`, keeps batch selection under the static `maxSelectCount`, and
 * prints label codes through a connected printer or a printer-picking dialog.
 */
package com.valdanor.station.rural.delivery_management;

import android.bluetooth.BluetoothDevice;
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
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.rural.foundation.Filter.FilterAdapter;
import com.valdanor.station.rural.foundation.Filter.FilterParams;
import com.valdanor.station.rural.foundation.Filter.RuralFilterEntity;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;
import com.valdanor.station.rural.foundation.Filter.filter_more.FilterDataStore;
import com.valdanor.station.rural.foundation.Filter.filter_more.FilterSelection;
import com.valdanor.station.rural.foundation.Filter.filter_more.FilterStatusListener;
import com.valdanor.station.rural.foundation.Filter.filter_more.RuralFilterMoreFragment;
import com.valdanor.station.rural.foundation.Filter.view.RuralFilterItemView;
import com.valdanor.station.rural.foundation.Filter.view.SpaceItemDecoration;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.PackageCardResult;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailAdapter;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCallback;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardHolder;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardModel;
import com.valdanor.station.rural.foundation.PackageDetailListener;
import com.valdanor.station.rural.foundation.SiteOrderQuery;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.station.rural.foundation.label.PageButton.RuralPageButtonHandler;
import com.valdanor.station.rural.foundation.label.PageButton.RuralPageButtonLayout;
import com.valdanor.station.rural.foundation.label.ResultCallback;
import com.valdanor.station.rural.foundation.label.model.SelectedLabels;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.widgets.TimeRangeDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One object receives the refresh, click, date-range, printer, search-result, card and load-more
 * events, so every handler below reads and writes the same fields without passing state around.
 */
public class ManagementPackageListComponent implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        com.bigkoo.pickerview.a_2,
        OnPrinterSelectedListener,
        SearchResultCallback,
        PackageDetailCallback,
        PackageDetailListener,
        LoadMoreAdapter.OnLoadMoreListener {

    /**
     * Created anew on each tap of the filter bottom bar, using the current time bounds read from
     * the dictionaries.
     */
    private TimeRangeDialog dateDialog;
    /**
     * Built lazily on the first `showPrintDialog` that finds no connected device, then reused; its
     * listener is this component.
     */
    private PrinterListDialog printerDialog;

    /**
     * Indexed by `tabIndex` when `tabType` is 0; the entry becomes both `tabCode` and the
     * `column_name` request parameter, e.g. `tabIndex` 1 gives "SIGN".
     */
    public static List<String> sendStatuses = Arrays.asList("SEND", "SIGN", "FAIL_IN_SEND");
    /**
     * Used for every non-zero `tabType`, indexed the same way, e.g. `tabIndex` 3 gives
     * "FAIL_IN_CABINET".
     */
    public static List<String> cabinetStatuses = Arrays.asList("IN_CABINET", "SIGN_ON_BEHALF", "OUT_CABINET", "FAIL_IN_CABINET");

    /**
     * 包裹卡片列表
     */
    private RecyclerView cardList;
    //下拉刷新
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * 多选框
     */
    private LinearLayout selectAllButton;
    /**
     * Its selected flag is the select-all state, read by `onSelectAllClick` and `onSearchResult`
     * to decide whether new cards join the selection.
     */
    private ImageView selectAllIcon;
    private View emptyView;

    /**
     * Wraps a `PackageDetailAdapter` registered for `DeliveryOrder` items; its load-more switch
     * always follows `hasMorePages`.
     */
    private LoadMoreAdapter cardAdapter;

    /**
     * 查询
     */
    // 当页的查询条件参数
    private FilterParams queryParams;
    /**
     * Shown only while `batchMode` is true, both at view creation and in `toggleBatchMode`.
     */
    private View batchBar;

    /**
     * 筛选
     */
    private RecyclerView filterList;
    /**
     * One grid adapter shared by the time, notify and shipping chips; it shows whichever option
     * list the last opened chip handed it, and its selection callback reads `activeFilterKey` to
     * know which parameter to write.
     */
    private FilterAdapter filterAdapter;
    /**
     * The three chips are told apart in `updateFilterItem` by entity scene: 1 is this time chip, 2
     * the notify chip, 3 the shipping chip.
     */
    private RuralFilterItemView durationFilterItem;
    private RuralFilterItemView notifyFilterItem;
    private RuralFilterItemView shippingFilterItem;
    // 当前点击的筛选项的Key
    private String activeFilterKey;
    /**
     * Made visible only when the time chip opens the panel; tapping it opens the custom
     * `TimeRangeDialog`.
     */
    private LinearLayout filterBottomBar;

    /**
     * The drop-down panel holding `filterList`; it is hidden after a choice, after a date-range
     * pick, and when the open chip is tapped a second time.
     */
    private ViewGroup filterContainer;
    // 更多按钮容器
    private ViewGroup moreButton;
    // 更多按钮图标
    private ImageView moreIcon;
    // 更多按钮文字
    private TextView moreText;


    // 待请求的标签链接
    private String pendingTabUrl;
    // 更多筛选页面的可选项
    private final FilterDataStore moreFilterParams = new FilterDataStore();


    // 该筛选页面所有可选的时间范围列表、该筛选页面所有可选的通知状态列表
    private final List<RuralFilterStringEntity> timeRangeOptions = new ArrayList<>();
    /**
     * Filled from the "package_notify_status" dictionary and matched against the `notify_status`
     * parameter when chips are restored or the panel opens.
     */
    private final List<RuralFilterStringEntity> notifyStatusOptions = new ArrayList<>();
    // 该筛选页面所有快递公司列表
    private final List<RuralFilterStringEntity> shippingOptions = new ArrayList<>();

    //页面显示数据
    private final List<DeliveryOrder> packageCards = new ArrayList<>();
    /**
     * The batch-mode subset of `packageCards`; after every change its size is copied into the
     * static `PackageDetailCardHolder.selectedCount`, into `selectedCountText` and into
     * `selectedLabels`.
     */
    private final List<DeliveryOrder> selectedCards = new ArrayList<>();

    private TextView selectedCountText;

    /**
     * Passed to each presenter search and used to send tab requests; `onSearchResult` clamps its
     * offset to zero or above before appending a page.
     */
    private final SiteOrderQuery pageOffset = new SiteOrderQuery();

    /**
     * Set to true only when the latest page returned at least one order, so an empty page switches
     * load-more off.
     */
    private boolean hasMorePages;
    /**
     * The page number last reported by `onSearchResult`; a load-more request asks for this value
     * plus one.
     */
    private int pageNo = 1;
    /**
     * Page-button models from `onPackageListLoaded`; while this list is empty, `toggleBatchMode`
     * refuses to enter batch mode.
     */
    private final List<PackageDetailCardModel> pageCards = new ArrayList<>();
    //标签
    private RuralPageButtonLayout pageButtonLayout;
    /**
     * Created per `tabCode` in `createView`; it is handed to the page buttons and to the print
     * utility, and `filterCallback` is installed as its label listener.
     */
    private RuralPageButtonHandler printButtonCallback;
    SelectedLabels selectedLabels = new SelectedLabels();
    /**
     * A copy of the codes from the last `showPrintDialog` call, kept so `onPrinterSelected` can
     * print them once the dialog returns a printer.
     */
    private final List<String> printCodes = new ArrayList<>();

    private TextView startTimeText, endTimeText;
    private String tabCode;
    /**
     * Current time range; 0 means not yet set, which lets `onFilterDataLoaded` fill in dictionary
     * defaults without overwriting a range parsed from URL parameters.
     */
    private long startTime, endTime;
    /**
     * Set once from the dictionary; comparing them with `startTime` and `endTime` decides whether
     * the time chip is shown as an active filter.
     */
    private long defaultStartTime, defaultEndTime;
    /**
     * Bounds read from the dictionary and handed unchanged to `TimeRangeDialog`.
     */
    private long maxStartTime, maxEndTime;
    /**
     * Read from the "dayRange" dictionary entry and handed to `TimeRangeDialog` together with the
     * bounds.
     */
    private long dayRange;
    private FragmentActivity activity;
    private PackageListPagerAdapter.TabPageCallback tabConfig;
    private int tabIndex;
    private int tabType;
    private int pageIndex;
    /**
     * Used only as the log tag and as a prefix of the UI task name.
     */
    private final String tabName = "ManagementPackageListComponent";
    /**
     * Created on the first tap of the more button and reused afterwards, so its callback is
     * registered once.
     */
    private RuralFilterMoreFragment moreFilterFragment;
    /**
     * Page parameters taken from a `BaseStationActivity` host and used for tracking by the card
     * adapter, the filter adapter and the more sheet; it stays null for other hosts.
     */
    private Map<String, String> headerParams;

    // 根据当前时间范围刷新时间筛选项的显示
    private void buildDateFilterEntity() {
        // Scene 1 routes the entity to the time chip. If the range equals the defaults, code "-1"
        // puts the chip back to its normal look. Otherwise code "1" marks it active, with a
        // two-line "MM-dd~" / "MM-dd" label built from the current start and end.
        RuralFilterStringEntity dateEntity = new RuralFilterStringEntity();
        dateEntity.setScene(1);
        if (defaultEndTime == endTime && defaultStartTime == startTime) {
            dateEntity.setCode("-1");
            updateFilterItem(dateEntity);
        } else {
            dateEntity.setCode("1");
            dateEntity.setDesc(DateTimeUtil.format(startTime, "MM-dd") + "~\n" + DateTimeUtil.format(endTime, "MM-dd"));
            updateFilterItem(dateEntity);
        }
    }

    /**
     * Returns an empty string, so on every refresh `applyQueryParams` takes the branch that drops
     * the `content` parameter.
     */
    private String getSearchKeyword() {
        return "";
    }

    /**
     * Returns false only while `queryParams` is null, that is before `createView`, and
     * `loadPackages` then sends nothing. A refresh writes `page_no` "1"; a load-more after
     * `pageNo` 3 writes "4".
     */
    private boolean applyQueryParams(String keyword, boolean isRefreshRequest) {
        if (queryParams == null) {
            return false;
        }

        int nextPageNumber = isRefreshRequest ? 1 : (pageNo + 1);
        if (!isRefreshRequest) {
            Math.max(0, NullSafeOps.safeListSize(packageCards) - pageOffset.getOffset());
        }

        // Written on every call, because the same parameter object is reused for both refresh and
        // load-more requests.
        queryParams.put("page_no", String.valueOf(nextPageNumber));

        // 设置 column_name 参数
        if (tabType == 0) {
            queryParams.put("column_name", NullSafeOps.safeListGet(sendStatuses, tabIndex));
        } else {
            queryParams.put("column_name", NullSafeOps.safeListGet(cabinetStatuses, tabIndex));
        }

        // 刷新请求需要处理 content 参数
        if (isRefreshRequest) {
            if (!TextUtils.isEmpty(keyword)) {
                queryParams.put("content", "searchView.getETText()");
            } else {
                queryParams.remove("content");
            }
        }

        return true;
    }

    /**
     * Syncs the "more" sheet option list stored under this key with the value currently held in
     * `queryParams`.
     */
    private void resetFilterSelection(String filterKey) {
        List<RuralFilterStringEntity> options = moreFilterParams.getItems(filterKey);
        selectFilterOption(options, filterKey);
    }

    /**
     * Clears every flag, then marks the option whose code equals `queryParams[filterKey]`. For
     * example, with parameter "2" and option codes "-1", "1", "2", the third option is marked. If
     * nothing matches, or the key is `duration_status`, the first option is marked as the default.
     */
    private void selectFilterOption(List<RuralFilterStringEntity> options, String filterKey) {
        String currentSelectedCode = queryParams.get(filterKey);
        boolean foundMatch = false;

        // 清除所有选择状态
        Iterator<RuralFilterStringEntity> it0 = NullSafeOps.safeListIterator(options);
        while (it0.hasNext()) {
            RuralFilterStringEntity option = it0.next();
            option.setSelect(false);
        }

        // 时间筛选项不按当前参数匹配
        if (!TextUtils.equals(filterKey, "duration_status")) {
            // 寻找并选择匹配的筛选项
            Iterator<RuralFilterStringEntity> it = NullSafeOps.safeListIterator(options);
            while (it.hasNext()) {
                RuralFilterStringEntity option = it.next();
                if (NullSafeOps.safeStringEquals(option.getCode(), currentSelectedCode)) {
                    option.setSelect(true);
                    foundMatch = true;
                    break;
                }
            }
        }

        // 如果没找到匹配项，选择第一个选项作为默认值
        if (!foundMatch && !options.isEmpty()) {
            NullSafeOps.safeListGet(options, 0).setSelect(true);
        }
    }

    /**
     * Copies the codes first because the dialog path prints later from `printCodes`. When the
     * printer socket reports a connection with a known device, it prints at once under that
     * device's name and shows no dialog.
     */
    private void showPrintDialog(List<String> codes) {
        this.printCodes.clear();
        this.printCodes.addAll(codes);
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger.i(tabName, "PrinterSocketManager isSocketConnected");
            BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();
            if (bluetoothDevice != null) {
                Logger.i(tabName, "bluetoothDevice != null");
                printLabels(codes, bluetoothDevice.getName());
                return;
            }
        }

        Logger.i(tabName, "show print dialog");
        if (printerDialog == null) {
            printerDialog = new PrinterListDialog();
            printerDialog.setPrinterSelectedListener(this);
        }
        // The dialog is still created before this check; without an activity there is no fragment
        // manager to show it in, so nothing is printed.
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager != null) {
            Logger.i(tabName, "printerListDialog.show");
            printerDialog.show(fragmentManager, null);
        }
    }

    /**
     * Rebuilds chip labels from whatever `queryParams` holds, for example values parsed from the
     * URL. It runs both when the dictionary request fails and after it succeeds. A code not
     * present in the loaded options yields null, which `updateFilterItem` ignores.
     */
    private void restoreFilterStates() {
        Map<String, Object> filterMap = queryParams.toParams();

        if (filterMap.containsKey("notify_status")) {
            RuralFilterStringEntity notifyEntity = findFilterEntity(
                    (String) NullSafeOps.safeMapGet(filterMap, "notify_status"),
                    2,
                    notifyStatusOptions
            );
            updateFilterItem(notifyEntity);
        }

        if (filterMap.containsKey("shipping_code")) {
            RuralFilterStringEntity shippingEntity = findFilterEntity(
                    (String) NullSafeOps.safeMapGet(filterMap, "shipping_code"),
                    3,
                    shippingOptions
            );
            updateFilterItem(shippingEntity);
        }

        // The time chip is rebuilt only when both ends of the range are present.
        if (filterMap.containsKey("start_time") && filterMap.containsKey("end_time")) {
            buildDateFilterEntity();
        }
    }

    /**
     * Sets the scene on the matched option object itself, because `updateFilterItem` chooses the
     * chip by scene; null entries are skipped, and null is returned when no code matches.
     */
    private RuralFilterStringEntity findFilterEntity(String code, int scene, List<RuralFilterStringEntity> options) {
        Iterator<RuralFilterStringEntity> it = NullSafeOps.safeListIterator(options);
        while (it.hasNext()) {
            RuralFilterStringEntity entity = it.next();
            if (entity == null) continue;
            if (android.text.TextUtils.equals(code, entity.getCode())) {
                entity.setScene(scene);
                return entity;
            }
        }
        return null;
    }

    /**
     * Returns the list of the first dictionary whose `dictType` equals `type`, or null when none
     * does; callers replace null with an empty list.
     */
    private List<RuralFilterStringEntity> findConstantDict(List<RuralFilterEntity.FilterDictResult.ConstantDict> constantDicts, String type) {
        Iterator<RuralFilterEntity.FilterDictResult.ConstantDict> it = NullSafeOps.safeListIterator(constantDicts);

        while (it.hasNext()) {
            RuralFilterEntity.FilterDictResult.ConstantDict constantDict = (RuralFilterEntity.FilterDictResult.ConstantDict) it.next();
            if (constantDict != null && TextUtils.equals(constantDict.dictType, type)) {
                return constantDict.constantDictInfoList;
            }
        }

        return null;
    }

    /**
     * A null or empty code list returns before the print utility is called, so nothing is sent to
     * the printer.
     */
    private void printLabels(List<String> labels, String deviceName) {
        Logger.i(tabName, "start print");
        if (labels == null || NullSafeOps.safeListSize(labels) == 0) {
            return;
        }
        RuralBaseUtils.printPackageCodes(labels, deviceName, printButtonCallback);
    }

    /**
     * When both times are known, they are first shown in the text fields with `false`, so
     * parameters stay untouched. Then the first option flagged default-selected is marked, its
     * range shown, and the time chip updated as scene 1. Its text overwrites the first one, e.g. a
     * stored start 100 and end 200 give code "100-200".
     */
    private void selectDefaultDate(List<RuralFilterStringEntity> filterStringEntityList) {
        if (this.startTime != 0L && this.endTime != 0L) {
            RuralFilterStringEntity entity = new RuralFilterStringEntity();
            entity.setCode(this.startTime + "-" + this.endTime);
            showDateRange(entity, false);
        }

        Iterator<RuralFilterStringEntity> it = NullSafeOps.safeListIterator(filterStringEntityList);
        while (it.hasNext()) {
            RuralFilterStringEntity entity = (RuralFilterStringEntity) it.next();
            if (!entity.getDefaultSelected()) {
                continue;
            }
            entity.setSelect(true);
            showDateRange(entity, false);
            entity.setScene(1);
            updateFilterItem(entity);
            break;
        }

    }

    /**
     * Unmarks every option; used after a custom range is picked so no preset stays highlighted.
     */
    private void clearSelection(List<RuralFilterStringEntity> options) {
        Iterator<RuralFilterStringEntity> it = NullSafeOps.safeListIterator(options);
        while (it.hasNext()) {
            RuralFilterStringEntity option = it.next();
            option.setSelect(false);
        }
    }

    /**
     * The code is read as "start-end" split on '-', e.g. "100-200" gives 100 and 200. Any parse
     * failure or missing half is caught and logged before the fields or parameters change. With
     * `isResetFilterParams` the range is also stored in the fields and written as `start_time` and
     * `end_time`.
     */
    private void showDateRange(RuralFilterStringEntity sectionType, boolean isResetFilterParams) {
        try {
            long start = Long.parseLong(sectionType.getCode().split("-")[0]);
            long end = Long.parseLong(sectionType.getCode().split("-")[1]);
            startTimeText.setText(DateTimeUtil.format(start, "yyyy-MM-dd HH:mm"));
            endTimeText.setText(DateTimeUtil.format(end, "yyyy-MM-dd HH:mm"));

            if (isResetFilterParams) {
                this.startTime = start;
                this.endTime = end;
                queryParams.put("start_time", String.valueOf(start));
                queryParams.put("end_time", String.valueOf(end));
            }
        } catch (Exception e) {
            PLog.e(tabName, e);
        }
    }

    /**
     * Toggles against the icon's current state. Selecting walks `packageCards` until the count
     * reaches `maxSelectCount`. For example, 250 cards with a cap of 200 select cards 0 to 199,
     * show the toast when `i` is 200, and deselect cards 200 to 249. Deselecting clears every
     * card.
     */
    private void onSelectAllClick(View v) {
        selectedCards.clear();
        boolean select = !selectAllIcon.isSelected();


        if (select) {
            int i = 0;
            for (; i < NullSafeOps.safeListSize(packageCards); i++) {
                DeliveryOrder item = NullSafeOps.safeListGet(packageCards, i);
                if (item == null) {
                    continue;
                }
                // The count is refreshed before the check so the cap compares the number already
                // chosen, not including the current card.
                PackageDetailCardHolder.selectedCount = NullSafeOps.safeListSize(selectedCards);
                if (PackageDetailCardHolder.selectedCount >= PackageDetailCardHolder.maxSelectCount) {
                    ToastUtil.showTextCentered("单次最多选中" + PackageDetailCardHolder.maxSelectCount + "个包裹");
                    break;
                }
                item.setSelected(true);
                selectedCards.add(item);
            }

            // 如果全选选满了
            for (int j = i; j < NullSafeOps.safeListSize(packageCards); j++) {
                DeliveryOrder item = NullSafeOps.safeListGet(packageCards, j);
                item.setSelected(false);
                selectedCards.remove(item);
            }
        } else {
            Iterator<DeliveryOrder> it = NullSafeOps.safeListIterator(packageCards);
            while (it.hasNext()) {
                DeliveryOrder item = (DeliveryOrder) it.next();
                if (item == null) {
                    continue;
                }
                item.setSelected(false);
            }
            selectedCards.clear();
        }
        PackageDetailCardHolder.selectedCount = NullSafeOps.safeListSize(selectedCards);
        NullSafeOps.safeSetText(this.selectedCountText, "" + NullSafeOps.safeListSize(selectedCards));
        selectedLabels.setItems(selectedCards);
        selectAllIcon.setSelected(select);
        // Keeps the select-all icon lit whenever the cap has been reached.
        if (PackageDetailCardHolder.selectedCount >= PackageDetailCardHolder.maxSelectCount) {
            selectAllIcon.setSelected(true);
        }

        // Rebinds every row so each card's checkbox reflects its new selected flag.
        cardAdapter.notifyDataChanged();
    }

    /**
     * Stores the picked range, writes `start_time` and `end_time`, and closes the panel. It then
     * posts a UI task that relabels the time chip, reloads from page 1 and unmarks the preset
     * options, because the range no longer matches any preset.
     */
    @Override
    public void b(long start, long end) {
        this.startTime = start;
        this.endTime = end;
        NullSafeOps.safeSetText(startTimeText, DateTimeUtil.format(start, "yyyy-MM-dd HH:mm"));
        NullSafeOps.safeSetText(endTimeText, DateTimeUtil.format(end, "yyyy-MM-dd HH:mm"));
        queryParams.put("start_time", String.valueOf(startTime));
        queryParams.put("end_time", String.valueOf(endTime));
        activeFilterKey = "";
        filterContainer.setVisibility(View.GONE);

        ThreadPool.getInstance()
                .uiTask(
                        ThreadBiz.Tool,
                        tabName + "#" + "onSelectDateChange",
                        new Runnable() {
                            @Override
                            public void run() {
                                buildDateFilterEntity();
                                loadPackages(true);
                                clearSelection(timeRangeOptions);
                            }
                        }
                );
    }

    /**
     * Left empty; the month position is not used by this page.
     */
    @Override
    public void c(int monthCursorPosition) {
    }

    /**
     * On failure the chips are restored from the current parameters and no package request is
     * sent. A null result or null dictionary list also returns before any request. Only the
     * success path fills the option lists and calls `loadPackages(true)`.
     */
    @Override
    public void onFilterDataLoaded(RuralFilterEntity.FilterDictResult result, boolean success) {
        if (!success) {
            Logger.i(tabName, "request onFailure");
            restoreFilterStates();
            return;
        }
        if (result == null) {
            Logger.i(tabName, "result is null");
            return;
        }
        List<RuralFilterEntity.FilterDictResult.ConstantDict> constantDicts = result.constantDicts;
        if (constantDicts == null) {
            Logger.i(tabName, "constantDicts is null");
            return;
        }

        // Presets for the time chip; the list is replaced rather than merged, so a repeated load
        // does not duplicate options.
        List<RuralFilterStringEntity> timeSelectV2List = findConstantDict(constantDicts, "package_time_select_v2");
        timeRangeOptions.clear();
        timeRangeOptions.addAll(timeSelectV2List == null ? new ArrayList<>() : timeSelectV2List);

        // Entries are told apart by `desc`, with the value in `code`. `startTime` and `endTime`
        // are filled only while still 0, so a range from URL parameters wins. Each default is
        // recorded only once.
        List<RuralFilterStringEntity> timeSelectList = findConstantDict(constantDicts, "package_time_select");
        if (timeSelectList != null) {
            Iterator<RuralFilterStringEntity> it = NullSafeOps.safeListIterator(timeSelectList);
            while (it.hasNext()) {
                RuralFilterStringEntity r = it.next();
                if (r == null) {
                    continue;
                }
                if (TextUtils.equals(r.getDesc(), "defaultStartTime")) {
                    if (this.startTime == 0L) {
                        queryParams.put("start_time", r.getCode());
                        this.startTime = SafeCalls.parseLongSafely(r.getCode());
                    }

                    if (this.defaultStartTime == 0L) {
                        this.defaultStartTime = SafeCalls.parseLongSafely(r.getCode());
                    }
                }

                if (TextUtils.equals(r.getDesc(), "defaultEndTime")) {
                    if (this.endTime == 0L) {
                        queryParams.put("end_time", r.getCode());
                        this.endTime = SafeCalls.parseLongSafely(r.getCode());
                    }

                    if (this.defaultEndTime == 0L) {
                        this.defaultEndTime = SafeCalls.parseLongSafely(r.getCode());
                    }
                }

                if (TextUtils.equals(r.getDesc(), "maxStartTime")) {
                    this.maxStartTime = SafeCalls.parseLongSafely(r.getCode());
                }

                if (TextUtils.equals(r.getDesc(), "maxEndTime")) {
                    this.maxEndTime = SafeCalls.parseLongSafely(r.getCode());
                }

                if (TextUtils.equals(r.getDesc(), "dayRange")) {
                    this.dayRange = SafeCalls.parseLongSafely(r.getCode());
                }
            }
        }

        List<RuralFilterStringEntity> notifyStatusList = findConstantDict(constantDicts, "package_notify_status");
        notifyStatusOptions.clear();
        notifyStatusOptions.addAll(notifyStatusList == null ? new ArrayList<>() : notifyStatusList);

        List<RuralFilterStringEntity> shippingList = findConstantDict(constantDicts, "package_shipping_list");
        shippingOptions.clear();
        shippingOptions.addAll(shippingList == null ? new ArrayList<>() : shippingList);
        // 批量操作上限与分页大小
        List<RuralFilterStringEntity> limitCountList = findConstantDict(constantDicts, "limit_count_setting");
        if (limitCountList != null && NullSafeOps.safeListSize(limitCountList) > 0) {
            Iterator<RuralFilterStringEntity> it = NullSafeOps.safeListIterator(limitCountList);
            while (it.hasNext()) {
                RuralFilterStringEntity r = it.next();
                if (r == null) {
                    continue;
                }
                if (NullSafeOps.safeStringEquals("batch_action_limit_count", r.getDesc())) {
                    PackageDetailCardHolder.maxSelectCount = NumberUtils2.parseIntOrDefault(r.getCode(), 200);
                } else if (NullSafeOps.safeStringEquals("page_size_limit_count", r.getDesc())) {
                    FilterParams.pageSize = NumberUtils2.parseIntOrDefault(r.getCode(), 20);
                }
            }
        }
        // Issued after the time defaults and limits are applied, so the first request already
        // carries `start_time` and `end_time`.
        loadPackages(true);

        // Tab type 0 loads only the track-type and mobile dictionaries for the more sheet; other
        // types load eight. Several dictionary names differ from the parameter keys they are
        // stored under, e.g. "pick_code_list" is stored under `pick_code_type`.
        if (tabType == 0) {
            // 更多筛选页面所需字典
            List<RuralFilterStringEntity> track_order_type_list = findConstantDict(constantDicts, "package_track_order_type");
            moreFilterParams.updateItems("track_order_type", track_order_type_list == null ? new ArrayList<>() : track_order_type_list);

            // 收件人手机号
            List<RuralFilterStringEntity> receiver_mobile_is_empty_list = findConstantDict(constantDicts, "mobile_query_condition_type");
            moreFilterParams.updateItems("receiver_mobile_is_empty", receiver_mobile_is_empty_list == null ? new ArrayList<>() : receiver_mobile_is_empty_list);
        } else {
            // 更多筛选页面所需字典
            List<RuralFilterStringEntity> track_order_type_list = findConstantDict(constantDicts, "package_track_order_type");
            moreFilterParams.updateItems("track_order_type", track_order_type_list == null ? new ArrayList<>() : track_order_type_list);
            // 留件天数
            List<RuralFilterStringEntity> retention_days_list = findConstantDict(constantDicts, "package_retention_days");
            moreFilterParams.updateItems("retention_days", retention_days_list == null ? new ArrayList<>() : retention_days_list);

            // 是否打印
            List<RuralFilterStringEntity> print_tag_list = findConstantDict(constantDicts, "package_print_tag");
            moreFilterParams.updateItems("print_tag", print_tag_list == null ? new ArrayList<>() : print_tag_list);

            // 取件码类型
            List<RuralFilterStringEntity> pick_code_type_list = findConstantDict(constantDicts, "pick_code_list");
            moreFilterParams.updateItems("pick_code_type", pick_code_type_list == null ? new ArrayList<>() : pick_code_type_list);
            // 收件人手机号
            List<RuralFilterStringEntity> receiver_mobile_is_empty_list = findConstantDict(constantDicts, "mobile_query_condition_type");
            moreFilterParams.updateItems("receiver_mobile_is_empty", receiver_mobile_is_empty_list == null ? new ArrayList<>() : receiver_mobile_is_empty_list);
            // 包裹属性
            List<RuralFilterStringEntity> package_property_list = findConstantDict(constantDicts, "package_properties_list");
            moreFilterParams.updateItems("package_property", package_property_list == null ? new ArrayList<>() : package_property_list);
            // 快递短信转寄
            List<RuralFilterStringEntity> sms_transfer_tag_list = findConstantDict(constantDicts, "sms_transfer_tag");
            moreFilterParams.updateItems("sms_transfer_tag", sms_transfer_tag_list == null ? new ArrayList<>() : sms_transfer_tag_list);

            List<RuralFilterStringEntity> mixed_scan_list = findConstantDict(constantDicts, "mixed_scan");
            moreFilterParams.updateItems("mixed_scan", mixed_scan_list == null ? new ArrayList<>() : mixed_scan_list);
        }

        // Chips are restored before the default date is selected, so `selectDefaultDate` has the
        // last word on the time chip and the time text fields.
        restoreFilterStates();
        selectDefaultDate(timeRangeOptions);
    }

    /**
     * Returns null when either time parameter holds "-1"; otherwise it returns a new map
     * containing only `data_highlight` set to "true".
     */
    @Override
    public HashMap<String, String> getFilterParams() {
        if (NullSafeOps.safeStringEquals("-1", queryParams.get("start_time"))
                || NullSafeOps.safeStringEquals("-1", queryParams.get("end_time"))) {
            return null;
        }
        HashMap<String, String> filterParams = new HashMap<>();
        NullSafeOps.safeHashMapPut(filterParams, "data_highlight", "true");

        return filterParams;
    }

    /**
     * Stores the page number reported by the search. A null result or null order list marks
     * loading complete and disables load-more. A refresh clears cards, selection and selected
     * labels before the page is appended; a load-more appends to what is already there.
     */
    @Override
    public void onSearchResult(PackageCardResult result, boolean refresh, int pageNo) {
        boolean isMore = !refresh;
        this.pageNo = pageNo;
        hasMorePages = false;

        // 参数校验
        if (result == null || result.deliverySiteOrders == null) {
            cardAdapter.setLoadComplete(true);
            cardAdapter.setLoadMoreEnabled(false);
            return;
        }

        // 检查是否还有更多数据
        if (NullSafeOps.safeListSize(result.deliverySiteOrders) != 0) {
            hasMorePages = true;
        }

        // 清空数据（如果不是加载更多）
        if (!isMore) {
            packageCards.clear();
            selectedCards.clear();
            selectedLabels.items.clear();
        }

        // 更新偏移量和数据
        pageOffset.setOffset(Math.max(0, pageOffset.getOffset()));
        PLog.i(tabName, "offsetSub = " + pageOffset.getOffset());
        packageCards.addAll(result.deliverySiteOrders);

        // 处理批量模式
        if (batchMode) {
            if (!isMore) {
                selectAllIcon.setSelected(false);
            }

            for (DeliveryOrder order : packageCards) {
                order.isOpen = true;
                // 检查是否应该选中
                if ((selectAllIcon.isSelected()
                        && (NullSafeOps.safeListSize(selectedCards) < PackageDetailCardHolder.maxSelectCount))
                        || (isMore && order.isSelected())) {
                    order.setSelected(true);
                } else {
                    order.setSelected(false);
                }
            }

            // 处理全选情况
            if (selectAllIcon.isSelected()
                    && (NullSafeOps.safeListSize(selectedCards) < PackageDetailCardHolder.maxSelectCount)) {
                selectedCards.clear();
                int i = 0;
                for (; i < NullSafeOps.safeListSize(packageCards); i++) {
                    selectedCards.add(NullSafeOps.safeListGet(packageCards, i));
                    if (NullSafeOps.safeListSize(selectedCards) >= PackageDetailCardHolder.maxSelectCount) {
                        ToastUtil.showTextCentered("单次最多选中" + PackageDetailCardHolder.maxSelectCount + "个包裹");
                        break;
                    }
                }
                // Starts at `i` + 1 because the break happens after card `i` was added; if the
                // loop ends naturally, `i` equals the size and nothing runs.
                for (int j = i + 1; j < NullSafeOps.safeListSize(packageCards); j++) {
                    NullSafeOps.safeListGet(packageCards, j).setSelected(false);
                }
            }

            NullSafeOps.safeSetText(this.selectedCountText, "" + NullSafeOps.safeListSize(selectedCards));
            selectedLabels.setItems(selectedCards);
        }

        // 更新选中数量并刷新UI
        PackageDetailCardHolder.selectedCount = NullSafeOps.safeListSize(selectedCards);
        cardAdapter.setData(packageCards);
        cardAdapter.setLoadComplete(true);
        cardAdapter.setLoadMoreEnabled(hasMorePages);
        cardAdapter.notifyDataChanged();
    }

    /**
     * Lays out the page buttons in the screen width minus 24dp and then minus 20dp more. For
     * example, a 1080px screen at density 3 gives 1080 − 72 − 60 = 948px. An empty or null list
     * clears `pageCards` and leaves the buttons as they were.
     */
    @Override
    public void onPackageListLoaded(List<PackageDetailCardModel> cards) {
        pageCards.clear();
        if (cards == null || NullSafeOps.safeListSize(cards) == 0) {
            return;
        }
        pageCards.addAll(cards);
        final int totalWidth = ScreenUtil.getDisplayWidth(activity) - ScreenUtil.dip2px(24.0F);
        final int pageButtonWidth = totalWidth - ScreenUtil.dip2px(20.0F);
        pageButtonLayout.setLabels(
                cards,
                selectedLabels,
                printButtonCallback,
                pageButtonWidth
        );
    }

    /**
     * Must be called before any other method. It records the tab and host, derives `tabCode`, and
     * creates `queryParams` and fills it from URL parameters before any view exists. It then binds
     * views, builds the card adapter and ends with `initFilters`, which needs those views and
     * `headerParams`.
     */
    public View createView(Context context, FragmentActivity fragmentActivity, int tabIndex, PackageListPagerAdapter.TabPageCallback config, int tabType, Bundle urlEntityParam, int pageIndex) {
        this.tabType = tabType;
        this.activity = fragmentActivity;
        this.tabIndex = tabIndex;
        this.pageIndex = pageIndex;
        this.tabConfig = config;

        if (tabType == 0) {
            tabCode = NullSafeOps.safeListGet(sendStatuses, tabIndex);
        } else {
            tabCode = NullSafeOps.safeListGet(cabinetStatuses, tabIndex);
        }

        printButtonCallback = new RuralPageButtonHandler(activity, tabCode);

        // `headerParams` remains null for any other host.
        if (fragmentActivity instanceof BaseStationActivity) {
            headerParams = ((BaseStationActivity) fragmentActivity).getPageParams();
        }

        queryParams = new FilterParams(tabIndex);
        // URL parameters are parsed before the filter dictionaries load, so the time fields they
        // set block the dictionary defaults.
        if (urlEntityParam != null) {
            parseUrlParams(urlEntityParam);
        }

        View root = LayoutInflater.from(context).inflate(R.layout.rural_management_package_lsit, null);
        // The page-button handler is given the activity's content view, not this page's inflated
        // root.
        printButtonCallback.setRootView(this.activity.findViewById(android.R.id.content));

        swipeRefreshLayout = root.findViewById(R.id.srl_management_packages);
        cardList = root.findViewById(R.id.rv_management_cards);// 卡片列表

        filterContainer = root.findViewById(R.id.ll_filter_container);//筛选框

        durationFilterItem = root.findViewById(R.id.time_select);
        notifyFilterItem = root.findViewById(R.id.notify_status);
        shippingFilterItem = root.findViewById(R.id.shipping_code);

        pageButtonLayout = root.findViewById(R.id.ll_management_page_buttons);

        batchBar = root.findViewById(R.id.ll_bottom_bar_batch);
        // `batchMode` starts false, so a new component hides the bar here.
        if (this.batchMode) {
            NullSafeOps.safeSetVisibility(batchBar, View.VISIBLE);
        } else {
            NullSafeOps.safeSetVisibility(batchBar, View.GONE);
        }
        selectAllIcon = root.findViewById(R.id.iv_management_select_all);
        emptyView = root.findViewById(R.id.ll_management_empty);

        selectAllButton = root.findViewById(R.id.ll_management_select_all);

        // 自定义时间
        filterList = root.findViewById(R.id.rv_filter_list);
        filterBottomBar = root.findViewById(R.id.ll_filter_bottom_bar);
        startTimeText = root.findViewById(R.id.tv_filter_start_time);
        endTimeText = root.findViewById(R.id.tv_filter_end_time);
        selectedCountText = root.findViewById(R.id.tv_selected_count);

        root.findViewById(R.id.tv_filter_time_commit).setOnClickListener(this);
        // 更多筛选
        moreButton = root.findViewById(R.id.fl_filter_icon_container);
        moreIcon = root.findViewById(R.id.iv_filter_icon);
        moreText = root.findViewById(R.id.tv_filter_text);

        selectAllButton.setOnClickListener(this::onSelectAllClick);


        // Each `DeliveryOrder` row is drawn by a `PackageDetailAdapter` that reports card events
        // back to this component; the row width is the screen width minus 24dp.
        cardAdapter = new LoadMoreAdapter();
        final int totalWidth = ScreenUtil.getDisplayWidth(context) - ScreenUtil.dip2px(24.0F);
        final PackageDetailAdapter packageDetailAdapter = new PackageDetailAdapter(
                this.activity,
                this,
                totalWidth,
                tabType,
                null
        );
        packageDetailAdapter.setTrackInfo(headerParams);
        cardAdapter.registerItemType(DeliveryOrder.class, packageDetailAdapter);
        cardAdapter.attachToRecyclerView(cardList);
        cardAdapter.setOnLoadMoreListener(this);
        // -1 for both dimensions is MATCH_PARENT, and orientation 1 on the next lines is VERTICAL,
        // not reversed.
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
        cardList.setLayoutParams(params);
        cardList.setLayoutManager(new LinearLayoutManager(context, 1, false));
        cardList.setAdapter(cardAdapter);
        // Called last because it attaches listeners to views bound above and starts the dictionary
        // request.
        initFilters(this.tabIndex);
        return root;
    }

    /**
     * Clears `queryParams`, then keeps only recognised filter keys with non-empty values.
     * `start_time` and `end_time` are also parsed into the fields so that `onFilterDataLoaded`
     * does not replace them with defaults.
     */
    public void parseUrlParams(Bundle param) {
        queryParams.clear();
        if (param != null) {
            for (String key : param.keySet()) {
                String value = param.getString(key);
                if (FilterParams.isFilterKey(key) && !TextUtils.isEmpty(value)) {
                    if (android.text.TextUtils.equals(key, "start_time")) {
                        startTime = SafeCalls.parseLongSafely(value);
                    } else if (android.text.TextUtils.equals(key, "end_time")) {
                        endTime = SafeCalls.parseLongSafely(value);
                    }
                    queryParams.put(key, value);
                }
            }
        } else {
            Logger.i(tabName, "urlEntity.param == null");
        }
    }

    /**
     * Registers this component as click listener for the chips, the more button and the bottom
     * bar, and builds the shared option adapter. Tab position 0 is tracked as `page_type` "0" and
     * any other position as "1". Options are shown in a three-column grid. It then asks the
     * presenter for the filter dictionaries, whose answer arrives in `onFilterDataLoaded`.
     */
    public void initFilters(int ruralTabLabelTabPosition) {
        activeFilterKey = "";

        durationFilterItem.setOnClickListener(this);
        notifyFilterItem.setOnClickListener(this);
        shippingFilterItem.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        filterBottomBar.setOnClickListener(this);

        filterAdapter = new FilterAdapter(new FilterAdapter.OnFilterSelectListener() {
            @Override
            public void onFilterSelected(RuralFilterStringEntity option) {
                // For the time key the option code is parsed as a range and written as
                // `start_time` and `end_time`; for any other key the code is written under that
                // key. With no open chip, only the chip label and the reload happen.
                if (!TextUtils.isEmpty(activeFilterKey)) {
                    if (NullSafeOps.safeStringEquals("duration_status", activeFilterKey)) {
                        showDateRange(option, true);
                    } else {
                        queryParams.put(activeFilterKey, option.getCode());
                    }
                }

                activeFilterKey = "";
                updateFilterItem(option);
                loadPackages(true);
                // The panel is hidden through a UI-thread helper after the reload request has been
                // issued.
                ConsumerUtil.acceptOnUiThread(filterContainer, this::hideFilterContainer);
            }

            private void hideFilterContainer(ViewGroup v) {
                filterContainer.setVisibility(View.GONE);
            }
        });


        // Copies the host's page parameters so adding `page_type` does not change the shared map.
        HashMap<String, String> pageTypeMap = new HashMap<>(headerParams);
        if (ruralTabLabelTabPosition == 0) {
            NullSafeOps.safeMapPut(pageTypeMap, "page_type", "0");
        } else {
            NullSafeOps.safeMapPut(pageTypeMap, "page_type", "1");
        }
        filterAdapter.setTrackParams(pageTypeMap);
        filterList.setAdapter(filterAdapter);
        filterList.addItemDecoration(new SpaceItemDecoration());
        filterList.setLayoutManager(new GridLayoutManager(this.activity, 3));
        swipeRefreshLayout.setOnRefreshListener(this);

        presenter.loadFilterData();
        // Routes page-button label events to `filterCallback`, which reloads or prints.
        printButtonCallback.setLabelListener(filterCallback);
    }


    /**
     * The scene picks the chip, and a code of "-1" means no filter. Then the chip reverts to its
     * normal look with its default label. For the time chip that label is the default "MM-dd -
     * MM-dd" range when the current range differs from the defaults, and only the default start
     * day otherwise. Scene values other than 1 to 3 change nothing.
     */
    public void updateFilterItem(RuralFilterStringEntity entity) {
        if (entity == null) {
            return;
        }

        String code = entity.getCode();
        boolean hasFilter = !TextUtils.equals(code, "-1");
        switch (entity.getScene()) {
            case 1: {
                if (hasFilter) {
                    durationFilterItem.setStatus(RuralFilterItemView.ItemStatus.SELECT);
                    durationFilterItem.setText(entity.getDesc());
                } else {
                    durationFilterItem.setStatus(RuralFilterItemView.ItemStatus.NORMAL);
                    if (this.defaultStartTime != this.startTime || this.defaultEndTime != this.endTime) {
                        durationFilterItem.setText(DateTimeUtil.format(this.defaultStartTime, "MM-dd") + " - " + DateTimeUtil.format(this.defaultEndTime, "MM-dd"));
                    } else {
                        durationFilterItem.setText(DateTimeUtil.format(this.defaultStartTime, "MM-dd"));
                    }
                }
                break;
            }
            case 2: {
                if (hasFilter) {
                    notifyFilterItem.setStatus(RuralFilterItemView.ItemStatus.SELECT);
                    notifyFilterItem.setText(entity.getDesc());
                } else {
                    notifyFilterItem.setStatus(RuralFilterItemView.ItemStatus.NORMAL);
                    notifyFilterItem.setText("通知状态");
                }
                break;
            }
            case 3: {
                if (hasFilter) {
                    shippingFilterItem.setStatus(RuralFilterItemView.ItemStatus.SELECT);
                    shippingFilterItem.setText(entity.getDesc());
                } else {
                    shippingFilterItem.setStatus(RuralFilterItemView.ItemStatus.NORMAL);
                    shippingFilterItem.setText("快递公司");
                }
                break;
            }
        }
    }

    /**
     * The keyword is read before the parameters are applied; nothing is sent while `queryParams`
     * is null.
     */
    public void loadPackages(boolean refresh) {
        String keyword = getSearchKeyword();

        if (!applyQueryParams(keyword, refresh)) {
            return;
        }

        presenter.searchPackages(refresh, queryParams, pageOffset);
    }

    /**
     * Rapid repeat taps are dropped by the throttle. Tapping the chip whose key is active closes
     * the panel. Opening a chip gives it the CLICK look, loads its options with its scene, and
     * refreshes the other chips. Only the time chip shows the bottom bar, and only notify and
     * shipping first sync their marked option with `queryParams`.
     */
    @Override
    public void onClick(View view) {
        if (ClickThrottle.isThrottled()) return;
        int id = view.getId();

        if (id == R.id.time_select) {
            if (NullSafeOps.safeStringEquals(activeFilterKey, "duration_status")) {
                activeFilterKey = "";
                filterContainer.setVisibility(View.GONE);
                durationFilterItem.refreshStatus();
                return;
            }
            durationFilterItem.setStatus(RuralFilterItemView.ItemStatus.CLICK);
            activeFilterKey = "duration_status";
            filterContainer.setVisibility(View.VISIBLE);
            filterBottomBar.setVisibility(View.VISIBLE);
            filterAdapter.setData(timeRangeOptions, 1);

            notifyFilterItem.refreshStatus();
            shippingFilterItem.refreshStatus();
        } else if (id == R.id.notify_status) {
            if (NullSafeOps.safeStringEquals(activeFilterKey, "notify_status")) {
                this.activeFilterKey = "";
                filterContainer.setVisibility(View.GONE);
                notifyFilterItem.refreshStatus();
                return;
            }
            notifyFilterItem.setStatus(RuralFilterItemView.ItemStatus.CLICK);
            this.activeFilterKey = "notify_status";
            filterContainer.setVisibility(View.VISIBLE);
            filterBottomBar.setVisibility(View.GONE);
            selectFilterOption(notifyStatusOptions, "notify_status");
            filterAdapter.setData(notifyStatusOptions, 2);
            durationFilterItem.refreshStatus();
            shippingFilterItem.refreshStatus();
        } else if (id == R.id.shipping_code) {
            if (NullSafeOps.safeStringEquals(activeFilterKey, "shipping_code")) {
                activeFilterKey = "";
                shippingFilterItem.refreshStatus();
                filterContainer.setVisibility(View.GONE);
                return;
            }
            shippingFilterItem.setStatus(RuralFilterItemView.ItemStatus.CLICK);
            activeFilterKey = "shipping_code";
            filterContainer.setVisibility(View.VISIBLE);
            filterBottomBar.setVisibility(View.GONE);
            selectFilterOption(shippingOptions, "shipping_code");
            filterAdapter.setData(shippingOptions, 3);
            durationFilterItem.refreshStatus();
            notifyFilterItem.refreshStatus();
        } else if (id == R.id.fl_filter_icon_container) {
            // The drop-down panel is hidden whenever the more sheet opens, so both never show at
            // once.
            filterContainer.setVisibility(View.GONE); //弹出更多时，不显示筛选薄片
            // On first use the sheet's callback is registered. It copies all eight selections into
            // `queryParams`, checks whether any differs from an inactive value via
            // `hasActiveFilter`, lights the more icon and text on the UI thread, and reloads from
            // page 1.
            if (moreFilterFragment == null) {
                moreFilterFragment = new RuralFilterMoreFragment();
                moreFilterFragment.setParams(headerParams);
                moreFilterFragment
                        .setCallback(
                                new FilterStatusListener() {
                                    @Override
                                    public void onStatusChanged(FilterSelection status) {
                                        if (queryParams != null) {
                                            queryParams.put("retention_days", status.retentionDays);
                                            queryParams.put("track_order_type", status.trackOrderType);
                                            queryParams.put("print_tag", status.printTag);
                                            queryParams.put("pick_code_type", status.pickCodeType);
                                            queryParams.put("receiver_mobile_is_empty", status.receiverMobileIsEmpty);
                                            queryParams.put("package_property", status.packageProperty);
                                            queryParams.put("sms_transfer_tag", status.smsTransferTag);
                                            queryParams.put("mixed_scan", status.mixedScan);
                                            final boolean hasActiveFilter = queryParams.hasActiveFilter(moreFilterParams);
                                            ConsumerUtil.acceptOnUiThread(moreText, textView -> applyTextSelected(hasActiveFilter, textView));
                                            ConsumerUtil.acceptOnUiThread(moreIcon, imageView -> applyImageSelected(hasActiveFilter, imageView));
                                            loadPackages(true);
                                        }
                                    }

                                    private void applyImageSelected(boolean selected, ImageView imageView) {
                                        imageView.setSelected(selected);
                                    }

                                    private void applyTextSelected(boolean selected, TextView textView) {
                                        textView.setSelected(selected);
                                    }
                                }
                        );
            }
            // Each of the eight option lists is resynced with `queryParams` before the sheet
            // opens, so it reflects filters set elsewhere, such as from URL parameters.
            resetFilterSelection("retention_days");
            resetFilterSelection("track_order_type");
            resetFilterSelection("print_tag");
            resetFilterSelection("pick_code_type");
            resetFilterSelection("receiver_mobile_is_empty");
            resetFilterSelection("package_property");
            resetFilterSelection("sms_transfer_tag");
            resetFilterSelection("mixed_scan");

            durationFilterItem.refreshStatus();
            shippingFilterItem.refreshStatus();
            notifyFilterItem.refreshStatus();
            moreFilterFragment.setFilterData(moreFilterParams);

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // An already-added sheet is not shown again; that case and a missing manager both only
            // log.
            if (fragmentManager == null || moreFilterFragment.isAdded()) {
                Logger.i(tabName, "fragmentManager == null");
            } else {
                // Any exception from `show` is logged and the tap has no further effect.
                try {
                    moreFilterFragment.show(fragmentManager, null);
                } catch (Exception e) {
                    Logger.i(tabName, "filterMoreFragment.show Exception");
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.tv_filter_time_commit) {
            // 收起筛选区域并刷新各筛选项状态
            filterContainer.setVisibility(View.GONE);
            activeFilterKey = "";
            durationFilterItem.refreshStatus();
            shippingFilterItem.refreshStatus();
            notifyFilterItem.refreshStatus();

        } else if (id == R.id.ll_filter_bottom_bar) {
            // Bounds and day range from the dictionaries limit the dialog, which opens at the
            // current start time and reports back through `b`.
            dateDialog = new TimeRangeDialog(this.activity, maxStartTime, maxEndTime, this, dayRange);
            dateDialog.show(this.startTime);
        }
    }
    /**
     * Intercepts label events from the page buttons. Any result other than 1 reloads from page 1,
     * and selected label codes go straight to `showPrintDialog`.
     */
    private final ResultCallback filterCallback = new ResultCallback() {
        @Override
        public boolean shouldIntercept() {
            return true;
        }

        @Override
        public void onResult(int result, String... payload) {
            if (result != 1) {
                loadPackages(true);
            }
        }

        @Override
        public void onSelected(List<String> labels) {
            showPrintDialog(labels);
        }
    };
    /**
     * Continues the same query with the next page number; the adapter calls this when load-more is
     * enabled.
     */
    @Override
    public void onLoadMore() {
        loadPackages(false);
    }

    /**
     * Prints the codes saved by the last `showPrintDialog`, using the chosen printer's name.
     */
    @Override
    public void onPrinterSelected(PrinterDevice printerDevice) {
        printLabels(printCodes, printerDevice.getPrinterName());
    }

    /**
     * Runs only while a URL is pending. When `extra` is set and the `scene` parameter is "-1", the
     * request's scene becomes `extra`. The URL is cleared after sending, so a second call does
     * nothing until a new label click stores another.
     */
    public void sendTabRequest() {
        if (!TextUtils.isEmpty(pendingTabUrl)) {
            Map<String, Object> params = this.queryParams.toParams();
            if (!TextUtils.isEmpty(this.queryParams.extra) && NullSafeOps.safeStringEquals("-1", this.queryParams.get("scene"))) {
                NullSafeOps.safeMapPut(params, "scene", this.queryParams.extra);
            }

            pageOffset.querySiteOrders(this.pendingTabUrl, this, params, "packet_list_tab");
            this.pendingTabUrl = "";
        }
    }

    /**
     * The spinner is stopped right after the request is issued, not when results arrive.
     */
    @Override
    public void onRefresh() {
        loadPackages(true);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Finds the first card with the same `siteOrderSn` and removes it. If its status changed, or
     * the order was marked removed while the send-message flag is on, it stays out and the row
     * removal is animated. Otherwise the new order is reinserted at the same index and that row is
     * refreshed. With no match nothing changes.
     */
    @Override
    public void onPackageCard(DeliveryOrder order) {
        for (int i = 0; i < NullSafeOps.safeListSize(packageCards); i++) {
            DeliveryOrder item = NullSafeOps.safeListGet(packageCards, i);
            if (TextUtils.equals(item.siteOrderSn, order.siteOrderSn)) {
                packageCards.remove(i);
                if (!TextUtils.equals(item.siteOrderStatus, order.siteOrderStatus) || (order.removed && AbUtils.isSendMsgEnabled())) {
                    cardAdapter.setData(packageCards);
                    cardAdapter.notifyItemRemoved(i);
                    Logger.i(tabName, "removeSinglePackage " + item.siteOrderSn);
                } else {
                    NullSafeOps.safeListAdd(packageCards, i, order);
                    cardAdapter.setData(packageCards);
                    cardAdapter.notifyItemChanged(i);
                    Logger.i(tabName, "updateSinglePackage " + item.siteOrderSn);
                }
                break;
            }
        }
    }

    /**
     * Brings `selectedCards` in line with the card's own flag; the `contains` checks keep a card
     * from being added twice. Any single change turns the select-all icon off.
     */
    @Override
    public void onSelectChanged(DeliveryOrder card) {

        boolean containCard = selectedCards.contains(card);
        boolean selected = card.isSelected();
        if (containCard && !selected) {
            selectedCards.remove(card);
        }
        if (!containCard && selected) {
            selectedCards.add(card);
            Iterator<DeliveryOrder> it = NullSafeOps.safeListIterator(packageCards);
            while (it.hasNext()) {
                DeliveryOrder item = (DeliveryOrder) it.next();

                if (!item.isSelected()) {
                    break;
                }
            }
        }
        PackageDetailCardHolder.selectedCount = NullSafeOps.safeListSize(selectedCards);
        NullSafeOps.safeSetText(this.selectedCountText, "" + NullSafeOps.safeListSize(selectedCards));
        this.selectAllIcon.setSelected(false);
        selectedLabels.setItems(selectedCards);
    }

    /**
     * Opens the detail page for this order with request code 1, so the result is delivered back to
     * the hosting activity.
     */
    @Override
    public void onCardClick(DeliveryOrder card) {
        // 跳转至包裹详情页面
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", card.siteOrderSn);
        Router.build("rural_packet_detail")
                .with(bundle)
                .requestCode(1)
                .go(this.activity);
    }

    /**
     * Result 1 only stores the URL, leaving the request for a later `sendTabRequest` call. Any
     * other result sends at once, with a non-empty `extra` set just for that request and cleared
     * afterwards.
     */
    @Override
    public void onLabelClick(String url, int result, String extra) {
        if (result == 1) {
            this.pendingTabUrl = url;
        } else {
            this.pendingTabUrl = url;
            if (!TextUtils.isEmpty(extra)) {
                queryParams.extra = extra;
            }
            sendTabRequest();
            queryParams.extra = null;
        }
    }

    /**
     * Label codes chosen in a card go through the same print path as page-button selections.
     */
    @Override
    public void onLabelsChanged(List<String> codes) {
        Logger.i(tabName, "tv_print_label click");
        showPrintDialog(codes);
    }


    /**
     * Refuses with a toast when no page buttons were loaded. Each toggle clears the selection and
     * resets the count. Entering batch mode opens every card; leaving it closes every card and
     * deselects it, then every row is rebound.
     */
    public boolean toggleBatchMode() {
        if (NullSafeOps.safeListSize(this.pageCards) == 0) {
            ToastUtil.showInActivity(this.activity, "该包裹状态不支持批量操作");
            return false;
        }
        this.batchMode = !this.batchMode;

        selectedCards.clear();
        selectAllIcon.setSelected(false);
        PackageDetailCardHolder.selectedCount = NullSafeOps.safeListSize(selectedCards);
        NullSafeOps.safeSetText(selectedCountText, "" + NullSafeOps.safeListSize(selectedCards));
        if (this.batchMode) {
            NullSafeOps.safeSetVisibility(this.batchBar, View.VISIBLE);

            for (DeliveryOrder packageCardEntity : packageCards) {
                packageCardEntity.isOpen = true;
            }
        } else {
            NullSafeOps.safeSetVisibility(this.batchBar, View.GONE);

            for (DeliveryOrder packageCardEntity : packageCards) {
                packageCardEntity.isOpen = false;
                packageCardEntity.setSelected(false);
            }
        }
        cardAdapter.setLoadComplete(true);
        cardAdapter.setLoadMoreEnabled(this.hasMorePages);
        cardAdapter.notifyDataChanged();
        return true;
    }

    /**
     * Only stores the index; nothing in this component reads it again after `createView`.
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }


    /**
     * Reports whether the batch bar and checkboxes are currently active.
     */
    public boolean isBatchMode() {
        return this.batchMode;
    }

    /**
     * Created in the constructor with this component; it loads the filter dictionaries and runs
     * package searches for `loadPackages`.
     */
    private PackageSearchController presenter;
    /**
     * Toggled only by `toggleBatchMode`; `onSearchResult` and `createView` read it to open cards
     * and show the batch bar.
     */
    private boolean batchMode = false;

    /**
     * Builds only the presenter; views and parameters stay null until `createView` runs.
     */
    public ManagementPackageListComponent() {
        presenter = new PackageSearchController(this);
    }
}
