/*
 * Shows a paged, checkable list of uncounted packages for the shelf named in the launching intent,
 * and sends the checked ones to outbound in one batch. beforeContentLoad wires the views and the
 * load-more adapter and requests page one; onLoadMore appends further pages to packageList, which
 * the adapter renders. Check state lives on each item, while selectedCount tracks how many are
 * checked, capped at pageSize; the select-all icon and confirm button follow that count.
 * Confirming posts the checked ids and may resubmit with extra fields from a toast button. On full
 * success it drops the sent rows locally and may show a configured picture dialog.
 */
package com.valdanor.station.inventory.packages;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.CollectionUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.dialog.HomePicDialog;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.biztools.entity.PopupConfigResponse;
import com.valdanor.station.biztools.utils.BannerApi;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.entity.common.CommonBoolEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.inventory.adapter.PackageListAdapter;
import com.valdanor.station.inventory.api.InventoryApi;
import com.valdanor.station.inventory.callback.PackageActionListener;
import com.valdanor.station.inventory.entity.UncountedPackageItem;
import com.valdanor.station.inventory.entity.UncountedPackageResponse;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.network.packageapi.PackageApi;
import com.valdanor.station.report.BatchPopReporter;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.search.SearchItemDecoration;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.station.util.StringResourceUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Serves as its own click listener, package row callback and load-more listener, so
 * PackageListAdapter and LoadMoreAdapter call straight back into it.
 */
