/*
 * Runs the inbound scan screen, taking codes from the camera preview or a handheld scanner and
 * registering each package with the server. Each recognised code goes through getResult, is
 * checked against the light bar and shelf-code rules, and otherwise reaches submitOcrScan, which
 * posts it to the ocr_scan endpoint. The reply decides the next step: a finished candidate package
 * is shown in the bottom-sheet list, while a missing carrier or customer leads to a carrier list,
 * a mobile chooser, a temporary-mobile prompt or the manual edit dialog, each of which calls
 * submitOcrScan again with scene 1 or 2. The seek bar starts a batch inbound through uploadScanIn,
 * which repeats itself with the server's batch id until nothing remains. packageList, total and
 * hasMorePackages mirror what the adapter shows, resetScanState clears the per-scan fields, and
 * setOcrStopFlag pauses recognition while a request or dialog is open, so every exit path must
 * release it again.
 */
package com.valdanor.station.rural_scan_component.scanIn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.ocr.OcrConfig;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.pda.PdaManager;
import com.valdanor.station.biztools.pda.PdaManagerProvider;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.push_repo.entity.OcrParseEntity;
import com.valdanor.station.push_repo.entity.PrepareResponse;
import com.valdanor.station.push_repo.helper.TemporaryMobileDialogManager;
import com.valdanor.station.push_repo.multi_result.MultiResultData;
import com.valdanor.station.push_repo.multi_result.MultiResultLayer;
import com.valdanor.station.report.ReportTypes;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager;
import com.valdanor.station.rural_scan_component.common.CommonComponent;
import com.valdanor.station.rural_scan_component.common.RuralLightBarComponent;
import com.valdanor.station.rural_scan_component.common.RuralPrinterComponent;
import com.valdanor.station.rural_scan_component.dialog.MobileChooseDialog;
import com.valdanor.station.rural_scan_component.dialog.RuralEditManualDialog;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;
import com.valdanor.station.rural_scan_component.entity.PickCodeRuleResponse;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.rural_scan_component.entity.RuralScanResultEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.scanIn.dialog.PickUpRuleSelectFragment;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInDeleteResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInItemResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInModifyResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInPackageEntity;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInPackageListResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInPickCodeResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInQueryResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInUploadResponse;
import com.valdanor.station.rural_scan_component.utils.RuralImageUploader;
import com.valdanor.station.rural_scan_component.utils.RuralUploadImageManager;
import com.valdanor.station.rural_scan_component.utils.ScanUtils;
import com.valdanor.station.rural_scan_component.utils.ShelfCodeUtil;
import com.valdanor.station.rural_scan_component.utils.WpListDisplay;
import com.valdanor.station.scan_component.report.ScanProcessReporter;
import com.valdanor.station.scan_component.multiOcrCode.MultiCodeController;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.station.util.StationBaseUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RuralScanInActivity extends BaseStationActivity implements MessageReceiver, OcrListener {
    private static final String TAG = "RuralScanInActivity";

    private ViewGroup layerContainer;
    private TextView closeButton;
    private TextView scanCollectButton;
    private View printerLayout;
    private View printerIcon;
    private ImageView lightSwitch;
    private RuralCameraPreView cameraPreView;
    private ScanInBottomSheetLayout sheetLayout;
    private ScanInSheetAdapter scanInAdapter;
    private View pickCodeBar;
    private TextView pickCodeRuleText;
    private RuralPrinterComponent printerController;
    private PickCodeRule currentRule;
    private PickUpRuleSelectFragment ruleSelectFragment;
    private RuralLightBarComponent lightBarController;
    /**
     * False while a request or dialog is in progress, and getResult drops frames while it is
     * false. setOcrStopFlag is the only code that changes it, and it always sets it to the inverse
     * of its argument.
     */
    private boolean ocrReady = true;
    private boolean hasMorePackages = false;
    /**
     * Holds what ShelfCodeUtil.promptShelfCodeChange returned for the last shelf-code scan.
     * processOcrResult reads it straight after applyPickCodeRule to decide whether to play the
     * success sound.
     */
    private boolean ruleMatched = false;
    /**
     * Mobile-recognition switch state used on handheld devices. It is seeded from the persisted
     * SCANIN flag in initCameraView, and onSwitchClick toggles it and writes it back.
     */
    private boolean switchOn = false;
    /**
     * Last pre-query permission sent by the server, from the initial query or from any ocr_scan
     * reply. Each time it is stored it is also pushed into OcrConfig.setPreQueryAllowed.
     */
    private boolean allowPreQuery;
    private String additionalInfo;
    /**
     * Handheld-only picker that is shown when a frame yields several waybill codes, so the user
     * can choose one before submitting.
     */
    private MultiCodeController multiOcrCodeHelper = new MultiCodeController();
    /**
     * Mobiles collected from the first (scene 0) ocr_scan reply of the current scan. They are
     * passed into the upload monitor entity in applyCandidatePackages and cleared by
     * resetScanState.
     */
    private List<String> prescanCustomerList = new ArrayList<>();
    private CommonComponent scanHelper;
    /**
     * Package picked by tapping a list row. onItemClick is the only code that assigns packageId
     * and sequenceRule, and the scene 3 submit and modifyPackage read them back later.
     */
    private long packageId;
    private int sequenceRule;
    /**
     * Carrier code the server returned on the first pass, recorded only when the request carried
     * no carrier of its own. A scene 2 dialog submit compares the chosen carrier with it to set
     * modifyShippingCode.
     */
    private String lastShippingCode;
    /**
     * Server-side count of candidate packages passed to the adapter with each update. It can
     * exceed packageList's size while more pages remain to be loaded.
     */
    private int total;
    /**
     * These three flags are sent with every ocr_scan request as the modified JSON object. The
     * dialog and the carrier picker set them, and resetScanState clears them.
     */
    private boolean modifyMobile = false;
    private boolean modifyName = false;
    private boolean modifyShippingCode = false;
    /**
     * A value of zero means no mobile type is known. Any value above zero makes submitOcrScan add
     * mobile_type and mobile_last_four. The temporary-mobile path sets it to 1, and the other
     * paths copy it from the chosen customer.
     */
    private int mobileType;
    private String mobileLastFour;
    /**
     * Value returned by the last ocr_scan reply and echoed back as temp_mobile_last_four on the
     * next request. It is cleared on a null reply and by resetScanState.
     */
    private String tempMobileLastFour;
    /**
     * Local mirror of the rows shown in the bottom sheet. Every adapter update is built from this
     * list, so it must be changed before updateItems or replaceItemAt is called.
     */
    private List<ScanInPackageEntity> packageList = new ArrayList<>();
    private MultiResultLayer multiResultLayer;
    /**
     * Frame of the scan that is being completed. It is kept so that dialogs submitted later (scene
     * 2) and the multi-result layer can reuse its texts, bitmap and timings. resetScanState clears
     * it.
     */
    private ScanResult2 ocrResult;
    private String customerExtendInfo;
    private ScanInPresenter scanInRequester = new ScanInPresenter();
    /**
     * A new instance is made for every show. scanHelper.isDialogShowing(editManualDialog) is what
     * decides whether one is currently showing.
     */
    RuralEditManualDialog editManualDialog = null;

    @Override
    public void initViews() {
        // initCameraView must run before initBottomSheet, because the sheet is set up with
        // cameraPreView and the handheld light switch reads the switchOn value seeded there.
        layerContainer = findViewById(R.id.layer_container);
        initTitleBar();
        initCameraView();
        initBottomSheet();
    }

    private void initTitleBar() {
        closeButton = findViewById(R.id.tv_close);
        NullSafeOps.safeSetText(closeButton, "关闭");
        closeButton.setOnClickListener(this::onCloseClick);
        scanCollectButton = findViewById(R.id.tv_scan_collect);
        NullSafeOps.safeSetText(scanCollectButton, "代收扫描");
        View collectionView = findViewById(R.id.iv_collection);
        collectionView.setOnClickListener(this::onCollectionClick);
        printerLayout = findViewById(R.id.rl_printer);
        printerIcon = findViewById(R.id.ll_printer);
        // Handheld devices use a light title bar with dark icons and the alternate title layout
        // instead of the translucent camera overlay.
        if (AppInfo.isPda()) {
            closeButton.setTextColor(getResources().getColor(R.color.black));
            scanCollectButton.setTextColor(getResources().getColor(R.color.black));
            collectionView.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            printerIcon.setBackgroundResource(R.drawable.icon_printer_new);
            ImageView lightSwitchIcon = findViewById(R.id.iv_light_switch);
            if (lightSwitchIcon != null) {
                lightSwitchIcon.setImageResource(R.drawable.title_light_switch);
            }
            findViewById(R.id.title_bar).setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            NullSafeOps.safeSetVisibility(findViewById(R.id.rl_v2), View.GONE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.title_bar_v2), View.VISIBLE);
        }
    }

    private void initCameraView() {
        cameraPreView = findViewById(R.id.camera_preView);
        cameraPreView.setVisibility(View.VISIBLE);
        // The activity registers itself as the OCR listener, so every recognised frame arrives in
        // getResult.
        cameraPreView.getCameraPreView().setGetOcrResultListener(this);
        cameraPreView.getCameraPreView().setHasSaveBitmap(true);
        // The camera's own switch only persists its state through the static onCameraSwitch, while
        // shouldRecognizeMobile reads the live state from getSwitchState on devices other than
        // handhelds.
        cameraPreView.setRuralCameraListener(RuralScanInActivity::onCameraSwitch);
        boolean scanInFlag = ScanUtils.isFlagged(ScanCacheManager.ScanType.SCANIN);
        cameraPreView.setOpenSwitch(scanInFlag);
        switchOn = scanInFlag;
        cameraPreView.setTips("请扫描运单");
        cameraPreView.getEditView().setOnClickListener(this::onEditClick);
    }

    private void initBottomSheet() {
        sheetLayout = findViewById(R.id.bottom_sheet_layout);
        // The peek height is 80% of the display height, so a 2000 px display gives 1600 px. The
        // seek bar height is 92 dp converted to pixels, about 276 px at density 3.
        int peekHeight = (int) (ScreenUtil.getDisplayHeightV2(this) * 0.8);
        int seekBarHeight = ScreenUtil.dip2px(92f);
        sheetLayout.setup(peekHeight, seekBarHeight, cameraPreView);
        View titleBar = createTitleBar();
        sheetLayout.setTitleBar(titleBar);
        sheetLayout.setTipInfo(
                "已扫描代收",
                "暂无扫描代收包裹",
                "入库成功");
        scanInAdapter = new ScanInSheetAdapter(this);
        scanInAdapter.setOnLoadMoreListener(this::onLoadMore);
        scanInAdapter.registerItemBinder(ScanInPackageEntity.class, new ScanInPackageAdapter(new ScanInPackageAdapter.ScanInActionListener() {
            // Result handler for a type change made from a row. The row is replaced only when the
            // server returns the updated package and its id is still in packageList; otherwise the
            // list is left as it is.
            private void onModifyResult(ScanInModifyResponse.ModifyResult result) {
                if (isDestroyed()) {
                    return;
                }
                if (result == null) {
                    PLog.e(TAG, "onItemModify: null");
                    return;
                }
                if (result.result) {
                    String logWaybill = null;
                    int pos = -1;
                    ScanInPackageEntity entity = null;
                    if (result.candidatePackage != null) {
                        entity = result.candidatePackage;
                        pos = findPackagePosition(result.candidatePackage.packageId);
                    }
                    if (entity != null) {
                        logWaybill = entity.trackingNumber;
                    }
                    PLog.i(TAG, "onItemModify: pos= " + pos + ", waybill: " + logWaybill);
                    if (scanInAdapter != null && pos >= 0) {
                        scanInAdapter.replaceItemAt(pos, entity, total);
                    }
                }
            }

            // A null result means the outcome is unknown, so the whole list is reloaded from
            // offset 0. On success the row object passed in is removed and the server's new total
            // is shown.
            private void onDeleteResult(ScanInPackageEntity entity, ScanInDeleteResponse.DeleteResult result) {
                if (isDestroyed()) {
                    return;
                }
                if (result == null) {
                    loadPackageList(0);
                    return;
                }
                if (result.result) {
                    packageList.remove(entity);
                    total = result.total;
                    PLog.i(TAG, "deletePackage total: " + total);
                    if (scanInAdapter != null) {
                        scanInAdapter.updateItems(packageList, total);
                        scanInAdapter.setFooterVisible(true);
                        scanInAdapter.setLoadMoreEnabled(hasMorePackages);
                    }
                }
            }

            @Override
            public void onDelete(ScanInPackageEntity entity) {
                if (entity != null) {
                    // The row's light serial is sent along with its package id so the server can
                    // handle the light bar slot bound to that package.
                    scanInRequester.deletePackage(RuralScanInActivity.this, "inCabinet",
                            entity.packageId, entity.lightSn, result -> onDeleteResult(entity, result));
                }
            }

            @Override
            public void onItemClick(ScanInPackageEntity entity) {
                // The package id and sequence rule are stored in fields because the scene 3 submit
                // in showEditManualDialog and modifyPackage read them back after the dialog
                // closes. The row is rebuilt as a single-customer scan result so the same edit
                // dialog can show it.
                packageId = entity.packageId;
                sequenceRule = entity.sequenceRule;
                ScanResultItemEntity waybillEntity = new ScanResultItemEntity();
                waybillEntity.trackingNumber = entity.trackingNumber;
                waybillEntity.shippingCode = entity.shippingCode;
                waybillEntity.shippingName = entity.shippingName;
                waybillEntity.customerInfoList = new ArrayList<>();
                RuralCustomerInfo customer = new RuralCustomerInfo();
                customer.customerMobile = entity.receiverMobile;
                customer.customerName = entity.receiverName;
                customer.mobileType = entity.mobileType;
                customer.mobileLastFour = entity.mobileLastFour;
                waybillEntity.customerInfoList.add(customer);
                waybillEntity.newPackageType = entity.newPackageType;
                showEditManualDialog(waybillEntity, 3, null);
            }

            @Override
            public void onTypeChange(ScanInPackageEntity entity, int newType) {
                // Every current value of the row is resent unchanged, and only new_package_type
                // carries the new choice. The setting code is sent as a string here because this
                // request map holds only strings.
                Map<String, String> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "package_id", String.valueOf(entity.packageId));
                NullSafeOps.safeMapPut(params, "sequence_rule", String.valueOf(entity.sequenceRule));
                NullSafeOps.safeMapPut(params, "action", "inCabinet");
                NullSafeOps.safeMapPut(params, "new_mobile", entity.receiverMobile);
                NullSafeOps.safeMapPut(params, "new_mobile_type", String.valueOf(entity.mobileType));
                NullSafeOps.safeMapPut(params, "new_mobile_last_four", entity.mobileLastFour);
                NullSafeOps.safeMapPut(params, "customer_name", entity.receiverName);
                if (currentRule != null) {
                    Integer code = currentRule.getSettingCode();
                    if (code != null) {
                        NullSafeOps.safeMapPut(params, "seq_extra_setting_code", "" + code);
                    }
                }
                NullSafeOps.safeMapPut(params, "new_shipping_code", entity.shippingCode);
                if (!TextUtils.isEmpty(printerController.getPrinterName())) {
                    NullSafeOps.safeMapPut(params, "printer_name", printerController.getPrinterName());
                }
                NullSafeOps.safeMapPut(params, "new_package_type", String.valueOf(newType));
                scanInRequester.modifyPackage(RuralScanInActivity.this, params, result -> onModifyResult(result));
            }

            @Override
            public boolean isTypeLocked() {
                return lightBarController != null ? lightBarController.isLightBarRequired() : false;
            }
        }));
        // Once the adapter reports an item count, the pick-code bar becomes clickable and shows
        // its arrow. The position argument is not used.
        scanInAdapter.setItemNumListener(this::updatePickCodeBar);
        sheetLayout.setScanInAdapter(scanInAdapter);
        sheetLayout.setSeekBarListener(this::onSeekBarAction);
        sheetLayout.setSheetListener(this::onSheetExpanded);
        // On handheld devices a dedicated light button replaces the camera switch, and the seek
        // bar row is hidden here. refreshPickCodeState later toggles both rows again depending on
        // whether pick codes are enabled.
        if (AppInfo.isPda()) {
            lightSwitch = findViewById(R.id.btn_layer_light);
            NullSafeOps.safeSetVisibility(findViewById(R.id.light_btn_v2), View.GONE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.rl_seekbar), View.GONE);
            lightSwitch.setSelected(switchOn);
            lightSwitch.setOnClickListener(this::onSwitchClick);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_scan_in_layout;
    }

    @Override
    public void beforeContentLoad() {
        // The light bar component reports when it starts or stops its own scanning, and that is
        // mapped straight onto setOcrStopFlag so waybill OCR pauses meanwhile.
        printerController = new RuralPrinterComponent(
                this, printerLayout, printerIcon, getPageParams(), getSupportFragmentManager());
        scanHelper = new CommonComponent(this);
        lightBarController = new RuralLightBarComponent(
                this,
                findViewById(R.id.iv_light_switch),
                findViewById(R.id.btn_light_v2),
                findViewById(R.id.rl_light_bar),
                cameraPreView,
                new RuralLightBarComponent.OnScanStateListener() {
                    @Override
                    public void onScanningChanged(boolean scanning) {
                        setOcrStopFlag(scanning);
                    }
                }
        );
    }

    public boolean isFrameCaptureDisabled() {
        return false;
    }

    @Override
    public boolean hasImageFrame() {
        return shouldRecognizeMobile();
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public void applyStatusBarColor(int currentTheme) {
        // Only the camera overlay layout on devices other than handhelds draws under a translucent
        // status bar.
        if (!AppInfo.isPda()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void getResult(final ScanResult2 result) {
        // Frames are dropped while the activity is gone, OCR is paused or a request is pending.
        // The work is posted to the UI thread because the listener callback is not assumed to run
        // there.
        if (result == null || isDestroyed() || isOcrStopping() || !ocrReady) {
            PLog.e(TAG, "result is null or activity is destroy " + isOcrStopping());
            return;
        }
        runOnUiThread(() -> processOcrResult(result));
    }

    private void processOcrResult(ScanResult2 result) {
        // The light bar gets each frame first. A positive result means the code was taken as a
        // light bar code, and a true onScanResult means it was an invalid light bar code. Either
        // way the frame goes no further.
        if (lightBarController.getResult(result.codeString) > 0) {
            Logger.i(TAG, "lightBarRecognize");
            return;
        } else if (lightBarController.onScanResult(result)) {
            Logger.i(TAG, "inValidLightBar");
            return;
        }
        // Any frame carrying a shelf code ends here, even when pick codes are off or the code is
        // not a valid shelf code, so a shelf code is never submitted as a waybill.
        String barcodeText = result.shelfCode;
        if (!TextUtils.isEmpty(barcodeText)) {
            if (isPickCodeEnabled() && currentRule != null && ShelfCodeUtil.isShelfCode(barcodeText)) {
                PLog.i(TAG, "getResult shelfCode." + barcodeText);
                applyPickCodeRule(currentRule, true, barcodeText);
                // The success sound plays only on devices other than handhelds, and only when the
                // prompt reported a matched rule.
                if (!AppInfo.isPda() && ruleMatched) {
                    if (AbUtils.isAudioPlayOpt()) {
                        AudioManager2.getInstance().playByName(getActivityContext(), "ocr_success");
                    } else {
                        StationAudioPlayer.getInstance().playByName(getActivityContext(), "ocr_success");
                    }
                }
            }
            return;
        }
        OcrResult ocrResult = result.ocrResult;
        if (ocrResult == null) {
            return;
        }
        // Leftover per-scan fields from an earlier, unfinished scan are discarded before the new
        // waybill is processed.
        resetScanState();
        String scanCode = ocrResult.waybillCode;
        PLog.i(TAG, "getResult waybillCode." + scanCode);
        if (isPickCodeEnabled() && currentRule == null) {
            return;
        }
        if (AppInfo.isPda()) {
            // The picker reports a situation: 1 with a code replaces the waybill code, and 2
            // returns without dismissing or submitting. Any other case dismisses the picker and
            // submits the frame's original code as scene 0.
            multiOcrCodeHelper.showForResult(this, layerContainer, result, new com.valdanor.station.scan_component.multiOcrCode.ResultCallback() {
                @Override
                public void onResult(int situation, String code) {
                    PLog.i(TAG, "situation code: " + situation + ", newCode code: " + code);
                    if (situation == 1 && !TextUtils.isEmpty(code)) {
                        result.ocrResult.waybillCode = code;
                    } else if (situation == 2) {
                        return;
                    }
                    multiOcrCodeHelper.dismiss();
                    submitOcrScan(result.ocrResult.waybillCode, result, 0, null, null, null, false);
                }
            });
        } else {
            submitOcrScan(scanCode, result, 0, null, null, null, false);
        }
    }

    private void onPickCodeBarClick(View view) {
        showPickCodeSettings();
    }

    private void onSwitchClick(View view) {
        // The new state is persisted, and the scanner hardware is told whether to recognise
        // mobiles. That value stays true regardless of the switch while pick codes are enabled.
        switchOn = !switchOn;
        lightSwitch.setSelected(switchOn);
        ScanUtils.setFlag(ScanCacheManager.ScanType.SCANIN, switchOn);
        PdaManager manager = PdaManagerProvider.getInstance().getPdaManager();
        if (manager != null) {
            manager.setSwitchState(shouldRecognizeMobile());
        }
    }

    private void onSheetExpanded() {
        // Expanding the sheet opens manual entry only when the light bar check passes.
        if (!lightBarController.checkLightBar()) {
            return;
        }
        openManualEntry();
    }

    private void onSeekBarAction() {
        submitInCabinetUpload();
    }

    /**
     * Posts the batch inbound. The first call has no batch id; while the server reports a
     * remainder, each reply shows progress and calls this method again with the returned batch id
     * and isManual false. For example, 50 of 120 done shows 50/120 and posts again.
     */
    private void uploadScanIn(String batchId, boolean isManual) {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", "inCabinet");
        if (!TextUtils.isEmpty(printerController.getPrinterName())) {
            NullSafeOps.safeMapPut(params, "printer_name", printerController.getPrinterName());
        }
        if (!TextUtils.isEmpty(batchId)) {
            NullSafeOps.safeMapPut(params, "batch_id", batchId);
        }
        RequestUtil.postJsonMap("/logistics/codelivery/scan_upload/in_cabinet", null, params, new JsonCallback<ScanInUploadResponse>() {
            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                // On failure the mask, the list footer and the seek bar are all reset, so the user
                // can slide again.
                hideMask();
                if (scanInAdapter != null) {
                    scanInAdapter.setFooterVisible(false);
                }
                sheetLayout.resetSeekBar();
                ToastUtil.showInActivity(RuralScanInActivity.this, message);
            }

            @Override
            public void onSuccess(int httpCode, ScanInUploadResponse response) {
                handleUploadResponse(httpCode, (ScanInUploadResponse) response);
            }

            public void handleUploadResponse(int statusCode, ScanInUploadResponse response) {
                super.onSuccess(statusCode, response);
                hideMask();
                if (isDestroyed()) {
                    return;
                }
                if (response == null) {
                    PLog.i(TAG, "scan_upload response null");
                    sheetLayout.resetSeekBar();
                    return;
                }
                // Batch inbound tracking is sent only when this AB switch is on.
                if (AbTest.isTrue("ab_monitor_add_5090", true)) {
                    scanHelper.trackBatchInbound(response);
                }
                RuralGlobalToastUtils.showToastCallback(response, RuralScanInActivity.this, new RuralGlobalToastUtils.ToastCallback() {
                    @Override
                    public void accept(Object object) {
                        handleButton((SuccessToast.Button) object);
                    }

                    private void handleButton(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        // Event type 1 opens the button's schema, and 1001 restarts the whole
                        // upload from scratch with a new progress mask.
                        switch (button.event_type) {
                            case 1:
                                RouteNavigator.getInstance().navigateByUrl(RuralScanInActivity.this, button.schema);
                                break;
                            case 1001:
                                submitInCabinetUpload();
                                break;
                        }
                    }
                });
                // The reply is applied only when it has a result, reports success and carries no
                // blocking toast. Anything else resets the seek bar and leaves the list as it is.
                if (response.result != null && response.success && !(response.toast != null && response.toast.need_block)) {
                    // Every remaining-batch reply with a batch id shows the progress text, built
                    // from the success count over the candidate total, and posts the next page. A
                    // remaining reply with no batch id stops the loop without resetting the seek
                    // bar.
                    if (response.result.bathInHasRemain) {
                        if (!TextUtils.isEmpty(response.result.batchId)) {
                            showMessageWithFlag(SafeCalls.formatSafely("入库中（%d/%d）",
                                    response.result.bathInSuccessNumber, response.result.batchInCandidatePkgTotal),
                                    true, ProgressStyle.MESSAGE.label);
                            uploadScanIn(response.result.batchId, false);
                        }
                    } else {
                        // On the final page the local list is replaced by the server's remaining
                        // candidates. If the local list was already empty, only the empty-list
                        // toast is shown.
                        List<ScanInPackageEntity> packages = response.result.candidatePackageList;
                        if (packageList == null || packageList.isEmpty() || packages == null) {
                            sheetLayout.resetSeekBar();
                            if (packageList.isEmpty()) {
                                ToastUtil.showInActivity(RuralScanInActivity.this, "入库扫描列表为空");
                            }
                            return;
                        }
                        packageList.clear();
                        packageList.addAll(packages);
                        total = response.result.total;
                        if (scanInAdapter != null) {
                            scanInAdapter.updateItems(packageList, total);
                            scanInAdapter.setFooterVisible(true);
                            scanInAdapter.setLoadMoreEnabled(response.result.hasMore);
                        }
                        hasMorePackages = response.result.hasMore;
                        // With no successful items, the success sound and the sheet animation are
                        // skipped and the seek bar is simply reset.
                        if (response.result.sucList == null || response.result.sucList.isEmpty()) {
                            sheetLayout.resetSeekBar();
                            return;
                        }
                        if (AbUtils.isAudioPlayOpt()) {
                            AudioManager2.getInstance().playByName(getActivityContext(), "push_success");
                        } else {
                            StationAudioPlayer.getInstance().playByName(getActivityContext(), "push_success");
                        }
                        if (sheetLayout != null) {
                            sheetLayout.onUploadSuccess();
                        }
                        // When an SMS URL is returned, the seek bar is reset before that page is
                        // opened.
                        if (!TextUtils.isEmpty(response.result.smsUrl)) {
                            sheetLayout.resetSeekBar();
                            RouteNavigator.getInstance().navigateByUrl(getActivityContext(), response.result.smsUrl);
                        }
                    }
                    // Printing runs for every accepted reply, for intermediate batch pages as well
                    // as the final one. Only the first, user-started request passes isManual true.
                    printerController.printSucItems(response, getSupportFragmentManager(), isManual);
                } else {
                    PLog.i(TAG, "scan_upload " + response.success);
                    sheetLayout.resetSeekBar();
                }
            }
        });
    }

    private void submitInCabinetUpload() {
        showMessageWithFlag("入库中", true, ProgressStyle.MESSAGE.label);
        uploadScanIn(null, true);
    }

    /**
     * Linear search by package id. Null entries are skipped but still counted, so the index
     * matches the adapter position, and -1 means the id is not loaded.
     */
    private int findPackagePosition(long packageId) {
        int idx = 0;
        Iterator iterator = NullSafeOps.safeListIterator(packageList);
        while (iterator.hasNext()) {
            ScanInPackageEntity pkg = (ScanInPackageEntity) iterator.next();
            if (pkg != null && pkg.packageId == packageId) {
                return idx;
            }
            idx++;
        }
        return -1;
    }

    private void updatePickCodeBar(int position) {
        if (pickCodeBar != null) {
            pickCodeBar.setClickable(true);
            NullSafeOps.safeSetVisibility(pickCodeBar.findViewById(R.id.right_arrow), View.VISIBLE);
        }
    }

    /**
     * Builds the extra parameters for a scene 1 dialog opened without a scan result. The rule
     * code, its pick-code parts and its optional setting code are added only while pick codes are
     * enabled.
     */
    private void openManualEntry() {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "gen_pick_code", isPickCodeEnabled());
        if (currentRule != null && isPickCodeEnabled()) {
            NullSafeOps.safeMapPut(params, "sequence_rule", currentRule.ruleCode);
            NullSafeOps.safeMapPut(params, "pick_code_part_list", currentRule.getPickCodeList());
            Integer code = currentRule.getSettingCode();
            if (code != null) {
                NullSafeOps.safeMapPut(params, "seq_extra_setting_code", code);
            }
        }
        if (!TextUtils.isEmpty(printerController.getPrinterName())) {
            NullSafeOps.safeMapPut(params, "printer_name", printerController.getPrinterName());
        }
        if (!TextUtils.isEmpty(lightBarController.getLightSn())) {
            NullSafeOps.safeMapPut(params, "light_sn", lightBarController.getLightSn());
        }
        showEditManualDialog(null, 1, params);
    }

    private void onLoadMore() {
        // Next-page offset equals the number of rows already loaded. With 20 rows shown, the
        // request asks for rows from offset 20.
        loadPackageList(NullSafeOps.safeListSize(packageList));
    }

    private Context getActivityContext() {
        return this;
    }

    /**
     * The bar is inflated into the sheet without being attached. If no rule is known yet its text
     * stays empty, and applyPickCodeRule fills it in later.
     */
    private View createTitleBar() {
        View refreshView = LayoutInflater.from(this).inflate(R.layout.rural_scan_in_code_bar, sheetLayout, false);
        pickCodeBar = refreshView.findViewById(R.id.pick_code_rule);
        pickCodeBar.setOnClickListener(this::onPickCodeBarClick);
        pickCodeRuleText = pickCodeBar.findViewById(R.id.tv_pick_code_rule);
        if (currentRule != null) {
            NullSafeOps.safeSetText(pickCodeRuleText, currentRule.getRuleString());
        }
        return refreshView;
    }

    /**
     * Re-fetches the saved pick-code rule after a scan reply marks the current rule as needing a
     * refresh. A rule that was returned is processed and applied; failures are only logged.
     */
    private void requestSavedPickCodeRule() {
        RequestUtil.postForm("/logistics/codelivery/setting/pick_code/setting/init", null, new HashMap<>(),
                new JsonCallback<ScanInPickCodeResponse>() {
                    // onSuccess delegates here, so the parent onSuccess is called explicitly
                    // first.
                    public void handleResponse(int statusCode, ScanInPickCodeResponse response) {
                        super.onSuccess(statusCode, response);
                        if (response == null) {
                            PLog.e(TAG, "requestSavedRule is null");
                            return;
                        }
                        if (response.result != null && response.success) {
                            PickCodeRule rule = response.result.sequenceRule;
                            if (rule == null) {
                                return;
                            }
                            rule.process();
                            applyPickCodeRule(rule, false, null);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        super.onFailure(errorCode, message);
                        PLog.e(TAG, "requestSavedRule fail:" + message);
                    }

                    @Override
                    public void onSuccess(int statusCode, ScanInPickCodeResponse response) {
                        handleResponse(statusCode, (ScanInPickCodeResponse) response);
                    }
                });
    }

    /**
     * On handheld devices, enabling pick codes hides the light button and the seek bar and updates
     * the scanner's recognition switch. Otherwise the camera switch is hidden instead, because
     * shouldRecognizeMobile then ignores it.
     */
    private void refreshPickCodeState() {
        if (AppInfo.isPda()) {
            NullSafeOps.safeSetVisibility(findViewById(R.id.light_btn_v2), !isPickCodeEnabled() ? View.VISIBLE : View.GONE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.rl_seekbar), isPickCodeEnabled() ? View.GONE : View.VISIBLE);
            PdaManager manager = PdaManagerProvider.getInstance().getPdaManager();
            if (manager != null) {
                manager.setSwitchState(shouldRecognizeMobile());
            }
        } else {
            cameraPreView.setShowSwitch(!isPickCodeEnabled());
        }
    }

    /**
     * Shows a mask, fetches the selectable rules, processes each one and reuses a single selection
     * fragment. OCR stays paused from just before the fragment is shown until its dismiss listener
     * releases it.
     */
    private void showPickCodeSettings() {
        showMessageWithStyle("", ProgressStyle.BLACK);
        Logger.i(TAG, "showPickUpCodeDialog");
        RequestUtil.postForm("/logistics/codelivery/setting/pick_code/setting/list", null, null, new JsonCallback<PickCodeRuleResponse>() {
            private void onRuleDialogDismiss(DialogInterface dialog) {
                setOcrStopFlag(false);
            }

            private void onRuleSelected(PickCodeRule rule) {
                if (rule == null) {
                    return;
                }
                applyPickCodeRule(rule, false, null);
            }

            public void handleResponse(int statusCode, PickCodeRuleResponse response) {
                super.onSuccess(statusCode, response);
                hideMask();
                if (response == null) {
                    PLog.e(TAG, "setting list response null");
                    return;
                }
                RuralGlobalToastUtils.showToast(response, RuralScanInActivity.this);
                if (response.result == null) {
                    return;
                }
                List<PickCodeRule> ruleList = response.result.sequenceRuleList;
                // An empty or missing rule list leaves the current rule unchanged and shows
                // nothing.
                if (ruleList == null || NullSafeOps.safeListSize(ruleList) == 0) {
                    return;
                }
                Iterator iterator = NullSafeOps.safeListIterator(ruleList);
                while (iterator.hasNext()) {
                    PickCodeRule rule = (PickCodeRule) iterator.next();
                    if (rule != null) {
                        rule.process();
                    }
                }
                if (ruleSelectFragment == null) {
                    ruleSelectFragment = new PickUpRuleSelectFragment();
                }
                ruleSelectFragment.setOnRuleSelectListener(rule -> onRuleSelected(rule));
                setOcrStopFlag(true);
                ruleSelectFragment.setRules(ruleList, currentRule);
                ruleSelectFragment.setOnDismissListener(dialog -> onRuleDialogDismiss(dialog));
                ruleSelectFragment.show(getSupportFragmentManager(), null);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                hideMask();
                PLog.e(TAG, "setting list fail:" + errorMessage);
            }

            @Override
            public void onSuccess(int statusCode, PickCodeRuleResponse data) {
                handleResponse(statusCode, (PickCodeRuleResponse) data);
            }
        });
    }

    private boolean isOcrStopping() {
        // On devices other than handhelds the camera preview's flag is authoritative, and it can
        // also be held by an expanded sheet or an open edit dialog. Handhelds fall back to
        // ocrReady alone.
        if (cameraPreView != null && cameraPreView.getCameraPreView() != null && !AppInfo.isPda()) {
            return cameraPreView.getCameraPreView().getOcrStopping();
        }
        return !ocrReady;
    }

    private void setOcrStopFlag(boolean stopping) {
        // The camera flag stays set while the sheet is expanded or the edit dialog is showing,
        // even when stopping is false. For example, a release with the dialog open sets ocrReady
        // true but keeps the camera stopped.
        if (cameraPreView != null && cameraPreView.getCameraPreView() != null && !AppInfo.isPda()) {
            cameraPreView.getCameraPreView().setOcrStopping(stopping || sheetLayout.isSheetExpanded()
                    || scanHelper.isDialogShowing(editManualDialog));
        }
        ocrReady = !stopping;
        PLog.i(TAG, "setOcrStopFlag " + stopping);
    }

    private boolean shouldRecognizeMobile() {
        // While pick codes are enabled, mobiles are always recognised. Otherwise handhelds use the
        // title switch and cameras use the preview's switch.
        if (isPickCodeEnabled()) {
            return true;
        }
        return AppInfo.isPda() ? switchOn : cameraPreView.getSwitchState();
    }

    /**
     * Finishes a scan that the server accepted as a candidate package. returnBack is true from the
     * manual dialog, which keeps the camera on; it is false from the OCR flow, which stops the
     * camera until the image upload calls resumeScanHelper.
     */
    private void applyCandidatePackages(ScanResultItemEntity result, final String s, boolean returnBack) {
        scanHelper.setCameraEnabled(returnBack);
        // The list is replaced only when the reply carries at least one candidate, and the rule
        // refresh is requested at that point.
        if (result.candidatePackageList != null && NullSafeOps.safeListSize(result.candidatePackageList) > 0) {
            if (scanInAdapter != null) {
                packageList.clear();
                packageList.addAll(result.candidatePackageList);
                scanInAdapter.updateItems(packageList, result.total);
                total = result.total;
                scanInAdapter.setFooterVisible(true);
                scanInAdapter.setLoadMoreEnabled(result.hasMore);
                hasMorePackages = result.hasMore;
                if (isPickCodeEnabled() && currentRule != null && currentRule.needRefresh) {
                    requestSavedPickCodeRule();
                }
            }
        }
        if (!TextUtils.isEmpty(result.additionalInfo)) {
            additionalInfo = result.additionalInfo;
            PLog.i(TAG, "additionalInfo: " + additionalInfo);
        }
        // The carrier sound is looked up by the lower-cased shipping code, so the reply must carry
        // a shipping code.
        String playString = result.shippingCode.toLowerCase();
        if (AbUtils.isAudioPlayOpt()) {
            AudioManager2.getInstance().playByName(this, playString);
        } else {
            StationAudioPlayer.getInstance().playByName(this, playString);
        }
        // The caller's mobile is used when present. Otherwise the first non-empty customer mobile
        // is used, while customerExtendInfo ends up holding the last non-empty value among the
        // customers.
        String finalPhone = s;
        if (result.customerInfoList != null && NullSafeOps.safeListSize(result.customerInfoList) > 0) {
            Iterator iterator = NullSafeOps.safeListIterator(result.customerInfoList);
            while (iterator.hasNext()) {
                RuralCustomerInfo customer = (RuralCustomerInfo) iterator.next();
                if (customer != null) {
                    if (!TextUtils.isEmpty(customer.customerExtendInfo)) {
                        customerExtendInfo = customer.customerExtendInfo;
                    }
                    if (TextUtils.isEmpty(finalPhone)) {
                        finalPhone = customer.customerMobile;
                    }
                }
            }
            PLog.i(TAG, "customerExtendInfo: " + customerExtendInfo);
            // Only the first customer drives the voice cues: new customer, at most one VIP cue for
            // the first label of type 5, then temporary (mobile type 1) or virtual (mobile type
            // 2). The two branches differ only in which audio player is used.
            if (AbUtils.isAudioPlayOpt()) {
                if (NullSafeOps.safeListGet(result.customerInfoList, 0).newCustomer) {
                    AudioManager2.getInstance().playByName(this, "new_customer");
                }
                if (NullSafeOps.safeListGet(result.customerInfoList, 0).labelList != null) {
                    Iterator labelIterator = NullSafeOps.safeListIterator(
                            NullSafeOps.safeListGet(result.customerInfoList, 0).labelList);
                    while (labelIterator.hasNext()) {
                        RuralLabelDtoEntity label = (RuralLabelDtoEntity) labelIterator.next();
                        if (label != null && UnboxGuard.unboxInteger(label.labelType) == 5) {
                            AudioManager2.getInstance().playByName(this, "vip_customer");
                            break;
                        }
                    }
                }
                if (NullSafeOps.safeListGet(result.customerInfoList, 0).mobileType == 1) {
                    AudioManager2.getInstance().playByName(this, "temporary_customer");
                }
                if (NullSafeOps.safeListGet(result.customerInfoList, 0).mobileType == 2) {
                    AudioManager2.getInstance().playByName(this, "virtual_number");
                }
            } else {
                if (NullSafeOps.safeListGet(result.customerInfoList, 0).newCustomer) {
                    StationAudioPlayer.getInstance().playNewCustomer(this);
                }
                if (NullSafeOps.safeListGet(result.customerInfoList, 0).labelList != null) {
                    Iterator labelIterator = NullSafeOps.safeListIterator(
                            NullSafeOps.safeListGet(result.customerInfoList, 0).labelList);
                    while (labelIterator.hasNext()) {
                        RuralLabelDtoEntity label = (RuralLabelDtoEntity) labelIterator.next();
                        if (label != null && UnboxGuard.unboxInteger(label.labelType) == 5) {
                            StationAudioPlayer.getInstance().playVipCustomer(this);
                            break;
                        }
                    }
                }
                if (NullSafeOps.safeListGet(result.customerInfoList, 0).mobileType == 1) {
                    StationAudioPlayer.getInstance().playByName(this, "temporary_customer");
                }
                if (NullSafeOps.safeListGet(result.customerInfoList, 0).mobileType == 2) {
                    StationAudioPlayer.getInstance().playByName(this, "virtual_number");
                }
            }
        }
        // Builds the image-upload record from the held frame, the tracking number and the resolved
        // mobile. The monitor type is 100 while pick codes are enabled and 101 otherwise.
        final RuralScanResultEntity uploadData = new RuralScanResultEntity();
        uploadData.success = returnBack;
        uploadData.params = RuralUploadImageManager.getInstance().buildParams(ocrResult, result.trackingNumber, finalPhone);
        uploadData.response = RuralUploadImageManager.getInstance().wrapImage(ocrResult != null ? ocrResult.image : null);
        uploadData.monitorEntity = RuralUploadImageManager.getInstance()
                .buildMonitorEntity(ocrResult, customerExtendInfo, additionalInfo,
                        prescanCustomerList, uploadData.params, "inCabinet", shouldRecognizeMobile(), result.extraInfo);
        uploadData.monitorEntity.setType(isPickCodeEnabled() ? 100 : 101);
        uploadData.helper = new RuralImageUploader();
        if (!returnBack) {
            scanHelper.stopCamera();
        }
        // The upload completion restarts the camera. The record is submitted with the server's
        // image id and package id.
        RuralUploadImageManager.getInstance().uploadScanImage(uploadData, this::resumeScanHelper);
        RuralUploadImageManager.getInstance().submitRecord(uploadData, "inCabinet", result.imageId, result.packageId);
        // Per-scan state is cleared only after the monitor entity has captured customerExtendInfo,
        // additionalInfo and the prescan mobiles; clearing earlier would send empty values.
        resetScanState();
        lightBarController.clearData();
    }

    /**
     * Clears everything tied to one waybill: the held frame, server hints, modify flags, mobile
     * type and last-four values, and the prescan mobiles.
     */
    private void resetScanState() {
        ocrResult = null;
        additionalInfo = null;
        customerExtendInfo = null;
        modifyMobile = false;
        modifyName = false;
        modifyShippingCode = false;
        lastShippingCode = null;
        mobileType = 0;
        mobileLastFour = null;
        tempMobileLastFour = null;
        prescanCustomerList.clear();
    }

    private void resumeScanHelper() {
        scanHelper.startCamera();
    }

    /**
     * Posts one waybill to ocr_scan. Scene 0 is the first pass from a frame, scene 1 is a
     * confirmation resent from a toast button, and scene 2 is a completion carrying a chosen
     * carrier, mobile or name. isNewType matters only for scene 2.
     */
    private void submitOcrScan(String trackingNumber, final ScanResult2 result, final int scene,
                               String mobile, String shippingCode, String customerName, final boolean isNewType) {
        OcrResult ocrResult = null;
        if (result != null) {
            ocrResult = result.ocrResult;
        }
        showMessageWithStyle("", ProgressStyle.BLACK);
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", "inCabinet");
        NullSafeOps.safeMapPut(params, "tracking_number", trackingNumber);
        // Handheld requests always send extra_param: the frame's extra parameters with the
        // pre-query flag added, or a new JSON object holding only use_pre_query when that comes
        // back empty.
        if (ocrResult != null) {
            NullSafeOps.safeMapPut(params, "ocr_code", ocrResult.ocrTexts);
            if (AppInfo.isPda()) {
                String withFlag = ScanUtils.addPreQueryFlag(ocrResult.extraParam, result.flag);
                if (!TextUtils.isEmpty(withFlag)) {
                    NullSafeOps.safeMapPut(params, "extra_param", withFlag);
                } else {
                    Map<String, Object> extraMap = new HashMap<>();
                    NullSafeOps.safeMapPut(extraMap, "use_pre_query", result.flag);
                    NullSafeOps.safeMapPut(params, "extra_param", JsonUtil.toJson(extraMap));
                }
            } else {
                NullSafeOps.safeMapPut(params, "extra_param", ocrResult.extraParam);
            }
        }
        if (!TextUtils.isEmpty(mobile)) {
            NullSafeOps.safeMapPut(params, "customer_mobile", mobile);
        }
        // Mobile type and last four come from activity fields that the choosers and dialogs set
        // just before calling, not from the method arguments.
        if (mobileType > 0) {
            NullSafeOps.safeMapPut(params, "mobile_type", mobileType);
            NullSafeOps.safeMapPut(params, "mobile_last_four", mobileLastFour);
        }
        if (!TextUtils.isEmpty(shippingCode)) {
            NullSafeOps.safeMapPut(params, "shipping_code", shippingCode);
        }
        if (!TextUtils.isEmpty(customerName)) {
            NullSafeOps.safeMapPut(params, "customer_name", customerName);
        }
        if (!TextUtils.isEmpty(tempMobileLastFour)) {
            NullSafeOps.safeMapPut(params, "temp_mobile_last_four", tempMobileLastFour);
        }
        // Scene 2 sends complete_confirm with package type 2 for new and 1 otherwise. A confirmed
        // light bar then overwrites the type with 2 in any scene.
        if (scene == 1) {
            NullSafeOps.safeMapPut(params, "confirm", true);
        } else if (scene == 2) {
            NullSafeOps.safeMapPut(params, "complete_confirm", true);
            NullSafeOps.safeMapPut(params, "new_package_type", isNewType ? 2 : 1);
        }
        if (lightBarController != null && lightBarController.isLightBarConfirmed()) {
            NullSafeOps.safeMapPut(params, "new_package_type", 2);
        }
        if (!TextUtils.isEmpty(customerExtendInfo)) {
            NullSafeOps.safeMapPut(params, "customer_extend_info", customerExtendInfo);
        }
        // The recognition mode and pick-code flag go with every request, and the rule details only
        // while pick codes are enabled.
        NullSafeOps.safeMapPut(params, "recognise_mobile", shouldRecognizeMobile());
        NullSafeOps.safeMapPut(params, "gen_pick_code", isPickCodeEnabled());
        PLog.i(TAG, "gen_pick_code flag: " + isPickCodeEnabled());
        if (currentRule != null && isPickCodeEnabled()) {
            NullSafeOps.safeMapPut(params, "sequence_rule", currentRule.ruleCode);
            NullSafeOps.safeMapPut(params, "pick_code_part_list", currentRule.getPickCodeList());
            Integer code = currentRule.getSettingCode();
            if (code != null) {
                NullSafeOps.safeMapPut(params, "seq_extra_setting_code", code);
            }
        }
        if (!TextUtils.isEmpty(printerController.getPrinterName())) {
            NullSafeOps.safeMapPut(params, "printer_name", printerController.getPrinterName());
        }
        JSONObject modifyJson = new JSONObject();
        try {
            modifyJson.put("modify_wp", modifyShippingCode);
            modifyJson.put("modify_mobile", modifyMobile);
            modifyJson.put("modify_name", modifyName);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        NullSafeOps.safeMapPut(params, "modified", modifyJson);
        if (!TextUtils.isEmpty(lightBarController.getLightSn())) {
            NullSafeOps.safeMapPut(params, "light_sn", lightBarController.getLightSn());
        }
        // OCR is paused from here until a response handler, toast button or follow-up dialog
        // releases it. startTime feeds the prepare timings recorded for scene 0.
        setOcrStopFlag(true);
        final long startTime = System.currentTimeMillis();
        RequestUtil.postJsonMap("/logistics/codelivery/action/package/ocr_scan", null, params, new JsonCallback<ScanInItemResponse>() {
            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                setOcrStopFlag(false);
                if (editManualDialog != null) {
                    editManualDialog.setLoading(false);
                }
                if (scanInAdapter != null) {
                    scanInAdapter.setFooterVisible(false);
                }
                hideMask();
                PLog.e(TAG, "prepareService: fail:" + message);
            }

            @Override
            public void onSuccess(int statusCode, ScanInItemResponse response) {
                handleItemResponse(statusCode, (ScanInItemResponse) response);
            }

            public void handleItemResponse(int statusCode, ScanInItemResponse response) {
                super.onSuccess(statusCode, response);
                hideMask();
                if (editManualDialog != null) {
                    editManualDialog.setLoading(false);
                }
                // A null reply or a destroyed activity ends the scan: OCR is released and the
                // echoed temporary last four is dropped.
                if (isDestroyed() || response == null) {
                    setOcrStopFlag(false);
                    PLog.i(TAG, "prepareService. null");
                    tempMobileLastFour = null;
                    return;
                }
                // The confirm dimension is the text true or false, taken from whether this was a
                // scene 1 request.
                scanHelper.trackInbound(ReportTypes.StationFlow.RURAL_INBOUND.value,
                        String.valueOf(scene == 1), printerController.getPrinterName(), response);
                // The edit dialog closes here, before any success check, whenever the reply does
                // not ask to keep the floating layer.
                if (editManualDialog != null && response.result != null && !response.result.showEditFloatingLayer) {
                    editManualDialog.dismiss();
                }
                // The toast attaches to the edit dialog's window when one is showing. Any button
                // press or cancel releases OCR first, and the button's event type then decides
                // what follows.
                RuralGlobalToastUtils.showGlobalToast(response, RuralScanInActivity.this, getDialogWindow(),
                        new RuralGlobalToastUtils.ToastCallback() {
                            @Override
                            public void accept(Object button) {
                                handleButton((SuccessToast.Button) button);
                            }

                            private void handleButton(SuccessToast.Button button) {
                                setOcrStopFlag(false);
                                if (button == null) {
                                    return;
                                }
                                switch (button.event_type) {
                                    case 1001:
                                        // Event 1001 resends the waybill as scene 1, taking the
                                        // mobile, name, type and last four from the reply's first
                                        // customer when one is present, and otherwise using the
                                        // arguments of this request.
                                        String finalMobile = mobile;
                                        String finalName = customerName;
                                        if (response.result != null && response.result.customerInfoList != null
                                                && NullSafeOps.safeListSize(response.result.customerInfoList) > 0) {
                                            finalMobile = NullSafeOps.safeListGet(response.result.customerInfoList, 0).customerMobile;
                                            finalName = NullSafeOps.safeListGet(response.result.customerInfoList, 0).customerName;
                                            customerExtendInfo = NullSafeOps.safeListGet(response.result.customerInfoList, 0).customerExtendInfo;
                                            mobileType = NullSafeOps.safeListGet(response.result.customerInfoList, 0).mobileType;
                                            mobileLastFour = NullSafeOps.safeListGet(response.result.customerInfoList, 0).mobileLastFour;
                                        }
                                        PLog.i(TAG, "prepareService confirm:" + finalMobile);
                                        if (response.result != null) {
                                            submitOcrScan(response.result.trackingNumber, result, 1,
                                                    finalMobile, response.result.shippingCode, finalName, isNewType);
                                        }
                                        break;
                                    // Event 2005 keeps the current frame and opens a scene 2
                                    // dialog on the reply's result, with invalid_waybill set in
                                    // the dialog's parameters.
                                    case 2005:
                                        if (response.result == null) {
                                            break;
                                        }
                                        Map<String, Object> button_params = new HashMap<>();
                                        NullSafeOps.safeMapPut(button_params, "invalid_waybill", true);
                                        RuralScanInActivity.this.ocrResult = result;
                                        showEditManualDialog(response.result, 2, button_params);
                                        break;
                                }
                            }

                            @Override
                            public void onCancel() {
                                setOcrStopFlag(false);
                            }
                        });
                // Only the first pass collects prescan mobiles and records the prepare start and
                // end times in the frame's timings.
                if (response.result != null && scene == 0) {
                    ScanUtils.collectMobiles(response.result.customerInfoList, prescanCustomerList);
                    if (result != null && result.timings != null) {
                        NullSafeOps.safeMapPut(result.timings, "t_start_prepare", startTime);
                        NullSafeOps.safeMapPut(result.timings, "t_end_prepare", System.currentTimeMillis());
                    }
                }
                // The temporary last four is stored whether the scan succeeded or not, so the next
                // request for this waybill echoes it back.
                if (response.result != null) {
                    tempMobileLastFour = response.result.tempMobileLastFour;
                    allowPreQuery = response.result.allowPreQuery;
                    if (!TextUtils.isEmpty(response.result.additionalInfo)) {
                        additionalInfo = response.result.additionalInfo;
                    }
                    OcrConfig.setPreQueryAllowed(allowPreQuery);
                    PLog.i(TAG, "preScan allowPreQuery:" + allowPreQuery + ", additionalInfo:" + additionalInfo);
                }
                // An accepted reply either completes the package now or, when it is not yet a
                // candidate, goes through carrier and customer resolution, which keeps OCR paused
                // until a dialog or a release ends it.
                if (response.result != null && response.success && !(response.toast != null && response.toast.need_block)) {
                    if (!AbTest.isTrue("ab_rural_edit_dialog_dismiss_3220", true)
                            && editManualDialog != null && response.result != null && !response.result.showEditFloatingLayer) {
                        editManualDialog.dismiss();
                    }
                    RuralScanInActivity.this.ocrResult = result;
                    if (response.result.candidatePackage) {
                        applyCandidatePackages(response.result, mobile, false);
                        printerController.printAsync(response.result.printData);
                        setOcrStopFlag(false);
                    } else {
                        // lastShippingCode records only what the server guessed by itself. A
                        // request that already carried a carrier leaves the first-pass value in
                        // place.
                        if (shippingCode == null) {
                            lastShippingCode = response.result.shippingCode;
                        }
                        handleScanResult(response.result, result);
                    }
                } else {
                    // OCR stays paused only for a successful reply with a result and a blocking
                    // toast. For example, success true with need_block set waits for the toast
                    // callback to release it.
                    if (!response.success || response.result == null || response.toast == null) {
                        setOcrStopFlag(false);
                    }
                    if (shippingCode == null && response.result != null) {
                        lastShippingCode = response.result.shippingCode;
                    }
                }
            }
        });
    }

    /**
     * Sends a scene 3 edit of an existing row. A null result reloads the list from offset 0. On
     * success the server's package replaces the row, or the local row is patched with the
     * submitted values and the activity's mobile type and last four.
     */
    private void modifyPackage(Map<String, String> params, final String mobile, final String customerName,
                               final ScanResultItemEntity result, final String trackingNumber) {
        scanInRequester.modifyPackage(this, params, new BooleanCallback() {
            @Override
            public void onCallback(Object response) {
                onModifyResult((ScanInModifyResponse.ModifyResult) response);
            }

            private void onModifyResult(ScanInModifyResponse.ModifyResult response) {
                if (isDestroyed()) {
                    return;
                }
                if (editManualDialog != null) {
                    editManualDialog.dismissAllowingStateLoss();
                }
                if (response == null) {
                    loadPackageList(0);
                    return;
                }
                if (response.result) {
                    int pos = findPackagePosition(packageId);
                    ScanInPackageEntity entity = null;
                    if (response.candidatePackage != null) {
                        entity = response.candidatePackage;
                    } else if (pos >= 0) {
                        entity = NullSafeOps.safeListGet(packageList, pos);
                        entity.receiverMobile = mobile;
                        entity.receiverName = customerName;
                        entity.shippingCode = result.shippingCode;
                        entity.shippingName = result.shippingName;
                        entity.mobileLastFour = mobileLastFour;
                        entity.mobileType = mobileType;
                        if (!TextUtils.isEmpty(result.shippingIcon)) {
                            entity.shippingIcon = result.shippingIcon;
                        }
                        if (!TextUtils.isEmpty(response.newPickCode)) {
                            entity.pickCode = response.newPickCode;
                        }
                    }
                    if (scanInAdapter != null && pos >= 0) {
                        scanInAdapter.replaceItemAt(pos, entity, total);
                    }
                    printerController.printAsync(response.printData);
                    // The local mobile cache is updated with type 100 when the edited package had
                    // a sequence rule and 101 otherwise.
                    ScanUtils.updateMobile(result.trackingNumber, mobile,
                            sequenceRule > 0 ? 100 : 101, trackingNumber);
                }
            }
        });
    }

    private void handleScanResult(ScanResultItemEntity result, ScanResult2 ocrResult) {
        // The unrecognised-mobile sound plays whenever the server flags it, before any other
        // check.
        if (result.playCustomerNone) {
            if (AbUtils.isAudioPlayOpt()) {
                AudioManager2.getInstance().playByName(getActivityContext(), "mobile_un_recognized");
            } else {
                StationAudioPlayer.getInstance().playByName(getActivityContext(), "mobile_un_recognized");
            }
        }
        // Without a tracking number there is nothing to complete, so only OCR is released. A
        // missing carrier leads to the carrier list, and otherwise customer handling starts with
        // no user-chosen carrier.
        if (TextUtils.isEmpty(result.trackingNumber)) {
            setOcrStopFlag(false);
            return;
        }
        if (TextUtils.isEmpty(result.shippingCode)) {
            ToastUtil.showInActivity(this, "未匹配到快递公司，请选择");
            chooseWpCode(result, ocrResult);
        } else {
            handleCustomerInfo(result, ocrResult, null);
        }
    }

    /**
     * Returns false, doing nothing, unless the reply asks for the temporary-mobile window and the
     * AB switch is on. A true return means the prompt now owns the flow and OCR stays paused.
     */
    private boolean tryTempMobileWindow(
            final ScanResultItemEntity result, final ScanResult2 ocrResult, String wpCode) {
        PrepareResponse.PrepareResult tempResult = new PrepareResponse.PrepareResult();
        tempResult.tempMobileWindowTitle = result.tempMobileWindowTitle;
        tempResult.adviceTempMobile = result.adviceTempMobile;
        if (!result.showTempMobileWindow
                || !AbTest.isTrue("ab_temp_mobile_3210", true)) {
            return false;
        }
        TemporaryMobileDialogManager.showPreparedTemporaryMobileDialog(
                RuralScanInActivity.this,
                tempResult,
                false,
                new ResultCallback() {
                    @Override
                    public void accept(Object object) {
                        onMobileInput((String) object);
                    }

                    // An entered mobile completes the scan as scene 2 with mobile type 1 and the
                    // echoed temporary last four. Cancelling opens the manual dialog with mobile
                    // input forced and shows the server's cancel message.
                    public void onMobileInput(String mobile) {
                        if (!TextUtils.isEmpty(mobile)) {
                            String customerName = null;
                            if (result.customerInfoList != null
                                    && NullSafeOps.safeListSize(result.customerInfoList) > 0) {
                                customerName = NullSafeOps.safeListGet(result.customerInfoList, 0).customerName;
                            }
                            mobileType = 1;
                            mobileLastFour = tempMobileLastFour;
                            submitOcrScan(result.trackingNumber, ocrResult, 2, mobile,
                                    wpCode == null ? result.shippingCode : wpCode, customerName, false);
                        } else {
                            result.showMobileInput = true;
                            showEditManualDialog(result, 2, null);
                            ToastUtil.showTextCentered(result.tempMobileCancelToastMsg);
                        }
                    }
                });
        return true;
    }

    /**
     * Picks the next step from the customer list. The order of checks matters: an empty list is
     * handled first, then several customers, then the server's edit-layer request, and only then a
     * single customer with no floating layer.
     */
    private void handleCustomerInfo(
            final ScanResultItemEntity result, final ScanResult2 ocrResult, String wpCode) {
        if (tryTempMobileWindow(result, ocrResult, wpCode)) {
            return;
        }
        if (result.customerInfoList == null
                || NullSafeOps.safeListSize(result.customerInfoList) == 0) {
            // With no customer, pick codes off lets the waybill go through without a mobile, while
            // pick codes on need a mobile and so open the manual dialog.
            setOcrStopFlag(false);
            if (!isPickCodeEnabled()) {
                submitOcrScan(result.trackingNumber, ocrResult, 2, null,
                        wpCode == null ? result.shippingCode : wpCode, null, false);
            } else {
                showEditManualDialog(result, 2, null);
                ToastUtil.showInActivity(this, "手机号识别失败，请手动填写");
            }
        } else if (NullSafeOps.safeListSize(result.customerInfoList) > 1) {
            chooseMobile(result, ocrResult, wpCode);
        } else if (result.showEditFloatingLayer) {
            if (NullSafeOps.safeListGet(result.customerInfoList, 0) != null
                    && NullSafeOps.safeListGet(result.customerInfoList, 0).desensitization) {
                result.showMobileInput = true;
            }
            showEditManualDialog(result, 2, null);
        } else if (NullSafeOps.safeListSize(result.customerInfoList) == 1 && !result.showFloatingLayer) {
            customerExtendInfo = NullSafeOps.safeListGet(result.customerInfoList, 0).customerExtendInfo;
            if (wpCode != null) {
                mobileType = NullSafeOps.safeListGet(result.customerInfoList, 0).mobileType;
                mobileLastFour = NullSafeOps.safeListGet(result.customerInfoList, 0).mobileLastFour;
                submitOcrScan(result.trackingNumber, ocrResult, 2,
                        NullSafeOps.safeListGet(result.customerInfoList, 0).customerMobile, wpCode,
                        NullSafeOps.safeListGet(result.customerInfoList, 0).customerName, false);
            } else {
                setOcrStopFlag(false);
            }
        } else if (result.showFloatingLayer) {
            chooseMobile(result, ocrResult, wpCode);
        } else {
            setOcrStopFlag(false);
        }
    }

    /**
     * Lets the user choose one of several mobiles, either on the multi-result layer when that
     * setting is on, or in a dialog. Each path ends in a scene 2 submit, the manual dialog, or an
     * OCR release.
     */
    private void chooseMobile(final ScanResultItemEntity result, final ScanResult2 ocrResult, final String wpCode) {
        PLog.i(TAG, "customer list size = "
                + NullSafeOps.safeListSize(result.customerInfoList)
                + " , show multiResult layer");
        if (RuralBaseSettingManager.getInstance().isAriesOcrExtraPositionGray()) {
            MultiResultData data = new MultiResultData();
            data.customerList = ScanUtils.toOcrParseEntities(result.customerInfoList, "inCabinet");
            data.ocr_mobile_sub_title = result.ocrMobileSubTitle;
            data.phonePositionList = result.mobilePositionList;
            data.positionDegreeList = result.positionDegreeList;
            if (ocrResult != null) {
                data.bitmap = ocrResult.bitmap;
            }
            if (multiResultLayer == null) {
                multiResultLayer = new MultiResultLayer(this);
            }
            multiResultLayer.setResultSelectedListener(new MultiResultLayer.ResultSelectedListener() {
                @Override
                public void onResultSelected(OcrParseEntity mobile) {
                    // The dismiss callback is cleared first so that the layer's closing does not
                    // also run onMultiResultDismiss after a choice has been made.
                    if (multiResultLayer != null) {
                        multiResultLayer.setDismissCallback(null);
                    }
                    if (mobile != null && !TextUtils.isEmpty(mobile.mobile)) {
                        customerExtendInfo = mobile.customerExtendInfo;
                        // A masked mobile cannot be submitted, so the list is reduced to the
                        // chosen customer (when its index is in range) and the dialog asks for the
                        // full number.
                        if (mobile.desensitization) {
                            setOcrStopFlag(false);
                            RuralCustomerInfo singleCustomer = null;
                            if (mobile.index >= 0 && NullSafeOps.safeListSize(result.customerInfoList) > mobile.index) {
                                singleCustomer = NullSafeOps.safeListGet(result.customerInfoList, mobile.index);
                            }
                            result.customerInfoList.clear();
                            if (singleCustomer != null) {
                                result.customerInfoList.add(singleCustomer);
                            }
                            result.showMobileInput = true;
                            showEditManualDialog(result, 2, null);
                        } else {
                            // The layer's mobile type arrives as a string and is parsed, while the
                            // dialog path reads the same field as an int.
                            mobileType = SafeCalls.parseIntSafely(mobile.mobileType);
                            mobileLastFour = mobile.mobileLastFour;
                            submitOcrScan(result.trackingNumber, ocrResult, 2, mobile.mobile,
                                    wpCode == null ? result.shippingCode : wpCode, mobile.customerName, false);
                        }
                    } else if (!isPickCodeEnabled()) {
                        submitOcrScan(result.trackingNumber, ocrResult, 2, null,
                                wpCode == null ? result.shippingCode : wpCode, null, false);
                    } else {
                        setOcrStopFlag(false);
                    }
                }

                @Override
                public void onManualInput() {
                    if (multiResultLayer != null) {
                        multiResultLayer.setDismissCallback(null);
                    }
                    setOcrStopFlag(false);
                    result.customerInfoList.clear();
                    result.showMobileInput = true;
                    showEditManualDialog(result, 2, null);
                }
            });
            // The layer is attached on the UI thread because choosers can be reached from network
            // callbacks.
            ConsumerUtil.acceptOnUiThread(multiResultLayer, layer -> attachMultiResultLayer(data, layer));
        } else {
            final MobileChooseDialog dialog = new MobileChooseDialog();
            dialog.setCustomerData(result.customerInfoList,
                    ocrResult != null ? ocrResult.bitmap : null,
                    result.ocrMobileSubTitle, "inCabinet");
            dialog.setOnDismissListener(di -> onMobileDialogDismiss(ocrResult, di));
            dialog.setListener(new MobileChooseDialog.OnMobileSelectedListener() {
                @Override
                public void onMobileSelected(RuralCustomerInfo customer, boolean isSelfDefine) {
                    // The dismiss listener is removed before dismissing, so a choice does not
                    // release OCR before the follow-up submit. The close time is recorded here
                    // instead.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    if (ocrResult != null && ocrResult.timings != null) {
                        NullSafeOps.safeMapPut(ocrResult.timings, "t_close_floating_prepare", System.currentTimeMillis());
                    }
                    if (isSelfDefine) {
                        setOcrStopFlag(false);
                        result.customerInfoList.clear();
                        result.showMobileInput = true;
                        showEditManualDialog(result, 2, null);
                        return;
                    }
                    if (customer != null && !TextUtils.isEmpty(customer.customerMobile)) {
                        customerExtendInfo = customer.customerExtendInfo;
                        if (customer.desensitization) {
                            setOcrStopFlag(false);
                            result.customerInfoList.clear();
                            result.customerInfoList.add(customer);
                            result.showMobileInput = true;
                            showEditManualDialog(result, 2, null);
                        } else {
                            mobileType = customer.mobileType;
                            mobileLastFour = customer.mobileLastFour;
                            submitOcrScan(result.trackingNumber, ocrResult, 2, customer.customerMobile,
                                    wpCode == null ? result.shippingCode : wpCode, customer.customerName, false);
                        }
                    } else if (!isPickCodeEnabled()) {
                        submitOcrScan(result.trackingNumber, ocrResult, 2, null,
                                wpCode == null ? result.shippingCode : wpCode, null, false);
                    } else {
                        setOcrStopFlag(false);
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "MobileChooseDialog");
        }
    }

    /**
     * Shows the carrier list when the server found no carrier. A chosen carrier that differs from
     * the reply's value sets modifyShippingCode and is passed on as wpCode, so a single customer
     * is then submitted automatically.
     */
    private void chooseWpCode(final ScanResultItemEntity result, final ScanResult2 ocrResult) {
        PLog.i(TAG, "no wp code, show multiResult layer");
        WpListDisplay.showWpList(this, null, new WpListDialog.WpSelectListener() {
            @Override
            public void onWpSelected(WpEntity wpEntity) {
                if (wpEntity == null) {
                    return;
                }
                PLog.i(TAG, "wpSelected = " + wpEntity.wpName + " " + wpEntity.wpCode);
                if (!TextUtils.equals(wpEntity.wpCode, result.shippingCode)) {
                    modifyShippingCode = true;
                }
                result.shippingCode = wpEntity.wpCode;
                result.shippingName = wpEntity.wpName;
                result.shippingIcon = wpEntity.icon;
                handleCustomerInfo(result, ocrResult, result.shippingCode);
            }

            @Override
            public void onCancelled() {
                setOcrStopFlag(false);
            }
        });
    }

    /**
     * Closing the dialog without choosing releases OCR and records when the floating chooser
     * closed.
     */
    private void onMobileDialogDismiss(ScanResult2 ocrResult, DialogInterface dialog) {
        setOcrStopFlag(false);
        if (ocrResult != null && ocrResult.timings != null) {
            NullSafeOps.safeMapPut(ocrResult.timings, "t_close_floating_prepare", System.currentTimeMillis());
        }
    }

    /**
     * Detaches the reused layer from any earlier parent before adding it again. On devices other
     * than handhelds the camera code boxes of the held frame are passed along.
     */
    private void attachMultiResultLayer(MultiResultData data, MultiResultLayer layer) {
        if (layer.getParent() != null) {
            ((ViewGroup) layer.getParent()).removeView(multiResultLayer);
        }
        if (!AppInfo.isPda() && ocrResult != null) {
            multiResultLayer.setCameraParams(ocrResult.codes);
        }
        multiResultLayer.setData(data);
        multiResultLayer.setDismissCallback(this::onMultiResultDismiss);
        if (layerContainer != null) {
            layerContainer.addView(layer);
            layer.setVisibility(View.VISIBLE);
        }
    }

    private void onMultiResultDismiss() {
        setOcrStopFlag(false);
        if (ocrResult != null && ocrResult.timings != null) {
            NullSafeOps.safeMapPut(ocrResult.timings, "t_close_floating_prepare", System.currentTimeMillis());
        }
    }

    /**
     * Runs once from onCreate. The reply is appended to the still-empty list, and its pre-query
     * flag, saved rule and printer settings are applied.
     */
    private void loadInitialPackages() {
        scanInRequester.initPackage(this, result -> onInitialPackages(result));
    }

    private void onInitialPackages(ScanInQueryResponse.QueryResult result) {
        if (scanInAdapter == null) {
            return;
        }
        if (result != null && result.candidatePackageList != null) {
            packageList.addAll(result.candidatePackageList);
            scanInAdapter.updateItems(packageList, result.total);
            total = result.total;
            scanInAdapter.setFooterVisible(true);
            scanInAdapter.setLoadMoreEnabled(result.hasMore);
            hasMorePackages = result.hasMore;
        } else {
            scanInAdapter.setFooterVisible(false);
        }
        if (result != null) {
            allowPreQuery = result.allowPreQuery;
            OcrConfig.setPreQueryAllowed(allowPreQuery);
            Logger.i(TAG, "allowPreQuery init:" + allowPreQuery);
            if (result.sequenceRule != null) {
                result.sequenceRule.process();
                applyPickCodeRule(result.sequenceRule, false, null);
            }
            printerController.applyScanInConfig(result);
        }
    }

    /**
     * Offset 0 replaces the list and any other offset appends a page. A null result only hides the
     * footer, leaving the rows as they are.
     */
    private void loadPackageList(int offset) {
        scanInRequester.queryPackageList(this, "inCabinet", offset,
                result -> onPackageListLoaded(offset, result));
    }

    private void onPackageListLoaded(int offset, ScanInPackageListResponse.PackageListResult result) {
        if (scanInAdapter == null) {
            return;
        }
        if (result != null && result.candidatePackageList != null) {
            if (offset == 0) {
                packageList.clear();
            }
            packageList.addAll(result.candidatePackageList);
            scanInAdapter.updateItems(packageList, result.total);
            total = result.total;
            scanInAdapter.setFooterVisible(true);
            scanInAdapter.setLoadMoreEnabled(result.hasMore);
            hasMorePackages = result.hasMore;
        } else {
            scanInAdapter.setFooterVisible(false);
        }
    }

    /**
     * Opens the edit dialog unless one is already showing. Scene 1 is a new manual entry, 2
     * completes a scanned waybill and 3 edits an existing row. A new dialog is created each time
     * and OCR stays paused until it is dismissed.
     */
    public void showEditManualDialog(
            ScanResultItemEntity result, int scene, Map<String, Object> params) {
        if (isDestroyed() || scanHelper.isDialogShowing(editManualDialog)) {
            return;
        }
        setOcrStopFlag(true);
        PLog.i(TAG, "showEditManualDialog scene = " + scene);
        editManualDialog = new RuralEditManualDialog();
        editManualDialog.initData(
                result, "inCabinet", scene, isPickCodeEnabled(), params, lightBarController);
        editManualDialog.setOnDismissListener(di -> onEditDialogDismiss(di));
        editManualDialog.setOnSubmitListener(new RuralEditManualDialog.OnSubmitListener() {
            @Override
            public void onSubmit(final ScanResultItemEntity result, int scene,
                                 boolean modifyMobile, boolean modifyName,
                                 final String trackingNumber, boolean isShowNew) {
                if (result == null) {
                    editManualDialog.dismiss();
                    return;
                }
                // The first customer supplies the mobile and name, and its type and last four are
                // stored in activity fields for the request that follows.
                String waybillCode = result.trackingNumber;
                String phone = null;
                String customerName = null;
                if (result.customerInfoList != null
                        && NullSafeOps.safeListSize(result.customerInfoList) > 0) {
                    phone = NullSafeOps.safeListGet(result.customerInfoList, 0).customerMobile;
                    mobileType = NullSafeOps.safeListGet(result.customerInfoList, 0).mobileType;
                    mobileLastFour = NullSafeOps.safeListGet(result.customerInfoList, 0).mobileLastFour;
                    customerName = NullSafeOps.safeListGet(result.customerInfoList, 0).customerName;
                }
                PLog.i(TAG, "showEditManualDialog waybillCode: " + waybillCode
                        + ", mobile: " + phone
                        + ", scene: " + scene
                        + ", name: " + customerName);
                // Scene 1 is already processed by the dialog, so this only closes it and finishes
                // the package with the camera kept running.
                if (scene == 1) {
                    editManualDialog.dismiss();
                    if (result.candidatePackage) {
                        applyCandidatePackages(result, phone, true);
                        printerController.printAsync(result.printData);
                    }
                } else if (scene == 2) {
                    // Scene 2 records what the user changed. The carrier counts as modified when
                    // it differs from the server's first-pass guess, and the dialog stays open in
                    // a loading state until the reply.
                    RuralScanInActivity.this.modifyMobile = modifyMobile;
                    RuralScanInActivity.this.modifyName = modifyName;
                    RuralScanInActivity.this.modifyShippingCode =
                            !TextUtils.equals(result.shippingCode, lastShippingCode);
                    submitOcrScan(waybillCode, ocrResult, 2, phone,
                            result.shippingCode, customerName, isShowNew);
                    if (editManualDialog != null) {
                        editManualDialog.setLoading(true);
                    }
                } else if (scene == 3) {
                    // Scene 3 sends every value as a string, together with the stored row id and
                    // sequence rule, through modifyPackage.
                    final Map<String, String> params = new HashMap<>();
                    NullSafeOps.safeMapPut(params, "package_id", String.valueOf(packageId));
                    NullSafeOps.safeMapPut(params, "action", "inCabinet");
                    NullSafeOps.safeMapPut(params, "new_mobile", phone);
                    NullSafeOps.safeMapPut(params, "new_mobile_type", String.valueOf(mobileType));
                    NullSafeOps.safeMapPut(params, "new_mobile_last_four", mobileLastFour);
                    NullSafeOps.safeMapPut(params, "customer_name", customerName);
                    NullSafeOps.safeMapPut(params, "sequence_rule", String.valueOf(sequenceRule));
                    if (currentRule != null) {
                        Integer code = currentRule.getSettingCode();
                        if (code != null) {
                            NullSafeOps.safeMapPut(params, "seq_extra_setting_code", "" + code);
                        }
                    }
                    NullSafeOps.safeMapPut(params, "new_shipping_code", result.shippingCode);
                    if (!TextUtils.isEmpty(printerController.getPrinterName())) {
                        NullSafeOps.safeMapPut(params, "printer_name", printerController.getPrinterName());
                    }
                    NullSafeOps.safeMapPut(params, "new_package_type", String.valueOf(isShowNew ? 2 : 1));
                    modifyPackage(params, phone, customerName, result, trackingNumber);
                }
            }
        });
        editManualDialog.show(getSupportFragmentManager(), "RuralEditManualDialog");
    }

    /**
     * Dismissal always releases OCR. The dialog's resources are released only when the AB switch
     * is on, and any error there is logged.
     */
    private void onEditDialogDismiss(DialogInterface dialog) {
        setOcrStopFlag(false);
        if (AbTest.isTrue("ab_rural_egl_crash_fix_3240", true)) {
            try {
                editManualDialog.releaseDialog();
            } catch (Exception e) {
                PLog.e(TAG, "dismiss editManualDialog error:" + NullSafeOps.safeExceptionMessage(e));
            }
        }
    }

    /**
     * Returns the edit dialog's window when it is showing, so global toasts draw above it;
     * otherwise it returns null.
     */
    private Window getDialogWindow() {
        if (scanHelper.isDialogShowing(editManualDialog)) {
            return editManualDialog.getDialog().getWindow();
        }
        return null;
    }

    /**
     * Printer connection messages are forwarded together with whether this screen is the top of
     * the page stack.
     */
    @Override
    public void onReceive(JsonMessage jsonMessage) {
        super.onReceive(jsonMessage);
        printerController.onDeviceConnectChange(jsonMessage, PageStackManager.getInstance().getTopActivity() == this);
    }

    /**
     * The initial package query starts here, and the OCR save URL is cleared.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadInitialPackages();
        OcrConfig.setSaveUrl(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When scan keys are enabled, key presses and releases are reported to the scan helper.
        if (StationBaseUtils.isScanKeyEnabled()) {
            scanHelper.recordPdaScan(keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanHelper.onDestroy(cameraPreView);
    }

    @Override
    public void onStop() {
        super.onStop();
        scanHelper.finishScan(ScanProcessReporter.ScanSource.RURAL);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (StationBaseUtils.isScanKeyEnabled()) {
            scanHelper.notifyPdaScanned(keyCode);
        }
        PLog.i(TAG, "onKeyUp: " + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A rule code of -1 means the selected rule generates no pick code, so only a present rule
     * with another code enables it.
     */
    public boolean isPickCodeEnabled() {
        return currentRule != null && currentRule.ruleCode != -1;
    }

    /**
     * Throttled so that repeated taps do not open the collection settings page twice.
     */
    private void onCollectionClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        RouteNavigator.getInstance().navigateByUrl(this,
                ScanUtils.getStationCode() + "/vm/setting/business/collection?is_hide_bar=true");
    }

    private void onCloseClick(View view) {
        if (isDestroyed()) {
            return;
        }
        if (ClickThrottle.isThrottled()) {
            return;
        }
        finish();
    }

    private void onEditClick(View view) {
        if (!lightBarController.checkLightBar()) {
            return;
        }
        openManualEntry();
    }

    private static void onCameraSwitch(boolean open) {
        ScanUtils.setFlag(ScanCacheManager.ScanType.SCANIN, open);
    }

    /**
     * A shelf-code scan does not change currentRule itself. It prompts through ShelfCodeUtil, and
     * only a confirmed change comes back through onRuleUpdated to apply the target rule directly.
     */
    private void applyPickCodeRule(final PickCodeRule rule, final boolean onlyShelf, String scanedShelfCode) {
        Logger.i(TAG, "onCurRuleChanged");
        final boolean isFromShelfCodeScan = onlyShelf;
        if (isFromShelfCodeScan) {
            final String shelfCode = scanedShelfCode;
            ruleMatched = ShelfCodeUtil.promptShelfCodeChange(shelfCode, currentRule,
                    new ShelfCodeUtil.ShelfCodeListener() {
                        private boolean confirmed = false;

                        @Override
                        public void onRuleUpdated(PickCodeRule targetRule) {
                            applyPickCodeRule(targetRule, false, null);
                        }

                        @Override
                        public void onStart() {
                            setOcrStopFlag(true);
                        }

                        // After onConfirm2, a cancel leaves OCR paused and onFinish releases it
                        // instead. Without a confirmation, a cancel releases it at once.
                        @Override
                        public void onCancel() {
                            if (!confirmed) {
                                setOcrStopFlag(false);
                            }
                        }

                        @Override
                        public void onConfirm2() {
                            confirmed = true;
                        }

                        @Override
                        public void onFinish() {
                            setOcrStopFlag(false);
                        }
                    }, getSupportFragmentManager());
        } else {
            // Direct application stores the rule, updates the bar text and toggles the switch and
            // seek bar controls to match the new pick-code state.
            currentRule = rule;
            if (pickCodeRuleText != null) {
                NullSafeOps.safeSetText(pickCodeRuleText, rule.getRuleString());
            }
            refreshPickCodeState();
        }
    }

    @Override
    public String getPageSn() {
        return "124051";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Light bar state is refreshed each time the screen resumes.
        lightBarController.refreshState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the handheld code picker. An attached multi-result layer is then
        // dismissed instead of leaving the screen.
        if (AppInfo.isPda()) {
            multiOcrCodeHelper.dismiss();
        }
        if (multiResultLayer != null && multiResultLayer.getParent() != null) {
            multiResultLayer.dismissLayer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any pending printer is flushed and the scan component is set up each time the screen
        // starts. onStop reports the finished scan session.
        printerController.flushPendingPrinter();
        scanHelper.initScanComponent();
    }
}
