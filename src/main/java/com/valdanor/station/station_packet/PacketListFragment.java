/*
 * Shows the station's package list, lets the operator search and filter it, pages through results,
 * and runs three batch modes over a selection: out-bound, share (menu item 补录号码) and retention SMS
 * resend (滞留件短信). The views are wired in createContentView, which calls bindViews and then
 * initAdapters; initAdapters creates searchParams, which stays null until then. Every search box,
 * filter chip, more-filter sheet, route argument and scan result writes into searchParams and then
 * calls loadPackages or doSearch. That request feeds appendPackages, which rebuilds the adapter
 * from packageList. Selection state is kept in three places that are updated together:
 * selectedPackages, the static SearchItemAdapter.selectedCount and the batchOutContainer counter
 * text.
 */
package com.valdanor.station.station_packet;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.google.gson.Gson;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.NotchUtils;
import com.valdanor.router.Router;
import com.valdanor.station.HomePermissionManager;
import com.valdanor.station.R;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.apm.page_time.PageTimeRecorderManager;
import com.valdanor.station.biztools.SearchDropDownMenu;
import com.valdanor.station.biztools.StateCallback;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.packetDetail.identity.DialHelper;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.biztools.utils.TrackingEvent;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.entity.SearchListEntity;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.entity.message.MsgRouterInfo;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.functional.UrlParser;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.scan_component.activity.ScannerFragment;
import com.valdanor.station.station_package_common.PackageDetailLoader;
import com.valdanor.station.station_package_common.PackageEventListener;
import com.valdanor.station.station_package_common.PackageSearchCallback;
import com.valdanor.station.station_package_common.entity.PrintCodeEntity;
import com.valdanor.station.station_package_common.view.SearchItemAdapter;
import com.valdanor.station.station_packet.entity.FilterConditions;
import com.valdanor.station.station_packet.entity.FilterEntity;
import com.valdanor.station.station_packet.entity.FilterStringEntity;
import com.valdanor.station.station_packet.filter_more.FilterMoreResult;
import com.valdanor.station.station_packet.view.BatchOutContainer;
import com.valdanor.station.station_packet.view.FilterItemView;
import com.valdanor.station.station_packet.view.GridItemDecoration;
import com.valdanor.station.station_packet.view.HorizontalSpacingDecoration;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.keyboard.KeyboardPanel;
import com.valdanor.station.uikit.keyboard.SoftInputUtil;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.widgets.ActionSheetDialog;
import com.valdanor.station.uikit.widgets.ItemSpaceDecoration;
import com.valdanor.station.uikit.widgets.ShareDialog;
import com.valdanor.station.uikit.widgets.StationSearchFilterView;
import com.valdanor.station.uikit.widgets.StationSearchView;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.ClipboardUtil;
import com.valdanor.station.util.WechatShareUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The fragment is its own listener for pull-to-refresh, filter chip clicks, printer selection, row
 * callbacks (selection, detail, print, status), the batch container, load-more and the search
 * view. Most callbacks end in loadPackages or doSearch.
 */
