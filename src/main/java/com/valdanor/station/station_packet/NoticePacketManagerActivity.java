/*
 * Lists packages for one notify status page by page, lets the user check rows and send a batch
 * notify, filter by shipping company, open a package's detail and print a pickup label. initViews
 * reads the status extra and, unless it is "20", wires the ship filter panel and loads its
 * options; beforeContentLoad then wires the list adapter and asks for page 1. fetchPackets,
 * onLoadMore and showPackets share the page counter, packetList and selectedList, while row checks
 * come back through onItemSelected and the select-all click. Selected companies in filterItems go
 * out as wp_code_list with both the list and the batch request, and a successful batch notify
 * reloads from page 1. Each method first asks EfixPatchProxy and returns early, or returns its
 * result, when the proxy reports the call handled.
 */
package com.valdanor.station.station_packet;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_toast.utils.ToastHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.WpListResponse;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.station_package_common.PackageEventListener;
import com.valdanor.station.station_package_common.entity.PrintCodeEntity;
import com.valdanor.station.station_package_common.view.SearchItemAdapter;
import com.valdanor.station.station_packet.entity.FilterStringEntity;
import com.valdanor.station.station_packet.entity.NoticePacketResponse;
import com.valdanor.station.station_packet.view.FilterItemView;
import com.valdanor.station.station_packet.view.HorizontalSpacingDecoration;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.widgets.ItemSpaceDecoration;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the click, printer-selection, package-event and load-more callbacks itself, so the
 * views, the row adapter, the printer dialog and the list adapter all report back into this one
 * instance.
 */
