/*
 * Runs the distribution-in scan screen, where camera OCR or a manual entry dialog supplies a
 * tracking number that is posted to scan_and_upload with action "arrive". An accepted result is
 * appended to scannedItems, shown in the bottom-sheet adapter and saved in the DISTRIBUTION_IN
 * scan cache. If the server result has no shipping code, a courier picker fills it in and the scan
 * is resubmitted on the manual channel. OCR is paused through setOcrStopping while a request,
 * input dialog or picker is open, and resumed as each one ends. currentResult and currentOcrResult
 * carry the pending scan from the network callback to finishScanUpload.
 */
package com.valdanor.station.rural_scan_component.distribution;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.bottomsheet.RuralScanBottomSheetLayout;
import com.valdanor.station.rural_scan_component.bottomsheet.SheetStateCallback;
import com.valdanor.station.rural_scan_component.common.CommonComponent;
import com.valdanor.station.rural_scan_component.commonUi.CommonCodeInputDialog;
import com.valdanor.station.rural_scan_component.commonUi.RuralCommonSheetAdapter;
import com.valdanor.station.rural_scan_component.distribution.entity.DistributionItemResponse;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.utils.ScanImageReporter;
import com.valdanor.station.rural_scan_component.utils.ScanUtils;
import com.valdanor.station.rural_scan_component.utils.WpListDisplay;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.station.uikit.util.AbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuralDistributionInActivity extends BaseStationActivity implements View.OnClickListener,
        OcrListener {

    private TextView titleView;
    private TextView backView;
    private TextView actionView;
    private RuralScanBottomSheetLayout bottomSheet;
    private BottomSheetAdapter sheetAdapter;
    private RuralCameraPreView cameraPreView;
    /**
     * Server result for the scan in flight: set in submitScan's success callback, consumed by
     * finishScanUpload, reset by clearPendingResult; getToastWindow also reads it.
     */
    private ScanResultItemEntity currentResult;
    /**
     * Accepted scans in the same order as the adapter rows, so adapter positions index it
     * directly; the whole list is written to the cache after each change.
     */
    private List<ScanResultItemEntity> scannedItems;
    /**
     * OCR frame behind the pending result, kept so its image can be uploaded once the scan is
     * accepted; null for scans typed into the dialog.
     */
    private ScanResult2 currentOcrResult;
    private CommonCodeInputDialog inputDialog;
    private CommonComponent commonComponent;
    /**
     * Stands in for the camera preview's own stop flag on PDA devices or when the preview is
     * missing; see isOcrStopping and setOcrStopping.
     */
    private boolean ocrEnabled = true;
    private ScanImageReporter imageReporter = new ScanImageReporter();
    /**
     * Sent as "action" in both requests and passed to the image reporter and the input dialog, so
     * all of them work on the same flow.
     */
    private String actionType = "arrive";
    /**
     * Per-screen throttle that keeps a burst of OCR frames from firing several submissions.
     */
    private ScanUtils scanUtils = new ScanUtils();


    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void initViews() {
        titleView = findViewById(R.id.title_store_name_tv);
        NullSafeOps.safeSetText(titleView, "分拨入库");

        backView = (TextView) findViewById(R.id.back_layout);
        backView.setOnClickListener(this);
        actionView= findViewById(R.id.station_detail);
        actionView.setVisibility(View.GONE);
        cameraPreView = findViewById(R.id.camera_pre_view_layer);
        cameraPreView.setVisibility(View.VISIBLE);
        // Registers this activity for OCR callbacks, so recognised frames arrive in getResult; the
        // kept bitmap is what finishScanUpload later uploads.
        cameraPreView.getCameraPreView().setGetOcrResultListener(this);
        cameraPreView.getCameraPreView().setHasSaveBitmap(true);

        // PDA devices get dark text on a white background and swap the normal root layout for the
        // PDA one.
        if (AppInfo.isPda()) {
            backView.setTextColor(getResources().getColor(R.color.black));
            titleView.setTextColor(getResources().getColor(R.color.black));
            findViewById(R.id.layout_root).setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            NullSafeOps.safeSetViewVisibility(findViewById(R.id.layout_root_normal), View.GONE);
            NullSafeOps.safeSetViewVisibility(findViewById(R.id.layout_root_pda), View.VISIBLE);
        }
    }

    @Override
    public void beforeContentLoad() {
        // Uses cameraPreView, so it must run after initViews has assigned it.
        commonComponent = new CommonComponent(this);
        cameraPreView.getEditView().setOnClickListener(this::onEditClicked);
        initBottomSheet();
        // 初始化图片上报器
        imageReporter.init(this, actionType);
    }

    @Override
    public void applyStatusBarColor(int resId) {
        // resId is not used: PDA devices leave the status bar alone, all others get a translucent
        // status bar.
        if (AppInfo.isPda()) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_distribution_layout;
    }

    // ===== 底部面板初始化 =====

    private void initBottomSheet() {
        bottomSheet = findViewById(R.id.lab_bottom_sheet);
        bottomSheet.setVisibility(View.VISIBLE);
        // The sheet may expand to 80% of the display height and peeks at 92dp; a 2000px-high
        // display gives an expanded height of 1600px.
        int cameraH = (int) (ScreenUtil.getDisplayHeightV2(this) * 0.8);
        int peekH = ScreenUtil.dip2px(92f);
        bottomSheet.attachSheet(cameraH, peekH, cameraPreView);
        // 分拨文案
        bottomSheet.setTipTexts("已分拨入库", "暂无分拨入库的包裹", "分拨入库成功");
        bottomSheet.setBottomPanelVisible(true);

        // 使用通用列表适配器，点击条目可编辑扫描项
        sheetAdapter = new RuralCommonSheetAdapter(new RuralCommonSheetAdapter.PositionListener() {
                    @Override
                    public void onPositionSelected(int position) {
                        editItemAt(position);
                    }
                }
        );
        bottomSheet.setAdapter(sheetAdapter);
        // Confirming the sheet empties the list, the adapter and the cache together.
        bottomSheet.setConfirmListener(this::clearAllItems);
        bottomSheet.setSheetListener(new SheetStateCallback.PdaManualListener() {
            @Override
            public void onPdaManual() {
                // PDA manual entry opens a blank dialog in create mode; the index -1 is never used
                // because edit is false.
                showCodeInputDialog(null, false, -1);
            }
        });

        // The list is created before the cache is read, because loadCachedItems appends into it.
        scannedItems = new ArrayList<>();
        loadCachedItems();
    }

    private void loadCachedItems() {
        // Restores scans saved by an earlier session of this screen; the cast holds because
        // initBottomSheet always creates a RuralCommonSheetAdapter.
        List<ScanResultItemEntity> cached = ScanResultStore.getScanResults(ScanCacheManager.ScanType.DISTRIBUTION_IN);
        if (cached == null || cached.isEmpty()) {
            return;
        }
        scannedItems.addAll(cached);
        ((RuralCommonSheetAdapter) sheetAdapter).setItems(scannedItems);
    }

    /**
     * 编辑指定位置的扫描项
     */
    private void editItemAt(int position) {
        // The position comes from the adapter and is checked against the list, so a row the list
        // does not have is ignored.
        if (position < 0 || position >= NullSafeOps.safeListSize(scannedItems)) {
            return;
        }
        ScanResultItemEntity entity = NullSafeOps.safeListGet(scannedItems, position);
        if (entity == null) {
            return;
        }
        showCodeInputDialog(entity, true, position);
    }

    // ===== 扫描流程 =====

    private void finishScanUpload() {
        // OCR is resumed first, so a result the server did not accept still unlocks scanning; the
        // early return leaves the pending fields set until the next scan clears them.
        setOcrStopping(false);
        if (currentResult == null || !currentResult.uploadSuccess) {
            return;
        }

        // A duplicate is not added again, but the voice prompt and the image upload below still
        // run for it.
        if (!ScanUtils.checkDuplicateScan(scannedItems, currentResult, this)) {
            sheetAdapter.onItemAdded(currentResult);
            scannedItems.add(currentResult);
            ScanResultStore.saveScanResults(ScanCacheManager.ScanType.DISTRIBUTION_IN, scannedItems);
            PLog.e("RuralDistributionInActivity", "requestScanResult duplicate");
        }

        // The voice file is chosen by the lower-cased shipping code, through the player selected
        // by the AB flag.
        if (AbUtils.isAudioPlayOpt()) {
            AudioManager2.getInstance().playByName(this, currentResult.shippingCode.toLowerCase());
        } else {
            StationAudioPlayer.getInstance().playByName(this, currentResult.shippingCode.toLowerCase());
        }

        // 上传运单图片
        if (currentOcrResult != null) {
            imageReporter.uploadImageForItem(currentOcrResult.image, currentResult.imageId, currentResult.siteOrderSn);
        }

        clearPendingResult();
    }

    private void clearPendingResult() {
        currentOcrResult = null;
        currentResult = null;
    }

    private boolean isOcrStopping() {
        // On PDA, or without a preview, the local flag decides; otherwise the preview's own flag
        // is read.
        if (cameraPreView == null || cameraPreView.getCameraPreView() == null || AppInfo.isPda()) {
            return !ocrEnabled;
        }
        return cameraPreView.getCameraPreView().getOcrStopping();
    }

    private void setOcrStopping(boolean stopping) {
        if (cameraPreView == null || cameraPreView.getCameraPreView() == null || AppInfo.isPda()) {
            ocrEnabled = !stopping;
        } else {
            // An expanded sheet keeps OCR stopped: setOcrStopping(false) while the sheet is open
            // still writes true to the preview.
            cameraPreView.getCameraPreView().setOcrStopping(stopping || bottomSheet.isSheetExpanded());
        }
        PLog.i("RuralDistributionInActivity", "setOcrStopFlag" + stopping);
    }

    /**
     * 提交扫描结果，调用 scan_and_upload 接口
     */
    private void submitScan(String trackingNumber, ScanResult2 ocrResult,
                            String shippingCode, String shippingName, String channel) {
        // shipping_code is sent only when it is non-empty and shipping_name only on the "manual"
        // channel, so OCR scans submit just the tracking number and the channel.
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", actionType);
        NullSafeOps.safeMapPut(params, "tracking_number", trackingNumber);
        if (!TextUtils.isEmpty(shippingCode)) {
            NullSafeOps.safeMapPut(params, "shipping_code", shippingCode);
        }
        if (TextUtils.equals(channel, "manual")) {
            NullSafeOps.safeMapPut(params, "shipping_name", shippingName);
        }
        NullSafeOps.safeMapPut(params, "channel", channel);

        // 请求期间暂停 OCR
        setOcrStopping(true);
        RequestUtil.postJsonMap("/logistics/codelivery/action/package/scan_and_upload", null, params,
                new JsonCallback<DistributionItemResponse>(){
                    @Override
                    public void onFailure(int code, String msg) {
                        super.onFailure(code, msg);
                        setOcrStopping(false);
                        PLog.e("RuralDistributionInActivity", "requestScanResult fail: " + msg);
                    }

                    @Override
                    public void onSuccess(int code, DistributionItemResponse data) {
                        super.onSuccess(code, data);
                        DistributionItemResponse response = (DistributionItemResponse) data;
                        PLog.i("RuralDistributionInActivity", "requestScanResult, code:" + trackingNumber);
                        // A destroyed screen or an empty body resumes OCR and drops the response.
                        if (isDestroyed() || response == null) {
                            setOcrStopping(false);
                            PLog.e("RuralDistributionInActivity", "requestScanResult null");
                            return;
                        }
                        // Assigned even when the server reports failure, so getToastWindow sees
                        // this response when it picks the window for the toast.
                        currentResult = response.result;
                        RuralGlobalToastUtils.showToastWindow(response, RuralDistributionInActivity.this, getToastWindow());
                        if (response.result != null && response.success) {
                            // The request's tracking number is copied into the result, because
                            // handleScanResult rejects a result whose tracking number is empty.
                            currentResult.trackingNumber = trackingNumber;
                            handleScanResult(ocrResult);
                            // 手动输入成功后关闭弹窗
                            if (TextUtils.equals(channel, "manual") && inputDialog != null) {
                                inputDialog.dismiss();
                            }
                        } else {
                            setOcrStopping(false);
                        }
                    }
                });
    }

    private Window getToastWindow() {
        // After an accepted upload the toast gets no dialog window; otherwise it is shown on the
        // open input dialog's window, so an error stays visible above the dialog.
        if (currentResult != null && currentResult.uploadSuccess) {
            return null;
        }
        if (inputDialog != null && inputDialog.getDialog() != null) {
            return inputDialog.getDialog().getWindow();
        }
        return null;
    }

    private void handleScanResult(ScanResult2 ocrResult) {
        // Both guards resume OCR, because otherwise nothing would release the pause set in
        // submitScan.
        if (currentResult == null) {
            setOcrStopping(false);
            return;
        }

        if (TextUtils.isEmpty(currentResult.trackingNumber)) {
            setOcrStopping(false);
            return;
        }

        currentOcrResult = ocrResult;
        // A result without a shipping code asks the user for a courier; one that has a code is
        // finished at once.
        if (TextUtils.isEmpty(currentResult.shippingCode)) {
            chooseWpCode(ocrResult);
        } else {
            completeScan(ocrResult, false);
        }
    }

    private void completeScan(ScanResult2 ocrResult, boolean fromWpSelection) {
        // After a courier is picked, the scan is sent again on the manual channel with the chosen
        // code and the original OCR frame; that second response goes through handleScanResult as
        // well.
        if (fromWpSelection) {
            submitScan(currentResult.trackingNumber, ocrResult, currentResult.shippingCode, currentResult.shippingName, "manual");
        } else {
            finishScanUpload();
        }
    }

    private void chooseWpCode(ScanResult2 ocrResult) {
        PLog.i("RuralDistributionInActivity", "no wp code, show layer");
        // OCR stays paused while the picker is open; picking copies name, code and icon into the
        // pending result, and cancelling only resumes OCR.
        WpListDisplay.showWpList(this, null, new WpListDialog.WpSelectListener() {
            @Override
            public void onWpSelected(WpEntity wp) {
                if (currentResult == null || wp == null) {
                    setOcrStopping(false);
                    return;
                }
                currentResult.shippingName = wp.wpName;
                currentResult.shippingCode = wp.wpCode;
                currentResult.shippingIcon = wp.icon;
                completeScan(ocrResult, true);
            }

            @Override
            public void onCancelled() {
                setOcrStopping(false);
            }
        });
    }

    // ===== 输入弹窗 =====

    /**
     * 显示手动输入弹窗
     * @param entity 待编辑实体，null 表示新建扫描
     * @param edit 是否为编辑模式
     * @param index 编辑的位置索引
     */
    private void showCodeInputDialog(ScanResultItemEntity entity, boolean edit, int index) {
        // Each call builds a new dialog and replaces the inputDialog reference; OCR is paused now
        // and resumed by the dismiss listener.
        if (isDestroyed()) {
            return;
        }
        setOcrStopping(true);
        inputDialog = new CommonCodeInputDialog();
        inputDialog.setInitialData(entity, actionType, edit);
        inputDialog.setOnDismissListener(this::onInputDialogDismissed);
        inputDialog.setResultCallback(new CommonCodeInputDialog.ResultCallback() {
            @Override
            public void onResult(ScanResultItemEntity result) {
                if (result == null) {
                    return;
                }
                // When the adapter reports its limit, both new submissions and edits are ignored
                // and the dialog stays open.
                if (sheetAdapter.checkLimitReached()) {
                    return;
                }
                if (edit) {
                    // Edit mode updates the row at the captured index; create mode goes through
                    // the full scan flow on the manual channel.
                    modifyScanItem(result, index);
                } else {
                    submitScan(result.trackingNumber, null, result.shippingCode, result.shippingName, "manual");
                }
            }
        });
        inputDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * 修改已扫描项的基础信息
     */
    private void modifyScanItem(ScanResultItemEntity result, int position) {
        // Form request: new_shipping_code is sent only when it is non-empty, while
        // new_shipping_name is always sent.
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", actionType);
        NullSafeOps.safeMapPut(params, "tracking_number", result.trackingNumber);
        if (!TextUtils.isEmpty(result.shippingCode)) {
            NullSafeOps.safeMapPut(params, "new_shipping_code", result.shippingCode);
        }
        NullSafeOps.safeMapPut(params, "new_shipping_name", result.shippingName);

        RequestUtil.postForm("/logistics/codelivery/action/package/modify_base_info", null, params,
                new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onFailure(int errCode, String errMsg) {
                        super.onFailure(errCode, errMsg);
                        // hideMask runs on both outcomes, before any other check.
                        hideMask();
                    }

                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity data) {
                        super.onSuccess(code, data);
                        StationBaseHttpEntity response = (StationBaseHttpEntity) data;
                        hideMask();
                        if (isDestroyed() || response == null) {
                            return;
                        }
                        RuralGlobalToastUtils.showToastWindow(response, RuralDistributionInActivity.this, getToastWindow());
                        if (!response.success) {
                            return;
                        }
                        // The index is checked again, since the list may have been cleared or
                        // shortened while the request was pending.
                        if (scannedItems != null && NullSafeOps.safeListSize(scannedItems) > position
                                && position >= 0) {
                            // The list, the adapter row and the cache are updated together, and
                            // the dialog is closed only after that update.
                            scannedItems.set(position, result);
                            sheetAdapter.setItemAt(position, result);
                            ScanResultStore.saveScanResults(ScanCacheManager.ScanType.DISTRIBUTION_IN, scannedItems);
                            if (inputDialog != null) {
                                inputDialog.dismiss();
                            }
                        }
                    }
                });
    }

    private void onInputDialogDismissed(DialogInterface dialog) {
        // Every way the input dialog closes resumes OCR.
        setOcrStopping(false);
    }

    // ===== OCR 回调 =====

    @Override
    public void getResult(ScanResult2 result) {
        // Frames are dropped when empty, when the screen is destroyed or when OCR is paused.
        if (result == null || result.ocrResult == null || isDestroyed() || isOcrStopping()) {
            PLog.e("RuralDistributionInActivity", "result is null or activity is destroy " + isOcrStopping());
            return;
        }

        // 只处理识别出运单号的结果
        if (TextUtils.isEmpty(result.ocrResult.waybillCode)) {
            return;
        }

        // The first frame outside the throttle window is handled on the UI thread and starts a new
        // window; frames arriving inside that window are dropped.
        if (!scanUtils.isScanLimited()) {
            runOnUiThread(() -> handleOcrResult(result));
            scanUtils.startScanLimit();
        }
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    private void handleOcrResult(ScanResult2 result) {
        // Drops any pending result left by an earlier scan, so finishScanUpload never pairs the
        // new response with an old frame.
        clearPendingResult();
        if (sheetAdapter.checkLimitReached()) {
            return;
        }
        // OCR scans carry no shipping code or name; a missing code is filled in later by the
        // courier picker.
        submitScan(result.ocrResult.waybillCode, result, null, null, "ocr");
    }

    // ===== 交互 =====

    private void clearAllItems() {
        sheetAdapter.onDataChanged();
        scannedItems.clear();
        // Saving null replaces the cached DISTRIBUTION_IN list, so the next visit starts empty.
        ScanResultStore.saveScanResults(ScanCacheManager.ScanType.DISTRIBUTION_IN, null);
    }

    private void onEditClicked(View view) {
        showCodeInputDialog(null, false, -1);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, and taps arriving too quickly after the previous one
        // are dropped.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.back_layout) {
            if (isDestroyed()) {
                return;
            }
            finish();
        }
    }

    // ===== 生命周期 =====

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared component releases the camera preview after the base class has torn the
        // screen down.
        commonComponent.onDestroy(cameraPreView);
    }

    /**
     * This and the two lifecycle overrides below only delegate to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