public class PacketListFragment
    extends ScannerFragment
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnPrinterSelectedListener, PackageSearchCallback, PackageEventListener,
    BatchOutContainer.BatchOutCallback, LoadMoreAdapter.OnLoadMoreListener, StationSearchView.SearchListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView packageRecyclerView;
    private BatchOutContainer batchOutContainer;
    private ViewGroup filterPanel;
    private LoadMoreAdapter packageAdapter;
    private FilterContentAdapter filterAdapter;
    /**
     * Holds every key sent to package/search. It stays null until initAdapters runs, so each
     * method that reads it checks for null first. Batch modes add mode keys such as page_mode, and
     * sendRetentionNotify nests the whole map in its request.
     */
    private FilterModel2 searchParams;
    private TextView emptyHintText;
    /**
     * True while any of the three batch modes is active. New rows copy it through setBatchOut, and
     * it keeps the floating batch button hidden. The cancel handler is the only place that sets it
     * back to false.
     */
    private boolean batchOutMode;
    private RecyclerView filterRecyclerView;
    private ViewGroup moreFilterContainer;
    private PrinterListDialog printerListDialog;
    private FilterItemView fulfillmentFilterView;
    private TextView quickFilterText;
    private FilterItemView waybillFilterView;
    private FilterItemView notifyFilterView;
    private StationSearchFilterView searchFilterView;
    private ImageView quickFilterIcon;
    /**
     * Set only by startResend and cleared after a confirmed resend. While true, select-all asks
     * the server for a count, per-row selection uses batchLimit instead of maxSelectCount,
     * select-all is not set from row taps, and the container is enabled only when a page has an
     * outable row.
     */
    private boolean resendMode;
    private View clearFilterView;
    private ViewGroup filterLoadingView;
    private StationKeyboardEditText keyboardEditText;
    private StationSearchView searchView;
    private TextView batchActionText;
    /**
     * Mirrors the last value passed to onHiddenChanged.
     */
    boolean hidden;
    /**
     * These three lists are cleared and refilled in place by loadFilterOptions, so the same list
     * objects stay in use by filterAdapter and findFilterEntity.
     */
    private List<FilterStringEntity> fulfillmentOptions;
    private List<FilterStringEntity> waybillOptions;
    private List<FilterStringEntity> notifyOptions;
    /**
     * Holds the more-filter option lists keyed by request key, plus the default in-cabinet dates,
     * time types, selectedIndex and sortMode. It is handed to FilterMoreFragment and used as the
     * baseline in isFilterChanged.
     */
    private FilterConditions filterState;
    /**
     * Serves two purposes: its request count feeds the load-more offset, and it loads single
     * package details for onStatus and onResume.
     */
    private PackageDetailLoader pageOffset;
    /**
     * Every row loaded since the last refresh, in page order. doSearch computes the load-more
     * offset from its size.
     */
    private List<SearchItemEntity> packageList;
    /**
     * The rows currently picked in batch mode. getSelectedItems returns this same list object, so
     * the batch container sees later changes.
     */
    private List<SearchItemEntity> selectedPackages;
    /**
     * Set by onMessage and read by printLabel, possibly after the operator picks a printer in the
     * dialog.
     */
    private String printPackageId;
    /**
     * The request key of the open status panel, or empty when no panel is open. filterAdapter
     * writes the chosen option's value under this key.
     */
    private String filterKey;
    /**
     * Maximum number of rows selected in resend mode, read from configuration key
     * station_base.select_sms_size. For example, "500" gives 500, while a missing or non-numeric
     * value gives 1000.
     */
    private int batchLimit;
    private TrackingEvent searchTracker;
    /**
     * True only when the basic setting's operateMode is 0. It decides whether highLightProp from
     * the server is applied to rows and kept across row updates.
     */
    private boolean highLightEnabled;
    private TextView batchButtonText;
    /**
     * Set when an OCR scan fills the search box while the search filter view is visible. On the
     * next refresh, a keyword that looks like a mobile number is then searched with the waybill
     * search type. Choosing a search filter clears it.
     */
    private boolean waybillScanned;
    private View batchButton;
    /**
     * Read once at construction. It picks the elder layout, the two-column filter grid and the
     * shorter search hints.
     */
    private boolean elderMode;
    /**
     * -1 means nothing is saved. startBatchShare stores the first mobile_type option's buttonType
     * here before blanking it, and the cancel handler writes it back.
     */
    private int savedButtonType;
    /**
     * Maps action-sheet item ids to modes: 1 starts out-bound, 2 starts share and 3 starts resend.
     * Any other id does nothing.
     */
    private ActionSheetDialog.OptionSelectListener batchMenuListener;

    public PacketListFragment() {
        // When EfixPatchProxy reports the call as supported, the constructor returns before any
        // field below is initialized.
        if (EfixPatchProxy.dispatchNoArgs(this, 3130).isSupported) {
            return;
        }
        fulfillmentOptions = new ArrayList<>();
        waybillOptions = new ArrayList<>();
        notifyOptions = new ArrayList<>();
        filterState = new FilterConditions();
        pageOffset = new PackageDetailLoader();
        packageList = new ArrayList<>();
        selectedPackages = new ArrayList<>();
        // NumberUtils2 falls back to 1000 when the configured text does not parse. For example,
        // "abc" gives 1000.
        batchLimit = NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("station_base.select_sms_size", "1000"), 1000);
        searchTracker = new TrackingEvent(92282);
        elderMode = ElderUtil.isElderMode();
        // -1 marks that no mobile_type buttonType has been saved yet; the cancel handler checks
        // this value.
        savedButtonType = -1;
        batchMenuListener = new ActionSheetDialog.OptionSelectListener() {
            @Override
            public void onOptionSelected(String title, Object extra) {
                // The sheet item's extra object carries the numeric id passed to addItem in
                // setupBatchButton.
                int type = UnboxGuard.unboxInteger((Integer) extra);
                if (type == 1) {
                    startBatchOut();
                } else if (type == 2) {
                    startBatchShare();
                } else if (type == 3) {
                    startResend();
                }
            }
        };
        // These fields are declared further down the class but get their starting values here.
        // pageIndex starts at 1 and hasMorePages starts at false.
        batchOutDisplay = false;
        resendMode = false;
        batchOutMode = false;
        pageIndex = 1;
        filterToastPending = false;
        // Shows the aggregation drop-down when a search response asks for it.
        searchResultHelper = new SearchDropDownMenu(false);
        hasMorePages = false;
    }

    /**
     * Called from bindViews, before initAdapters creates searchParams. The handlers therefore read
     * searchParams only when they fire and check it for null.
     */
    private void bindListeners() {
        if (searchFilterView != null) {
            // Fires when the operator changes the search mode in the search header.
            searchFilterView.setSelectedListener(new StationSearchFilterView.FilterSelectListener() {
                @Override
                public void onFilterSelected() {
                    // Re-runs the search only when the box holds text, so the new mode applies
                    // right away. waybillScanned is reset so the chosen mode wins over the scan
                    // shortcut in doSearch.
                    String query;
                    if (searchView == null) {
                        query = "";
                    } else {
                        query = searchView.getETText();
                    }
                    if (!TextUtils.isEmpty(query)) {
                        waybillScanned = false;
                        onSearch(query);
                    }
                    // Re-binds the custom keyboard to the edit text after the mode change.
                    SoftInputUtil.bindSearchKeyboard(searchFilterView, keyboardEditText);
                }

                @Override
                public void onLoadFinished() {
                    if (searchFilterView == null) {
                        return;
                    }
                    // The custom keyboard stays off once KeyboardPanel.doneClicked is set, and
                    // also while the search type is 5.
                    keyboardEditText.setEnableCustomKeyboard(
                        !KeyboardPanel.doneClicked && (searchFilterView.getSearchType() != 5));
                }
            });
        }

        // Leaves batch mode by clearing the selection, hiding the container, undoing the share
        // mode's change to the first mobile_type option and dropping page_mode. It then redraws
        // every loaded row as unselected and not in batch mode.
        batchOutContainer.setCancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                batchOutMode = false;
                batchOutContainer.setSelected(false);
                // The selection is cleared before the count is taken from selectedPackages.
                selectedPackages.clear();
                SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
                batchOutContainer.setText("0");
                batchOutContainer.setVisibility(View.GONE);

                List<FilterStringEntity> packetStatusFilterList = filterState.getFilterList("mobile_type");
                // The restore runs only when startBatchShare saved a value, which means
                // savedButtonType is above -1. For example, a saved 0 is written back and the
                // option's toastText is cleared.
                if (savedButtonType > -1 && NullSafeOps.safeListSize(packetStatusFilterList) > 0 && NullSafeOps.safeListGet(packetStatusFilterList, 0) != null) {
                    NullSafeOps.safeListGet(packetStatusFilterList, 0).buttonType = savedButtonType;
                    NullSafeOps.safeListGet(packetStatusFilterList, 0).toastText = null;
                }
                // Resets the more-filter selection index to the first mobile_type option.
                filterState.selectedIndex = 0;

                if (searchParams != null) {
                    // Without this removal, later searches and getExtraParams would still carry
                    // the share or resend page mode.
                    searchParams.removeValue("page_mode");
                }
                NullSafeOps.safeSetVisibility(batchButton, View.VISIBLE);
                // batchOutMode is already false here, so every row loses both its selected flag
                // and its batch flag.
                Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(packageList);
                while (iterator.hasNext()) {
                    SearchItemEntity item = iterator.next();
                    item.setSelect(false);
                    item.setBatchOut(batchOutMode);
                }
                // Rebuilds the adapter so the checkboxes disappear.
                refreshAdapter();
            }

        });
        // Toggles between selecting every outable row and deselecting all of them. In resend mode
        // with more pages, it asks the server how many rows match before selecting.
        batchOutContainer.setSelectAllClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The finally block runs updateButtonState on every path, including the early
                // return taken after the count request is sent.
                try {
                    // The selection is rebuilt from scratch on every tap, so rows are never added
                    // twice.
                    selectedPackages.clear();
                    // isSelectAll reports the state before this tap: false means select, true
                    // means deselect.
                    if (!batchOutContainer.isSelectAll()) {
                        // 重发模式且还有更多页时，先通过 count 接口获取总数
                        if (resendMode && hasMorePages && searchParams != null) {
                            // Shows a transparent loading overlay; both count callbacks hide it.
                            showTip("", true, ProgressStyle.TRANSPARENT.label);
                            // Sends the current search parameters to the count endpoint, so the
                            // server counts every matching package, not only the loaded pages.
                            RequestUtil.postJsonMap("/api/orion/op/send_sms/count", null, searchParams.toRequestParams(), new JsonCallback<JsonResultEntity>() {
                                @Override
                                public void onSuccess(int statusCode, JsonResultEntity response) {
                                    hideTip();
                                    FragmentActivity activity = getActivity();
                                    // Any toast carried by the response is shown before the checks
                                    // below.
                                    GlobalToastUtils.show(response, activity);
                                    // Stops if the response is missing or unsuccessful, or if the
                                    // activity is gone or finishing.
                                    if (response == null || !response.success || activity == null || activity.isFinishing()) {
                                        return;
                                    }
                                    int total = JsonHelper.getInt(response.result, "total");
                                    // 逐条勾选直到达到单次上限
                                    Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(packageList);
                                    // Rows that cannot go out are skipped and unselected.
                                    // Selection stops at batchLimit. For example, with a limit of
                                    // 3 and rows A, B (not outable), C, D, E, the rows A, C and D
                                    // are selected and E is left untouched.
                                    while (iterator.hasNext()) {
                                        SearchItemEntity item = iterator.next();
                                        if (!item.isCanOut()) {
                                            item.setSelect(false);
                                            continue;
                                        }
                                        item.setSelect(true);
                                        selectedPackages.add(item);
                                        SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
                                        if (SearchItemAdapter.selectedCount >= batchLimit) {
                                            ToastUtil.showInActivity(getActivity(), "单次最多选中" + batchLimit + "个包裹");
                                            break;
                                        }
                                    }
                                    // Select-all is marked even if the loop stopped at the limit.
                                    SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
                                    batchOutContainer.setSelectAll(true);
                                    packageAdapter.setItems(packageList);
                                    // Load-more is switched on here whatever hasMorePages says.
                                    packageAdapter.setLoadMoreEnabled(true);
                                    packageAdapter.notifyDataSetChanged();
                                    // The counter shows the server's total, for example 120,
                                    // rather than the number of rows selected locally.
                                    batchOutContainer.setText(String.valueOf(total));
                                }

                                @Override
                                public void onFailure(int errorCode, String message) {
                                    hideTip();
                                    ToastUtil.showInActivity(getActivity(), message);
                                }
                            });
                            // Skips the local path below; the finally block still runs.
                            return;
                        }

                        // 全选当前页可用包裹
                        Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(packageList);
                        // Outside resend-with-more-pages, only loaded rows are considered, and the
                        // loop stops at SearchItemAdapter.maxSelectCount. For example, with a max
                        // of 2 and three outable rows, the first two are selected and a toast
                        // names the limit.
                        while (iterator.hasNext()) {
                            SearchItemEntity item = iterator.next();
                            if (!item.isCanOut()) {
                                item.setSelect(false);
                                selectedPackages.remove(item);
                                continue;
                            }
                            item.setSelect(true);
                            selectedPackages.add(item);

                            SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
                            // Compared after each add, so the count never goes past the cap.
                            if (SearchItemAdapter.selectedCount >= SearchItemAdapter.maxSelectCount) {
                                ToastUtil.showInActivity(getActivity(), "单次最多选中" + SearchItemAdapter.maxSelectCount + "个包裹");
                                break;
                            }
                        }
                        // A page with no outable rows leaves select-all false.
                        batchOutContainer.setSelectAll(!selectedPackages.isEmpty());
                    } else {
                        // Deselect path: every loaded row is unchecked. selectedPackages was
                        // already emptied at the top of the handler.
                        Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(packageList);
                        while (iterator.hasNext()) {
                            iterator.next().setSelect(false);
                        }
                        batchOutContainer.setSelectAll(false);
                    }
                    // Brings the static counter, the adapter and the counter text in line with the
                    // rebuilt selection.
                    SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
                    packageAdapter.setItems(packageList);
                    packageAdapter.setLoadMoreEnabled(hasMorePages);
                    packageAdapter.notifyDataSetChanged();
                    batchOutContainer.setText(NullSafeOps.safeListSize(selectedPackages) + "");
                } finally {
                    // Re-evaluates the container's action button after any change to the
                    // selection.
                    batchOutContainer.updateButtonState();
                }

            }

        });
    }

    /**
     * Enters out-bound mode. It fixes waybill_status to 100, reloads from page 1 with a
     * result-count toast, relabels the waybill chip, and swaps the floating button for the batch
     * container.
     */
    private void startBatchOut() {
        if (batchActionText != null) {
            NullSafeOps.safeSetText(batchActionText, "批量出库");
            // a 补录号码 or 滞留件短信 session left its listener here: the tap goes to the bar's 批量出库 under it
            batchActionText.setOnClickListener(null);
            batchActionText.setClickable(false);
        }
        // The selection list is not cleared here; the counter is read from whatever it already
        // holds.
        batchOutMode = true;
        batchOutContainer.setSelectAll(false);
        SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
        batchOutContainer.setText("0");
        if (searchParams != null) {
            // 运单状态筛选固定为 100
            searchParams.putValue("waybill_status", "100");
        }
        // Makes the next successful search show a toast with the matching result count.
        filterToastPending = true;
        // The request is asynchronous, so the chip update below runs before results arrive.
        loadPackages(true);
        // Labels the waybill chip with the option whose value is "100". If the options have not
        // loaded yet, the lookup returns null and the chip is left as it was.
        refreshFilterStatus();
        NullSafeOps.safeSetVisibility(batchButton, View.GONE);
        batchOutContainer.setVisibility(View.VISIBLE);
        // Out-bound is the only mode that calls bindClicks on the container.
        batchOutContainer.bindClicks();
        // Redraws right away with the old rows until the new page arrives.
        refreshAdapter();
    }

    /**
     * Enters share mode. The action text is given a handler that posts the selected package ids to
     * batch_share and opens a share dialog with the returned share_content. The search is limited
     * to mobile_type 12 with page_mode 1.
     */
    private void startBatchShare() {
        if (batchActionText != null) {
            NullSafeOps.safeSetText(batchActionText, "批量分享");
            // This listener stays on the action text until another mode replaces or clears it.
            batchActionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the static counter, which every selection path keeps equal to
                    // selectedPackages' size.
                    if (SearchItemAdapter.selectedCount == 0) {
                        ToastUtil.showTextCentered("请选择包裹");
                        return;
                    }
                    // Null entries in the selection are skipped.
                    List<String> packageIdList = new ArrayList<>();
                    Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(selectedPackages);
                    while (iterator.hasNext()) {
                        SearchItemEntity entity = iterator.next();
                        if (entity != null) {
                            packageIdList.add(entity.getPackageId());
                        }
                    }

                    HashMap<String, Object> param = new HashMap<>();
                    NullSafeOps.safeMapPut(param, "package_id_list", packageIdList);
                    RequestUtil.postJsonMap("/api/orion/op/pkg_edit/batch_share", null, param, new JsonCallback<JsonResultEntity>() {
                        @Override
                        public void onSuccess(int statusCode, JsonResultEntity response) {
                            final FragmentActivity activity = getActivity();
                            GlobalToastUtils.show(response, getActivity());
                            // The dialog opens only when the response is successful, has a result,
                            // and the activity is still alive.
                            if (!(response == null || response.result == null || !response.success || activity == null || activity.isFinishing())) {
                                final String shareContent = JsonHelper.getString(response.result, "share_content");

                                // Share type 1 sends the text through WechatShareUtil; share type
                                // 23 copies it to the clipboard. Any other type does nothing here.
                                ShareDialog shareDialog = new ShareDialog().setShareCallback(new ResultCallback<Integer>() {
                                    @Override
                                    public void accept(Integer shareType) {
                                        Logger.i("PacketListFragment", "shareType: " + shareType);
                                        if (UnboxGuard.unboxInteger(shareType) == 1) {
                                            WechatShareUtil.shareText(getContext(), shareContent);
                                        } else if (UnboxGuard.unboxInteger(shareType) == 23) {
                                            // Success is confirmed by reading the clipboard back.
                                            // The success toast shows only when the stored text
                                            // equals shareContent; a null shareContent always
                                            // gives the failure toast.
                                            ClipboardUtil.copyText(shareContent);
                                            String clipboardCodelink = ClipboardUtil.getText();
                                            if (shareContent != null && NullSafeOps.safeStringEquals(shareContent, clipboardCodelink)) {
                                                ToastUtil.showTextCentered("复制链接成功");
                                            } else {
                                                ToastUtil.showTextCentered("复制链接失败");
                                            }
                                        }
                                    }
                                });

                                // On PDA devices the dialog's first channel is removed before
                                // showing.
                                if (AppInfo.isPda()) {
                                    shareDialog.removeFirstChannel();
                                }
                                shareDialog.show(getFragmentManager(), "share_dialog");
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String message) {
                            ToastUtil.showTextCentered(message);
                        }
                    });
                }
            });
        }

        // Same selection reset as the other two modes.
        batchOutMode = true;
        batchOutContainer.setSelectAll(false);
        SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
        batchOutContainer.setText("0");
        // page_mode 1 is also returned to callers through getExtraParams while share mode lasts.
        if (searchParams != null) {
            searchParams.putValue("mobile_type", "12");
            searchParams.putValue("page_mode", "1");
        }
        // Highlights the quick-filter control, because a more-filter value (mobile_type) is now
        // set.
        quickFilterText.setSelected(true);
        quickFilterIcon.setSelected(true);

        // Points selectedIndex at the mobile_type option whose value is "12". If no option
        // matches, the index is left unchanged.
        List<FilterStringEntity> temp_options = filterState.getFilterList("mobile_type");
        for (int i = 0; i < NullSafeOps.safeListSize(temp_options); i++) {
            FilterStringEntity entity = NullSafeOps.safeListGet(temp_options, i);
            if (entity != null && NullSafeOps.safeStringEquals("12", entity.getValue())) {
                filterState.selectedIndex = i;
                break;
            }
        }
        // Saves the first option's buttonType and sets it to -1 with a notice text. For example, a
        // first option with buttonType 0 leaves savedButtonType 0; cancel restores it.
        if (!temp_options.isEmpty()) {
            FilterStringEntity entity = NullSafeOps.safeListGet(temp_options, 0);
            if (entity != null) {
                savedButtonType = entity.buttonType;
                entity.buttonType = -1;
                entity.toastText = "补录号码模式下，只能选择非真实号码入库";
            }
        }

        // The result-count toast follows the next successful search, as in the other modes.
        filterToastPending = true;

        loadPackages(true);
        refreshFilterStatus();
        NullSafeOps.safeSetVisibility(batchButton, View.GONE);
        batchOutContainer.setVisibility(View.VISIBLE);
        refreshAdapter();
    }

    /**
     * Enters resend mode. The action text is given a throttled handler that asks the server for
     * confirmation first. The waybill filter is dropped, stay_days_list and page_mode are set, and
     * the list reloads.
     */
    private void startResend() {
        if (batchActionText != null) {
            NullSafeOps.safeSetText(batchActionText, "重发短信");
            batchActionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ClickThrottle drops taps that come too close together, so one confirmation
                    // request is sent per tap.
                    if (ClickThrottle.isThrottled()) {
                        return;
                    }
                    // A resend needs at least one selected row.
                    if (SearchItemAdapter.selectedCount == 0) {
                        ToastUtil.showTextCentered("请选择包裹");
                        return;
                    }
                    // 首次请求 confirm_send=false
                    sendRetentionNotify(false, 0);
                }
            });
        }

        // Same selection reset as the other two modes.
        batchOutMode = true;
        batchOutContainer.setSelectAll(false);
        SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
        batchOutContainer.setText("0");

        // 重发场景：清除运单状态过滤，停留天数设为 -2
        FilterStringEntity waybillAllEntity = findFilterEntity("-1", 2, waybillOptions);
        // The lookup marks the "-1" waybill option with scene 2, so updateFilterLabel returns the
        // waybill chip to its NORMAL 包裹状态 label. A null result, when options are not loaded,
        // leaves the chip alone.
        updateFilterLabel(waybillAllEntity);
        // page_mode 2 is what getExtraParams reports while resend mode lasts.
        if (searchParams != null) {
            searchParams.removeValue("waybill_status");
            searchParams.putValue("stay_days_list", "-2");
            searchParams.putValue("page_mode", "2");
        }
        // Highlights the quick-filter control because stay_days_list is now set.
        quickFilterText.setSelected(true);
        quickFilterIcon.setSelected(true);
        filterToastPending = true;
        // Must be true by the time the search response arrives, because appendPackages then
        // enables the container only if some row is outable.
        resendMode = true;

        // waybill_status was just removed, so only the fulfillment and notify chips can change
        // here.
        refreshFilterStatus();
        loadPackages(true);
        NullSafeOps.safeSetVisibility(batchButton, View.GONE);
        batchOutContainer.setVisibility(View.VISIBLE);
        refreshAdapter();
    }

    /**
     * Removes every more-filter key from searchParams, then re-marks each more-filter option list
     * and refreshes the three chips. The fulfillment, waybill and notify statuses and the
     * in-cabinet dates stay in searchParams.
     */
    private void resetFilters() {
        if (searchParams == null) {
            return;
        }
        // These ten keys match the ones that the filter_more click re-marks.
        searchParams.removeValue("stay_days_list");
        searchParams.removeValue("type");
        searchParams.removeValue("online_settlement");
        searchParams.removeValue("wp_code");
        searchParams.removeValue("image_status");
        searchParams.removeValue("sort_field");
        searchParams.removeValue("temporary_mobile_status");
        searchParams.removeValue("mobile_type");
        searchParams.removeValue("sms_transfer_type");
        searchParams.removeValue("chaos");

        // With its key removed, each list falls back to marking its first option, unless an
        // option's value equals what getValue2 now returns.
        clearFilterSelection("stay_days_list");
        clearFilterSelection("type");
        clearFilterSelection("online_settlement");
        clearFilterSelection("wp_code");
        clearFilterSelection("image_status");
        clearFilterSelection("sort_field");
        clearFilterSelection("temporary_mobile_status");
        clearFilterSelection("mobile_type");
        clearFilterSelection("sms_transfer_type");
        clearFilterSelection("chaos");

        // Clears the quick-filter highlight, since the more-filter keys have just been removed.
        quickFilterText.setSelected(false);
        quickFilterIcon.setSelected(false);

        // Redraws the three chips; their stored labels are not changed.
        fulfillmentFilterView.refresh();
        notifyFilterView.refresh();
        waybillFilterView.refresh();
    }

    /**
     * Builds the floating batch button's action sheet. Item ids 1, 2 and 3 reach
     * batchMenuListener; 补录号码 carries id 2 and so starts share mode.
     */
    private void setupBatchButton() {
        BasicSettingEntity.GrayConfigDTO grayConfigDTO = BasicSettingManager.getGrayConfig();
        // The 滞留件短信 item, id 3, is added only when the gray config enables it and
        // AbUtils.isBatchSms is true. Otherwise the sheet has out-bound and share only.
        if (grayConfigDTO != null && grayConfigDTO.showSendRetentionSms && AbUtils.isBatchSms()) {
            NullSafeOps.safeSetText(batchButtonText, "批量\n操作");
            batchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new sheet is built on each tap, using the elder style when elderMode is
                    // set.
                    new ActionSheetDialog(getContext(), elderMode)
                        .addItem("批量出库", 1, false, batchMenuListener)
                        .addItem("滞留件短信", 3, false, batchMenuListener)
                        .addItem("补录号码", 2, false, batchMenuListener)
                        .show();
                }
            });

        } else {
            NullSafeOps.safeSetText(batchButtonText, "批量\n操作");
            batchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ActionSheetDialog(getContext(), elderMode)
                        .addItem("批量出库", 1, false, batchMenuListener)
                        .addItem("补录号码", 2, false, batchMenuListener)
                        .show();
                }
            });
        }

    }

    /**
     * Sets the search hint and highLightEnabled from operateMode. Mode 0 hints at the last five
     * waybill digits; any other mode, or missing settings, hints at the full waybill number. Runs
     * at view binding and on each msg_setting_change message.
     */
    private void updateSearchHint() {
        BasicSettingEntity setting = BasicSettingManager.getSetting();
        // A missing setting at any level counts as a non-zero mode.
        if (setting != null && setting.result != null && setting.result.basicSettingResult != null && setting.result.basicSettingResult.operateMode == 0) {
            highLightEnabled = true;
            // When scanning is supported by the search view, the hint goes on searchView;
            // otherwise it goes on keyboardEditText.
            if (AbUtils.isSearchViewScanSupported()) {
                if (searchView != null) {
                    searchView.setHint((elderMode ? "" : "姓名/") + "取件码/运单后五位/手机后四位");
                }
            } else {
                // Elder mode drops the 姓名/ prefix from the hint.
                keyboardEditText.setHint((elderMode ? "" : "姓名/") + "取件码/运单后五位/手机后四位");
            }
        } else {
            highLightEnabled = false;
            if (AbUtils.isSearchViewScanSupported()) {
                if (searchView != null) {
                    searchView.setHint((elderMode ? "" : "姓名/") + "取件码/运单号/手机后四位");
                }
            } else {
                // This fallback hint ends with 查询, unlike the searchView hint.
                keyboardEditText.setHint((elderMode ? "" : "姓名/") + "取件码/运单号/手机后四位查询");
            }
        }
    }

    /**
     * Must run after bindViews, because it uses the views found there. It creates both adapters
     * and searchParams, then applies route arguments, requests filter options and runs the first
     * search, in that order.
     */
    private void initAdapters() {
        // No status panel is open at start.
        filterKey = "";
        if (searchView != null) {
            searchView.setETText("");
            searchView.setEventTrackMap(getHeaders());
        }
        // The chips, the more-filter control and the clear control all route to onClick.
        filterPanel.setVisibility(View.GONE);
        fulfillmentFilterView.setOnClickListener(this);
        notifyFilterView.setOnClickListener(this);
        waybillFilterView.setOnClickListener(this);
        moreFilterContainer.setOnClickListener(this);

        // When a panel option is picked, its value is stored under the open panel's key, the panel
        // closes, the chip label updates and page 1 reloads with a result-count toast.
        filterAdapter = new FilterContentAdapter(new FilterContentAdapter.FilterSelectListener() {
            private void hidePanel(ViewGroup view) {
                filterPanel.setVisibility(View.GONE);
            }

            @Override
            public void onItemSelected(FilterStringEntity item) {
                // If no panel key is set, the value is not stored, but the label update and reload
                // still run.
                if (!TextUtils.isEmpty(filterKey) && searchParams != null) {
                    searchParams.putValue(filterKey, item.getValue());
                }
                // Clearing the key marks the panel as closed for the next chip tap.
                filterKey = "";
                updateFilterLabel(item);
                filterToastPending = true;
                loadPackages(true);
                // The panel is hidden on the UI thread.
                ConsumerUtil.acceptOnUiThread(filterPanel, (group) -> {
                    this.hidePanel(group);
                });
            }
        });
        // The filter adapter gets the same elder flag and tracking headers as the list.
        filterAdapter.setElderMode(elderMode);
        filterAdapter.setTrackInfo(getHeaders());

        packageAdapter = new LoadMoreAdapter();
        // Row width is the display width minus 24dp. For example, a 1080px display at density 3
        // gives 1080 - 72 = 1008px.
        int itemWidth = ScreenUtil.getDisplayWidth(getContext()) - ScreenUtil.dip2px(24.0F);
        // The fragment is passed in as the row callback target, so taps come back to
        // onItemSelected, onItemAction, onMessage and onStatus.
        SearchItemAdapter packageItemAdapter =
            new SearchItemAdapter(getActivity(), this, 1, itemWidth);
        packageItemAdapter.setElderMode(elderMode);
        packageItemAdapter.setTrackParams(getHeaders());
        // Only SearchItemEntity rows are registered, so the list shows package rows only.
        packageAdapter.registerItemType(SearchItemEntity.class, packageItemAdapter);
        packageAdapter.attachToRecyclerView(packageRecyclerView);
        packageAdapter.setOnLoadMoreListener(this);
        // Created here, after bindListeners has run, so the handlers wired earlier must read it
        // lazily.
        searchParams = new FilterModel2();

        packageRecyclerView.setAdapter(packageAdapter);
        packageRecyclerView.addItemDecoration(new ItemSpaceDecoration());
        packageRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // Hides the floating batch button while the list is being dragged or settling.
        packageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 列表滚动时暂时隐藏批量操作按钮，停止滚动后再恢复显示
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // On idle, the button returns only when the gray config allows it and no batch
                    // mode is active.
                    if (batchOutDisplay && !batchOutMode) {
                        NullSafeOps.safeSetVisibility(batchButton, View.VISIBLE);
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    NullSafeOps.safeSetVisibility(batchButton, View.GONE);
                }
            }
        });

        filterRecyclerView.setAdapter(filterAdapter);
        // Elder mode uses a two-column grid; otherwise three columns with horizontal spacing.
        filterRecyclerView.addItemDecoration(elderMode ? new GridItemDecoration() : new HorizontalSpacingDecoration());
        int spanCount = elderMode ? 2 : 3;
        filterRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        // Pull-to-refresh calls onRefresh.
        refreshLayout.setOnRefreshListener(this);
        // Route arguments are applied before the first search, so that search already carries
        // them.
        applyRouterArguments();
        // Options arrive asynchronously. Default in-cabinet dates are filled in only if no date is
        // set yet, or the date is "-1".
        loadFilterOptions();
        // First search of the page: page 1, offset 0.
        loadPackages(true);
        clearFilterView.setOnClickListener(this);
    }

    /**
     * Relabels the fulfillment, waybill and notify chips from the values now in searchParams. A
     * chip is left unchanged when its key is absent or no loaded option matches. The values under
     * these keys are expected to be strings.
     */
    private void refreshFilterStatus() {
        if (searchParams == null) {
            return;
        }
        // Each call takes a fresh snapshot of the parameters.
        Map<String, Object> params = searchParams.toRequestParams();
        if (params.containsKey("fulfillment_status")) {
            updateFilterLabel(findFilterEntity((String) NullSafeOps.safeMapGet(params, "fulfillment_status"), 1, fulfillmentOptions));
        }
        if (params.containsKey("waybill_status")) {
            updateFilterLabel(findFilterEntity((String) NullSafeOps.safeMapGet(params, "waybill_status"), 2, waybillOptions));
        }
        if (params.containsKey("notify_status")) {
            updateFilterLabel(findFilterEntity((String) NullSafeOps.safeMapGet(params, "notify_status"), 3, notifyOptions));
        }
    }

    /**
     * Returns the first non-null option whose value equals the given value, or null. Equality uses
     * TextUtils.equals, so a null value matches a null option value. The matching option is
     * stamped with the scene, which tells updateFilterLabel which chip it belongs to.
     */
    private FilterStringEntity findFilterEntity(String value, int scene, List<FilterStringEntity> options) {
        Iterator<FilterStringEntity> iterator = NullSafeOps.safeListIterator(options);
        while (iterator.hasNext()) {
            FilterStringEntity option = iterator.next();
            if (option == null) {
                continue;
            }
            if (!TextUtils.equals(value, option.getValue())) {
                continue;
            }
            // This changes the shared option object held in the list.
            option.setScene(scene);
            return option;
        }
        return null;
    }

    /**
     * Fetches all filter option lists with an empty body. On success it refills the three chip
     * lists and the more-filter lists in filterState, and fills in default dates. Both outcomes
     * end with refreshFilterStatus, so chips pick up any route values.
     */
    private void loadFilterOptions() {
        RequestUtil.postWithParams("/api/orion/op/status/package/option", null, new HashMap<>(),
            new JsonCallback<FilterEntity>() {
                @Override
                public void onSuccess(int statusCode, FilterEntity response) {
                    // The base callback runs first.
                    super.onSuccess(statusCode, response);
                    // Nothing is stored unless the result is present and searchParams exists.
                    if (response != null && response.getResult() != null && searchParams != null) {
                        FilterEntity.Result filterResult = response.getResult();
                        // Each chip list is cleared before refilling, so old options do not
                        // remain.
                        fulfillmentOptions.clear();
                        fulfillmentOptions.addAll(filterResult.getFulfillmentStatus());
                        notifyOptions.clear();
                        notifyOptions.addAll(filterResult.getNotifyStatus());
                        waybillOptions.clear();
                        waybillOptions.addAll(filterResult.getWaybillStatus());
                        // More-filter lists are stored under their request keys, which
                        // clearFilterSelection later reads.
                        filterState.setFilterList("stay_days_list", filterResult.getStayDays());
                        filterState.setFilterList("type", filterResult.getPackageType());
                        filterState.setFilterList("online_settlement", filterResult.getSettlementType());
                        filterState.setFilterList("wp_code", filterResult.getWp());
                        filterState.setFilterList("in_cabinet_time", filterResult.getInCabinetTime());
                        filterState.setFilterList("sort_field", filterResult.getSortField());
                        filterState.setFilterList("temporary_mobile_status", filterResult.getTemporaryMobileStatus());
                        // These lists are replaced only when the server sends them; otherwise
                        // their previous contents stay.
                        if (filterResult.mobileType != null) {
                            filterState.setFilterList("mobile_type", filterResult.mobileType);
                        }
                        if (filterResult.smsTransferType != null) {
                            filterState.setFilterList("sms_transfer_type", filterResult.smsTransferType);
                        }
                        if (filterResult.chaos != null) {
                            filterState.setFilterList("chaos", filterResult.chaos);
                        }
                        // These defaults are what FilterMoreFragment gets through filterState.
                        filterState.setStartDate(filterResult.getDefaultInCabinetStartDate());
                        filterState.setEndDate(filterResult.getDefaultInCabinetEndDate());
                        if (filterResult.getImageStatus() != null) {
                            filterState.setFilterList("image_status", filterResult.getImageStatus());
                        }
                        // Keeps a real end date already in searchParams, for example one from a
                        // route. An empty value or "-1" is replaced by the server default.
                        if (TextUtils.isEmpty(searchParams.getValue2("end_in_cabinet_date")) || TextUtils.equals("-1", searchParams.getValue2("end_in_cabinet_date"))) {
                            searchParams.putValue("end_in_cabinet_date",
                                filterResult.getDefaultInCabinetEndDate());
                        }
                        if (TextUtils.isEmpty(searchParams.getValue2("start_in_cabinet_date")) || TextUtils.equals("-1", searchParams.getValue2("start_in_cabinet_date"))) {
                            searchParams.putValue("start_in_cabinet_date",
                                filterResult.getDefaultInCabinetStartDate());
                        }
                        // A non-null timeTypes makes doSearch handle the empty-list hint and makes
                        // applyFilterMore send time_type.
                        filterState.timeTypes = filterResult.timeTypeList;
                        // filterLoadingView is made visible on success and hidden on every other
                        // outcome.
                        filterLoadingView.setVisibility(View.VISIBLE);
                        Logger.i("PacketListFragment", "fetch filter data success " + statusCode);
                    } else {
                        // A response without a result is only logged.
                        Logger.i("PacketListFragment", "fetch filter data error " + statusCode);
                        filterLoadingView.setVisibility(View.GONE);
                    }
                    // Runs on success and on an empty response alike.
                    refreshFilterStatus();
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    // On failure the chips are still relabelled from the values present, and the
                    // message is shown as a toast.
                    super.onFailure(errorCode, message);
                    refreshFilterStatus();
                    filterLoadingView.setVisibility(View.GONE);
                    ToastUtil.showInActivity(getActivity(), message);
                }
            });
    }

    /**
     * Updated from each search payload. It drives load-more in refreshAdapter and the count
     * request in select-all.
     */
    private boolean hasMorePages;
    /**
     * Copied from the gray config by updateBatchButtonVisibility. The scroll listener uses it to
     * decide whether the button may reappear.
     */
    private boolean batchOutDisplay;

    /**
     * Marks the options stored in filterState under the key so that the marked option matches the
     * value currently in searchParams.
     */
    private void clearFilterSelection(String requestKey) {
        List<FilterStringEntity> options = filterState.getFilterList(requestKey);
        markSelectedOption(options, requestKey);
    }

    /**
     * Unmarks every option, then marks the ones matching searchParams' value for the key. The
     * first option is marked when nothing matches. Does nothing until searchParams exists.
     */
    private void markSelectedOption(List<FilterStringEntity> options, String requestKey) {
        if (searchParams == null) {
            return;
        }
        // getValue2 supplies the current value as text.
        String selectedValue = searchParams.getValue2(requestKey);
        boolean hasMarked = false;
        // 先清空所有选中状态，再根据筛选值重新打标
        Iterator<FilterStringEntity> clearIterator = NullSafeOps.safeListIterator(options);
        // All marks are cleared first, so options marked by an earlier call do not stay selected.
        while (clearIterator.hasNext()) {
            clearIterator.next().setSelect(false);
        }

        // stay_days_list allows several selections: the value is split into integers and every
        // option whose value is in that list is marked.
        if (NullSafeOps.safeStringEquals("stay_days_list", requestKey)) {
            // For example, if splitToIntList returns [1, 3], the options with values "1" and "3"
            // are both marked.
            List<Integer> selectedDays = FilterModel2.splitToIntList(selectedValue);
            Iterator<FilterStringEntity> iterator = NullSafeOps.safeListIterator(options);
            while (iterator.hasNext()) {
                FilterStringEntity option = iterator.next();
                // An option value that does not parse becomes Integer.MIN_VALUE, so it matches
                // only if the list holds that number.
                int dayValue = NumberUtils2.parseIntOrDefault(option.getValue(), Integer.MIN_VALUE);
                if (selectedDays.contains(dayValue)) {
                    option.setSelect(true);
                    hasMarked = true;
                }
            }
        } else {
            // Every other key allows one selection: the first option whose value equals the string
            // is marked.
            Iterator<FilterStringEntity> iterator = NullSafeOps.safeListIterator(options);
            while (iterator.hasNext()) {
                FilterStringEntity option = iterator.next();
                if (NullSafeOps.safeStringEquals(option.getValue(), selectedValue)) {
                    option.setSelect(true);
                    hasMarked = true;
                    // Stops at the first match, so duplicate values mark only one option.
                    break;
                }
            }
        }

        // Fallback for a non-empty list with no match. For example, waybill_status "100" with no
        // "100" option marks the first option.
        if (!hasMarked && !options.isEmpty()) {
            NullSafeOps.safeListGet(options, 0).setSelect(true);
        }
    }

    /**
     * A new sheet is built on each open. Its result goes to applyFilterMore.
     */
    private FilterMoreFragment createFilterMoreFragment() {
        FilterMoreFragment moreFragment = new FilterMoreFragment();
        moreFragment.setElderMode(elderMode);
        moreFragment.setInitialParams(getHeaders());
        // The sheet returns its result through applyFilterMore.
        moreFragment.setResultListener(this::applyFilterMore);
        return moreFragment;
    }

    /**
     * 加载包裹列表并触发搜索
     *
     * @param isRefresh 是否从第一页重新加载
     */
    private void loadPackages(boolean isRefresh) {
        // Takes the keyword from the search box, or an empty string when there is no search view.
        // selectAll is always false on this path.
        String keyword = "";
        if (searchView != null) {
            keyword = searchView.getETText();
        }
        doSearch(isRefresh, keyword, false);
    }

    /**
     * Builds page and offset parameters, and on refresh also the search mode and keyword, then
     * posts to package/search. A successful result is applied through appendPackages, or through
     * the aggregation menu. Does nothing until searchParams exists.
     */
    private void doSearch(boolean isRefresh, String keyword, boolean selectAll) {
        if (searchParams == null) {
            return;
        }
        // 刷新从第1页开始；加载更多则在当前页基础上递增
        int pageIndex = isRefresh ? 1 : 1 + this.pageIndex;
        // offset 反映已有数据偏移，刷新时归零
        int skipCount = !isRefresh ? Math.max(0, NullSafeOps.safeListSize(packageList) - pageOffset.getRequestCount()) : 0;
        // Page is 1 on refresh, otherwise one more than the last page that loaded. Offset is the
        // loaded row count minus pageOffset's request count, floored at 0. For example, 40 rows
        // with a count of 3 gives offset 37.
        searchParams.putValue("page_index", String.valueOf(pageIndex));
        searchParams.putValue("offset", String.valueOf(skipCount));
        // Only a refresh changes search_type and content. Load-more reuses the previous refresh's
        // values, so text typed but not searched does not affect later pages.
        if (isRefresh) {
            // 刷新时同步搜索模式
            if (searchFilterView != null) {
                // After a scan, a keyword that looks like a mobile number is searched with the
                // type returned by selectWaybillFilter, instead of the header's current type.
                if (waybillScanned && MobileValidator.isMobileNumber(keyword)) {
                    searchParams.putValue("search_type", String.valueOf(searchFilterView.selectWaybillFilter()));
                } else {
                    searchParams.putValue("search_type", String.valueOf(searchFilterView.getSearchType()));
                }
            }
            // An empty keyword removes content, so the search runs on the filters alone.
            if (!TextUtils.isEmpty(keyword)) {
                searchParams.putValue("content", keyword);
            } else {
                searchParams.removeValue("content");
            }
        }
        // Starts the page-time request measurement when APM reporting is on.
        if (ApmPageUtils.isApmReportEnabled()) {
            PageTimeRecorderManager.getRecorder(this).reportStartRequest();
        }
        // The copy keeps the one-off selected flag out of searchParams.
        HashMap<String, Object> postParams = new HashMap<>(searchParams.toRequestParams());
        // The flag is true only when searchKeyword is called with selected true, as the
        // aggregation menu callback does.
        NullSafeOps.safeMapPut(postParams, "selected", selectAll);
        // The field pageIndex is updated only in the success callback, so a failed load-more asks
        // for the same page again.
        int finalPageIndex = pageIndex;
        RequestUtil.postJsonMap("/api/orion/op/package/search", null, postParams,
            new JsonCallback<SearchListEntity>() {
                @Override
                public void onFailure(int errorCode, String message) {
                    // A failure shows the message and submits a tracking event with success false
                    // and the error code and message.
                    super.onFailure(errorCode, message);
                    ToastUtil.showInActivity(getActivity(), message);
                    recordSearchTrack();
                    searchTracker.addString("success", "false")
                        .addString("err_code", "" + errorCode)
                        .addString("err_msg", message)
                        .submit();
                }

                // Handles the response with its headers. It calls super.onSuccess, and reports the
                // server_cost header to APM when enabled.
                @Override
                public void onResult(int statusCode, SearchListEntity response, Map<String, String> headers) {
                    Logger.i("PacketListFragment", "doSearch onResponse");
                    super.onSuccess(statusCode, response);
                    recordSearchTrack();
                    if (ApmPageUtils.isApmReportEnabled()) {
                        PageTimeRecorderManager.getRecorder(PacketListFragment.this).reportEndRequest();
                        PageTimeRecorderManager.getRecorder(PacketListFragment.this)
                            .reportServerCostTime((String) NullSafeOps.safeMapGet(headers, "server_cost"));
                    }

                    // A missing response or result returns early. filterToastPending then stays
                    // set, so the next successful search shows the toast.
                    if (response == null) {
                        Logger.i("PacketListFragment", "searchListEntity == null");
                        return;
                    }
                    searchTracker.addString("success", "" + response.success).addString("err_code", "" + response.errorCode).addString("err_msg", response.errorMsg);
                    SearchListEntity.Result payload = response.getResult();
                    if (payload == null) {
                        Logger.i("PacketListFragment", "result == null");
                        ToastUtil.showTextCentered(response.errorMsg);
                        return;
                    }

                    Logger.i("PacketListFragment", "doSearch onSuccess, response.size == " + NullSafeOps.safeListSize(payload.getPackages()));
                    // A refresh resets the request count to 0 before appendPackages subtracts any
                    // duplicates.
                    if (isRefresh) {
                        pageOffset.setRequestCount(0);
                    }
                    // Records the page that actually loaded, for the next load-more.
                    PacketListFragment.this.pageIndex = finalPageIndex;
                    // When the server asks for aggregation, a drop-down anchored to the search
                    // view is shown and the list is not changed. Picking an entry runs a new
                    // refresh search for its code with selected true.
                    if (payload.aggregationDisplay) {
                        searchTracker.addString("agg_display", "true");
                        searchResultHelper.showAggregationMenu(searchView, getActivity(), new StateCallback() {
                            @Override
                            public void onStateChanged(String orderCode, boolean bool) {
                                searchKeyword(orderCode, true);
                            }
                        }, payload, 12);
                        packageAdapter.setFooterVisible(true);
                        packageAdapter.setLoadMoreEnabled(true);
                    } else {
                        // The empty-list hint is handled only after filter options with time types
                        // have loaded. It shows packageListMsg and hides the list when the page is
                        // empty.
                        if (PacketListFragment.this.filterState.timeTypes != null) {
                            NullSafeOps.safeSetText(emptyHintText, payload.packageListMsg);
                            if (NullSafeOps.safeListSize(payload.getPackages()) == 0) {
                                emptyHintText.setVisibility(View.VISIBLE);
                                packageRecyclerView.setVisibility(View.GONE);
                            } else {
                                emptyHintText.setVisibility(View.GONE);
                                packageRecyclerView.setVisibility(View.VISIBLE);
                            }
                        }

                        List<SearchItemEntity> packages = payload.getPackages();
                        // The server's highLightProp is copied onto every row, but only when it is
                        // positive and highLightEnabled is true.
                        if ((payload.highLightProp > 0) && highLightEnabled) {
                            Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(packages);
                            while (iterator.hasNext()) {
                                iterator.next().highLight = payload.highLightProp;
                            }
                        }
                        // isRefresh doubles as the reset flag, so a refresh replaces the rows and
                        // a load-more appends them.
                        appendPackages(packages, isRefresh, payload.hasMore);
                        searchTracker.addString("agg_display", "false").addString("is_empty", "" + packages.isEmpty()).addLong("total_package", payload.getTotal()).addLong("in_stock_count", payload.getInStock());
                    }
                    // The result-count toast shows at most once per request that set the flag. For
                    // example, it reads 筛选到25条结果 when the total is 25.
                    if (filterToastPending) {
                        filterToastPending = false;
                        ToastUtil.showInActivityWithGravity(
                            getActivity(),
                            "筛选到" + payload.getTotal() + "条结果",
                            Gravity.BOTTOM);
                    }
                    searchTracker.submit();
                }

                // Adds search_type, each filter key's value and the keyword to the tracker.
                // stay_days_list lists are written with Arrays.toString, for example [1, 3].
                private void recordSearchTrack() {
                    searchTracker.addString("search_type", searchParams.getValue2("search_type"));
                    Map<String, Object> params = searchParams.toRequestParams();
                    // 仅上报筛选相关字段
                    for (String key : params.keySet()) {
                        // Only keys that FilterModel2 treats as filter keys are reported.
                        if (!FilterModel2.isFilterKey(key)) {
                            continue;
                        }

                        Object paramObject = NullSafeOps.safeMapGet(params, key);
                        if (NullSafeOps.safeStringEquals("stay_days_list", key) && paramObject instanceof List) {
                            searchTracker.addString("defaultStayDays", Arrays.toString(((List) paramObject).toArray()));
                        } else if (paramObject != null) {
                            searchTracker.addString(key, paramObject.toString());
                        }
                    }

                    // is_load_more is given the isRefresh value. search_result_count counts
                    // packageList before this response's rows are appended.
                    searchTracker.addPending("content", keyword).addString("is_load_more", "" + isRefresh).addLong("search_result_count", NullSafeOps.safeListSize(packageList));
                }
            });
    }

    /**
     * Merges one page into packageList. On reset it first clears the rows and the selection. In
     * batch mode, new rows arrive unselected and flagged for batch. Always finishes by redrawing
     * and updating the container button.
     */
    private void appendPackages(List<SearchItemEntity> items, boolean reset, boolean hasMore) {
        try {
            // On reset, select-all is cleared together with the rows.
            if (reset) {
                packageList.clear();
                selectedPackages.clear();
                batchOutContainer.setSelectAll(false);
            }
            // The number of duplicates DialHelper reports is subtracted from the request count,
            // floored at 0. For example, a count of 2 with 5 removed becomes 0.
            int removed = DialHelper.removeDuplicatePackages(packageList, items);
            pageOffset.setRequestCount(Math.max(0, pageOffset.getRequestCount() - removed));
            Logger.i("PacketListFragment", "removeNum = " + removed + ", offsetSub = " + pageOffset.getRequestCount());
            // New rows start unselected and show batch checkboxes while a batch mode is active.
            if (batchOutMode) {
                boolean hasAvailableToSelect = false;
                Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(items);
                while (iterator.hasNext()) {
                    SearchItemEntity item = iterator.next();
                    item.setSelect(false);
                    item.setBatchOut(batchOutMode);
                    if (item.isCanOut()) {
                        hasAvailableToSelect = true;
                    }
                }
                // In resend mode the container is enabled only if this page has an outable row.
                // For example, a page of 20 rows with none outable disables it.
                if (resendMode) {
                    batchOutContainer.setEnable(hasAvailableToSelect);
                }
            }
            // New rows arrive unselected, so select-all cannot remain true.
            if (NullSafeOps.safeListSize(items) > 0) {
                batchOutContainer.setSelectAll(false);
            }
            // The counter is synced from the selection list, which is empty after a reset.
            SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
            batchOutContainer.setText(NullSafeOps.safeListSize(selectedPackages) + "");
            // Appended after the duplicate check and the batch flags.
            packageList.addAll(items);
            // Recorded before refreshAdapter reads it for load-more.
            PacketListFragment.this.hasMorePages = hasMore;
            refreshAdapter();
            if (ApmPageUtils.isApmReportEnabled()) {
                // Tells APM to watch for the list's next draw.
                PageTimeRecorderManager.getRecorder(this).observeDrawEnd(packageRecyclerView);
            }
        } finally {
            // Runs even if an earlier step throws.
            batchOutContainer.updateButtonState();
        }
    }

    /**
     * Hands the whole row list to the adapter, keeps the footer shown, enables load-more from
     * hasMorePages and rebinds every row.
     */
    private void refreshAdapter() {
        packageAdapter.setItems(packageList);
        packageAdapter.setFooterVisible(true);
        packageAdapter.setLoadMoreEnabled(hasMorePages);
        packageAdapter.notifyDataSetChanged();
    }

    @Override
    public String getPageSn() {
        return "110560";
    }

    /**
     * Opens the scan page in waybill_code scene with request code 2000. onActivityResult handles
     * that code.
     */
    @Override
    public void openScanPage(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("scene", "waybill_code");
        Router.build("super_scan_page").with(bundle).requestCode(2000).go(getContext());
    }

    /**
     * Prints the pickup label for printPackageId on the named printer. The server returns hex
     * print content, which is written to the printer socket through PrinterTaskQueue. Does nothing
     * when no package id is stored.
     */
    private void printLabel(String printerName) {
        Logger.i("PacketListFragment", "start print");
        if (TextUtils.isEmpty(printPackageId)) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", printPackageId);
        NullSafeOps.safeMapPut(params, "printer_name", printerName);

        // Sends package_id and printer_name as form fields.
        RequestUtil.postForm("/api/orion/op/printer/pickup", null, params, new JsonCallback<PrintCodeEntity>() {
            @Override
            public void onSuccess(int statusCode, PrintCodeEntity response) {
                super.onSuccess(statusCode, response);
                if (response == null) {
                    Logger.i("PacketListFragment", "fetch print code failed");
                    return;
                }
                // A non-empty result is treated as print content. An empty one shows the server's
                // errorMsg.
                if (!TextUtils.isEmpty(response.result)) {
                    Logger.i("PacketListFragment", "fetch print code success");
                    // The socket write is handed to PrinterTaskQueue instead of running in this
                    // callback.
                    PrinterTaskQueue.getInstance().post(() -> {
                        printContent(response);
                    });
                } else {
                    Logger.i("PacketListFragment", "fetch print code empty");
                    ToastUtil.showTextCentered(response.errorMsg);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                ToastUtil.showInActivity(getActivity(), message);
            }

            // writeHex reads result as hex text and sends it over the socket currently held by
            // PrinterSocketManager.
            private void printContent(PrintCodeEntity response) {
                Logger.i("PacketListFragment", "printer content:" + response.result);
                PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeHex(response.result);
            }
        });
    }

    /**
     * Copies batch_out_bound_display from the gray config and shows the floating button only when
     * it is true and no batch mode is active. Without a gray config, neither the flag nor the
     * button changes.
     */
    private void updateBatchButtonVisibility() {
        BasicSettingEntity.GrayConfigDTO grayConfigDTO = BasicSettingManager.getGrayConfig();
        if (grayConfigDTO != null) {
            batchOutDisplay = grayConfigDTO.batch_out_bound_display;
            if (batchOutDisplay && !batchOutMode) {
                NullSafeOps.safeSetVisibility(batchButton, View.VISIBLE);
            } else {
                NullSafeOps.safeSetVisibility(batchButton, View.GONE);
            }
        }
    }

    /**
     * Set by every filter or mode change that reloads. Cleared when the next successful search
     * shows its count toast.
     */
    private boolean filterToastPending;
    private SearchDropDownMenu searchResultHelper;
    /**
     * The last page that loaded successfully, counted from 1.
     */
    private int pageIndex;

    @Override
    public boolean enablePageTime() {
        return true;
    }

    /**
     * Static helpers so the UI-thread consumers in reloadFromRoute need no lambda capture.
     */
    private static void markImageSelected(ImageView imageView) {
        imageView.setSelected(true);
    }

    private static void markTextSelected(TextView textView) {
        textView.setSelected(true);
    }

    /**
     * Copies every field of the more-filter result into searchParams, highlights the quick filter
     * if the result differs from filterState's baseline, and reloads page 1 with a count toast.
     */
    private void applyFilterMore(FilterMoreResult filterResult) {
        if (searchParams == null) {
            return;
        }
        // The result's values are written as they are, replacing any earlier values for these
        // keys.
        searchParams.putValue("stay_days_list", filterResult.stayDaysList);
        searchParams.putValue("type", filterResult.type);
        searchParams.putValue("wp_code", filterResult.wpCode);
        searchParams.putValue("start_in_cabinet_date", filterResult.startInCabinetDate);
        searchParams.putValue("end_in_cabinet_date", filterResult.endInCabinetDate);
        // time_type is sent only once time types have loaded. For example, timeType 2 is stored as
        // "2" and also saved as filterState.sortMode.
        if (filterState.timeTypes != null) {
            filterState.sortMode = filterResult.timeType;
            searchParams.putValue("time_type", "" + filterResult.timeType);
        }
        searchParams.putValue("online_settlement", filterResult.onlineSettlement);
        searchParams.putValue("sort_field", filterResult.sortField);
        searchParams.putValue("temporary_mobile_status", filterResult.temporaryMobileStatus);
        searchParams.putValue("image_status", filterResult.imageStatus);
        searchParams.putValue("mobile_type", filterResult.mobileType);
        searchParams.putValue("sms_transfer_type", filterResult.smsTransferType);
        searchParams.putValue("chaos", filterResult.chaos);
        // The quick-filter highlight follows isFilterChanged, comparing these parameters with
        // filterState.
        boolean filtered = searchParams.isFilterChanged(filterState);
        quickFilterText.setSelected(filtered);
        quickFilterIcon.setSelected(filtered);
        filterToastPending = true;
        loadPackages(true);
    }

    /**
     * Returns the live selection list itself, not a copy.
     */
    @Override
    public List<SearchItemEntity> getSelectedItems() {
        return selectedPackages;
    }

    /**
     * Called when a batch out-bound finishes. It clears the selection, re-enables the container
     * and reloads page 1. The batch mode flags are left as they are.
     */
    @Override
    public void onOutCompleted() {
        try {
            selectedPackages.clear();
            batchOutContainer.setSelected(false);
            batchOutContainer.setEnable(true);
            SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
            batchOutContainer.setText(NullSafeOps.safeListSize(selectedPackages) + "");
            loadPackages(true);
        } finally {
            batchOutContainer.updateButtonState();
        }
    }

    /**
     * Resets only the chips, the panel and the quick-filter highlight. searchParams is not
     * changed.
     */
    public void resetFilterViews() {
        filterPanel.setVisibility(View.GONE);
        filterKey = "";
        fulfillmentFilterView.setText("履约状态");
        fulfillmentFilterView.setStatus(FilterItemView.FilterStatus.NORMAL);
        waybillFilterView.setText("包裹状态");
        waybillFilterView.setStatus(FilterItemView.FilterStatus.NORMAL);
        notifyFilterView.setText("通知状态");
        notifyFilterView.setStatus(FilterItemView.FilterStatus.NORMAL);
        quickFilterText.setSelected(false);
        quickFilterIcon.setSelected(false);
    }

    /**
     * Re-applies the fragment's route arguments in this order: reset chips, replace parameters,
     * refetch options, then reload page 1. Options arrive later and relabel the chips then.
     */
    public void reloadFromRoute(String url) {
        resetFilterViews();
        applyRouterArguments();
        loadFilterOptions();
        // The quick filter is highlighted when the route's parameters differ from filterState's
        // baseline.
        if (searchParams != null && searchParams.isFilterChanged(filterState)) {
            ConsumerUtil.acceptOnUiThread(quickFilterText, (textView) -> {
                markTextSelected(textView);
            });
            ConsumerUtil.acceptOnUiThread(quickFilterIcon, (imageView) -> {
                markImageSelected(imageView);
            });
        }
        loadPackages(true);
    }

    /**
     * Reads msg_go_package_tab_data from the arguments as JSON, parses its scheme URL, and copies
     * each filter key with a non-empty value into searchParams. Earlier values are cleared first.
     * The arguments are left in place, so each call applies the same data again.
     */
    public void applyRouterArguments() {
        Bundle args = getArguments();
        if (args != null) {
            String filterData = args.getString("msg_go_package_tab_data");
            Logger.i("PacketListFragment", "filterData == " + filterData);
            if (!TextUtils.isEmpty(filterData) && searchParams != null) {
                // Clearing first means filters from earlier searches do not mix with the route's.
                searchParams.clearValues();
                MsgRouterInfo routerInfo = new Gson().fromJson(filterData, MsgRouterInfo.class);
                UrlParser.ParsedUrl urlEntity = UrlParser.parseUrl(routerInfo.scheme);
                // A scheme without parameters leaves searchParams empty and the search box as it
                // was.
                if (urlEntity.params == null || urlEntity.params.isEmpty()) {
                    Logger.i("PacketListFragment", "urlEntity.param == null");
                    return;
                }
                for (Map.Entry<String, String> entry : urlEntity.params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Keys that FilterModel2 does not accept are dropped. For example, a key it
                    // rejects is ignored even when it has a value.
                    if (FilterModel2.isFilterKey(key)) {
                        if (!TextUtils.isEmpty(value)) {
                            searchParams.putValue(key, value);
                        }
                    }
                }

                if (searchView != null) {
                    // The search box is emptied when content is missing or "-1"; otherwise it
                    // shows the routed keyword.
                    if (TextUtils.isEmpty(searchParams.getValue2("content")) || TextUtils.equals("-1", searchParams.getValue2("content"))) {
                        searchView.setETText("");
                    } else {
                        searchView.setETText(searchParams.getValue2("content"));
                    }
                }
            }
        }
    }

    /**
     * Loads the next page using the keyword from the last refresh.
     */
    @Override
    public void onLoadMore() {
        loadPackages(false);
    }

    /**
     * A submitted search always restarts from page 1 with selected false.
     */
    @Override
    public void onSearch(String value) {
        searchKeyword(value, false);
    }

    /**
     * Reloads page 1 when the row adapter reports its limit.
     */
    @Override
    public void onLimitReached() {
        loadPackages(true);
    }

    /**
     * Replaces the first row with the same package id, carrying over highlight (when enabled),
     * selection and batch flags, and rebinds only that position. Nothing happens if no row
     * matches.
     */
    @Override
    public void onPackageChanged(SearchItemEntity updated) {
        for (int i = 0; i < NullSafeOps.safeListSize(packageList); i++) {
            SearchItemEntity existing = NullSafeOps.safeListGet(packageList, i);
            if (NullSafeOps.safeStringEquals(existing.getPackageId(), updated.getPackageId())) {
                if (highLightEnabled) {
                    updated.highLight = existing.highLight;
                    updated.highLightTailString = existing.highLightTailString;
                }

                // Remove then insert at the same index keeps the row's position.
                packageList.remove(i);
                updated.setSelect(existing.isSelect());
                updated.setBatchOut(existing.isBatchOut());
                NullSafeOps.safeListAdd(packageList, i, updated);
                packageAdapter.setItems(packageList);
                packageAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Returns page_mode for the row callbacks. The result is null when searchParams is missing or
     * page_mode is "-1". For example, share mode gives {page_mode=1} and resend mode gives
     * {page_mode=2}.
     */
    @Override
    public Map<String, String> getExtraParams() {
        if (searchParams == null) {
            return null;
        }
        String pageMode = searchParams.getValue2("page_mode");
        if (NullSafeOps.safeStringEquals("-1", pageMode)) {
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safePutString(params, "page_mode", pageMode);
        return params;
    }

    /**
     * Called after a row has flipped its own select flag. List membership is compared with the new
     * flag to decide whether to add or remove. A deselect also clears select-all.
     */
    @Override
    public void onItemSelected(SearchItemEntity item) {
        try {
            boolean wasSelected = selectedPackages.contains(item);
            boolean isSelected = item.isSelect();
            if (wasSelected && !isSelected) {
                selectedPackages.remove(item);
                if (batchOutContainer.isSelectAll()) {
                    batchOutContainer.setSelectAll(false);
                }
            }
            // The cap is batchLimit in resend mode and maxSelectCount otherwise. It is enforced
            // only when AbUtils.isBatchSms is true, in which case the row's flag is reverted. For
            // example, with a cap of 3 and three selected, a fourth tap is undone and a toast
            // names 3.
            if (!wasSelected && isSelected) {
                int limit = (resendMode) ? batchLimit : SearchItemAdapter.maxSelectCount;
                SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
                if (AbUtils.isBatchSms() && SearchItemAdapter.selectedCount >= limit) {
                    item.setSelect(false);
                    packageAdapter.notifyDataSetChanged();
                    ToastUtil.showInActivity(getActivity(), "单次最多选中" + limit + "个包裹");
                    return;
                }

                selectedPackages.add(item);
                // Select-all becomes true only when every outable loaded row is selected. Resend
                // mode never sets it from taps.
                boolean allSelected = true;
                Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(packageList);
                while (iterator.hasNext()) {
                    SearchItemEntity packageItem = iterator.next();
                    if (packageItem.isCanOut() && !packageItem.isSelect()) {
                        allSelected = false;
                        break;
                    }
                }
                if (!resendMode) {
                    batchOutContainer.setSelectAll(allSelected);
                }
            }
            SearchItemAdapter.selectedCount = NullSafeOps.safeListSize(selectedPackages);
            batchOutContainer.setText(NullSafeOps.safeListSize(selectedPackages) + "");
            // Outside resend mode, reaching maxSelectCount also marks select-all.
            if (!resendMode && SearchItemAdapter.selectedCount >= SearchItemAdapter.maxSelectCount) {
                batchOutContainer.setSelectAll(true);
            }
        } finally {
            batchOutContainer.updateButtonState();
        }
    }

    /**
     * Handles an OCR scan result. Without a waybill code it shows 扫描失败. Otherwise it runs on the
     * UI thread: fills the search box, marks waybillScanned when the search filter view is
     * visible, and searches.
     */
    @Override
    public void getResult(ScanResult2 result) {
        if (result.ocrResult == null || TextUtils.isEmpty(result.ocrResult.waybillCode)) {
            ToastUtil.showForActivity(getActivity(), "扫描失败");
            return;
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PacketListFragment#getResult", new Runnable() {
            @Override
            public void run() {
                if (searchView != null) {
                    searchView.setETText(result.ocrResult.waybillCode);
                }
                if (searchFilterView != null && searchFilterView.getVisibility() == View.VISIBLE) {
                    waybillScanned = true;
                }
                onSearch(result.ocrResult.waybillCode);
            }
        });
    }

    /**
     * Each time the page is shown, the search header fetches its search mode again.
     */
    @Override
    public void updateVisibility(boolean show) {
        super.updateVisibility(show);
        if (show && searchFilterView != null) {
            searchFilterView.fetchSearchMode(false, null, 0);
        }
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    /**
     * The layout depends on elderMode. bindViews must run before initAdapters, because
     * initAdapters uses the views it finds.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View root = inflater.inflate(elderMode ? R.layout.fragment_packet_elder : R.layout.fragment_packet, container, false);
        bindViews(root);
        initAdapters();
        return root;
    }

    @Override
    public String getName() {
        return "package";
    }

    /**
     * Opens the package detail page with the package id and list position under request code 100,
     * then records a tracking event.
     */
    @Override
    public void onItemAction(SearchItemEntity orderInfo, int position) {
        Bundle args = new Bundle();
        args.putString("package_id", orderInfo.getPackageId());
        args.putInt("position", position);
        Router.build("packet_detail").with(args).requestCode(100).go(getContext());
        EventTracker.track("6363921", getHeaders(), null, true);
    }

    /**
     * Stores the package id, then prints at once if a printer socket is connected and has a
     * device. Otherwise it shows the printer list dialog, whose selection comes back through
     * onPrinterSelected.
     */
    @Override
    public void onMessage(String packageId) {
        printPackageId = packageId;
        Logger.i("PacketListFragment", "tv_print_label click");
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger.i("PacketListFragment", "PrinterSocketManager isSocketConnected");
            BluetoothDevice device = PrinterSocketManager.getInstance().getDevice();
            if (device != null) {
                Logger.i("PacketListFragment", "bluetoothDevice != null");
                printLabel(device.getName());
                return;
            }
        }
        Logger.i("PacketListFragment", "show print dialog");
        // The dialog is created once and reused on later taps.
        if (printerListDialog == null) {
            printerListDialog = new PrinterListDialog();
            printerListDialog.setPrinterSelectedListener(this);
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            Logger.i("PacketListFragment", "printerListDialog.show");
            printerListDialog.show(fragmentManager, null);
        }
    }

    /**
     * Request code 1 defers the detail load to the next onResume. Any other code loads it at once.
     */
    @Override
    public void onStatus(String packageId, int requestCode) {
        if (requestCode == 1) {
            pendingPackageTabId = packageId;
        } else {
            pageOffset.loadPackageDetail(packageId, this, "packet_list_tab");
        }
    }

    /**
     * Package id waiting for onResume; it is emptied after being used.
     */
    private String pendingPackageTabId;

    /**
     * Only handles the scan page's request code 2000 with a successful result, and only when
     * searchFilterView exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (EfixPatchProxy.dispatchThreeArgs(requestCode, resultCode, data, this, 3136).isSupported) {
            return;
        }
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK && data != null) {
            String text = data.getStringExtra("result");
            if (!TextUtils.isEmpty(text) && searchFilterView != null) {
                keyboardEditText.setText(text);
                // Puts the cursor after the scanned text.
                IntentSender.setSelectionSafe(keyboardEditText, keyboardEditText.length());
                boolean filterVisible = searchFilterView.getVisibility() == View.VISIBLE;
                // When the search filter view is visible, filter 2 is selected instead of
                // searching directly. Otherwise the text is searched at once.
                if (filterVisible) {
                    searchFilterView.setFilterViewSelect(2);
                } else {
                    onSearch(text);
                }
            }
        }
    }

    /**
     * Dispatches filter bar clicks. Each status chip toggles its panel: tapping the open chip
     * closes it, and tapping another loads that chip's options, marks the current value and resets
     * the other chips. The more control opens the filter sheet; the clear control closes the
     * panel.
     */
    @Override
    public void onClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int viewId = v.getId();
        // The scene numbers passed to setItems (1 fulfillment, 2 waybill, 3 notify) are the same
        // ones updateFilterLabel uses.
        if (viewId == R.id.station_packet_fulfillment_filter_view) {
            if (NullSafeOps.safeStringEquals(filterKey, "fulfillment_status")) {
                filterKey = "";
                filterPanel.setVisibility(View.GONE);
                fulfillmentFilterView.refresh();
            } else {
                fulfillmentFilterView.setStatus(FilterItemView.FilterStatus.CLICK);
                filterKey = "fulfillment_status";
                filterPanel.setVisibility(View.VISIBLE);
                // Marks the option that matches searchParams before the panel shows it.
                markSelectedOption(fulfillmentOptions, "fulfillment_status");
                filterAdapter.setItems(fulfillmentOptions, 1);
                waybillFilterView.refresh();
                notifyFilterView.refresh();
            }
        } else if (viewId == R.id.station_packet_waybill_filter_view) {
            if (NullSafeOps.safeStringEquals(filterKey, "waybill_status")) {
                filterKey = "";
                filterPanel.setVisibility(View.GONE);
                waybillFilterView.refresh();
            } else {
                waybillFilterView.setStatus(FilterItemView.FilterStatus.CLICK);
                filterKey = "waybill_status";
                filterPanel.setVisibility(View.VISIBLE);
                markSelectedOption(waybillOptions, "waybill_status");
                filterAdapter.setItems(waybillOptions, 2);
                fulfillmentFilterView.refresh();
                notifyFilterView.refresh();
            }
        } else if (viewId == R.id.station_packet_notify_filter_view) {
            if (NullSafeOps.safeStringEquals(filterKey, "notify_status")) {
                filterKey = "";
                notifyFilterView.refresh();
                filterPanel.setVisibility(View.GONE);
            } else {
                notifyFilterView.setStatus(FilterItemView.FilterStatus.CLICK);
                filterKey = "notify_status";
                filterPanel.setVisibility(View.VISIBLE);
                markSelectedOption(notifyOptions, "notify_status");
                filterAdapter.setItems(notifyOptions, 3);
                fulfillmentFilterView.refresh();
                waybillFilterView.refresh();
            }
        } else if (viewId == R.id.station_packet_filter_more) {
            // Before the sheet opens, each more-filter list is re-marked from searchParams so the
            // sheet starts with the current choices.
            filterPanel.setVisibility(View.GONE);
            FilterMoreFragment moreFragment = createFilterMoreFragment();
            clearFilterSelection("stay_days_list");
            clearFilterSelection("type");
            clearFilterSelection("online_settlement");
            clearFilterSelection("wp_code");
            clearFilterSelection("image_status");
            clearFilterSelection("sort_field");
            clearFilterSelection("temporary_mobile_status");
            clearFilterSelection("mobile_type");
            clearFilterSelection("sms_transfer_type");
            clearFilterSelection("chaos");

            fulfillmentFilterView.refresh();
            notifyFilterView.refresh();
            waybillFilterView.refresh();
            if (searchParams != null) {
                // The sheet receives filterState and the current in-cabinet dates.
                moreFragment.setFilterData(
                    filterState,
                    searchParams.getValue2("start_in_cabinet_date"),
                    searchParams.getValue2("end_in_cabinet_date"));
            }

            FragmentManager fm = getFragmentManager();
            // The sheet is new on every tap, so isAdded is false unless show was already called. A
            // missing FragmentManager only logs.
            if (fm == null || moreFragment.isAdded()) {
                Logger.i("PacketListFragment", "fragmentManager == null");
                return;
            }
            try {
                moreFragment.show(fm, "package_list");
            } catch (Exception e) {
                Logger.i("PacketListFragment", "filterMoreFragment.show Exception");
                e.printStackTrace();
            }
        } else if (viewId == R.id.station_packet_clear_filter) {
            // Only closes the panel and redraws the chips; searchParams keeps its values.
            filterPanel.setVisibility(View.GONE);
            filterKey = "";
            fulfillmentFilterView.refresh();
            waybillFilterView.refresh();
            notifyFilterView.refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.dispatchOneArg(savedInstanceState, this, 3132).isSupported) {
            return;
        }
        super.onCreate(savedInstanceState);
        // Tags every later search event with scene package and, when settings exist, the
        // operateMode.
        searchTracker.addTag("scene", "package");
        BasicSettingEntity setting = BasicSettingManager.getSetting();
        if (setting != null && setting.result != null && setting.result.basicSettingResult != null) {
            searchTracker.addTag("operate_mode", "" + setting.result.basicSettingResult.operateMode);
        }
    }

    @Override
    public void onDestroyView() {
        if (EfixPatchProxy.dispatchNoArgs(this, 3141).isSupported) {
            return;
        }
        super.onDestroyView();
        // The search text is cleared when the view is destroyed.
        if (searchView != null) {
            searchView.clearText();
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        if (EfixPatchProxy.dispatchOneArg(isHidden ? (byte) 1 : (byte) 0, this, 3150).isSupported) {
            return;
        }
        super.onHiddenChanged(isHidden);
        // When the page becomes visible, the floating button's visibility is re-evaluated.
        hidden = isHidden;
        if (!isHidden) {
            updateBatchButtonVisibility();
        }
    }

    @Override
    public void onPause() {
        if (EfixPatchProxy.dispatchNoArgs(this, 3148).isSupported) {
            return;
        }
        super.onPause();
    }

    @Override
    public void onPrinterSelected(PrinterDevice device) {
        printLabel(device.getPrinterName());
    }

    /**
     * Handles the three messages registered in bindViews. A login with login true reloads page 1.
     * MESSAGE_LIST_REFRESH reloads only for scene 1. msg_setting_change recomputes the search
     * hint.
     */
    @Override
    public void onReceive(JsonMessage message) {
        super.onReceive(message);
        if (NullSafeOps.safeStringEquals(message.name, "message_login_status_changed")) {
            boolean isLogin = message.data.optBoolean("login");
            if (isLogin) {
                loadPackages(true);
            }
        } else if (NullSafeOps.safeStringEquals(message.name, "MESSAGE_LIST_REFRESH")) {
            try {
                // getInt throws when scene is missing or not numeric; that case is only logged.
                int refreshType = message.data.getInt("scene");
                if (refreshType == 1) {
                    loadPackages(true);
                }
            } catch (JSONException e) {
                Logger.i("PacketListFragment", e);
            }
        } else if (NullSafeOps.safeStringEquals(message.name, "msg_setting_change")) {
            updateSearchHint();
        }
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.dispatchNoArgs(this, 3144).isSupported) {
            return;
        }
        super.onResume();
        // Loads the detail that onStatus deferred, then empties the id so it loads only once.
        if (!TextUtils.isEmpty(pendingPackageTabId) && pageOffset != null) {
            pageOffset.loadPackageDetail(pendingPackageTabId, this, "packet_list_tab");
            pendingPackageTabId = "";
        }
        if (!isHidden()) {
            updateBatchButtonVisibility();
        }
    }

    /**
     * The spinner is stopped right after the request is sent, without waiting for the response.
     */
    @Override
    public void onRefresh() {
        loadPackages(true);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Finds every view, sets the search view's top margin, registers for messages, then sets the
     * hint, batch menu and listeners. Those three calls must come after the lookups because they
     * use the views.
     */
    public void bindViews(View root) {
        searchView = root.findViewById(R.id.search_view);
        if (searchView != null) {
            if (searchView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchView.getLayoutParams();
                // The margin is the top inset minus 5dp. For example, an 80px inset at density 3
                // gives 80 - 15 = 65px.
                params.topMargin = NotchUtils.getSafeTopInset(getContext()) - ScreenUtil.dip2px(5f);
                searchView.setLayoutParams(params);
            }
            searchView.setSearchListener(this);
        }
        searchFilterView = root.findViewById(R.id.search_header);
        fulfillmentFilterView = root.findViewById(R.id.station_packet_fulfillment_filter_view);
        waybillFilterView = root.findViewById(R.id.station_packet_waybill_filter_view);
        notifyFilterView = root.findViewById(R.id.station_packet_notify_filter_view);
        moreFilterContainer = root.findViewById(R.id.station_packet_filter_more);
        packageRecyclerView = root.findViewById(R.id.station_packet_recycler_view);
        filterRecyclerView = root.findViewById(R.id.station_packet_filter_conditions_list);
        filterPanel = root.findViewById(R.id.station_packet_filter_conditions_content);
        clearFilterView = root.findViewById(R.id.station_packet_clear_filter);
        refreshLayout = root.findViewById(R.id.station_packet_refresh_layout);
        filterLoadingView = root.findViewById(R.id.filter_loading_container);
        quickFilterIcon = root.findViewById(R.id.station_packet_quick_filter_icon);
        quickFilterText = root.findViewById(R.id.station_packet_quick_filter_text);
        emptyHintText = root.findViewById(R.id.station_packet_list_empty);
        batchButton = root.findViewById(R.id.batch_button);
        batchButtonText = root.findViewById(R.id.batch_text);
        batchActionText = root.findViewById(R.id.batch_action_text);

        batchOutContainer = root.findViewById(R.id.batch_out_bound_container);
        batchOutContainer.setCallback(this);
        batchOutContainer.setActivity(getActivity());
        // The container's action button starts disabled until a selection updates it.
        batchOutContainer.setButtonEnabled(false);

        registerMessages(Arrays.asList("message_login_status_changed", "MESSAGE_LIST_REFRESH", "msg_setting_change"));
        keyboardEditText = root.findViewById(R.id.search_header_edittext);

        updateSearchHint();
        setupBatchButton();
        bindListeners();

        // Runs HomePermissionManager.locate on non-PDA devices only.
        if (!AppInfo.isPda()) {
            new HomePermissionManager(getActivity()).locate();
        }
    }

    /**
     * Sends the selected or all matching packages to the retention notify endpoint in two steps.
     * The first call has confirm_send false. The server's toast may offer a button with event_type
     * 1001, which sends again with confirm_send true and the result's total. Only a confirmed
     * success resets the page.
     */
    void sendRetentionNotify(boolean isConfirmSend, int total) {
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "confirm_send", isConfirmSend);
        if (isConfirmSend) {
            NullSafeOps.safeMapPut(params, "total", total);
        }

        // With select-all on, send_all is true and no id list is sent, so the server relies on the
        // nested search request.
        boolean selectAll = batchOutContainer.isSelectAll();
        NullSafeOps.safeMapPut(params, "send_all", selectAll);
        if (!selectAll) {
            List<String> packageIds = new ArrayList<>();
            Iterator<SearchItemEntity> iterator = NullSafeOps.safeListIterator(selectedPackages);
            while (iterator.hasNext()) {
                SearchItemEntity entity = iterator.next();
                if (entity != null) {
                    packageIds.add(entity.getPackageId());
                }
            }
            NullSafeOps.safeMapPut(params, "package_id_list", packageIds);
        }

        // The current search parameters are nested under package_search_request on both calls.
        if (searchParams != null) {
            NullSafeOps.safeMapPut(params, "package_search_request", searchParams.toRequestParams());
        }

        // Shows a loading overlay; both callbacks hide it.
        showTip("", true, ProgressStyle.TRANSPARENT.label);
        RequestUtil.postJsonMap("/api/orion/op/notify/retention/batch", null, params, new JsonCallback<JsonResultEntity>() {
            @Override
            public void onFailure(int errorCode, String message) {
                hideTip();
                ToastUtil.showInActivity(getActivity(), message);
            }

            @Override
            public void onSuccess(int statusCode, JsonResultEntity response) {
                handleRetentionResult(statusCode, response);
            }

            public void handleRetentionResult(int statusCode, JsonResultEntity response) {
                hideTip();
                FragmentActivity activity = getActivity();
                // If the activity is gone, no toast is shown and nothing is reset.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (response == null) {
                    return;
                }

                GlobalToastUtils.showWithCallback(response, activity, new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button t) {
                        handleButton(t);
                    }

                    public void handleButton(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        // Event type 1001 sends the confirmed request, using the total from the
                        // first response's result.
                        if (1001 == button.event_type) {
                            int total = JsonHelper.getInt(response.result, "total");
                            sendRetentionNotify(true, total);
                        }
                    }
                });
                // The reset happens only after a confirmed call that succeeds with a null
                // errorMsg.
                if (isConfirmSend && response.success && response.errorMsg == null) {
                    resetFilters();
                    // Runs the cancel handler synchronously, which leaves batch mode and restores
                    // the mobile_type option.
                    batchOutContainer.cancelView.performClick();
                    // This reload is asynchronous; resendMode is cleared right after it is
                    // started.
                    onOutCompleted();
                    // 重发完成：重置重发标记
                    resendMode = false;
                }
            }
        });
    }

    /**
     * Updates the chip chosen by the option's scene: 1 fulfillment, 2 waybill, 3 notify. Any other
     * scene and null options are ignored.
     */
    public void updateFilterLabel(FilterStringEntity item) {
        if (item == null) {
            return;
        }
        // Value "-1" means no filter, so the chip goes back to its default label in NORMAL state.
        // For example, a waybill option "100" with scene 2 shows its desc in SELECT state.
        boolean selected = !TextUtils.equals(item.getValue(), "-1");
        int scene = item.getScene();
        if (scene == 1) {
            if (selected) {
                fulfillmentFilterView.setStatus(FilterItemView.FilterStatus.SELECT);
                fulfillmentFilterView.setText(item.getDesc());
            } else {
                fulfillmentFilterView.setStatus(FilterItemView.FilterStatus.NORMAL);
                fulfillmentFilterView.setText("履约状态");
            }
        } else if (scene == 2) {
            if (selected) {
                waybillFilterView.setText(item.getDesc());
                waybillFilterView.setStatus(FilterItemView.FilterStatus.SELECT);
            } else {
                waybillFilterView.setStatus(FilterItemView.FilterStatus.NORMAL);
                waybillFilterView.setText("包裹状态");
            }
        } else if (scene == 3) {
            if (selected) {
                notifyFilterView.setStatus(FilterItemView.FilterStatus.SELECT);
                notifyFilterView.setText(item.getDesc());
            } else {
                notifyFilterView.setStatus(FilterItemView.FilterStatus.NORMAL);
                notifyFilterView.setText("通知状态");
            }
        }
    }

    /**
     * Hides the custom keyboard, then runs a refresh search with the given keyword rather than the
     * search box text. selected is sent as the one-off selected flag.
     */
    public void searchKeyword(String keyword, boolean selected) {
        Logger.i("PacketListFragment", "do search, key = " + keyword);
        if (searchView != null) {
            searchView.hideCustomKeyboard(getContext());
        }
        doSearch(true, keyword, selected);
    }
}