public class NoticePacketManagerActivity extends BaseStationActivity
    implements View.OnClickListener, OnPrinterSelectedListener, PackageEventListener,
        LoadMoreAdapter.OnLoadMoreListener {
    private static final String TAG = "SearchActivity";
    /**
     * Read from the "status" intent extra; "20" picks the retry labels and batch types 1 or 2, any
     * other value picks the pending labels, the ship filter and types 3 or 4.
     */
    private String status;
    private TextView statusText;
    private RecyclerView noticeRecycler;
    private ViewGroup selectAllView;
    private TextView notifyButton;
    private ImageView selectAllIcon;
    private LoadMoreAdapter noticeAdapter;
    /**
     * Set by onMessage just before printing; printLabel sends nothing while it is null or empty.
     */
    private String printPackageId;
    private PrinterListDialog printerDialog;
    /**
     * One-based page counter: onLoadMore raises it, a failed fetch lowers it again, and filter
     * confirm and batch success set it back to 1.
     */
    private int page;
    /**
     * Sent as page_size and also the threshold for more pages: a reply with 20 rows keeps
     * load-more on, one with 7 rows turns it off.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Every row loaded so far across pages; cleared only when a page-1 reply arrives.
     */
    private List<SearchItemEntity> packetList;
    /**
     * Rows currently checked; it feeds package_id_list in batchNotify and decides whether the
     * notify button is enabled.
     */
    private List<SearchItemEntity> selectedList;

    // 筛选相关
    private String filterKey;
    /**
     * filterKey holds "ship" while the company panel is open and "" while it is closed; the click
     * handler toggles on that value.
     */
    private FilterItemView shipFilter;
    private View filterPanel;
    private FilterContentAdapter filterAdapter;
    private RecyclerView filterRecycler;
    /**
     * One entry per shipping company, filled in place by loadShipFilters and read by the filter
     * adapter, confirm, reset and getSelectedWpCodes.
     */
    private List<FilterStringEntity> filterItems;

    /**
     * Starts with an empty filter key, empty lists and page 1, so the first fetch asks for page 1
     * with no company filter.
     */
    public NoticePacketManagerActivity() {
        if (EfixPatchProxy.invoke1(this, 2834).handled) {
            return;
        }
        this.filterKey = "";
        this.packetList = new ArrayList<>();
        this.selectedList = new ArrayList<>();
        this.filterItems = new ArrayList<>();
        this.page = 1;
    }

    /**
     * Returns the activity itself, used where a Context is needed and cast back to Activity for
     * the toast in the confirm branch.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Builds the request from the current page, status and page size, adds wp_code_list only when
     * at least one company is selected, and posts it as JSON; before the company list arrives, or
     * for status "20", the key is left out.
     */
    private void fetchPackets() {
        if (EfixPatchProxy.invoke1(this, 2860).handled) {
            return;
        }
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        NullSafeOps.safeMapPut(hashMap, "page", String.valueOf(page));
        NullSafeOps.safeMapPut(hashMap, "notify_status", status);
        NullSafeOps.safeMapPut(hashMap, "page_size", String.valueOf(PAGE_SIZE));
        List<String> selectedCodes = getSelectedWpCodes();
        if (!selectedCodes.isEmpty()) {
            NullSafeOps.safeMapPut(hashMap, "wp_code_list", selectedCodes);
        }
        RequestUtil
                .postJsonMap("/api/orion/op/package/notify", null, hashMap, new JsonCallback<NoticePacketResponse>() {
            @Override
            public void onSuccess(int httpCode, NoticePacketResponse response) {
                super.onSuccess(httpCode, response);
                if (response == null) {
                    Logger.e(TAG, "searchMobile body null.");
                } else {
                    if (response != null) {
                        // Every non-null reply goes to GlobalToastUtils before its success flag is
                        // checked.
                        GlobalToastUtils.show(response, NoticePacketManagerActivity.this);
                    }
                    if (!response.success) {
                        Logger.e(TAG, "packet unSuc, errCode:" + response.errorCode + ", errMsg:" + response.errorMsg);
                    } else if (response.result != null && response.result.detail != null) {
                        Logger.i(TAG, "packet suc.size:" + NullSafeOps.safeListSize(response.result.detail));
                        NoticePacketManagerActivity.this.showPackets(response.result.detail);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                // Undoes the increment made by onLoadMore so the same page is asked for again:
                // page 3 failing drops back to 2, and the next load-more asks for 3 again; page 1
                // never goes below 1.
                if (page > 1) {
                    page--;
                }
                ToastUtil.showInActivity(NoticePacketManagerActivity.this, msg);
            }
        });
    }

    /**
     * Fetches the shipping companies and rebuilds filterItems, each entry a multi-select button
     * with wpName as text and wpCode as value; it is called only from initViews for statuses other
     * than "20".
     */
    private void loadShipFilters() {
        if (EfixPatchProxy.invoke1(this, 2863).handled) {
            return;
        }
        RequestUtil.post("/api/orion/basic/ship",
                null,
                new JsonCallback<WpListResponse>() {
                    @Override
                    public void onSuccess(int status, WpListResponse body) {
                        // Cleared before the null check, so repeated calls never duplicate entries
                        // and a null body leaves the filter empty.
                        NoticePacketManagerActivity.this.filterItems.clear();
                        if (body == null) {
                            return;
                        }
                        Iterator iterator =
                            com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeListIterator(body
                            .getResult());
                        while (iterator.hasNext()) {
                            WpEntity wpEntity = (WpEntity) iterator.next();
                            // Null entries from the reply are skipped rather than added.
                            if (wpEntity == null) {
                                continue;
                            }
                            FilterStringEntity entity = new FilterStringEntity();
                            NoticePacketManagerActivity.this.filterItems.add(entity);
                            entity.setMultiButton();
                            entity.setDesc(wpEntity.wpName);
                            entity.setValue(wpEntity.wpCode);
                            // Every company starts selected, so the default filter covers all of
                            // them and confirm shows the full label.
                            entity.setSelect(true);
                        }
                    }
                });
    }

    /**
     * Collects the values of checked entries in list order; an empty or unfilled list gives an
     * empty result, which callers take as no filter.
     */
    private List<String> getSelectedWpCodes() {
        PatchResult patchResult2 = EfixPatchProxy.invoke1(this, 2867);
        if (patchResult2.handled) {
            return (List<String>) patchResult2.result;
        }

        List<String> codes = new ArrayList<>();
        Iterator<FilterStringEntity> iterator = NullSafeOps.safeListIterator(filterItems);
        while (iterator.hasNext()) {
            FilterStringEntity item = iterator.next();
            if (item.isSelect()) {
                codes.add(item.getValue());
            }
        }
        return codes;
    }

    /**
     * A page-1 reply replaces the rows and clears both the selection and the select-all icon;
     * later pages append to packetList before the adapter is refreshed.
     */
    private void showPackets(List<SearchItemEntity> packets) {
        if (EfixPatchProxy.invoke2(packets, this, 2870).handled) {
            return;
        }
        int size = NullSafeOps.safeListSize(packets);
        // A full page of 20 rows keeps load-more on, 19 turns it off.
        boolean moreEnabled = size >= PAGE_SIZE;
        if (page == 1) {
            selectedList.clear();
            packetList.clear();
            selectAllIcon.setSelected(false);
        }
        packetList.addAll(packets);
        noticeAdapter.setItems(packetList);
        noticeAdapter.finishLoading(true);
        noticeAdapter.setLoadMoreEnabled(moreEnabled);
        noticeAdapter.notifyDataChanged();
    }

    /**
     * Posts the package id and printer name for a print code; a non-empty result is queued as a
     * job that writes it as hex to the current printer socket, while an empty one shows the
     * reply's errorMsg.
     */
    private void printLabel(String printerName) {
        if (EfixPatchProxy.invoke2(printerName, this, 2881).handled) {
            return;
        }
        Logger.i(TAG, "start print");
        if (TextUtils.isEmpty(printPackageId)) {
            return;
        }
        HashMap<String, String> hashMap = new HashMap<String, String>();
        NullSafeOps.safeMapPut(hashMap, "package_id", printPackageId);
        NullSafeOps.safeMapPut(hashMap, "printer_name", printerName);

        RequestUtil
                .postForm("/api/orion/op/printer/pickup",
                        null,
                        hashMap,
                        new JsonCallback<PrintCodeEntity>() {
                            // Runs on the print queue and writes the code through a PrinterChannel
                            // opened on the socket PrinterSocketManager holds at that moment.
                            private void printEntity(PrintCodeEntity entity) {
                                PLog.i(TAG, "printer content:" + entity.result);
                                PrinterChannel
                                    .create(PrinterSocketManager.getInstance().getSocket())
                                    .writeHex(entity.result);
                            }

                            @Override
                            public void onSuccess(int httpCode, PrintCodeEntity responseBody) {
                                super.onSuccess(httpCode, responseBody);
                                if (responseBody == null) {
                                    Logger.i(TAG, "fetch print code failed");
                                    return;
                                }

                                if (!TextUtils.isEmpty(responseBody.result)) {
                                    Logger.i(TAG, "fetch print code success");
                                    // Handing the write to PrinterTaskQueue keeps it out of the
                                    // network callback and in line with other print jobs.
                                    PrinterTaskQueue.getInstance()
                                                    .post(() -> printEntity(responseBody));
                                } else {
                                    Logger.i(TAG, "fetch print code empty");
                                    ToastUtil.showTextCentered(responseBody.errorMsg);
                                }
                            }

                            @Override
                            public void onFailure(int code, String error) {
                                super.onFailure(code, error);
                                ToastUtil.showInActivity(NoticePacketManagerActivity.this, error);
                            }
                        });
    }

    /**
     * Chooses the request type from status and the select-all icon: status "20" gives 2 when all
     * are selected, else 1; any other status gives 4 or 3 the same way. Pending status with one
     * checked row and the icon off sends type 3 with that row's id, confirm_send and any selected
     * company codes.
     */
    private void batchNotify(boolean confirmSend) {
        if (EfixPatchProxy.invoke2(confirmSend ? (byte) 1 : (byte) 0, this, 2888).handled) {
            return;
        }
        // Without a status no type can be chosen, so nothing is sent.
        if (status == null) {
            return;
        }
        int actionType;
        boolean allSelected = selectAllIcon.isSelected();
        if (com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeStringEquals(status, "20")) {
            actionType = allSelected ? 2 : 1;
        } else {
            actionType = allSelected ? 4 : 3;
        }

        // Package ids follow the order of selectedList and come from extractPackageId.
        List<String> packageIds = ConsumerUtil.CollectionOptional.wrap(selectedList)
                .map2(NoticePacketManagerActivity::extractPackageId).toList();

        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "package_id_list", packageIds);
        NullSafeOps.safeHashMapPut(params, "type", actionType);
        NullSafeOps.safeHashMapPut(params, "confirm_send", confirmSend);
        List<String> selectedCodes = getSelectedWpCodes();
        if (!selectedCodes.isEmpty()) {
            NullSafeOps.safeHashMapPut(params, "wp_code_list", selectedCodes);
        }
        RequestUtil.postRaw("/api/orion/op/notify/batch",
                null,
                JsonUtil.toJson(params),
                new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onSuccess(int httpCode, StationBaseHttpEntity body) {
                        super.onSuccess(httpCode, body);
                        if (body == null) {
                            return;
                        }
                        // The consumer resends with confirmSend true; it rebuilds ids, type and
                        // codes from the selection state at the time it runs.
                        GlobalToastUtils.showWithCallback(body,
                                NoticePacketManagerActivity.this,
                                new ValueConsumer<Object>() {
                                    @Override
                                    public void accept(Object value) {
                                        batchNotify(true);
                                    }
                                });
                        // A success reloads from page 1, and showPackets then clears the selection
                        // and the select-all icon.
                        if (body.success) {
                            page = 1;
                            fetchPackets();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        super.onFailure(errorCode, msg);
                    }
                });
    }

    /**
     * Static so it can serve as a method reference in batchNotify; it returns the row's package
     * id.
     */
    private static String extractPackageId(SearchItemEntity item) {
        PatchResult patchResult2 = EfixPatchProxy.invoke1WithNull(item, 2896);
        if (patchResult2.handled) {
            return (String) patchResult2.result;
        }

        return item.getPackageId();
    }

    private void onBackClick(View view) {
        if (EfixPatchProxy.invoke2(view, this, 2898).handled) {
            return;
        }
        finish();
    }

    /**
     * Without a status nothing is bound or wired and the method returns; otherwise it binds views
     * and sets labels by status.
     */
    @Override
    public void initViews() {
        if (EfixPatchProxy.invoke1(this, 2847).handled) {
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            status = intent.getStringExtra("status");
        }

        if (status == null) {
            PLog.e(TAG, "status is null!");
            return;
        }

        noticeRecycler = findViewById(R.id.list_view);
        selectAllView = findViewById(R.id.layout_select);
        selectAllIcon = findViewById(R.id.icon_select);
        notifyButton = findViewById(R.id.tv_notice);
        // Stays disabled until a row check or the select-all click puts at least one row in
        // selectedList.
        notifyButton.setEnabled(false);
        statusText = findViewById(R.id.tv_status);

        shipFilter = findViewById(R.id.item_filter_view);
        // For status "20" only the labels change; the ship filter is neither made visible nor
        // wired and filterItems stays empty, so no wp_code_list is sent.
        if (NullSafeOps.safeStringEquals(status, "20")) {
            NullSafeOps.safeSetText(statusText, "通知失败");
            NullSafeOps.safeSetText(notifyButton, "重新通知");
        } else {
            NullSafeOps.safeSetText(notifyButton, "批量通知");
            NullSafeOps.safeSetText(statusText, "待通知");
            shipFilter.setVisibility(View.VISIBLE);

            View dummyView = shipFilter.findViewById(R.id.dummy_view);

            ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) dummyView.getLayoutParams();

            params.matchConstraintPercentHeight = 0;

            dummyView.setLayoutParams(params);

            shipFilter.refresh();
            shipFilter.setOnClickListener(this);

            findViewById(R.id.tv_filter_reset).setOnClickListener(this);
            findViewById(R.id.tv_filter_confirm).setOnClickListener(this);

            filterPanel = findViewById(R.id.layout_filter);

            // The listener overrides nothing; confirm and reset work on the filterItems entities
            // directly.
            filterAdapter = new FilterContentAdapter(new FilterContentAdapter.FilterSelectListener() {});
            // Passes the same list instance that loadShipFilters later refills in place.
            filterAdapter.setItems(filterItems, 1);
            filterRecycler = findViewById(R.id.filter_content);
            filterRecycler.setAdapter(filterAdapter);
            filterRecycler.addItemDecoration(new HorizontalSpacingDecoration());
            // Company buttons are laid out three per row.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
            filterRecycler.setLayoutManager(gridLayoutManager);
            // Runs asynchronously; opening the panel passes filterItems to the adapter again, so a
            // list filled later is shown then.
            loadShipFilters();
        }

        NoticePacketManagerActivity activity = this;
        findViewById(R.id.icon_back).setOnClickListener(view -> activity.onBackClick(view));
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.invoke1(this, 2857).handled) {
            return;
        }
        // Depends on views bound in initViews; it wires the notify and select-all clicks and the
        // list adapter, then asks for the first page.
        selectedList.clear();
        notifyButton.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        noticeAdapter = new LoadMoreAdapter();
        // Row width is the display width less 24dp; where 24dp converts to 72px, a 1080px display
        // gives 1008px.
        int width = ScreenUtil.getDisplayWidth(this) - ScreenUtil.dip2px(24f);
        noticeAdapter.bindItemType(SearchItemEntity.class,
                new SearchItemAdapter(this, this, 3, width));
        noticeAdapter.attachToRecyclerView(noticeRecycler);
        noticeAdapter.setOnLoadMoreListener(this);

        noticeRecycler.setAdapter(noticeAdapter);
        noticeRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false));
        noticeRecycler.addItemDecoration(new ItemSpaceDecoration());
        fetchPackets();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_packet_notice;
    }

    @Override
    public void onItemSelected(SearchItemEntity item) {
        if (EfixPatchProxy.invoke2(item, this, 2873).handled) {
            return;
        }
        boolean wasSelected = selectedList.contains(item);
        boolean shouldBeSelected = item.isSelect();

        if (wasSelected && !shouldBeSelected) {
            selectedList.remove(item);
            if (selectAllIcon.isSelected()) {
                selectAllIcon.setSelected(false);
            }
        }

        if (!wasSelected && shouldBeSelected) {
            selectedList.add(item);
            // select all icon refresh
            boolean allOk = true;
            Iterator<SearchItemEntity> iterator =
                NullSafeOps.safeListIterator(packetList);
            while (iterator.hasNext()) {
                SearchItemEntity itemOk = iterator.next();
                // Rows whose waybill status is neither 100 nor 200 are skipped, the same rule the
                // select-all click uses, so they never keep the icon off.
                if (itemOk.getWaybillStatus() != 100 && itemOk.getWaybillStatus() != 200) {
                    continue;
                }

                if (!itemOk.isSelect()) {
                    allOk = false;
                    break;
                }
            }
            // With two rows at status 100 and one at 300, checking both 100 rows turns the icon
            // on.
            selectAllIcon.setSelected(allOk);
        }

        notifyButton.setEnabled(!selectedList.isEmpty());
    }

    /**
     * Opens the packet detail route with the row's package id under request code 2000.
     */
    @Override
    public void onItemAction(SearchItemEntity item, int pos) {
        if (EfixPatchProxy.invoke3(item, pos, this, 2875).handled) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("package_id", item.getPackageId());
        Router.build("packet_detail")
                .with(bundle)
                .requestCode(2000)
                .go(this);
    }

    /**
     * Takes the message as the package id to print; a connected socket with a device prints
     * straight to that device's name, otherwise the printer list dialog is shown and its choice
     * arrives in onPrinterSelected.
     */
    @Override
    public void onMessage(String message) {
        if (EfixPatchProxy.invoke2(message, this, 2879).handled) {
            return;
        }
        printPackageId = message;
        Logger.i(TAG, "tv_print_label click");
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger.i(TAG, "PrinterSocketManager isSocketConnected");
            BluetoothDevice connectedDevice = PrinterSocketManager.getInstance().getDevice();
            if (connectedDevice != null) {
                Logger.i(TAG, "bluetoothDevice != null");
                printLabel(connectedDevice.getName());
                return;
            }
        }

        Logger.i(TAG, "show print dialog");
        // The dialog is built once and reused, with this activity as its selection listener.
        if (printerDialog == null) {
            printerDialog = new PrinterListDialog();
            printerDialog.setPrinterSelectedListener(this);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            Logger.i(TAG, "printerListDialog.show");
            printerDialog.show(fragmentManager, null);
        }
    }

    /**
     * Throttled clicks are dropped before dispatching on the view id.
     */
    @Override
    public void onClick(View v) {
        if (EfixPatchProxy.invoke2(v, this, 2883).handled) {
            return;
        }
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = v.getId();
        if (v.getId() == R.id.layout_select) {
            // Works only while the icon is enabled: selectedList is emptied, then either rows with
            // waybill status 100 or 200 are checked and the rest unchecked, or every row is
            // unchecked. If no row qualifies, the icon stays off and the button stays disabled.
            if (selectAllIcon.isEnabled()) {
                selectedList.clear();
                if (!selectAllIcon.isSelected()) {
                    Iterator<SearchItemEntity> iterator =
                        NullSafeOps.safeListIterator(packetList);
                    while (iterator.hasNext()) {
                        SearchItemEntity item = iterator.next();
                        if (item.getWaybillStatus() != 100 && item.getWaybillStatus() != 200) {
                            item.setSelect(false);
                            selectedList.remove(item);
                            continue;
                        }

                        item.setSelect(true);
                        selectedList.add(item);
                    }
                    selectAllIcon.setSelected(!selectedList.isEmpty());
                } else {
                    Iterator<SearchItemEntity> iterator =
                        NullSafeOps.safeListIterator(packetList);
                    while (iterator.hasNext()) {
                        SearchItemEntity item2 = iterator.next();
                        item2.setSelect(false);
                    }
                    selectAllIcon.setSelected(false);
                }
                // The adapter is refreshed so row check marks match the flags just set.
                noticeAdapter.setItems(packetList);
                noticeAdapter.notifyDataChanged();
            }
            notifyButton.setEnabled(!selectedList.isEmpty());
        } else if (v.getId() == R.id.tv_notice) {
            batchNotify(false);
        } else if (id == R.id.item_filter_view) {
            // A second tap on the filter closes the panel and refreshes the filter view; the first
            // opens it, marks it clicked and hands filterItems to the adapter again.
            if (NullSafeOps.safeStringEquals(filterKey, "ship")) {
                filterKey = "";
                NullSafeOps.setViewVisibility(filterPanel, View.GONE);
                shipFilter.refresh();
            } else {
                filterKey = "ship";
                shipFilter.setStatus(FilterItemView.FilterStatus.CLICK);
                NullSafeOps.setViewVisibility(filterPanel, View.VISIBLE);
                filterAdapter.setItems(filterItems, 1);
            }

        } else if (id == R.id.tv_filter_confirm) {
            // Scans the flags: with none checked, or with no companies at all, a toast asks for at
            // least one and the panel stays open. Otherwise the panel closes, the label shows all
            // or some companies, and the list reloads from page 1.
            boolean selectedNone = true;
            boolean selectedAll = true;
            Iterator<FilterStringEntity> iterator = NullSafeOps.safeListIterator(filterItems);
            while (iterator.hasNext()) {
                FilterStringEntity entity = iterator.next();
                if (entity.isSelect()) {
                    selectedNone = false;
                } else {
                    selectedAll = false;
                }
            }

            if (selectedNone) {
                ToastHelper.showToast(((Activity) getContext()), "请至少选择一项");
            } else {
                NullSafeOps.setViewVisibility(filterPanel, View.GONE);
                filterKey = "";

                if (selectedAll) {
                    shipFilter.setStatus(FilterItemView.FilterStatus.NORMAL);
                    shipFilter.setText("全部快递公司");
                } else {
                    shipFilter.setStatus(FilterItemView.FilterStatus.SELECT);
                    shipFilter.setText("已选择部分快递公司");
                }

                page = 1;
                fetchPackets();
            }

        } else if (id == R.id.tv_filter_reset) {
            // Reset checks every company and redraws the panel but neither closes it nor reloads;
            // confirm applies the change.
            Iterator<FilterStringEntity> iterator = NullSafeOps.safeListIterator(filterItems);
            while (iterator.hasNext()) {
                iterator.next().setSelect(true);
            }
            filterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The base onCreate runs only when the proxy does not handle the call.
        if (EfixPatchProxy.invoke2(bundle, this, 2838).handled) {
            return;
        }
        super.onCreate(bundle);
    }

    @Override
    public void onLoadMore() {
        if (EfixPatchProxy.invoke1(this, 2893).handled) {
            return;
        }
        // Page is incremented before the request and is rolled back in fetchPackets if it fails.
        page++;
        fetchPackets();
    }

    @Override
    public void onPrinterSelected(PrinterDevice item) {
        if (EfixPatchProxy.invoke2(item, this, 2892).handled) {
            return;
        }

        printLabel(item.getPrinterName());
    }
}
