/*
 * Runs the rural distribution-out scanning screen: packages are read by camera OCR or entered by
 * hand, each code is posted to the scan_and_upload endpoint with the chosen destination
 * co-delivery station, and accepted results are added to a bottom-sheet list that is also
 * persisted for this scan type. OCR frames arrive through getResult, are throttled and handed to
 * onOcrResult on the UI thread. A response without a courier code goes through a courier picker
 * and a second, manual-channel request. After that, uploadCurrentScan adds the item, plays a sound
 * and uploads the frame image. One pause flag is set before each request or dialog and cleared on
 * every exit path, so only one scan is in flight at a time. No OCR scan or new manual entry is
 * sent until a station code is chosen.
 */
package com.valdanor.station.rural_scan_component.distribution;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.rural.foundation.entity.OrgSelectEntity;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager.ScanType;
import com.valdanor.station.rural_scan_component.b.ScanEntity;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.bottomsheet.RuralScanBottomSheetLayout;
import com.valdanor.station.rural_scan_component.bottomsheet.SheetStateCallback;
import com.valdanor.station.rural_scan_component.commonUi.CommonCodeInputDialog;
import com.valdanor.station.rural_scan_component.commonUi.RuralCommonSheetAdapter;
import com.valdanor.station.rural_scan_component.distribution.entity.DistributionItemResponse;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.utils.ScanImageReporter;
import com.valdanor.station.rural_scan_component.utils.ScanUtils;
import com.valdanor.station.rural_scan_component.utils.WpListDisplay;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 乡村版分拨出库页面
 */
