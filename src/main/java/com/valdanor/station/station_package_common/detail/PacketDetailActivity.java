/*
 * Shows one package's detail page, keyed by the package_id intent extra, and runs the actions
 * offered on it. beforeContentLoad reads the id and calls refresh, which posts to the package info
 * endpoint. bindEntity then stores the result in the entity field and fills the header, tags,
 * label buttons, bottom buttons and the adapter that renders the detail and trace pages. Button
 * taps arrive through PackageLabelHandler into actionCallback, which opens other pages, re-enters
 * stock, sends communications or prints a pickup label. Their results come back through
 * onActivityResult or network callbacks, most ending in another refresh. The entity must be loaded
 * before actions that read its fields.
 */
package com.valdanor.station.station_package_common.detail;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.apm.page_time.PageTimeRecorderManager;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.biztools.image.Callback;
import com.valdanor.station.biztools.image.ImageUploader2;
import com.valdanor.station.biztools.packetDetail.identity.DialHelper;
import com.valdanor.station.biztools.packetDetail.identity.AioIdentityCheckUtils;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.communicated.entities.CheckTelResponse;
import com.valdanor.station.communicated.entities.ContractOperateResponse;
import com.valdanor.station.communicated.contract.CommunicateHandler;
import com.valdanor.station.communicated.view.CommunicateBindTelDialog;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.network.packageapi.PackageApi;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.scan_component.signer.SignerManager;
import com.valdanor.station.scan_component.util.ScanUtil;
import com.valdanor.station.station_package_common.PackageActionListener;
import com.valdanor.station.station_package_common.entity.DetailResponse;
import com.valdanor.station.station_package_common.entity.ExpressTraceEntity;
import com.valdanor.station.station_package_common.entity.ExpressTraceResponse;
import com.valdanor.station.station_package_common.entity.PacketDetailEntity;
import com.valdanor.station.station_package_common.entity.PacketResultEntity;
import com.valdanor.station.station_package_common.entity.PrintCodeEntity;
import com.valdanor.station.station_package_common.entity.SignImageResponse;
import com.valdanor.station.station_package_common.a.ReUploadUtils;
import com.valdanor.station.station_package_common.view.LabelBottomLayout;
import com.valdanor.station.station_package_common.view.PackageLabelHandler;
import com.valdanor.station.station_package_common.view.PackageTabItemView;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.util.TagViewUtils;
import com.valdanor.station.uikit.util.UriUtil;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.widgets.label.LabelLayoutV2;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.PageStatsUtil;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Implements OnRefreshListener for pull-to-refresh, OnClickListener for the reveal-phone button,
 * and OnPrinterSelectedListener so PrinterListDialog can hand back the chosen printer.
 */
public class PacketDetailActivity extends BaseStationActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, OnPrinterSelectedListener {
    private static final String TAG = "PacketDetailActivity";

    /**
     * Request code shared by the pop_repo_page and out_return_page routes; a RESULT_OK reply for
     * it triggers a reload in onActivityResult.
     */
    private static final int REQUEST_CODE_RE_ENTER = 600;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Starts as an empty entity so code that reads it before the first load finds an object.
     * bindEntity replaces it with each server result, so real phone, name or waybill values cached
     * on the old object by requestRealInfo are not carried over.
     */
    private PacketDetailEntity entity = new PacketDetailEntity();
    private LabelLayoutV2 labelLayout;
    private TextView waybillStatusText;
    private TextView wpNameText;
    private TextView customerInfoText;
    private ImageView phoneToggle;
    private TextView waybillCodeText;
    /**
     * Receives label and bottom-button taps; beforeContentLoad attaches actionCallback to it and
     * initViews gives it the signer manager.
     */
    private PackageLabelHandler actionListener = new PackageLabelHandler(this);
    private ImageView revealPhoneButton;
    private LabelBottomLayout bottomLayout;
    private PackageActionListener actionCallback;
    private TextView pickupCodeText;
    /**
     * Set when a reload should wait until the page is visible again; onResume clears it and
     * refreshes once.
     */
    private boolean needRefresh;
    private PackageTabItemView firstTab;
    private TextView titleText;
    private PackageTabItemView secondTab;
    private ViewGroup contentContainer;
    private TextView remarkText;
    private String packageId;
    private ViewGroup backContainer;
    private ViewGroup tagContainer;
    private ViewGroup secondTagContainer;
    /**
     * Builds the view for page index 0 or 1 into contentContainer; the tab click handlers choose
     * the index.
     */
    private PacketDetailAdapter traceHelper;
    /**
     * Filled by requestContactInfo. It stays false until that request succeeds with a non-null
     * result, so communicate sends made before then take the bind-phone path.
     */
    private boolean hasBindTel = false;
    private View lightContainer;
    private TextView lightText;
    private View villageContainer;
    private TextView villageText;
    /**
     * Waybill code of the record whose image tap opened the photo chooser. It is read only when
     * the first upload step finishes, so another image tap before that point changes which record
     * the image is sent for.
     */
    private String pendingUploadKey;
    /**
     * Guards requestOutImage against repeat taps; set before the request and cleared in both its
     * success and failure callbacks.
     */
    private boolean loadingImage = false;
    /**
     * Created on first use in onPrintLabelClick and reused afterwards.
     */
    private PrinterListDialog printerDialog;
    /**
     * Handed to the adapter; running it only marks needRefresh, so the reload waits for the next
     * onResume.
     */
    private Runnable refreshTask;
    private SignerManager signer;