public class PackagesListActivity extends BaseStationActivity
        implements View.OnClickListener, PackageActionListener, LoadMoreAdapter.OnLoadMoreListener {
    private static final String TAG = "PackagesListActivity";
    private LinearLayout backLayout;
    private TextView titleView;
    private RecyclerView recyclerView;

    private LinearLayout selectAllLayout;
    private ImageView selectAllIcon;
    private TextView confirmButton;

    /**
     * Read once from configuration, falling back to 50 when the key is missing or not a number.
     * The same value sets both the page request size and the cap on checked packages, so changing
     * it moves both.
     */
    private static final int pageSize = NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("station_base.package_list_page_size", "50"), 50);
    /**
     * Built from pageSize, so it must stay declared after it; static fields initialize in textual
     * order, and declared earlier it would embed 0.
     */
    private static final String maxSelectMessage = ("最多勾选" + pageSize + "个包裹");

    /**
     * The 1-based page to request next. It is reset to 1 on refresh and advanced only after a
     * successful non-null result, so a failed request retries the same page.
     */
    private int pageIndex;
    private LoadMoreAdapter adapter;
    private String shelfNumber;                             // 货架号
    /**
     * Number of checked rows in packageList, kept in step by onItemSelected, toggleSelectAll, the
     * auto-check in loadPackages and the reset after outbound. It drives the confirm button and
     * every cap check.
     */
    private int selectedCount;
    /**
     * The one list handed to the adapter; each change made here is followed by setItems or
     * notifyDataChanged so the rows stay in step.
     */
    private List<UncountedPackageItem> packageList;

    /**
     * Becomes false once a page comes back empty or the loaded count reaches the server total.
     * From then on loadPackages refuses every request, a refresh included, until it is set back to
     * true.
     */
    private boolean hasMore;

    public PackagesListActivity() {
        packageList = new ArrayList<>();
        // Starts true so the first loadPackages call from beforeContentLoad is not rejected.
        hasMore = true;
    }

    /**
     * Only binds views. beforeContentLoad dereferences these fields without null checks, so they
     * must be bound before it runs.
     */
    @Override
    public void initViews() {
        backLayout = findViewById(R.id.layout_back);
        titleView = findViewById(R.id.tv_title);
        recyclerView = findViewById(R.id.recycler_view);

        selectAllLayout = findViewById(R.id.ll_select_all);
        selectAllIcon = findViewById(R.id.ib_select_all_icon);
        confirmButton = findViewById(R.id.tv_confirm_button);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getPageSn() {
        return "118322";
    }

    @Override
    public void beforeContentLoad() {
        // Without the extra, shelfNumber stays null and is passed to the package query as it is.
        Intent intent = getIntent();
        if (intent != null) {
            shelfNumber = intent.getStringExtra("shelf_number");
        }

        NullSafeOps.safeSetText(titleView, "待盘点包裹");

        backLayout.setOnClickListener(view -> onBackClick(view));

        selectAllLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // The adapter is bound to the RecyclerView and given the row binder for
        // UncountedPackageItem before it becomes the view's adapter. PackageListAdapter gets this
        // activity as its PackageActionListener.
        adapter = new LoadMoreAdapter();
        adapter.setOnLoadMoreListener(this);
        adapter.attachToRecyclerView(recyclerView);
        adapter.registerItemType(UncountedPackageItem.class, new PackageListAdapter(this));
        recyclerView.addItemDecoration(new SearchItemDecoration(ScreenUtil.dip2px(12f)));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Requests page one; the list stays empty until the callback fills it.
        loadPackages(true);
    }

    /**
     * Treats item.checked as the state after the change, moves selectedCount by one, and updates
     * the select-all icon and confirm button from it.
     */
    @Override
    public void onItemSelected(UncountedPackageItem item) {
        if (!item.checked) {
            // Unchecking any row clears select-all, but the confirm button turns off only when the
            // count drops to zero.
            selectedCount--;
            if (selectAllIcon != null && selectAllIcon.isSelected()) {
                selectAllIcon.setSelected(false);
            }
            if (selectedCount == 0) {
                confirmButton.setEnabled(false);
            }
        } else {
            selectedCount++;
            confirmButton.setEnabled(true);
            boolean checkAll = true;
            // At the cap, the icon lights only if the first pageSize rows are all checked. With
            // pageSize 50, 120 rows loaded and rows 1 to 50 checked, checkAll stays true; the same
            // 50 checks spread elsewhere give false.
            if (selectedCount >= pageSize) {
                // 已加选满最大选择数时，仅检查每页可勾选数量是否全部勾选
                int headIndex = 0;
                Iterator iterator = NullSafeOps.safeListIterator(packageList);
                while (iterator.hasNext()) {
                    UncountedPackageItem itemInfo = (UncountedPackageItem) iterator.next();
                    // headIndex is compared before it is incremented, so exactly pageSize rows are
                    // inspected and the loop stops on row pageSize + 1.
                    if (headIndex++ >= pageSize) {
                        break;
                    } else if (!itemInfo.checked) {
                        checkAll = false;
                        break;
                    }
                }
            } else {
                // Below the cap, every loaded row must be checked for the icon to light.
                Iterator iterator = NullSafeOps.safeListIterator(packageList);
                while (iterator.hasNext()) {
                    UncountedPackageItem itemInfo = (UncountedPackageItem) iterator.next();
                    if (!itemInfo.checked) {
                        checkAll = false;
                        break;
                    }
                }
            }

            if (checkAll && selectAllIcon != null) {
                selectAllIcon.setSelected(true);
            }
        }
    }

    /**
     * Refuses any new check once selectedCount has reached pageSize and shows the limit toast;
     * below the cap it allows it.
     */
    @Override
    public boolean isSelectable() {
        if (selectedCount >= pageSize) {
            ToastUtil.showInActivity(this, maxSelectMessage);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_packages_list;
    }

    /**
     * Fetches the unmasked name, mobile and waybill code for one row, writes them onto the same
     * item and passes it to consumer. On a failed request or an unsuccessful result only a toast
     * appears, and a null response is dropped silently; consumer is not called in any of these
     * cases.
     */
    @Override
    public void loadSensitiveData(UncountedPackageItem item, int sensitiveType,
                                  Consumer<UncountedPackageItem> consumer) {
        PackageApi.reverseSensitiveData(item.id, sensitiveType, new JsonCallback<SensitiveDataResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showForActivity(PackagesListActivity.this, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, SensitiveDataResponse response) {
                handleSensitiveResult(statusCode, (SensitiveDataResponse) response);
            }

            public void handleSensitiveResult(int statusCode, SensitiveDataResponse response) {
                // The base success handling runs first, even when response is null.
                super.onSuccess(statusCode, response);
                if (response == null) {
                    return;
                }
                if (response.result != null && response.success) {
                    // The id is logged at info level; the previous field values are logged only at
                    // debug level, before they are overwritten.
                    Logger.i(TAG, "getdSensitiveData suc! id:" + item.id);
                    Logger.d(TAG, "getSensitiveData suc! name:"
                            + item.unSensitiveName
                            + ", mobile:" + item.unSensitiveMobile
                            + ", waybillCode:" + item.unSensitiveWaybillCode);
                    item.unSensitiveName = response.result.customerName;
                    item.unSensitiveMobile = response.result.mobile;
                    item.unSensitiveWaybillCode = response.result.waybillCode;
                    consumer.accept(item);
                } else {
                    ToastUtil.showInActivity(PackagesListActivity.this, response.errorMsg);
                    PLog.e(TAG, "" + response.errorMsg);
                }
            }
        });
    }

    /**
     * Dispatches by view id for the two views that registered this activity as their listener.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.ll_select_all) {
            toggleSelectAll();
        } else if (viewId == R.id.tv_confirm_button) {
            // Collects ids, in list order, from checked non-null rows. The dialog counts this list
            // and outbound submits it.
            List<String> ids = new ArrayList<>();
            Iterator iterator = NullSafeOps.safeListIterator(packageList);
            while (iterator.hasNext()) {
                UncountedPackageItem item = (UncountedPackageItem) iterator.next();
                if (item != null && item.checked) {
                    ids.add(item.id);
                }
            }

            // Handles a press with nothing checked by logging and returning, with no dialog.
            if (NullSafeOps.safeListSize(ids) <= 0) {
                Logger.e(TAG, "selected id null! 异常情况！！！");
                return;
            }

            StandardNormalDialog dialog = new StandardNormalDialog();
            // The dialog text shows the id count. Confirming sends the ids with a null request, so
            // submitOutbound builds the default body.
            dialog.setContent("你将出库" + NullSafeOps.safeListSize(ids) + "个包裹，是否确认此操作。", null, "确认出库", "取消");
            dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    submitOutbound(ids, null);
                    return true;
                }
            });
            dialog.show(getSupportFragmentManager(), "RequestBindTelDialog");
        }
    }

    /**
     * Called by LoadMoreAdapter; with firstPage false, pageIndex carries on from the last
     * successful page.
     */
    @Override
    public void onLoadMore() {
        loadPackages(false);
    }

    private void onBackClick(View view) {
        // finish runs only when ClickThrottle does not report the tap as throttled.
        if (!ClickThrottle.isThrottled()) {
            finish();
        }
    }

    // 处理全选/取消全选
    private void toggleSelectAll() {
        // The icon flips before the empty-list check, so on an empty list it changes state while
        // no row or count is touched.
        if (selectAllIcon == null) {
            return;
        }
        boolean curStatus = selectAllIcon.isSelected();
        boolean updateStatus = !curStatus;
        selectAllIcon.setSelected(updateStatus);

        if (NullSafeOps.safeListSize(packageList) <= 0) {
            return;
        }

        // Tracked only when rows exist.
        EventTracker.track("7202935", pageParams, null, true);

        // The count is rebuilt from zero in list order: the first pageSize non-null rows are
        // checked and the rest cleared. With pageSize 50 and 70 rows, rows 1 to 50 are checked,
        // rows 51 to 70 cleared, and the limit toast shows.
        selectedCount = 0;
        if (updateStatus) {
            Iterator iterator = NullSafeOps.safeListIterator(packageList);
            while (iterator.hasNext()) {
                UncountedPackageItem item = (UncountedPackageItem) iterator.next();
                if (item == null) {
                    continue;
                }
                if (selectedCount >= pageSize) {
                    item.checked = false;
                } else {
                    item.checked = true;
                    selectedCount++;
                }
            }
            // The toast appears only when rows were actually left out, not when the list size
            // equals the cap exactly.
            if (NullSafeOps.safeListSize(packageList) > pageSize
                    && selectedCount >= pageSize) {
                //toast
                ToastUtil.showInActivity(PackagesListActivity.this, maxSelectMessage);
            }
        } else {
            // Deselecting clears every row and leaves selectedCount at 0, which disables confirm
            // below.
            Iterator iterator = NullSafeOps.safeListIterator(packageList);
            while (iterator.hasNext()) {
                UncountedPackageItem item = (UncountedPackageItem) iterator.next();
                if (item != null) {
                    item.checked = false;
                }
            }
        }
        confirmButton.setEnabled(selectedCount > 0);
        // Rows are redrawn once, after all flags have changed.
        adapter.notifyDataChanged();
    }

    /**
     * Requests page pageIndex of pageSize rows for shelfNumber; firstPage replaces the list and
     * selection, and later pages append. The hasMore check comes before the reset to page 1, so a
     * refresh after the last page needs hasMore set back to true first, as the outbound failure
     * path does.
     */
    private void loadPackages(boolean firstPage) {
        if (!hasMore) {
            Logger.e(TAG, "queryShelfList, hasMore: false.");
            return;
        }
        if (firstPage) {
            Logger.i(TAG, "queryShelfList, refresh.");
            pageIndex = 1;
        }

        InventoryApi.fetchUncountedPackages(pageIndex, pageSize, shelfNumber, new JsonCallback<UncountedPackageResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showForActivity(PackagesListActivity.this, errorMsg);
                // On a transport failure the load is marked incomplete with false, and pageIndex
                // is unchanged, so the next load asks for the same page.
                adapter.setLoadComplete(false);
            }

            @Override
            public void onSuccess(int statusCode, UncountedPackageResponse response) {
                handleQueryResult(statusCode, (UncountedPackageResponse) response);
            }

            // When response is null, unsuccessful or has a null result, the list, pageIndex and
            // hasMore stay as they were, and only a toast or log follows.
            public void handleQueryResult(int statusCode, UncountedPackageResponse response) {
                super.onSuccess(statusCode, response);
                Logger.i(TAG, "queryInventoryPackageList, suc.");
                if (response != null) {
                    if (response.success) {
                        if (response.result == null) {
                            Logger.e(TAG, "queryInventoryPackageList result null.");
                        } else {
                            Logger.i(TAG, "queryInventoryPackageList suc, size:" + NullSafeOps.safeListSize(response.result.getList()));
                            // Advanced before merging, so pageIndex already names the next page,
                            // even when this one was empty.
                            pageIndex++;
                            UncountedPackageResponse.UncountedPackageResult result = response.result;
                            List<UncountedPackageItem> list = result.getList();
                            if (firstPage) {
                                // A refresh drops all loaded rows and resets the icon, button and
                                // count, so no check state carries over from the old rows.
                                packageList.clear();
                                if (selectAllIcon != null) {
                                    selectAllIcon.setSelected(false);
                                }
                                confirmButton.setEnabled(false);
                                selectedCount = 0;
                            } else {
                                // 去重
                                CollectionUtils.removeDuplicate(packageList, list);
                                // While select-all is lit and under the cap, incoming rows are
                                // checked until the cap is reached. With selectedCount 30 and
                                // pageSize 50, a new page of 50 gets its first 20 checked; the
                                // count reaches 50, the limit toast shows and the loop stops.
                                if (selectAllIcon != null && selectAllIcon.isSelected() && selectedCount < pageSize) {
                                    Iterator iterator = NullSafeOps.safeListIterator(list);
                                    while (iterator.hasNext()) {
                                        UncountedPackageItem item = (UncountedPackageItem) iterator.next();
                                        if (item != null) {
                                            item.checked = true;
                                            selectedCount++;
                                            if (selectedCount >= pageSize) {
                                                ToastUtil.showInActivity(PackagesListActivity.this, maxSelectMessage);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            packageList.addAll(list);
                            // Paging stops on an empty page or when the loaded count reaches
                            // result.total. With total 120 and pageSize 50, the list holds 50,
                            // 100, then 120 rows, and the third page ends paging.
                            if (NullSafeOps.safeListSize(list) <= 0 || NullSafeOps.safeListSize(packageList) >= result.total) {
                                hasMore = false;
                            }
                            // The adapter gets packageList, is marked as loaded, and keeps
                            // load-more on only while hasMore holds.
                            adapter.setItems(packageList);
                            adapter.setLoadComplete(true);
                            adapter.setLoadMoreEnabled(hasMore);
                            adapter.notifyDataChanged();
                        }
                    } else {
                        Logger.e(TAG, "queryInventoryPackageList unSuc, errCode:" + response.errorCode + ", errMsg:" + response.errorMsg);
                        ToastUtil.showForActivity(PackagesListActivity.this, response.errorMsg);
                    }
                } else {
                    ToastUtil.showForActivity(PackagesListActivity.this, StringResourceUtil.getString(R.string.station_net_error_toast));
                    Logger.e(TAG, "queryInventoryPackageList response null.");
                }

            }
        });
    }

    // 出库
    private void submitOutbound(List<String> packageIds, Map<String, Object> outboundRequest) {
        // Copies the ids into an array for package_ids. The list itself is kept for a resubmit and
        // for removePackages.
        String[] ids = new String[NullSafeOps.safeListSize(packageIds)];
        for (int i = 0; i < NullSafeOps.safeListSize(packageIds); i++) {
            ids[i] = NullSafeOps.safeListGet(packageIds, i);
        }

        Map<String, Object> request = new HashMap<>();
        // A null outboundRequest builds the default body with package_ids, device and out_flag 0.
        // Otherwise the given map is copied whole, so a resubmit sends every earlier field plus
        // the merged extras.
        if (outboundRequest == null) {
            NullSafeOps.safeMapPut(request, "package_ids", ids);
            NullSafeOps.safeMapPut(request, "device", DeviceUtil2.getDeviceId());
            NullSafeOps.safeMapPut(request, "out_flag", "0");
        } else {
            request.putAll(outboundRequest);
        }
        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/batch",
                null, request, new JsonCallback<CommonBoolEntity>() {

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showForActivity(PackagesListActivity.this, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, CommonBoolEntity response) {
                handleSubmitResult(statusCode, (CommonBoolEntity) response);
            }

            public void handleSubmitResult(int statusCode, CommonBoolEntity entity) {
                super.onSuccess(statusCode, entity);
                // The report runs before the null check, so null responses are recorded too, with
                // result false; the fourth argument marks whether this call was a resubmit.
                if (AbTest.isTrue("ab_monitor_add_5080", true)) {
                    BatchPopReporter.reportOutbound(ids.length, null, entity != null ?
                            entity.result : false, outboundRequest == null ? false : true,
                            entity);
                }

                if (entity == null) {
                    return;
                }

                // The tapped toast button picks the next step. Event type 1001, when the toast
                // carries ext, merges ext and submits the same ids again; type 1 opens
                // button.schema. Any other button on a failed response resets hasMore and reloads
                // page one.
                GlobalToastUtils.showWithCallback(entity, PackagesListActivity.this, new ValueConsumer() {
                    @Override
                    public void accept(Object o) {
                        handleButton((SuccessToast.Button) o);
                    }

                    public void handleButton(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        if (button.event_type == 1001 && (entity.toast != null && entity.toast.ext != null)) {
                            Map<String, Object> map = JsonUtil.toStringObjectMap(entity.toast.ext);
                            // Merging into this call's request, not a new map, keeps package_ids,
                            // device and out_flag from the earlier call in the resubmitted body.
                            request.putAll(map);
                            // 再次调用出库
                            submitOutbound(packageIds, request);
                        } else if (button.event_type == 1) {
                            // 触发跳转
                            RouteNavigator.getInstance().navigateByUrl(PackagesListActivity.this, button.schema);
                        } else if (!entity.success) {
                            // 处理失败，刷新
                            hasMore = true;
                            loadPackages(true);
                        }
                    }
                });

                // Local cleanup happens only when both success and result are true; a success with
                // a false result keeps the list and selection.
                if (!entity.success || !entity.result) {
                    return;
                }

                ConsumerUtil.acceptOnUiThread(confirmButton, view -> {
                    view.setEnabled(false);
                });
                ConsumerUtil.acceptOnUiThread(selectAllIcon, view -> {
                    view.setSelected(false);
                });
                // Removes submitted packages locally instead of reloading, which keeps the loaded
                // pages and scroll position. selectedCount is reset along with the controls above.
                removePackages(packageIds);
                selectedCount = 0;

                // The picture dialog is queried only after a fully successful outbound.
                showInventoryPic();
            }
        });
    }

    /**
     * Asks for the INVENTORY popup config and shows a HomePicDialog only when needShow is set. A
     * failure, a null response or a null result shows nothing.
     */
    private void showInventoryPic() {
        BannerApi.querySubsidyGoods("INVENTORY", new JsonCallback<PopupConfigResponse>() {
            @Override
            public void onFailure(int status, String msg) {
                super.onFailure(status, msg);
            }

            @Override
            public void onSuccess(int code, PopupConfigResponse object) {
                handlePopupConfig(code, (PopupConfigResponse) object);
            }

            public void handlePopupConfig(int code, PopupConfigResponse response) {
                super.onSuccess(code, response);
                if (response == null) {
                    return;
                }

                PopupConfigResponse.PopupConfig popupConfig = response.result;
                if (popupConfig == null) {
                    return;
                }

                if (popupConfig.needShow) {
                    HomePicDialog dialog = new HomePicDialog();
                    // station_code and goods_id are sent with every dismiss, jump and show event.
                    // The show event passes false as the last tracking flag; the other two pass
                    // true.
                    final Map<String, String> trackParams = new HashMap<>();
                    NullSafeOps.safeMapPut(trackParams, "station_code", popupConfig.stationCode);
                    NullSafeOps.safeMapPut(trackParams, "goods_id", popupConfig.goodsId);
                    dialog.setCallbacks(new HomePicDialog.DismissListener() {
                        @Override
                        public void onDismiss(Map<String, String> dismissTrack) {
                            EventTracker.track("7204379", pageParams, trackParams, true);
                        }
                    }, new HomePicDialog.JumpListener() {
                        @Override
                        public void onJump(Map<String, String> jumpTrack) {
                            EventTracker.track("7204380", pageParams, trackParams, true);
                        }
                    }, new HomePicDialog.ShowListener() {
                        @Override
                        public void onShown(Map<String, String> jumpTrack) {
                            EventTracker.track("7204378", pageParams, trackParams, false);
                        }
                    });
                    // The dialog takes the config's target URL as its confirm schema, along with
                    // the image URL and cancel text.
                    DialogContentEntity entity = new DialogContentEntity();
                    entity.confirmSchema = popupConfig.targetUrl;
                    entity.contentImageApp = popupConfig.popupImgUrl;
                    entity.cancelText = popupConfig.cancelButtonText;
                    dialog.setEntity(entity);
                    dialog.show(getSupportFragmentManager(), "PackagesListActivity");
                }
            }
        });
    }

    // 从包裹列表中剔除已出库的包裹
    private void removePackages(List<String> removeIds) {
        // For each id, removes the first row whose id matches and moves on. Each id removes at
        // most one row, ids not in the list are skipped, and the cost grows with ids times rows.
        Iterator idIterator = NullSafeOps.safeListIterator(removeIds);
        while (idIterator.hasNext()) {
            String id = (String) idIterator.next();
            for (ListIterator<UncountedPackageItem> it = packageList.listIterator(); it.hasNext(); ) {
                UncountedPackageItem item = (UncountedPackageItem) it.next();
                if (item != null && NullSafeOps.safeStringEquals(id, item.id)) {
                    it.remove();
                    break;
                }
            }
        }
        // The adapter is refreshed once, after all removals.
        adapter.setItems(packageList);
        adapter.notifyDataChanged();
    }
}