public class RuralDistributionOutActivity extends BaseStationActivity implements View.OnClickListener,
        OcrListener {

    /**
     * Rate limiter for OCR hits: getResult forwards a frame only when isScanLimited is false, then
     * starts a new limit window.
     */
    private ScanUtils ocrThrottle = new ScanUtils();

    /**
     * OCR frame of the scan being processed. It is kept between the request and uploadCurrentScan
     * so its image can be uploaded, and reset by clearPendingScan. It stays null for manual
     * entries.
     */
    private ScanResult2 ocrResult;
    // 最近一条扫描结果
    private ScanResultItemEntity scanResult;
    // 开关，保证同时只能处理一次
    private boolean ocrReady = true;

    // 底部列表弹层
    private RuralScanBottomSheetLayout bottomSheetLayout;

    // 列表适配器
    private BottomSheetAdapter scanListAdapter;
    // 已扫描的列表数据
    private List<ScanResultItemEntity> scanResultList;

    /**
     * Must be assigned before beforeContentLoad runs, because that method and initBottomSheet both
     * dereference it.
     */
    private RuralCameraPreView cameraPreView; // 相机

    /**
     * Latest input dialog. A successful manual request or edit dismisses it, and getDialogWindow
     * uses its window for toasts.
     */
    CommonCodeInputDialog codeInputDialog; // 输入单号弹层
    /**
     * Used here only to release the camera preview in onDestroy.
     */
    private com.valdanor.station.rural_scan_component.common.CommonComponent presenter;

    // 切换共配站点
    private ConstraintLayout stationSwitchLayout; // 选择分拨的站点的按钮
    private TextView stationSelectText; // 分拨站点的名字（显示）
    /**
     * Name and code are set together on station selection, restored together from the flag state,
     * and cleared together by resetDistribution.
     */
    private String departStationName; // 分拨站点的名字（实际上的）
    /**
     * Sent as depart_site_code on every scan and edit request. onOcrResult and new entries in
     * showCodeInputDialog refuse to proceed while it is empty.
     */
    private String departStationCode; // 当前分拨出库的目的站点  不能为空
    /**
     * Filled by loadOrgList on each onStart, so it may still be null when the station dialog
     * opens.
     */
    public List<OrgInfo> orgList; // 站点选择列表
    private TextView backText;
    private TextView titleText;
    private TextView rightText;

    /**
     * Uploads OCR frame images for accepted items. It is initialised with the action type in
     * beforeContentLoad.
     */
    private ScanImageReporter uploadTracker = new ScanImageReporter();

    /**
     * Action value sent with every request and handed to the input dialog and the image reporter.
     */
    private String actionType = "depart";

    /**
     * 重置分拨状态
     */
    private void resetDistribution() {
        // Runs as the sheet's confirm action. It clears the in-memory list, the persisted list for
        // this scan type and the persisted station note, then blanks the station so a new one must
        // be picked before the next scan.
        scanListAdapter.onDataChanged();

        scanResultList.clear();
        ScanResultStore.saveScanResults(ScanType.DISTRIBUTION_OUT, null);
        ScanUtils.setNote(ScanType.DISTRIBUTION_OUT, null, null);

        departStationName = null;
        departStationCode = null;
        NullSafeOps.safeSetText(stationSelectText, null);
        stationSelectText.setHint("请选择共配站");
    }

    /**
     * 点击编辑按钮
     *
     * @param view
     */
    private void onEditClicked(View view) {
        // Opens the dialog for a new entry (no entity, not an edit, position -1), so the station
        // check in showCodeInputDialog applies.
        showCodeInputDialog(null, false, -1);
    }

    /**
     * 初始化底部扫描列表相关视图
     */
    private void initBottomSheet() {
        bottomSheetLayout = findViewById(R.id.bottom_sheet_layout);
        bottomSheetLayout.setVisibility(View.VISIBLE);
        // The first size is 80% of the display height, e.g. 1600 px on a 2000 px tall display; the
        // second is 92 dp converted to pixels.
        bottomSheetLayout.attachSheet((int) (ScreenUtil.getDisplayHeightV2(this) * 0.8),
                ScreenUtil.dip2px(92), cameraPreView);

        // 标题栏布局
        View titleBar = LayoutInflater.from(this).inflate(R.layout.rural_distribution_top_bar,
                bottomSheetLayout, false);
        bottomSheetLayout.setTitleBar(titleBar);

        // 文字配置
        bottomSheetLayout.setTipTexts("已分拨出库", "暂无分拨出库的包裹", "分拨出库成功");

        // Tapping a row opens that row for editing through onScanItemClicked.
        scanListAdapter = new RuralCommonSheetAdapter(new RuralCommonSheetAdapter.PositionListener() {
            @Override
            public void onPositionSelected(int position) {
                onScanItemClicked(position);
            }
        });
        bottomSheetLayout.setBottomPanelVisible(true);
        bottomSheetLayout.setAdapter(scanListAdapter);

        // The confirm action wipes both the list and the selected station.
        bottomSheetLayout.setConfirmListener(this::resetDistribution);

        // 手动录单
        bottomSheetLayout.setSheetListener(new SheetStateCallback.PdaManualListener() {

            @Override
            public void onPdaManual() {
                showCodeInputDialog(null, false, -1);
            }
        });

        stationSelectText = findViewById(R.id.station);
        stationSwitchLayout = this.findViewById(R.id.station_switch_layout);

        stationSwitchLayout.setOnClickListener(this);
        stationSwitchLayout.setVisibility(View.VISIBLE);

        // The list is created here, and every later access to it assumes initBottomSheet has run;
        // the restore that follows fills it.
        scanResultList = new ArrayList<>();

        // 从缓存中恢复扫描记录和网点状态
        restoreCachedScans();
    }

    /**
     * 从缓存恢复分拨出库的扫描记录和网点状态
     */
    private void restoreCachedScans() {
        // Reloads the list saved under DISTRIBUTION_OUT by earlier saveScanResults calls. A null
        // or empty cache leaves the adapter untouched.
        List<ScanResultItemEntity> cached = ScanResultStore
                .getScanResults(ScanType.DISTRIBUTION_OUT);
        if (cached != null && !cached.isEmpty()) {
            scanResultList.addAll(cached);
            ((RuralCommonSheetAdapter) scanListAdapter).setItems(scanResultList);
        }

        // 恢复网点状态
        ScanEntity flagState = ScanUtils.getFlagState(ScanType.DISTRIBUTION_OUT);
        if (flagState != null) {
            // Station name and code are read back from the flag state's trackingNo and barcode
            // fields, in that order. The displayed text changes only when a state exists.
            departStationName = flagState.trackingNo;
            departStationCode = flagState.barcode;

           NullSafeOps.safeSetText(stationSelectText, departStationName);
        }
    }

    /**
     * 点击列表项
     *
     * @param position
     */
    private void onScanItemClicked(int position) {

        // 打开输入弹层修改对应条目

        if (position < 0 || position >= NullSafeOps.safeListSize(scanResultList)
                || NullSafeOps.safeListGet(scanResultList, position) == null) {
            // Positions outside the list, e.g. 3 in a 3-item list, and null rows are ignored.
            return;
        }

        // Opens an edit: with needClearCache true the station check is skipped and the dialog
        // result goes to modifyScanInfo with this position.
        showCodeInputDialog(NullSafeOps.safeListGet(scanResultList, position), true,
                position);

    }

    /**
     * 上传当前扫描的内容
     */
    private void uploadCurrentScan() {

        // OCR is resumed first, so it restarts even when the result below is rejected. This method
        // is reached only through continueScan(false), after handleScanResult has found a
        // non-empty shipping code, so toLowerCase below has a value to work on.
        setOcrStopFlag(false);

        // 处理本次扫描内容
        if (scanResult == null || !scanResult.uploadSuccess) {
            return; // 结果不成立
        }

        // The item goes into the adapter, the list and the persisted cache only when
        // checkDuplicateScan returns false. The sound and image upload below run either way.
        if (!ScanUtils.checkDuplicateScan(scanResultList, scanResult, this)) {
            scanListAdapter.onItemAdded(scanResult);
            scanResultList.add(scanResult);
            ScanResultStore.saveScanResults(ScanType.DISTRIBUTION_OUT, scanResultList);
            PLog.e("RuralDistributionOutActivity", "requestScanResult duplicate");
        }

        // 播放提示音
        if (AbUtils.isAudioPlayOpt()){
            // The sound is looked up by the lower-cased courier code. The AbUtils audio option
            // decides which player plays it.
            AudioManager2.getInstance().playByName(this, scanResult.shippingCode.toLowerCase());
        }else {
            StationAudioPlayer.getInstance().playByName(this, scanResult.shippingCode.toLowerCase());
        }

        // 上传图片
        if (ocrResult != null) {
            // Only OCR scans carry a frame, so manual entries upload no image.
            uploadTracker.uploadImageForItem(ocrResult.image, scanResult.imageId,
                    scanResult.siteOrderSn);
        }

        // 清除暂存的 ocr 结果
        clearPendingScan();
    }

    private void clearPendingScan() {
        // Called at the start of onOcrResult and at the end of uploadCurrentScan, so each OCR scan
        // starts with no leftover frame or result.
        ocrResult = null;
        scanResult = null;
    }

    /**
     * ocr 是否暂停
     *
     * @return true：暂停，false：没有
     */
    private boolean isOcrStopping() {
        // On non-PDA devices with a camera preview, the pause state lives in the preview;
        // otherwise it is the inverse of ocrReady.
        if (cameraPreView != null && cameraPreView.getCameraPreView() != null
                && !AppInfo.isPda()) {
            return cameraPreView.getCameraPreView().getOcrStopping();
        }
        return !ocrReady;
    }

    /**
     * 设置ocr 暂停标记
     *
     * @param stop
     */
    private void setOcrStopFlag(boolean stop) {
        if (cameraPreView != null && cameraPreView.getCameraPreView() != null
                && !AppInfo.isPda()) {
            // On the camera path, OCR stays paused while the bottom sheet is expanded. For
            // example, stop=false with an expanded sheet still passes true.
            cameraPreView.getCameraPreView()
                    .setOcrStopping(stop || bottomSheetLayout.isSheetExpanded());
        } else {
            // On PDA, or without a preview, only the local flag changes.
            ocrReady = !stop;
        }

        PLog.i("RuralDistributionOutActivity", "setOcrStopFlag" + stop);
    }

    // 统一的扫描并上传请求（ OCR 自动、手动两种均走此接口）
    private void requestScanAndUpload(String trackingNumber, final ScanResult2 ocrResult,
            String shippingCode, String shippingName,
            String channel) {
        // Shared by OCR scans, manual entries and the retry after a courier pick. The channel
        // decides whether shipping_name is sent; shipping_code is sent only when it is non-empty.
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", actionType);
        NullSafeOps.safeMapPut(params, "tracking_number", trackingNumber);
        if (!TextUtils.isEmpty(shippingCode)) {
            NullSafeOps.safeMapPut(params, "shipping_code", shippingCode);
        }
        if (TextUtils.equals(channel, "manual")) {
            NullSafeOps.safeMapPut(params, "shipping_name", shippingName);
        }
        NullSafeOps.safeMapPut(params, "depart_site_code", departStationCode);
        NullSafeOps.safeMapPut(params, "channel", channel);
        // OCR is paused before the request and every failure branch below resumes it. On success
        // it stays paused until uploadCurrentScan runs or the courier picker resolves.
        setOcrStopFlag(true);
        RequestUtil.postJsonMap("/logistics/codelivery/action/package/scan_and_upload",
                null, params, new JsonCallback<DistributionItemResponse>() {

                    @Override
                    public void onFailure(int errorCode, String failMsg) {
                        super.onFailure(errorCode, failMsg);
                        setOcrStopFlag(false);
                        PLog.e("RuralDistributionOutActivity",
                                "requestScanResult fail: " + failMsg);
                    }

                    @Override
                    public void onSuccess(int code, DistributionItemResponse object) {
                        handleResponse(code, (DistributionItemResponse) object); // 回调
                    }

                    public void handleResponse(
                            int code, DistributionItemResponse response) {
                        // The base onSuccess runs before any check, whatever the response holds.
                        super.onSuccess(code, response);

                        PLog.i("RuralDistributionOutActivity",
                                "requestScanResult, code:" + trackingNumber);

                        // A destroyed activity or an empty response resumes OCR and stops here.
                        if (isDestroyed() || response == null) {
                            setOcrStopFlag(false);
                            PLog.e("RuralDistributionOutActivity",
                                    "requestScanResult null");
                            return;
                        }

                        // scanResult is replaced before the toast, so getDialogWindow sees the new
                        // result's uploadSuccess.
                        scanResult = response.result;

                        RuralGlobalToastUtils.showToastWindow(response,
                                RuralDistributionOutActivity.this, getDialogWindow());

                        if (response.result == null || !response.success) {
                            setOcrStopFlag(
                                    false);
                            return;
                        }

                        // The sent tracking number overwrites the one in the response, so the
                        // emptiness check in handleScanResult tests the code that was sent.
                        scanResult.trackingNumber = trackingNumber;

                        handleScanResult(ocrResult);

                        // 手动录单成功关闭dialog
                        if (TextUtils.equals(channel,
                                "manual") && codeInputDialog != null) {
                            // Manual-channel successes close the last input dialog, including the
                            // retry after a courier pick.
                            codeInputDialog.dismiss();
                        }
                    }
                });
    }

    private Window getDialogWindow() {
        // Chooses where the toast is shown: null after a successful upload result; otherwise the
        // input dialog's window if a dialog exists; else null.
        if (scanResult != null && scanResult.uploadSuccess) {
            return null; // 已经扫描成功
        }
        if (codeInputDialog != null && codeInputDialog.getDialog() != null) {
            return codeInputDialog.getDialog().getWindow();
        }
        return null;

    }

    // 处理扫描接口返回的结果
    private void handleScanResult(ScanResult2 ocrResult) {
        // A missing result or an empty tracking number resumes OCR and drops the scan.
        if (scanResult == null || TextUtils.isEmpty(scanResult.trackingNumber)) {
            setOcrStopFlag(false);
            return; // 扫描失败
        }

        // 保存当前ocrResult
        this.ocrResult = ocrResult;
        // 没有快递公司编码时弹出选择，否则直接加入列表
        if (TextUtils.isEmpty(scanResult.shippingCode)) {
            // With an empty courier code, OCR stays paused while the picker is open. Otherwise the
            // item goes straight to uploadCurrentScan.
            showWpSelectDialog(ocrResult);
        } else {
            continueScan(ocrResult, false);
        }
    }

    private void continueScan(ScanResult2 ocrResult, boolean isManual) {
        // With isManual true, the scan is sent again on the manual channel with the courier just
        // picked. The OCR frame travels along so its image can still be uploaded. With false, the
        // upload finishes.
        if (isManual) {
            requestScanAndUpload(scanResult.trackingNumber, ocrResult, scanResult.shippingCode,
                    scanResult.shippingName, "manual");
        } else {
            uploadCurrentScan();
        }
    }

    /**
     * 弹出快递公司选择框
     *
     * @param ocrResult
     */
    private void showWpSelectDialog(ScanResult2 ocrResult) {
        PLog.i("RuralDistributionOutActivity", "no wp code, show layer");

        // 内部处理 选择dialog
        WpListDisplay.showWpList(this, null, new WpListDialog.WpSelectListener() {
            @Override
            public void onWpSelected(WpEntity selectedWp) {
                // A missing pending result or selection resumes OCR. Otherwise the picked
                // courier's name, code and icon are written into the pending result before the
                // retry.
                if (scanResult == null || selectedWp == null) {
                    setOcrStopFlag(
                            false);
                    return;
                }
                scanResult.shippingName = selectedWp.wpName;
                scanResult.shippingCode = selectedWp.wpCode;
                scanResult.shippingIcon = selectedWp.icon;

                continueScan(ocrResult, true);
            }

            @Override
            public void onCancelled() {
                // Cancelling resumes OCR. scanResult stays as it is until the next OCR result
                // clears it or the next request replaces it.
                setOcrStopFlag(false);
            }
        });
    }

    // 获取可选的共配站点列表

    private void loadOrgList() {
        // Asks for stations with operate authority in the DEPART scene. Success stores
        // orgSiteList. Failure only shows a toast and keeps the previous list.
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "permission_code", "OPERATE_AUTHORITY");
        NullSafeOps.safeMapPut(params, "query_scene", "DEPART");

        RequestUtil.postForm("/logistics/codelivery/emp/org/list",
                null, params, new JsonCallback<OrgSelectEntity>() {

            public void handleOrgList(int code, OrgSelectEntity response) {
                        super.onSuccess(code, response);
                        // A toast is shown from the response before the null checks.
                        RuralGlobalToastUtils.showToast(response,
                                RuralDistributionOutActivity.this);
                        if (response != null && response.result != null) {
                            // 更新 站点

                            orgList = response.result.orgSiteList;
                            return;
                        }
                        PLog.i("RuralDistributionOutActivity",
                                "refreshStationList response" +
                                        " or result is null");
            }

                    @Override
                    public void onSuccess(int code, OrgSelectEntity object) {
                        handleOrgList(code, (OrgSelectEntity) object);
                    }

                    @Override
                    public void onFailure(int errorCode, String failMsg) {
                        super.onFailure(errorCode, failMsg);
                        ToastUtil.showTextCentered("共配中心切换失败");
                    }
                });
    }

    /**
     * 弹出选择共配站点的弹层
     */
    private void showDepartCodeDialog() {
        // OCR is paused while the dialog is open and resumed by its dismiss listener.
        setOcrStopFlag(true);
        PLog.i("RuralDistributionOutActivity", "showDepartCodeDialog");

        RuralStationSelectDialog dialog = new RuralStationSelectDialog();
        // Passes the current list, which may still be null, together with the current station
        // name.
        dialog.setOrgData(orgList, departStationName);
        dialog.setOnDismissListener(dialogInterface -> onStationDialogDismissed(dialogInterface));

        dialog.setListener(new RuralStationSelectDialog.OrgSelectListener() {
            @Override
            public void onSelected(OrgInfo orgInfo) {
                if (orgInfo != null) {
                    NullSafeOps.safeSetText(stationSelectText, orgInfo.orgName);
                    // Name and code change together and are persisted with setNote under
                    // DISTRIBUTION_OUT. A null orgInfo changes nothing.
                    departStationCode = orgInfo.orgCode;
                    departStationName = orgInfo.orgName;
                    ScanUtils.setNote(ScanType.DISTRIBUTION_OUT, departStationName, departStationCode);
                    PLog.i("RuralDistributionOutActivity",
                            "showDepartCodeDialog stationCode: " + departStationCode);
                }
            }
        });
        dialog.show(getSupportFragmentManager(), null);

    }

    /**
     * 手动输入dialog
     *
     * @param needClearCache 是否为修改列表中已有的条目
     * @param position       被修改条目的位置
     */
    private void showCodeInputDialog(ScanResultItemEntity entity, boolean needClearCache,
            int position) {

        if (isDestroyed()) {
            return;
        }
        // New entries need a station; edits of existing rows skip this check.
        if (!needClearCache && TextUtils.isEmpty(departStationCode)) {
            ToastUtil.showShort("请先选择共配站");
            return;
        }

        // OCR pauses here and resumes in onCodeDialogDismissed.
        setOcrStopFlag(true);
        codeInputDialog = new CommonCodeInputDialog();
        codeInputDialog.setInitialData(entity, actionType, needClearCache);
        codeInputDialog.setOnDismissListener(dialogInterface -> onCodeDialogDismissed(dialogInterface));
        codeInputDialog.setResultCallback(new CommonCodeInputDialog.ResultCallback() {
            @Override
            public void onResult(ScanResultItemEntity resultEntity) {

                // A null result is ignored. Any result is also ignored once the adapter reports
                // its limit, edits included.
                if (resultEntity == null || scanListAdapter.checkLimitReached()) {
                    return;
                }

                if (needClearCache) {
                    modifyScanInfo(resultEntity, position);
                } else {
                    requestScanAndUpload(resultEntity.trackingNumber, null,
                            resultEntity.shippingCode, resultEntity.shippingName, "manual");
                }
            }
        });
        codeInputDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * 对扫码结果指定索引处条目的基础信息进行修改
     *
     * @param scanResultItemEntity
     * @param index
     */
    private void modifyScanInfo(ScanResultItemEntity scanResultItemEntity, int index) {
        // Sends the edited courier for an existing tracking number. new_shipping_code goes only
        // when it is non-empty, new_shipping_name always. OCR state is not touched here; the
        // dialog's dismiss resumes it.
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", actionType);
        NullSafeOps.safeMapPut(params, "tracking_number", scanResultItemEntity.trackingNumber);
        if (!TextUtils.isEmpty(scanResultItemEntity.shippingCode)) {
            NullSafeOps.safeMapPut(params, "new_shipping_code", scanResultItemEntity.shippingCode);
        }
        NullSafeOps.safeMapPut(params, "new_shipping_name", scanResultItemEntity.shippingName);
        NullSafeOps.safeMapPut(params, "depart_site_code", departStationCode);
        RequestUtil.postForm("/logistics/codelivery/action/package/modify_base_info",
                null, params,
                new JsonCallback<StationBaseHttpEntity>() {

                    @Override
                    public void onFailure(int errorCode, String failMsg) {
                        super.onFailure(errorCode, failMsg);
                        hideMask();
                    }

                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity object) {
                        handleModifyResponse(code,
                                (StationBaseHttpEntity) object);
                    }

                    public void handleModifyResponse(int code,
                        StationBaseHttpEntity response) {
                        super.onSuccess(code, response);
                        // hideMask runs on both success and failure.
                        hideMask();
                        if (isDestroyed() || response == null) {
                            return;
                        }
                        RuralGlobalToastUtils.showToastWindow(response,
                                RuralDistributionOutActivity.this, getDialogWindow());

                        if (!response.success) {
                            return;
                        }

                        // The index is checked against the current size because the list can be
                        // cleared by a reset or station switch while the request is in flight.
                        // When it is out of range nothing is replaced and the dialog is not
                        // dismissed.
                        if (scanResultList != null && NullSafeOps.safeListSize(scanResultList) > index
                                && index >= 0) {
                            scanResultList.set(index, scanResultItemEntity);
                            scanListAdapter.setItemAt(index, scanResultItemEntity);
                            ScanResultStore.saveScanResults(ScanType.DISTRIBUTION_OUT,
                                    scanResultList);

                            if (codeInputDialog != null) {
                                codeInputDialog.dismiss();
                            }
                        }
                    }
                });

    }

    /**
     * 输入弹层关闭后恢复 ocr
     *
     * @param onDismiss
     */
    private void onCodeDialogDismissed(DialogInterface onDismiss) {
        // Runs on every dismiss, whether after success, cancel or a dismiss from code. It resumes
        // OCR, subject to the expanded-sheet rule in setOcrStopFlag.
        setOcrStopFlag(false);

    }

    /**
     * 站点选择弹层关闭后恢复 ocr
     *
     * @param onDismiss
     */
    private void onStationDialogDismissed(DialogInterface onDismiss) {
        setOcrStopFlag(false);
    }

    /**
     * 切换站点
     */
    private boolean switchStation() {
        // Confirm action of the switch dialog. It empties the list and its cache, then opens the
        // station picker. The old station stays selected until a new one is picked.
        scanListAdapter.onDataChanged();
        scanResultList.clear();
        ScanResultStore.saveScanResults(ScanType.DISTRIBUTION_OUT, null);

        showDepartCodeDialog();
        return true;
    }

    // 拿到ocr结果之后执行的事件

    private void onOcrResult(ScanResult2 ocrResult) {
        // Runs on the UI thread. Pending state is cleared first. A full list or a missing station
        // drops the frame without pausing OCR.
        clearPendingScan();

        if (scanListAdapter.checkLimitReached()) {
            return;
        }

        if (TextUtils.isEmpty(departStationCode)) {
            ToastUtil.showShort("请先选择共配站");
            return;
        }

        // 发送扫描结果，回调之后将结果加入列表
        requestScanAndUpload(ocrResult.ocrResult.waybillCode, ocrResult, null, null, "ocr");
    }

    // Android override

    @Override
    public void initViews() {

        titleText = findViewById(R.id.tv_title);
        NullSafeOps.safeSetText(titleText, "分拨出库");
        backText = findViewById(R.id.tv_back);
        backText.setOnClickListener(this);

        rightText = (TextView) findViewById(R.id.tv_right);
        rightText.setVisibility(View.GONE);
        // 相机预览
        cameraPreView = findViewById(R.id.camera_preview);
        cameraPreView.setVisibility(View.VISIBLE);
        // The activity is the OCR listener, so frames arrive in getResult. The frame's image field
        // is later uploaded in uploadCurrentScan.
        cameraPreView.getCameraPreView().setGetOcrResultListener(this); // 设置ocr 接口
        cameraPreView.getCameraPreView().setHasSaveBitmap(true);

        if (AppInfo.isPda()) {
            // PDA styling: black title texts on an opaque white bar, the divider hidden, the
            // bottom black layer shown.
            backText.setTextColor(getResources().getColor(R.color.black));
            titleText.setTextColor(getResources().getColor(R.color.black));

            findViewById(R.id.title_bar).setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
            NullSafeOps.safeSetVisibility(findViewById(R.id.iv_line), View.GONE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.bottom_black_layer), View.VISIBLE);
        }

    }

    @Override
    public void beforeContentLoad() {
        // Uses cameraPreView, so initViews must already have assigned it. initBottomSheet also
        // restores the cached list and station.
        presenter = new com.valdanor.station.rural_scan_component.common.CommonComponent(this);

        // 点击输入事件
        cameraPreView.getEditView().setOnClickListener(view -> onEditClicked(view));

        initBottomSheet();

        uploadTracker.init(this, actionType);
    }

    @Override
    public void applyStatusBarColor(int flag) {

        if (!AppInfo.isPda()) {
            // The translucent status bar is applied only on non-PDA devices.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_distribution_layout;
    }

    @Override
    public void getResult(ScanResult2 result) {

        // Frames are dropped when empty, after destruction, or while OCR is paused, which keeps
        // one scan in flight.
        if (result == null || result.ocrResult == null || isDestroyed() || isOcrStopping()) {
            PLog.e("RuralDistributionOutActivity",
                    "result is null or activity is destroy " + isOcrStopping());
            return;
        }
        if (!TextUtils.isEmpty(result.ocrResult.waybillCode)) {
            // The limit window starts right after the result is posted, so later frames inside it
            // are ignored even before onOcrResult runs.
            if (!ocrThrottle.isScanLimited()) {
                this.runOnUiThread(() -> onOcrResult(result));
                ocrThrottle.startScanLimit();
            }
        }

    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Clicks inside the ClickThrottle window are ignored.
        if (ClickThrottle.isThrottled()){return;}

        int viewId = view.getId();
        if (viewId == R.id.tv_back) {
            if (isDestroyed()) {
                return;
            }
            finish();
        } else if (viewId == R.id.station_switch_layout) {
            // With scanned items, the switch needs confirmation because switching clears the list.
            // With none, the picker opens directly.
            if (NullSafeOps.safeListSize(scanResultList) > 0) {
                StandardNormalDialog dialog = new StandardNormalDialog();
                dialog.setContent("切换站点会将现有分拨出库包裹上传并清空，是否切换？",null, "切换", "取消");
                dialog.setListener(this::switchStation);
                dialog.show(getSupportFragmentManager(), "DistributionSwitchDialog");

            } else {
                showDepartCodeDialog();
            }


        }
    }

    // 页面生命周期

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter releases the camera preview after the base teardown.
        presenter.onDestroy(cameraPreView);

    }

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

    @Override
    public void onStart() {

        super.onStart();

        // The station list is fetched again on each start, so orgList holds the latest response.
        loadOrgList();
    }
}