    /**
     * Builds the package action callback and the deferred-refresh task; imageHelper, declared near
     * the end of the class, is also assigned here.
     */
    public PacketDetailActivity() {
        actionCallback = new PackageActionListener() {
            @Override
            public void onPositionChanged(int pos) {
                // Position 1 defers the reload to onResume; any other position reloads at once.
                // Example: pos 0 calls refresh() immediately, pos 1 only sets the flag.
                if (pos == 1) {
                    needRefresh = true;
                } else {
                    refresh();
                }
            }

            @Override
            public void onRefresh() {
                // This callback starts label printing through onPrintLabelClick.
                onPrintLabelClick();
            }

            @Override
            public void onClose() {
                // Opens the edit page with the remark field shown only when the loaded entity's
                // operate mode is 1.
                openEditPage(entity.getOperateMode() == 1);
            }

            @Override
            public void onPackageSelected(int opCode, BasePackageEntity item) {
                // Dispatches by operation code: 22 opens out/return, 21 asks to re-enter stock, 8
                // and 9 send communication types 1 and 2, 1 opens the pop page, and any other code
                // is only logged.
                if (opCode == 22) {
                    // The cast requires the item handed in for code 22 to be a PacketDetailEntity.
                    openOutReturn((PacketDetailEntity) item);
                } else if (opCode == 21) {
                    showCheckPushDialog();
                } else if (opCode == 8) {
                    requestCommunicateSend(1, false);
                } else if (opCode == 9) {
                    requestCommunicateSend(2, false);
                } else if (opCode == 1) {
                    // need_communicate is true only for waybill status 60; any other status opens
                    // the page with false.
                    boolean is_contract = item.getWaybillStatus() == 60;
                    openPopRepo(is_contract);
                } else {
                    Logger.i(TAG, "handleCustomOp unsupported " + opCode);

                }
            }
        };
        refreshTask = new Runnable() {
            @Override
            public void run() {
                needRefresh = true;
            }
        };
        // Uploads for request codes 10002 and 10003 both go through this one instance.
        imageHelper = new ImageUploader2(true);
    }

    @Override
    public void initViews() {
        // The views must be found before initTrace, which inflates into contentContainer and
        // attaches the tab listeners.
        this.refreshLayout = findViewById(R.id.refresh_layout);
        this.refreshLayout.setOnRefreshListener(this);
        this.waybillStatusText = findViewById(R.id.tv_status_desc);
        this.remarkText = findViewById(R.id.tv_remark);
        this.remarkText.setOnClickListener(this);
        this.customerInfoText = findViewById(R.id.tv_customer_info);
        this.phoneToggle = findViewById(R.id.btn_toggle_phone);
        this.waybillCodeText = findViewById(R.id.tv_waybill_code);
        this.wpNameText = findViewById(R.id.tv_wp_name);
        this.pickupCodeText = findViewById(R.id.tv_pickup_code);
        this.titleText = findViewById(R.id.title);
        this.backContainer = findViewById(R.id.iv_back);
        this.tagContainer = findViewById(R.id.tag_container);
        this.secondTagContainer = findViewById(R.id.icon_tag_container);
        this.labelLayout = findViewById(R.id.label_layout);
        this.revealPhoneButton = findViewById(R.id.btn_reveal_phone);
        this.bottomLayout = findViewById(R.id.bottom_layout);
        this.firstTab = findViewById(R.id.packet_detail_tab_first);
        this.secondTab = findViewById(R.id.packet_detail_tab_second);
        this.contentContainer = findViewById(R.id.content_container);

        this.lightContainer = findViewById(R.id.light_code_container);
        this.lightText = findViewById(R.id.tv_light_code);
        this.villageContainer = findViewById(R.id.fulfillment_city_container);
        this.villageText = findViewById(R.id.tv_fulfillment_city);
        // Signers are fetched once here; a RESULT_OK for request code 1500 calls refreshSigners on
        // this same manager.
        this.signer = new SignerManager(this);
        this.signer.fetchSigners(null);
        this.actionListener.setSignerManager(this.signer);

        // Loaded early so hasBindTel is known before a communicate action is tapped; the result
        // arrives asynchronously.
        requestContactInfo();
        initTrace();
    }

    @Override
    public String getPageSn() {
        return "";
    }

    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();
        NullSafeOps.safeSetText(titleText, "");
        backContainer.setOnClickListener(v -> onBackClick(v));

        // refresh() returns at once when this extra is missing or empty, so the page then stays
        // unfilled.
        this.packageId = getIntent().getStringExtra("package_id");
        refresh();

        this.revealPhoneButton.setOnClickListener(this);
        // Routes label and bottom-button taps to actionCallback.
        this.actionListener.setPackageListener(actionCallback);
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public boolean enablePageTime() {
        return true;
    }

    private void initTrace() {
        // The adapter receives the page name, page params and refreshTask along with the action
        // listener.
        this.traceHelper = new PacketDetailAdapter(new PacketDetailAdapter.DetailActionListener() {
            @Override
            public void onImageClick(String waybillCode) {
                // Remembers which record the picked image belongs to; the upload in
                // onActivityResult reads it.
                pendingUploadKey = waybillCode;
                // The chooser's path callback stores the file path in pendingImagePath, which
                // onActivityResult uses for request code 10002.
                PhotoUtils.launchChoose(PacketDetailActivity.this, filePath -> setPendingImagePath(filePath), null, "", "", getPageParams());
            }

            private void setPendingImagePath(String filePath) {
                pendingImagePath = filePath;
            }

            @Override
            public void onMobileClick(String uniqueId, BasePackageEntity.Record item) {
                // Identifiers of the tapped record travel as extra data with the mobile lookup
                // request.
                HashMap<String, Object> dataMap = new HashMap<>();
                NullSafeOps.safeHashMapPut(dataMap, "unique_id", item.getUniqueId());
                NullSafeOps.safeHashMapPut(dataMap, "record_unique_id", item.recordUniqueId);
                NullSafeOps.safeHashMapPut(dataMap, "show_mobile_type", item.showMobileType);

                // hideMask runs from the result callback passed here once the lookup reports back.
                AioIdentityCheckUtils.requestAndShowMobileRecord(uniqueId, String.valueOf(item.getUniqueId()), null, 1, dataMap,
                        "/api/orion/op/record/out/mobile", PacketDetailActivity.this, new ResultCallback<Void>() {
                            @Override
                            public void accept(Void data) {
                                hideMask();
                            }
                        });

            }
        }, getPageSn(), getPageParams(), refreshTask);
        // The adapter's own tab click goes through the same trace request as the second tab.
        this.traceHelper.setTabClickListener(new ResultCallback<Void>() {
            @Override
            public void accept(Void data) {
                requestTrace();
            }
        });
        // Shows page index 0 first; the tab handlers replace it.
        this.traceHelper.instantiateItem(this.contentContainer, 0);

        firstTab.setOnClickListener(this::onFirstTabClick);
        secondTab.setOnClickListener(this::onSecondTabClick);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * requestTrace is asynchronous, so its callback updates the adapter after the index 1 page has
     * been built below.
     */
    private void onSecondTabClick(View v) {
        selectTab(false);
        requestTrace();
        // Resets the vertical bias to 0 so the content sits at the top before the page view is
        // swapped.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentContainer.getLayoutParams();
        layoutParams.verticalBias = 0;
        contentContainer.setLayoutParams(layoutParams);

        // Old page views are removed first so only the selected page remains in the container.
        contentContainer.removeAllViews();
        traceHelper.instantiateItem(contentContainer, 1);
    }

    private void onFirstTabClick(View v) {
        selectTab(true);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentContainer.getLayoutParams();
        layoutParams.verticalBias = 0;
        contentContainer.setLayoutParams(layoutParams);

        contentContainer.removeAllViews();
        traceHelper.instantiateItem(contentContainer, 0);
    }

    /**
     * Does nothing without a package id.
     */
    private void requestTrace() {
        if (TextUtils.isEmpty(this.packageId)) {
            return;
        }
        Map<String, String> params = new HashMap<>(1);
        NullSafeOps.safeMapPut(params, "package_id", this.packageId);
        // The mask shown here is hidden again in the success path and in onFailure.
        showMessageWithStyle("", ProgressStyle.BLACK);
        RequestUtil.postWithParams("/api/orion/op/package/trace", null, params, new JsonCallback<ExpressTraceResponse>() {
            @Override
            public ExpressTraceResponse parse(String jsonStr) throws JSONException {
                Logger.i(TAG, "requestExpressTrace resp:" + jsonStr);
                return super.parse(jsonStr);
            }

            @Override
            public void onSuccess(int statusCode, ExpressTraceResponse response) {
                onTraceLoaded(statusCode, response);
            }

            private void onTraceLoaded(int statusCode, ExpressTraceResponse response) {
                hideMask();
                // A null or unsuccessful response shows the empty state with an empty message.
                if (response == null || !response.success) {
                    traceHelper.showEmptyState(true, "");
                    return;
                }
                ExpressTraceEntity traceEntity = response.getExpressTrace();
                // When a trace exists it is bound and the empty state cleared, but the check below
                // then turns the empty state back on with a retry message if the logistics list is
                // missing or empty. Example: a trace with zero entries is bound and still shows
                // empty.
                if (traceEntity != null) {
                    traceHelper.bindTrace(traceEntity);
                    traceHelper.showEmptyState(false, "");
                }
                if (traceEntity == null || traceEntity.logisticsTraceList == null || traceEntity.logisticsTraceList.isEmpty()) {
                    traceHelper.showEmptyState(true, "暂无轨迹，请稍后重试");
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Logger.i(TAG, "requestExpressTrace error:" + errorCode + ", errorMsg:" + errorMsg);
                hideMask();
                traceHelper.showEmptyState(true, "");
            }
        });
    }

    private void selectTab(boolean isFirst) {
        this.firstTab.setSelect(isFirst);
        this.secondTab.setSelect(!isFirst);
    }

    /**
     * Only a successful response with a non-null result changes hasBindTel; failures keep the
     * previous value.
     */
    private void requestContactInfo() {
        RequestUtil.postForm("/api/orion/basic/setting/contact/info", null, null, new JsonCallback<CheckTelResponse>() {
            @Override
            public void onSuccess(int statusCode, CheckTelResponse response) {
                handleContactInfo(statusCode, response);
            }

            private void handleContactInfo(int statusCode, CheckTelResponse response) {
                super.onSuccess(statusCode, response);
                PLog.i(TAG, "response: " + JsonUtil.toJson(response));
                if (response.success) {
                    CheckTelResponse.CheckTelResult result = response.result;
                    if (result == null) {
                        PLog.i(TAG, "result is null");
                        return;
                    }
                    // Any non-zero type counts as bound. Example: type 0 gives false, type 2 gives
                    // true.
                    hasBindTel = (result.type != 0);
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                super.onFailure(statusCode, errorMsg);
            }
        });
    }

    /**
     * Fetches the out-stock images of the package and opens the pic_detail page when there is at
     * least one record.
     */
    private void requestOutImage() {
        final Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", this.packageId);

        RequestUtil.postForm("/api/orion/op/package/out/image", null, params, new JsonCallback<RecordListResponse>() {
            @Override
            public void onSuccess(int statusCode, RecordListResponse response) {
                handleOutImage(statusCode, response);
            }

            public void handleOutImage(int statusCode, RecordListResponse response) {
                // Cleared before any early return so a later tap can request again.
                loadingImage = false;
                if (response == null) {
                    return;
                }
                if (!response.success) {
                    ToastUtil.showInActivity(PacketDetailActivity.this, response.errorMsg);
                    PLog.e(TAG, response.errorMsg);
                    return;
                }
                List<RecordListResponse.SignRecord> recordList = response.getResultList();
                // An empty record list ends silently, with no toast.
                if (recordList == null || NullSafeOps.safeListSize(recordList) == 0) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("pic_response", response);
                // Passes the whole response; request code 1234 lets onActivityResult reload when
                // that page reports imgUpdate.
                RouteNavigator.getInstance().buildRoute("pic_detail").with(bundle).requestCode(1234).go(PacketDetailActivity.this);
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                loadingImage = false;
                ToastUtil.showInActivity(PacketDetailActivity.this, errorMsg);
            }
        });
    }

    /**
     * Copies the package id and the entity's edit fields into the route bundle; request code 10001
     * makes onActivityResult reload on RESULT_OK.
     */
    private void openEditPage(boolean showRemark) {
        Bundle bundle = new Bundle();
        bundle.putString("package_id", this.packageId);
        bundle.putString("wp_code", entity.getWpCode());
        bundle.putString("wall_code", entity.getRealWaybillCode());
        bundle.putString("wp_name", entity.getWpName());
        bundle.putString("user_name", entity.getRealName());
        bundle.putString("user_mobile", entity.getRealPhone());
        bundle.putString("remark", entity.getRemark());
        bundle.putBoolean("show_remark", showRemark);
        bundle.putBoolean("onlyModifyRemark", entity.getOnlyModifyRemark());
        bundle.putInt("new_package_type", entity.newPackageType);
        bundle.putBoolean("", ScanUtil.isLightZoneOn());
        RouteNavigator.getInstance().buildRoute("package_edit").with(bundle).requestCode(10001).go(PacketDetailActivity.this);

    }

    private void refresh() {
        requestPacketInfo(true);
    }

    /**
     * showMask is false for pull-to-refresh, which has its own spinner; true shows the blocking
     * mask.
     */
    private void requestPacketInfo(boolean showMask) {
        if (TextUtils.isEmpty(this.packageId)) {
            return;
        }
        if (showMask) {
            this.showMessageWithFlag("queryPacketInfo", true);
        }

        // apm
        if (ApmPageUtils.isApmReportEnabled()) {
            // This start mark pairs with the end mark and server cost reported in
            // handlePacketInfo.
            PageTimeRecorderManager.getRecorder(this).reportStartRequest();
        }
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", this.packageId);
        RequestUtil.postWithParams("/api/orion/op/package/info", null, params, new JsonCallback<DetailResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(PacketDetailActivity.this, errorMsg);
                hideMask();
            }

            @Override
            public void onResult(int statusCode, DetailResponse response, Map<String, String> header) {
                handlePacketInfo(statusCode, response, header);
            }

            public void handlePacketInfo(int statusCode, DetailResponse response, Map<String, String> header) {
                // Calls the base onSuccess itself because this path replaces onResult.
                super.onSuccess(statusCode, response);
                // apm
                if (ApmPageUtils.isApmReportEnabled()) {
                    PageTimeRecorderManager.getRecorder(PacketDetailActivity.this).reportEndRequest();
                    PageTimeRecorderManager.getRecorder(PacketDetailActivity.this).reportServerCostTime((String) NullSafeOps.safeMapGet(header, "server_cost"));
                }
                // The mask is hidden before the null checks so it is cleared even when the
                // response or its result is null.
                hideMask();
                if (response == null) {
                    return;
                }
                // The local entity shadows the field; bindEntity copies it into the field.
                PacketDetailEntity entity = response.getResult();
                if (entity == null) {
                    ToastUtil.showInActivity(PacketDetailActivity.this, response.errorMsg);
                } else {
                    bindEntity(entity);
                }
            }
        });
    }

    /**
     * Stores the entity first, so every click handler that reads the field sees this load's data,
     * then fills each view from it.
     */
    public void bindEntity(PacketDetailEntity entity) {
        this.entity = entity;
        // Set on every bind, so the caller receives the package id of the latest load with result
        // code 200.
        this.setResultPackageId(entity);
        boolean remarkVisible = !TextUtils.isEmpty(entity.getRemark());
        this.remarkText.setVisibility(remarkVisible ? View.VISIBLE : View.GONE);
        if (remarkVisible) {
            NullSafeOps.safeSetText(this.remarkText, "" + entity.getRemark());
        }

        NullSafeOps.safeSetText(this.waybillStatusText, entity.getWaybillStatusDesc());
        // The second argument is the fallback colour handed to ColorParser.
        this.waybillStatusText.setTextColor(ColorParser.parseColor(entity.getWaybillStatusColor(), -36096));
        bindBottomButtons(entity);

        NullSafeOps.safeSetText(this.pickupCodeText, entity.getPickupCode());
        // Pickup code styling is changed only when the server sends a colour block; otherwise the
        // view keeps its current style.
        if (entity.getPickUpColor() != null) {
            BasePackageEntity.PickUpColor pickupColor = entity.getPickUpColor();
            ViewBgUtil.applyTextStyle(this.pickupCodeText, pickupColor.textColor, pickupColor.startColor, pickupColor.endColor, pickupColor.text);
        }

        NullSafeOps.safeSetText(this.waybillCodeText, entity.getWaybillCode());

        // The light and fulfillment rows are hidden when their text is empty, so an old value does
        // not stay visible after a reload.
        if (!TextUtils.isEmpty(entity.lightContent)) {
            NullSafeOps.safeSetText(this.lightText, entity.lightContent);
            NullSafeOps.safeSetVisibility(this.lightContainer, View.VISIBLE);
        } else {
            NullSafeOps.safeSetVisibility(this.lightContainer, View.GONE);
        }

        if (!TextUtils.isEmpty(entity.fulfillmentVillage)) {
            NullSafeOps.safeSetText(this.villageText, entity.fulfillmentVillage);
            NullSafeOps.safeSetVisibility(this.villageContainer, View.VISIBLE);
        } else {
            NullSafeOps.safeSetVisibility(this.villageContainer, View.GONE);
        }

        NullSafeOps.safeSetText(this.wpNameText, entity.getWpName());

        // Initial text uses the plain mobile and customer name; togglePhone swaps in the real
        // values.
        NullSafeOps.safeSetText(this.customerInfoText, entity.getMobile() + " " + entity.getCustomerName());

        // Each bind resets the toggle to the unselected state that matches the text just set, and
        // replaces its listener so the click tracks this entity's status.
        phoneToggle.setSelected(false);
        phoneToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePhone();

                Map<String, Object> extInfo = new HashMap<>();
                NullSafeOps.safeMapPut(extInfo, "waybill_status", entity.getWaybillStatus() + "");
                EventTracker.trackEvent("", getPageParams(), extInfo, true);
            }
        });

        // The adapter's image callback requests out-stock images; loadingImage drops repeat taps
        // while a request is in flight.
        traceHelper.bindPacket(entity, new ResultCallback<Void>() {
            @Override
            public void accept(Void data) {
                if (loadingImage) {
                    return;
                }
                loadingImage = true;
                requestOutImage();
                EventTracker.trackEvent("", getPageParams(), null, true);
            }
        });

        bindTags(entity);

        // With the AB flag on, the margin is twice the label margin dimension; the int cast
        // applies before doubling, so 15.5px becomes 15 and then 30. Otherwise it is 8dp on a PDA
        // and 16dp elsewhere, converted to pixels.
        int margin = AbTest.isTrue("ab_adjust_margin_52100", true)
                ? (int) getResources().getDimension(R.dimen.common_label_horizontal_margin) * 2
                : ScreenUtil.dip2px(AppInfo.isPda() ? 8 : 16);
        // Width left for the label buttons, e.g. 1080 - 30 = 1050 px.
        int flowLayoutWidth = ScreenUtil.getDisplayWidth(this) - margin;
        labelLayout.layoutButtons(entity.getBtn_list(), entity, actionListener, getPageParams(), flowLayoutWidth, false);

    }

    private void setResultPackageId(PacketDetailEntity entity) {
        Intent result = new Intent();
        result.putExtra("package_detail_package_id", entity.getPackageId());
        setResult(200, result);
    }

    private void bindBottomButtons(PacketDetailEntity entity) {
        this.bottomLayout.setButtons(entity.bottomBtnList, entity, this.actionListener, getPageParams());
    }

    /**
     * After the dialog confirms, only the contact info is reloaded; the send that led here is not
     * retried.
     */
    private void showBindTelDialog() {
        CommunicateBindTelDialog dialog = new CommunicateBindTelDialog();
        dialog.setCallback(data -> onBindTelConfirm(data), hasBindTel);
        dialog.show(getSupportFragmentManager(), "CommunicateBindTelDialog");

    }

    /**
     * Without a bound phone this only asks CommunicateHandler to check binding and stops; the send
     * must be tapped again after binding.
     */
    private void requestCommunicateSend(final int type, final boolean confirmSend) {
        if (!hasBindTel) {
            PLog.i(TAG, "hasBindTel = false");
            CommunicateHandler.checkBindTel(data -> onBindTelResult(data), this);

            return;
        } else {
            PLog.i(TAG, "hasBindTel = true");
        }
        // confirmSend is false on the first try and true when the result toast's button re-sends
        // through onSendConfirm.
        postCommunicate(confirmSend, type, packageId, "",
                DeviceUtil2.getDeviceId(), new JsonCallback<ContractOperateResponse>() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        super.onFailure(errorCode, errorMsg);
                        PLog.i(TAG, "requestCommunicateSendHome onFailure");
                        ToastUtil.showShort(errorMsg);
                    }

                    @Override
                    public void onSuccess(int statusCode, ContractOperateResponse response) {
                        onSendSuccess(statusCode, response);
                    }

                    public void onSendSuccess(int statusCode, ContractOperateResponse response) {
                        super.onSuccess(statusCode, response);
                        PLog.i(TAG, "requestCommunicateSendHome success");
                        handleSendResult(response, type);
                    }
                });
    }

    /**
     * payAmount is stored under the printer key and also passed as the second argument of
     * postJsonMap; confirm_send is added only when true, as the string "true".
     */
    private void postCommunicate(boolean confirmSend, int type, String packageId, String payAmount, String deviceId,
            JsonCallback<ContractOperateResponse> jsonCallback) {
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "package_id", packageId);
        NullSafeOps.safeHashMapPut(params, "printer", payAmount);
        NullSafeOps.safeHashMapPut(params, "device", deviceId);
        NullSafeOps.safeHashMapPut(params, "type", type);
        if (confirmSend) {
            NullSafeOps.safeHashMapPut(params, "confirm_send", String.valueOf(confirmSend));
        }
        RequestUtil.postJsonMap("/api/orion/op/communicated/in", payAmount, params, jsonCallback);
    }

    /**
     * The toast's button callback re-sends the same type with confirmSend true, so a confirmation
     * the server asks for loops back through requestCommunicateSend.
     */
    private void handleSendResult(final ContractOperateResponse response, final int type) {
        if (response == null) {
            Logger.e(TAG, type + " response null");
            return;
        }
        // Every non-null response reaches the toast, successful or not, before the success check.
        GlobalToastUtils.showWithCallback(response, this, data -> onSendConfirm(type, data));
        if (!response.success) {
            Logger.e(TAG, type + " body unSuc, errCode:" + response.errorCode + ", errMsg:" + response.errorMsg);
            return;
        }
        Logger.i(TAG, type + "");
        if (NullSafeOps.safeListSize(response.getList()) > 0) {
            Logger.i(TAG, type + ":" + NullSafeOps.safeListGet(response.getList(), 0));
        }
        // Plays the success sound through AudioManager2 when the audio option is on, otherwise
        // through StationAudioPlayer, then reloads to show the new status.
        if (AbUtils.isAudioPlayOpt()) {
            AudioManager2.getInstance().playByName(this, "push_success");
        } else {
            StationAudioPlayer.getInstance().playPushSuccess(this);
        }
        refresh();
    }

    /**
     * Index 0 fills the first tag row and index 1 the second; an empty list hides its row.
     */
    private void bindTags(PacketDetailEntity entity) {
        List<List<BannerStyleEntity>> tagListList = entity.getTagListList();
        List<BannerStyleEntity> firstTagList = NullSafeOps.safeListGet(tagListList, 0);
        List<BannerStyleEntity> secondTagList = NullSafeOps.safeListGet(tagListList, 1);

        if (firstTagList.isEmpty()) {
            tagContainer.setVisibility(View.GONE);
        } else {
            // Uses 4dp margins in both directions, converted to pixels.
            TagViewUtils.addTagViewsWithMargins(tagContainer, firstTagList, ScreenUtil.dip2px(4), ScreenUtil.dip2px(4));
            tagContainer.setVisibility(View.VISIBLE);
        }

        if (secondTagList.isEmpty()) {
            secondTagContainer.setVisibility(View.GONE);
        } else {
            TagViewUtils.addTagViewsWithMargins(secondTagContainer, secondTagList, ScreenUtil.dip2px(4), ScreenUtil.dip2px(4));
            secondTagContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog's confirm listener runs reEnterStock through confirmReenter.
     */
    private void showCheckPushDialog() {
        StandardNormalDialog normalDialog = new StandardNormalDialog();
        normalDialog.setContent("", null, "", "");
        normalDialog.setListener(() -> confirmReenter());
        normalDialog.show(getSupportFragmentManager(), "CheckPushDialog");
    }

    /**
     * Binds a light to the package. It is called with null confirm params first, and again with
     * server-supplied params when a toast button asks for confirmation.
     */
    private void bindLight(final String lightSn, final Map<String, Object> confirmParams) {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", entity.getPackageId());
        NullSafeOps.safeMapPut(params, "waybill_code", entity.getWaybillCode());
        NullSafeOps.safeMapPut(params, "light_sn", lightSn);
        NullSafeOps.safeMapPut(params, "wp_code", entity.getWpCode());
        // putAll runs last, so confirm params can overwrite the base keys.
        if (confirmParams != null) {
            params.putAll(confirmParams);
        }
        RequestUtil.postJsonMap("/api/orion/light/bind", null, params, new JsonCallback<StationBaseHttpEntity>() {
            // Metric fields for one request; the instance initializer fills the shared ones when
            // the callback is created, before any response.
            private final Map<String, String> commonParams = new HashMap<>();
            private final Map<String, String> errorParams = new HashMap<>();

            {
                NullSafeOps.safeMapPut(commonParams, "dimension", "button");
                NullSafeOps.safeMapPut(commonParams, "type", "bind");
                NullSafeOps.safeMapPut(commonParams, "page_name", PageStatsUtil.getCurrentPagePath());
                // 1 marks a retry carrying confirm params, 0 the first attempt.
                NullSafeOps.safeMapPut(commonParams, "confirm_flag", (confirmParams != null) ? "1" : "0");

                NullSafeOps.safeMapPut(errorParams, "package_id", String.valueOf(NullSafeOps.safeMapGet(params, "package_id")));
                NullSafeOps.safeMapPut(errorParams, "waybill_code", String.valueOf(NullSafeOps.safeMapGet(params, "waybill_code")));
            }

            private void reportTrack() {
                // Reports both maps once per response, from onFailure or from handleBindResult.
                PmmReportUtil.reportPmm(92285, commonParams, errorParams);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);

                NullSafeOps.safeMapPut(commonParams, "success", "0");
                NullSafeOps.safeMapPut(commonParams, "err_code", errorCode + "");
                NullSafeOps.safeMapPut(errorParams, "err_msg", errorMsg);
                reportTrack();

                ToastUtil.showInActivity(PacketDetailActivity.this, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity response) {
                handleBindResult(statusCode, response);
            }

            public void handleBindResult(int statusCode, StationBaseHttpEntity response) {
                super.onSuccess(statusCode, response);
                // A null response returns before reporting, so no metric is sent for it.
                if (response == null) {
                    return;
                }

                NullSafeOps.safeMapPut(commonParams, "success", response.success ? "1" : "0");
                NullSafeOps.safeMapPut(commonParams, "err_code", response.errorCode + "");
                NullSafeOps.safeMapPut(errorParams, "err_msg", response.errorMsg);

                if (response.toast != null) {
                    NullSafeOps.safeMapPut(commonParams, "toast_type", response.toast.type);
                    // need_confirm is empty for toast types 10, 11 and 20 and "0" for any other
                    // type. Example: type "11" gives "", type "5" gives "0".
                    NullSafeOps.safeMapPut(commonParams, "need_confirm", (Arrays.asList("10", "11", "20").contains(response.toast.type)) ? "" : "0");
                } else {
                    NullSafeOps.safeMapPut(commonParams, "need_confirm", "0");
                }
                reportTrack();

                GlobalToastUtils.showWithCallback(response, PacketDetailActivity.this, new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button data) {
                        handleButton(data);
                    }

                    private void handleButton(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        // Event type 1 opens the button's schema; 1001 and 1011 retry the bind
                        // with confirm params parsed from the toast; other types do nothing.
                        switch (button.event_type) {
                            case 1:
                                RouteNavigator.getInstance().navigateByUrl(PacketDetailActivity.this, button.schema);
                                break;
                            case 1001:
                            case 1011:
                                if (response.toast != null) {
                                    bindLight(lightSn, response.toast.parseExtConformParams());
                                }
                                break;
                        }
                    }

                });
                // Reloads only when the bind succeeded.
                if (response.success) {
                    refresh();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Throttled taps are dropped; only the reveal-phone button is handled here.
        if (ClickThrottle.isThrottled()) {
            return;
        }

        if (v.getId() == R.id.btn_reveal_phone) {
            EventTracker.trackEvent("", getPageParams(), null, true);
            onRevealPhoneClick();
        }
    }

    /**
     * Needs a loaded entity. With a cached real phone it goes straight to DialHelper; otherwise it
     * fetches sensitive data with scene 5 and continues in onRealPhone.
     */
    private void onRevealPhoneClick() {
        if (TextUtils.isEmpty(entity.getPackageId())) {
            return;
        }

        if (!TextUtils.isEmpty(entity.getRealPhone())) {
            showIdentity(entity.getRealPhone());
        } else {
            requestRealInfo(5, new SensitiveCallback() {
                @Override
                public void callback(SensitiveDataResponse.SensitiveData data) {
                    onRealPhone(data);
                }
            });
        }
    }

    /**
     * Reads the field rather than data because requestRealInfo has already stored the phone on the
     * entity; an empty phone does nothing.
     */
    private void onRealPhone(SensitiveDataResponse.SensitiveData data) {
        if (!TextUtils.isEmpty(entity.getRealPhone())) {
            showIdentity(entity.getRealPhone());
        }
    }

    private void showIdentity(String number) {
        DialHelper.dialPhone(this, number);
    }

    /**
     * Selected means the real phone, name and waybill code are shown. From unselected, cached real
     * values are used when phone and waybill code are both present; otherwise scene 1 data is
     * fetched and the switch happens only if both arrive. From selected, it returns to the plain
     * values.
     */
    private void togglePhone() {
        if (ClickThrottle.isThrottled()) {
            return;
        }

        if (this.phoneToggle.isSelected()) {
            phoneToggle.setSelected(false);

            NullSafeOps.safeSetText(customerInfoText, SafeCalls.formatSafely("", entity.getMobile(),
                    entity.getCustomerName()));

            NullSafeOps.safeSetText(waybillCodeText, entity.getWaybillCode());
        } else {
            if (!TextUtils.isEmpty(entity.getRealPhone()) &&
                    !TextUtils.isEmpty(entity.getRealWaybillCode())) {
                phoneToggle.setSelected(true);

                NullSafeOps.safeSetText(customerInfoText, SafeCalls.formatSafely("", entity.getRealPhone(),
                        entity.getRealName()));

                NullSafeOps.safeSetText(waybillCodeText, entity.getRealWaybillCode());
            } else {
                requestRealInfo(1, new SensitiveCallback() {
                    @Override
                    public void callback(SensitiveDataResponse.SensitiveData data) {
                        if (!TextUtils.isEmpty(entity.getRealPhone()) &&
                                !TextUtils.isEmpty(entity.getRealWaybillCode())) {
                            phoneToggle.setSelected(true);

                            NullSafeOps.safeSetText(customerInfoText, SafeCalls.formatSafely("", entity.getRealPhone(),
                                    entity.getRealName()));

                            NullSafeOps.safeSetText(waybillCodeText, entity.getRealWaybillCode());
                        }
                    }
                });
            }
        }
    }

    /**
     * The true return value is handed back to the dialog listener.
     */
    private boolean confirmReenter() {
        reEnterStock();
        return true;
    }

    private void onSendConfirm(int type, Object data) {
        requestCommunicateSend(type, true);
    }

    /**
     * Shows the bind dialog only when the check returns the string "true".
     */
    private void onBindTelResult(String result) {
        if (TextUtils.equals(result, "true")) {
            showBindTelDialog();
        }
    }

    private void onBindTelConfirm(String result) {
        requestContactInfo();
    }

    /**
     * Posts the package id and device id; a reload follows both success and a server-reported
     * failure, but not a transport failure.
     */
    private void reEnterStock() {
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", entity.getPackageId());
        NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDeviceId());

        RequestUtil.postForm("/api/orion/op/cabinet/in/re", null, params, new JsonCallback<PacketResultEntity>() {
            @Override
            public void onSuccess(int statusCode, PacketResultEntity response) {
                handleReEnter(statusCode, response);
            }

            public void handleReEnter(int statusCode, PacketResultEntity response) {
                super.onSuccess(statusCode, response);
                if (response == null) {
                    return;
                }
                if (response.success) {
                    ToastUtil.showInActivity(PacketDetailActivity.this, "重新入库成功");
                } else {
                    ToastUtil.showInActivity(PacketDetailActivity.this, response.errorMsg);
                }
                refresh();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(PacketDetailActivity.this, errorMsg);
            }
        });
    }

    /**
     * Opens the pop page with pop_type 4, page_from 3 and request code 600.
     */
    private void openPopRepo(boolean needCommunicate) {
        Bundle bundle = new Bundle();
        bundle.putString("id", packageId);
        bundle.putInt("pop_type", 4);
        bundle.putBoolean("need_communicate", needCommunicate);
        bundle.putInt("page_from", 3);
        Router.build("pop_repo_page").with(bundle).requestCode(REQUEST_CODE_RE_ENTER).go(PacketDetailActivity.this);
    }

    /**
     * hide_to_return is true only when the gray config's signPkgSupportReturn flag is on and the
     * status is 110. Example: flag on and status 60 gives hide_to_return false but
     * need_communicate true.
     */
    private void openOutReturn(PacketDetailEntity packet) {
        boolean needCommunicate = packet.getWaybillStatus() == 60;
        boolean hideToReturn = BasicSettingManager.getGrayConfig().signPkgSupportReturn && (packet.getWaybillStatus() == 110);
        boolean canReturn = packet.canReturn;
        boolean canMarkProblem = packet.canMarkProblem;
        Bundle bundle = new Bundle();
        bundle.putString("id", packageId);
        bundle.putInt("pop_type", 4);
        bundle.putBoolean("need_communicate", needCommunicate);
        bundle.putBoolean("can_return", canReturn);
        bundle.putBoolean("can_mark_problem", canMarkProblem);
        bundle.putBoolean("hide_to_return", hideToReturn);
        bundle.putInt("page_from", 3);
        Router.build("out_return_page").with(bundle).requestCode(REQUEST_CODE_RE_ENTER).go(PacketDetailActivity.this);
    }

    /**
     * Fetches unmasked data for a scene and caches each non-empty field on the current entity
     * before calling back; empty fields leave the cached value untouched. The callback runs only
     * for a successful response with a result.
     */
    private void requestRealInfo(int sceneType, final SensitiveCallback callback) {
        PLog.i(TAG, "requestRealInfo, id = " + entity.getPackageId() + ", scene = " + sceneType);
        PackageApi.reverseSensitiveData(entity.getPackageId(), sceneType, new JsonCallback<SensitiveDataResponse>() {
            @Override
            public void onSuccess(int statusCode, SensitiveDataResponse response) {
                handleRealInfo(statusCode, response);
            }

            public void handleRealInfo(int statusCode, SensitiveDataResponse response) {
                super.onSuccess(statusCode, response);

                if (response == null) {
                    return;
                }
                if (response.result == null || !response.success) {
                    ToastUtil.showInActivity(PacketDetailActivity.this, response.errorMsg);
                    PLog.e(TAG, "" + response.errorMsg);
                    return;
                }
                String phone = response.result.mobile;
                if (!TextUtils.isEmpty(phone)) {
                    entity.setRealPhone(phone);
                }
                String mobile = response.result.customerName;
                if (!TextUtils.isEmpty(mobile)) {
                    entity.setRealName(mobile);
                }
                String realWaybillCode = response.result.waybillCode;
                if (!TextUtils.isEmpty(realWaybillCode)) {
                    entity.setRealWaybillCode(realWaybillCode);
                }

                callback.callback(response.result);
            }

            @Override
            public void onFailure(int i, String s) {
                super.onFailure(i, s);
                ToastUtil.showInActivity(PacketDetailActivity.this, s);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 600 and 10001 reload on RESULT_OK; 10002 and 10003 upload an image; 1234
        // reloads when imgUpdate is set; 1600 binds a light; 1500 reloads signers.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_RE_ENTER) {
            refresh();
        } else if (resultCode == RESULT_OK && requestCode == 10001) {
            refresh();
        }
        if (requestCode == 10002 && resultCode == RESULT_OK) {
            // Uses the path stored by the chooser callback. It is cleared right after the upload
            // starts; the callback works on the uploaded path it receives, not on this field.
            if (!TextUtils.isEmpty(this.pendingImagePath)) {
                this.imageHelper.uploadPathAsync(pendingImagePath, new Callback<String>() {
                    @Override
                    public void onCallback(String path) {
                        onUploaded(path);
                    }

                    public void onUploaded(String data) {
                        // An empty upload result shows a toast and hides the mask, and no record
                        // update is sent.
                        if (TextUtils.isEmpty(data)) {
                            PLog.i(TAG, "data is empty");
                            ToastUtil.showWithContext(PacketDetailActivity.this, "");
                            hideMask();
                            return;
                        }

                        // Second step: sends the uploaded reference for pendingUploadKey. Any
                        // non-null response reloads the page, and a failure message is shown
                        // centred.
                        ReUploadUtils.uploadImage(data, true, pendingUploadKey, new JsonCallback<SignImageResponse>() {
                            @Override
                            public void onSuccess(int statusCode, SignImageResponse response) {
                                handleUploadResult(statusCode, response);
                            }

                            public void handleUploadResult(int statusCode, SignImageResponse response) {
                                super.onSuccess(statusCode, response);
                                if (response == null) {
                                    return;
                                }
                                refresh();
                                if (!response.success) {
                                    ToastUtil.showTextCentered(response.errorMsg);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMsg) {
                                super.onFailure(errorCode, errorMsg);
                            }
                        });
                    }
                });
                this.pendingImagePath = null;
            }
        } else if (requestCode == 10003 && resultCode == RESULT_OK) {
            if (data != null) {
                // The path comes from the returned content URI; nothing happens when it cannot be
                // resolved.
                final String imagePath = UriUtil.getPathFromUri(PacketDetailActivity.this, data.getData());
                if (!TextUtils.isEmpty(imagePath)) {
                    this.imageHelper.uploadPathAsync(imagePath, new Callback<String>() {
                        @Override
                        public void onCallback(String path) {
                            onUploaded(path);
                        }

                        public void onUploaded(String data) {
                            if (TextUtils.isEmpty(data)) {
                                PLog.i(TAG, "data is empty");
                                ToastUtil.showWithContext(PacketDetailActivity.this, "");
                                hideMask();
                                return;
                            }

                            // Same flow as code 10002, except a failure message uses a short
                            // toast.
                            ReUploadUtils.uploadImage(data, true, pendingUploadKey, new JsonCallback<SignImageResponse>() {
                                @Override
                                public void onSuccess(int statusCode, SignImageResponse response) {
                                    handleUploadResult(statusCode, response);
                                }

                                public void handleUploadResult(int statusCode, SignImageResponse response) {
                                    super.onSuccess(statusCode, response);
                                    if (response == null) {
                                        return;
                                    }
                                    refresh();
                                    if (!response.success) {
                                        ToastUtil.showShort(response.errorMsg);
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode, String errorMsg) {
                                    super.onFailure(errorCode, errorMsg);
                                }
                            });
                        }
                    });
                    // Cleared here too, although this branch does not read it.
                    this.pendingImagePath = null;
                }
            }
        }
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("imgUpdate", false)) {
                refresh();
            }
        }

        if (requestCode == 1600 && resultCode == RESULT_OK) {
            if (data != null) {
                // The returned light serial starts a first bind attempt with no confirm params.
                String result = data.getStringExtra("light_sn");
                bindLight(result, null);
            }
        }
        if (requestCode == 1500 && resultCode == RESULT_OK) {
            this.signer.refreshSigners();
        }
    }

    @Override
    public void onPrinterSelected(PrinterDevice device) {
        // The printer name from the dialog selection goes to the pickup print request.
        printLabel(device.getPrinterName());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the flag before refreshing so each deferral causes one reload.
        if (this.needRefresh) {
            this.needRefresh = false;
            refresh();
        }
    }

    @Override
    public void onRefresh() {
        // Reloads without the mask and stops the spinner after 500 ms, whether or not the response
        // has arrived.
        requestPacketInfo(false);
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 500);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_packet_detail;
    }

    @Override
    public String getName() {
        return "package_detail";
    }

    /**
     * Callback for requestRealInfo, run on the success path with the returned data.
     */
    private interface SensitiveCallback {
        void callback(SensitiveDataResponse.SensitiveData data);
    }

    private ImageUploader2 imageHelper;
    private String pendingImagePath;

    /**
     * Asks the server for a print payload for this package and printer name; a non-empty result is
     * queued and written as hex to the current printer socket.
     */
    private void printLabel(String name) {
        Logger.i(TAG, "start print, name ==" + name);
        if (TextUtils.isEmpty(packageId)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", packageId);
        NullSafeOps.safeMapPut(params, "printer_name", name);

        RequestUtil.postForm("/api/orion/op/printer/pickup", null, params, new JsonCallback<PrintCodeEntity>() {
            @Override
            public void onSuccess(int statusCode, PrintCodeEntity response) {
                handlePrintCode(statusCode, response);
            }

            public void handlePrintCode(int statusCode, PrintCodeEntity entity) {
                super.onSuccess(statusCode, entity);
                if (entity == null) {
                    Logger.i(TAG, "fetch print code failed");
                    return;
                }
                if (!TextUtils.isEmpty(entity.result)) {
                    Logger.i(TAG, "fetch print code success");
                    // Queued on PrinterTaskQueue rather than written in this callback; the socket
                    // is taken from PrinterSocketManager when the task runs.
                    PrinterTaskQueue.getInstance().post(() -> printContent(entity));
                } else {
                    Logger.i(TAG, "fetch print code empty");
                    // An empty result shows the response's error message.
                    ToastUtil.showInActivity(PacketDetailActivity.this, entity.errorMsg);
                }
            }

            private void printContent(PrintCodeEntity entity) {
                PLog.i(TAG, "printer content:" + entity.result);
                PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeHex(entity.result);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(PacketDetailActivity.this, errorMsg);
            }
        });
    }

    /**
     * With a connected socket and a known Bluetooth device, prints straight to that device's name;
     * otherwise shows the printer list, whose selection comes back through onPrinterSelected.
     */
    private void onPrintLabelClick() {
        Logger.i(TAG, "tv_print_label click");
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger.i(TAG, "PrinterSocketManager isSocketConnected");
            BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();
            if (bluetoothDevice != null) {
                Logger.i(TAG, "bluetoothDevice != null");
                printLabel(bluetoothDevice.getName());
                return;
            }
        }

        Logger.i(TAG, "show print dialog");
        // Created once and reused; this activity is its selection listener.
        if (printerDialog == null) {
            printerDialog = new PrinterListDialog();
            printerDialog.setPrinterSelectedListener(this);
        }
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            Logger.i(TAG, "printerListDialog.show");
            printerDialog.show(fm, null);
        }
    }
}
