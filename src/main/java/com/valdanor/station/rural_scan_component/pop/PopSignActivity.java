/*
 * Drives a parcel sign-off scan screen: camera OCR codes or typed numbers are looked up on the
 * server, accepted parcels collect in a bottom-sheet list, and a slide gesture uploads the whole
 * list with a signer name. Recognised codes flow through getResult, submitTrackingNumber and one
 * of two lookup requests into handleScanResponse and onScanResult. From there a parcel is
 * committed, a candidate chooser opens, or a photo capture starts whose frame returns through
 * setFrame. The flags canHandleScan and ocrRequesting, with currentScanResult and currentOcrImage,
 * are shared across these callbacks and gate new OCR results. scanMode is recomputed in onStart
 * and selects how capture and commit happen; the list is restored from a cache at setup and saved
 * in onStop.
 */
package com.valdanor.station.rural_scan_component.pop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetor.android.common.prefs.StationPrefs;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingResult;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.report.BatchPopReporter;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.entity.SignerListEntity;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.RuralSeekBar;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.rural_scan_component.bottomsheet.RuralScanBottomSheetLayout;
import com.valdanor.station.rural_scan_component.bottomsheet.SheetStateCallback;
import com.valdanor.station.rural_scan_component.common.CommonComponent;
import com.valdanor.station.rural_scan_component.commonUi.CommonCodeInputDialog;
import com.valdanor.station.rural_scan_component.dialog.WaybillChooseDialog;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;
import com.valdanor.station.rural_scan_component.pop.dialog.SignerListDialog;
import com.valdanor.station.rural_scan_component.pop.entity.PopSignItemResponse;
import com.valdanor.station.rural_scan_component.pop.entity.PopSignUploadResponse;
import com.valdanor.station.rural_scan_component.utils.ScanImageReporter;
import com.valdanor.station.rural_scan_component.utils.ScanUtils;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As OcrListener it receives recognised codes via getResult and captured frames via setFrame; as
 * OnClickListener it handles the cancel button and the signer row, while other views use
 * method-reference listeners.
 */
public class PopSignActivity extends BaseStationActivity implements View.OnClickListener, OcrListener {
    private FragmentManager fragmentManager;

    private CommonCodeInputDialog codeInputDialog;
    private RuralScanBottomSheetLayout bottomSheetLayout;
    private ConstraintLayout signerLayout;
    private TextView titleText;
    private TextView rightText;
    private TextView cancelButton;
    private TextView signerNameText;
    private TextView closeImageButton;
    private TextView rescanButton;
    private ImageView signImageButton;

    private ImageView capturedImageView;
    private LinearLayout imageContainer;

    /**
     * True while an ocr_scan request is in flight; getResult drops new codes until that request's
     * success or failure callback clears it, so a run of frames showing one label does not fire
     * several lookups.
     */
    private boolean ocrRequesting;
    /**
     * Gate for OCR results: cleared while a dialog or a blocking toast (type "10") is up and set
     * again on dismiss or button press, so codes recognised behind a dialog are ignored.
     */
    private boolean canHandleScan;
    private RuralCameraPreView cameraPreView;
    /**
     * The parcel returned by the last lookup and not yet added to the list; commitScanResult
     * consumes it and resets it to null, and isAlreadyScanned also compares against it.
     */
    private ScanResultItemEntity currentScanResult;
    private PopSignBottomSheetAdapter scanAdapter;
    private CommonComponent scanHelper;
    /**
     * Frame to upload with the next committed parcel; set from OCR results in modes 0 and 1 and
     * from captured frames in any non-zero mode.
     */
    private ImageItem2 currentOcrImage;
    private ScanImageReporter waybillHelper;

    /**
     * Capture mode: 0 commits as soon as a lookup succeeds, 1 and 2 take an automatic photo first
     * (2 ends capture after captureDelay ms), 3 waits for a manual photo. It starts at -1 so the
     * first refreshScanMode always sees a change and runs setupCameraView.
     */
    private int scanMode;
    /**
     * Delay in milliseconds before endCapture in mode 2; 750 when a photo mode is configured,
     * otherwise 0.
     */
    private int captureDelay;

    /**
     * Sent as "action" in every lookup and upload request and also passed to the image reporter
     * and the code input dialog.
     */
    private String actionType;

    public PopSignActivity() {
        this.fragmentManager = getSupportFragmentManager();
        this.canHandleScan = true;
        this.waybillHelper = new ScanImageReporter();
        this.actionType = "sign";
        this.scanMode = -1;
        this.captureDelay = 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.pop_sign_layout;
    }

    @Override
    public void initViews() {
        this.titleText = (TextView) findViewById(R.id.tv_title);
        NullSafeOps.safeSetText(this.titleText, "签收扫描");
        this.rightText = (TextView) findViewById(R.id.tv_right);
        this.rightText.setVisibility(View.GONE);
        this.cancelButton = (TextView) findViewById(R.id.tv_cancel);
        this.signImageButton = (ImageView) findViewById(R.id.iv_sign_img);
        this.cancelButton.setOnClickListener(this);
        if (AppInfo.isPda()) {
            this.cancelButton.setTextColor(getResources().getColor(R.color.black));
            this.titleText.setTextColor(getResources().getColor(R.color.black));
            this.rightText.setTextColor(getResources().getColor(R.color.black));
            // PDA devices get a white background and black text, hide the scan hint text and show
            // the scan input container.
            findViewById(R.id.ll_pop_sign).setBackgroundDrawable(new ColorDrawable(0xffffffff));
            NullSafeOps.safeSetViewVisibility(findViewById(R.id.tv_scan_text), View.GONE);
            NullSafeOps.safeSetViewVisibility(findViewById(R.id.cl_scan_input_container), View.VISIBLE);
        }
        this.cameraPreView = (RuralCameraPreView) findViewById(R.id.rural_scan_camera_view);
        this.cameraPreView.setVisibility(View.VISIBLE);
        // Registers this activity for OCR callbacks and asks the preview to keep bitmaps, which
        // are later read from ImageItem2.bitmap for the photo preview and uploads.
        this.cameraPreView.getCameraPreView().setGetOcrResultListener(this);
        this.cameraPreView.getCameraPreView().setHasSaveBitmap(true);
        this.cameraPreView.getEditView().setOnClickListener(this::onEditClick);
        this.capturedImageView = (ImageView) findViewById(R.id.iv_capture_image);
        this.imageContainer = (LinearLayout) findViewById(R.id.ll_image_container);
        // The captured-photo preview stays hidden until a manual capture in mode 3 shows it.
        NullSafeOps.safeSetImageVisibility(capturedImageView, View.GONE);
        imageContainer.setVisibility(View.GONE);
        this.closeImageButton = (TextView) findViewById(R.id.tv_image_close);
        this.rescanButton = (TextView) findViewById(R.id.tv_image_rescan);
        this.rescanButton.setOnClickListener(this::onRescanClick);
        this.closeImageButton.setOnClickListener(this::onCloseImageClick);
    }

    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();
        // Created here and released in onDestroy together with the camera preview.
        this.scanHelper = new CommonComponent(this);
        initBottomSheet();
        // The image reporter is initialised with the same actionType the requests send.
        this.waybillHelper.init(this, this.actionType);
    }

    /**
     * Only non-PDA devices get a translucent status bar.
     */
    public void initStatusBar(int status) {
        if (!AppInfo.isPda()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Refreshing on every start lets a changed sign-image setting take effect when the screen
     * returns to the foreground.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshScanMode();
    }

    /**
     * Derives scanMode from the sign-image setting. Photo modes apply only when the entrance is
     * shown, the device is not a PDA and takePhotoMode is above 0: takePhotoMode 1 uses
     * autoTakePhotoWay as the mode (way 2 gives mode 2), and any other positive value gives mode
     * 3. Every other case falls back to mode 0 with no delay.
     */
    private void refreshScanMode() {
        int oldMode = this.scanMode;
        RuralBaseSettingResult.SignImgGraySetting graySetting = RuralBaseSettingManager.getInstance().getSignImgGraySetting();
        if (graySetting != null && graySetting.showEntrance && !AppInfo.isPda()) {
            if (graySetting.signImgSetting != null && graySetting.signImgSetting.takePhotoMode > 0) {
                this.scanMode = graySetting.signImgSetting.takePhotoMode == 1 ? graySetting.signImgSetting.autoTakePhotoWay : 3;
                this.captureDelay = 750;
                // The sign-image button gets a click listener only in photo modes; the click opens
                // the setting's linkUrl when it is not empty.
                this.signImageButton.setOnClickListener((view) -> this.onSignImageClick(graySetting, view));
            } else {
                this.scanMode = 0;
                this.captureDelay = 0;
            }
        } else {
            this.scanMode = 0;
            this.captureDelay = 0;
        }
        // An unchanged mode leaves the camera and any pending scan alone; a change rebuilds the
        // preview state and discards the pending result and frame.
        if (this.scanMode == oldMode) {
            return;
        }
        setupCameraView();
        currentScanResult = null;
        currentOcrImage = null;
    }

    private void setupCameraView() {
        this.cameraPreView.getWaybillTop().addTextWatcher(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                // Clearing the waybill field above the camera cancels a pending capture: the input
                // resets, capture stops, the aiming tip returns and the pending parcel is dropped.
                if(TextUtils.isEmpty(editable.toString())){
                    cameraPreView.updateCaptureInput(false, false, "");
                    cameraPreView.setEditState(true, true);
                    cameraPreView.setBeginCapture(false);
                    cameraPreView.setTips("请对准整个面单");
                    currentScanResult = null;
                }
            }
        });

        // Both capture flags start off; onTrackingNumberRecognized turns them on once a number is
        // known.
        cameraPreView.setBeginCapture(false);
        cameraPreView.setEndCapture(false);
        // Mode 0 shows the auto-photo switch, on by default, and hides the sign-image button; the
        // switch state later decides whether photos are uploaded.
        if (scanMode == 0) {
            cameraPreView.setSwitchText("自动拍照");
            cameraPreView.setOpenSwitch(true);
            cameraPreView.setShowSwitch(true);
            cameraPreView.setTips("对准整个面单，自动签收");
            cameraPreView.updateCaptureInput(false, false, null);
            cameraPreView.setEditState(false, false);
            NullSafeOps.safeSetImageVisibility(signImageButton, View.GONE);
        } else {
            NullSafeOps.safeSetImageVisibility(signImageButton, View.VISIBLE);
            cameraPreView.setShowSwitch(false);
            int currentMode = this.scanMode;
            if (currentMode == 1 || currentMode == 2) {
                showAutoSignTips();
            } else if (currentMode == 3) {
                cameraPreView.updateCaptureInput(true, false, null);
                cameraPreView.setEditState(true, true);
                cameraPreView.setTips("请对准整个面单");
            }
        }
    }

    private void showAutoSignTips() {
        cameraPreView.setTips("对准整个面单，自动签收");
        cameraPreView.updateCaptureInput(false, false, null);
        cameraPreView.setEditState(true, true);
    }

    private void initBottomSheet() {
        this.bottomSheetLayout = (RuralScanBottomSheetLayout) findViewById(R.id.pop_scan_bottom_sheet);
        // The sheet expands to 80% of the display height and collapses to 92 dp; a 2000 px tall
        // display gives a 1600 px expanded sheet.
        this.bottomSheetLayout.attachSheet((int) (ScreenUtil.getDisplayHeightV2(this) * 0.8), ScreenUtil.dip2px(92.0f), this.cameraPreView);
        View titleBar = LayoutInflater.from(this).inflate(R.layout.rural_pop_sign_top_bar, this.bottomSheetLayout, false);
        this.bottomSheetLayout.setTitleBar(titleBar);
        this.bottomSheetLayout.setTipTexts("已扫描签收", "暂无数据", "");
        this.bottomSheetLayout.setSeekBarText("右滑确认签收");
        this.scanAdapter = new PopSignBottomSheetAdapter(new PopSignBottomSheetAdapter.PopSignListener() {
            // Despite its name this removes the row at the given position; negative positions are
            // ignored.
            @Override
            public void onCountChanged(int position) {
                PLog.i("PopSignActivity", "delete all " + position);
                if(scanAdapter != null && position >=0){
                    scanAdapter.removeItemAt(position);
                }
            }

            // Opens the search page for the tapped number and, when the list is not empty, passes
            // the site order numbers already listed, skipping empty ones.
            @Override
            public void onCustomerSelected(String trackingNumber) {
                Bundle bundle = new Bundle();
                bundle.putString("search_key", trackingNumber);
                bundle.putInt("search_type", 0);
                bundle.putString("scene","signScan");
                bundle.putBoolean("auto_show_keyboard", false);
                List<ScanResultItemEntity> scanResultItemEntities = scanAdapter.getItems();
                if(!scanResultItemEntities.isEmpty()){
                    ArrayList<String> scanOrderSnList = new ArrayList<>();
                    Iterator iterator = NullSafeOps.safeListIterator(scanResultItemEntities);
                    while (iterator.hasNext()) {
                        String orderSn = ((ScanResultItemEntity) iterator.next()).siteOrderSn;
                        if(!TextUtils.isEmpty(orderSn)){
                            scanOrderSnList.add(orderSn);
                        }
                    }
                    bundle.putStringArrayList("scan_order_sn_list",scanOrderSnList);
                }
                Router.build("rural_search_page").with(bundle).go(PopSignActivity.this);
            }

            // Keeps the sheet offset in step with the row count after each data change.
            @Override
            public void onDataChanged() {
                bottomSheetLayout.onSheetOffset(NullSafeOps.safeListSize(scanAdapter.getItems()));
            }
        });
        this.bottomSheetLayout.setAdapter(this.scanAdapter);
        this.bottomSheetLayout.setSeekBarListener(new RuralSeekBar.ProgressEndListener() {
            // Reaching the end of the slider starts the upload, and RESULT_OK is set right away
            // without waiting for the upload's reply.
            @Override
            public void onProgressEnd() {
                uploadSignList();
                setResult(RESULT_OK, new Intent());
            }
        });

        this.bottomSheetLayout.setSheetListener(new SheetStateCallback.PdaManualListener() {
            // PDA manual entry opens the same code input dialog as the edit button.
            @Override
            public void onPdaManual() {
                showCodeInputDialog();
            }
        });
        // Restores the list saved by onStop before the signer row is set up.
        restoreScanList();
        this.signerNameText = (TextView) findViewById(R.id.tv_signer_name);
        this.signerLayout = (ConstraintLayout) findViewById(R.id.cl_signer_layout);
        this.signerLayout.setOnClickListener(this);
        this.signerLayout.setVisibility(View.VISIBLE);
        // A stored last signer name is shown; otherwise the first signer returned by the server
        // fills the label.
        String lastSigner = StationPrefs.getLastSinger();
        if (!TextUtils.isEmpty(lastSigner)) {
            NullSafeOps.safeSetText(signerNameText, lastSigner);
        } else {
            loadDefaultSigner();
        }
    }

    /**
     * Shows the first entry of the server's signer list; a destroyed activity or any null or empty
     * step leaves the label unchanged, and failures are left to JsonCallback.
     */
    private void loadDefaultSigner() {
        HashMap<String, String> params = new HashMap<>();
        RequestUtil.postForm("/logistics/codelivery/setting/signer/list", null, params, new JsonCallback<SignerListEntity>() {
            @Override
            public void onSuccess(int statusCode, SignerListEntity response) {
                super.onSuccess(statusCode, response);
                if (!isDestroyed() && response != null && response.result != null && response.result.signerInfoList != null
                        && NullSafeOps.safeListSize(response.result.signerInfoList) != 0 && NullSafeOps.safeListGet(response.result.signerInfoList, 0) != null) {
                    NullSafeOps.safeSetText(signerNameText, NullSafeOps.safeListGet(response.result.signerInfoList, 0).signer);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Clicks inside the throttle window are ignored.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.tv_cancel) {
            finish();
        } else if (id == R.id.cl_signer_layout) {
            showSignerPicker();
        }
    }

    /**
     * Fetches the signer list on each tap of the row, shows any toast from the response, then
     * opens a signer dialog. Scanning stays blocked while the dialog is open and resumes on its
     * dismiss; a null result shows only the toast.
     */
    private void showSignerPicker() {
        HashMap<String, String> params = new HashMap<>();

        RequestUtil.postForm("/logistics/codelivery/setting/signer/list", null, params, new JsonCallback<SignerListEntity>() {
            @Override
            public void onSuccess(int statusCode, SignerListEntity response) {
                super.onSuccess(statusCode, response);
                hideMask();
                if (!isDestroyed() && response != null) {
                    // Toast type "10" is treated as blocking: scanning stops until the toast's
                    // button or dismiss callback sets canHandleScan back.
                    boolean hasBlockingToast = response.toast != null && TextUtils.equals(response.toast.type, "10");
                    if (hasBlockingToast) {
                        canHandleScan = false;
                    }
                    RuralGlobalToastUtils.showGlobalToast(response, PopSignActivity.this, null, new RuralGlobalToastUtils.ToastCallback<SuccessToast.Button>() {
                        public void accept(SuccessToast.Button button) {
                            onButtonClick(button);
                        }

                        public void onButtonClick(SuccessToast.Button button) {
                            canHandleScan = true;
                        }

                        @Override
                        public void onDismiss() {
                            canHandleScan = true;
                        }
                    });
                    if (response.result == null) {
                        return;
                    }
                    canHandleScan = false;
                    SignerListDialog dialog = new SignerListDialog();
                    dialog.setData(response.result.signerInfoList, new SignerListDialog.SignerSelectListener() {
                        // The chosen name only updates the label; uploadSignList reads the signer
                        // from there.
                        @Override
                        public void onSignerSelected(String selectedName) {
                            NullSafeOps.safeSetText(signerNameText, selectedName);
                        }
                    }, 1, 0);
                    dialog.setOnDismissListener((dialogInterface) -> onSignerDialogDismissed(dialogInterface));
                    dialog.show(fragmentManager, null);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                hideMask();
            }
        });
    }

    private void onSignerDialogDismissed(DialogInterface dialogInterface) {
        canHandleScan = true;
    }

    /**
     * Builds one JSON entry per listed parcel, adding the first customer's name and mobile when
     * present, and posts them with the signer name. An empty list, a null response, a null result
     * or no successes resets the slider so the user can slide again. On success, listed parcels
     * matching a success item are removed, the list is refreshed, and images are uploaded unless
     * auto mode had its photo switch off.
     */
    private void uploadSignList() {
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", actionType);
        // signer_name is taken from whatever the label currently shows.
        if (signerNameText.getText() != null) {
            NullSafeOps.safeMapPut(params, "signer_name", signerNameText.getText().toString());
        }
        JSONArray trackingDetails = new JSONArray();
        List<ScanResultItemEntity> scanList = scanAdapter.getItems();
        try {
            for (ScanResultItemEntity item : scanList) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("tracking_number", item.trackingNumber);
                itemObject.put("shipping_name", item.shippingName);
                itemObject.put("shipping_code", item.shippingCode);
                if (item.customerInfoList != null && item.customerInfoList.size() > 0) {
                    itemObject.put("receiver_mobile", item.customerInfoList.get(0).customerMobile);
                    itemObject.put("receiver_name", item.customerInfoList.get(0).customerName);
                }
                itemObject.put("add_list_time", item.addListTime);
                trackingDetails.put(itemObject);
            }
        } catch (Exception e) {
            // A JSON error stops the loop; entries built so far are still uploaded, and with none
            // the slider resets below.
            PLog.e("PopSignActivity", NullSafeOps.safeExceptionMessage(e));
        }
        if(trackingDetails.length() < 1){
            bottomSheetLayout.resetSeekBar();
            return;
        }
        NullSafeOps.safeMapPut(params, "waybill_list", trackingDetails);
        showMessageWithStyle("", ProgressStyle.BLACK);
        RequestUtil.postJsonMap("/logistics/codelivery/scan_upload/sign", null, params, new JsonCallback<PopSignUploadResponse>() {
            @Override
            public void onSuccess(int statusCode, PopSignUploadResponse response) {
                super.onSuccess(statusCode, response);
                hideMask();
                if(isDestroyed()){
                    return;
                }
                if(response == null){
                    bottomSheetLayout.resetSeekBar();
                    return;
                }

                // Reporting runs when the experiment flag is on, defaulting to true; counts stay 0
                // when the result or either list is null.
                if(AbTest.isTrue("ab_monitor_add_5090", true)){
                    int successCount = 0;
                    int failCount = 0;
                    if(response.result != null){
                         if(response.result.successList != null){
                              successCount = NullSafeOps.safeListSize(response.result.successList);
                         }
                         if(response.result.failList != null){
                            failCount = NullSafeOps.safeListSize(response.result.failList);
                        }
                    }
                    BatchPopReporter.reportRuralSign(signerNameText.getText() != null ? signerNameText.getText().toString() : null, trackingDetails, response, successCount, failCount);
                }

                boolean hasBlockingToast = response.toast != null && TextUtils.equals(response.toast.type, "10");
                if (hasBlockingToast) {
                    canHandleScan = false;
                }
                RuralGlobalToastUtils.showGlobalToast(response, PopSignActivity.this, null, new RuralGlobalToastUtils.ToastCallback<SuccessToast.Button>() {
                    public void accept(SuccessToast.Button button) {
                        onButtonClick(button);
                    }

                    public void onButtonClick(SuccessToast.Button button) {
                        canHandleScan = true;
                        if (button == null) {
                            return;
                        }
                        // A toast button with event_type 1 navigates to its schema.
                        if (button.event_type == 1) {
                            RouteNavigator.getInstance().navigateByUrl(PopSignActivity.this.asContext(), button.schema);
                        }
                    }

                    @Override
                    public void onDismiss() {
                        canHandleScan = true;
                    }
                });
                if (response.result == null) {
                    bottomSheetLayout.resetSeekBar();
                    return;
                }

                List<ScanResultItemEntity> scanResults = scanAdapter.getItems();
                // If the list is empty here, a toast is shown and the slider resets without
                // removing anything.
                if (scanResults == null || NullSafeOps.safeListSize(scanResults) == 0) {
                    bottomSheetLayout.resetSeekBar();
                    ToastUtil.showInActivity(PopSignActivity.this, "签收出库扫描列表为空");
                    return;
                }
                if (response.result.successList == null || NullSafeOps.safeListSize(response.result.successList) == 0) {
                    bottomSheetLayout.resetSeekBar();
                    return;
                }
                // Matches need equal tracking number and shipping code; the inner loop keeps the
                // last match, so one row is removed per success item. A list A, B, C with
                // successes A and C leaves B.
                Iterator successIterator = NullSafeOps.safeListIterator(response.result.successList);
                while (successIterator.hasNext()) {
                    ScanUploadItemEntity successItem = (ScanUploadItemEntity) successIterator.next();
                    if(successItem == null){
                        continue;
                    }
                    ScanResultItemEntity matchedItem = null;
                    Iterator scanIterator = NullSafeOps.safeListIterator(scanResults);
                    while (scanIterator.hasNext()) {
                        ScanResultItemEntity scanItem = (ScanResultItemEntity) scanIterator.next();
                        if(scanItem == null){
                            continue;
                        }
                        if (TextUtils.equals(scanItem.trackingNumber, successItem.trackingNumber) && TextUtils.equals(scanItem.shippingCode, successItem.shippingCode)) {
                            matchedItem = scanItem;
                        }
                    }
                    if (matchedItem != null) {
                        scanResults.remove(matchedItem);
                    }
                }

                // The pruned list is written back and the sheet is told of success; parcels that
                // failed stay listed for another attempt.
                if(scanAdapter != null && scanResults !=null){
                    scanAdapter.setResults(scanResults);
                }

                if (bottomSheetLayout != null) {
                    bottomSheetLayout.onUploadSuccess();
                }

                // Images are uploaded when the camera is hidden, the auto-photo switch is on, or a
                // photo mode is active; the reverse of this condition skips the per-scan bitmap
                // upload in commitScanResult.
                if(cameraPreView.getVisibility() == View.GONE || cameraPreView.getSwitchState() || scanMode != 0) {
                    waybillHelper.uploadImages(waybillHelper.buildUploadArray(response.result.successList));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                hideMask();
                if(bottomSheetLayout != null){
                    bottomSheetLayout.resetSeekBar();
                }
            }
        });
    }

    /**
     * Blocks OCR handling while the dialog is open. A typed number is looked up through the
     * pre-action request only if the list is below its limit and the number is neither pending nor
     * listed; onScanResult dismisses the dialog after a successful lookup.
     */
    private void showCodeInputDialog() {
        canHandleScan = false;
        this.codeInputDialog = new CommonCodeInputDialog();
        this.codeInputDialog.setInitialData(null, actionType, false);
        this.codeInputDialog.setOnDismissListener((dialogInterface) -> onCodeDialogDismissed(dialogInterface));
        this.codeInputDialog.setResultCallback(new CommonCodeInputDialog.ResultCallback() {
            @Override
            public void onResult(ScanResultItemEntity result) {
                if(result == null){
                    return;
                }
                if (!scanAdapter.checkLimitReached() && !isAlreadyScanned(result.trackingNumber)) {
                    submitTrackingNumber(null, result.trackingNumber);
                }
            }
        });
        this.codeInputDialog.show(getSupportFragmentManager(), null);
    }

    private void onCodeDialogDismissed(DialogInterface dialogInterface) {
        canHandleScan = true;
    }

    /**
     * Returns the code input dialog's window while it is visible so handleScanResponse can place
     * its toast above that dialog; otherwise null.
     */
    private Window getDialogWindow() {
        if (codeInputDialog != null && codeInputDialog.getDialog() != null && codeInputDialog.getDialog().isShowing()) {
            return codeInputDialog.getDialog().getWindow();
        }
        return null;
    }

    /**
     * Results are dropped when empty, while scanning is blocked or while an ocr_scan request is
     * pending; accepted ones are handled on the main thread through runOnUiThread.
     */
    @Override
    public void getResult(ScanResult2 result) {
        if (result == null || result.ocrResult == null || isDestroyed()) {
            Logger.e("PopSignActivity", "result is null or activity is destroy");
            return;
        }
        if (!TextUtils.isEmpty(result.ocrResult.waybillCode) && canHandleScan && !ocrRequesting) {
            runOnUiThread(() -> onOcrResult(result));
        }
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    /**
     * The list limit and duplicate check run again on the main thread before the lookup; the OCR
     * frame is kept for upload only in modes 0 and 1, while modes 2 and 3 get their frame from
     * setFrame.
     */
    private void onOcrResult(ScanResult2 result) {
        String waybillNumber = result.ocrResult.waybillCode;
        if (!scanAdapter.checkLimitReached() && !TextUtils.isEmpty(waybillNumber)) {
            if (isAlreadyScanned(waybillNumber)) {
                return;
            }
            submitTrackingNumber(result, null);
            if (this.scanMode == 0 || this.scanMode == 1) {
                currentOcrImage = result.image;
            }
        }
    }

    /**
     * True only in mode 3 for a pre-action lookup while the code input dialog is not showing;
     * onScanResult then commits at once instead of starting a capture.
     */
    private boolean needsManualCapture(boolean fromPreAction) {
        boolean codeDialogVisible = codeInputDialog != null && codeInputDialog.getDialog() != null && codeInputDialog.getDialog().isShowing();
        return this.scanMode == 3 && fromPreAction && !codeDialogVisible;
    }

    /**
     * Mode 3 shows the captured photo and waits for the rescan button to commit; modes 1 and 2
     * commit straight away.
     */
    private void onCapturedImage(ImageItem2 image) {
        if (this.scanMode == 3) {
            NullSafeOps.safeSetImageVisibility(capturedImageView, View.VISIBLE);
            imageContainer.setVisibility(View.VISIBLE);
            capturedImageView.setImageBitmap(image.bitmap);
        } else {
            commitScanResult();
        }
    }

    /**
     * Stops capture, adds the pending parcel and plays the add sound, then uploads the stored
     * frame keyed by shipping code plus tracking number ("SC" and "123" give "SC123"). It plays
     * cues for mobile type 1, mobile type 2 or a multi-package parcel. Both paths past the null
     * check clear the pending result.
     */
    private void commitScanResult() {
        cameraPreView.setBeginCapture(false);
        if (currentScanResult == null) {
            return;
        }
        scanAdapter.addResult(currentScanResult);
        if (AbUtils.isAudioPlayOpt()) {
            AudioManager2.getInstance().playByName(asContext(), "add_list_to_pop");
        } else {
            StationAudioPlayer.getInstance().playByName(asContext(), "add_list_to_pop");
        }
        if (scanAdapter instanceof PopSignBottomSheetAdapter) {
            // In auto mode with the photo switch off, no photo is uploaded
            if (cameraPreView.getVisibility() != View.GONE && !cameraPreView.getSwitchState() && scanMode == 0) {
                currentScanResult = null;
                return;
            }
            String uploadTrackingNumber = currentScanResult != null ? currentScanResult.shippingCode + currentScanResult.trackingNumber : "";
            waybillHelper.uploadBitmap(uploadTrackingNumber, currentOcrImage, null, null);
            int mobileType = 0;
            if (currentScanResult.customerInfoList != null && NullSafeOps.safeListSize(currentScanResult.customerInfoList) > 0) {
                mobileType = NullSafeOps.safeListGet(currentScanResult.customerInfoList, 0).mobileType;
                if (mobileType == 1) {
                    if (AbUtils.isAudioPlayOpt()) {
                        AudioManager2.getInstance().playByName(this, "temporary_customer");
                    } else {
                        StationAudioPlayer.getInstance().playByName(this, "temporary_customer");
                    }
                }
                if (mobileType == 2) {
                    if (AbUtils.isAudioPlayOpt()) {
                        AudioManager2.getInstance().playByName(this, "virtual_number");
                    } else {
                        StationAudioPlayer.getInstance().playByName(this, "virtual_number");
                    }
                }
            }
            // The multi-package cue plays only when no mobile-type cue applied; mobileType stays 0
            // when the parcel has no customer.
            if (currentScanResult.waitPickCount > 0 && mobileType == 0) {
                if (AbUtils.isAudioPlayOpt()) {
                    AudioManager2.getInstance().playByName(this, "multi_pck");
                } else {
                    StationAudioPlayer.getInstance().playMultiPackage(this);
                }
            }
        }
        currentScanResult = null;
    }

    /**
     * Request code 5000 returns a waybill and shipping code; any listed parcel with that pair is
     * removed and the number is looked up again through the pre-action request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 5000 && data != null && !isDestroyed()) {
            String shippingCode = data.getStringExtra("wp_code");
            String trackingNumber = data.getStringExtra("waybill_code");
            if (TextUtils.isEmpty(trackingNumber)) {
                return;
            }
            if (scanAdapter != null) {
                List<ScanResultItemEntity> scanResults = scanAdapter.getItems();
                Iterator iterator = NullSafeOps.safeListIterator(scanResults);
                while (iterator.hasNext()) {
                    ScanResultItemEntity scanResult = (ScanResultItemEntity) iterator.next();
                    if(scanResult == null){
                        continue;
                    }
                    if (TextUtils.equals(trackingNumber, scanResult.trackingNumber) && TextUtils.equals(shippingCode, scanResult.shippingCode)) {
                        int position = scanResults.indexOf(scanResult);
                        scanAdapter.removeItemAt(position);
                    }
                }
            }

            submitTrackingNumber(null, trackingNumber);
        }
    }

    /**
     * Frames are ignored in mode 0; otherwise the frame becomes the upload image and
     * onCapturedImage runs on the main thread.
     */
    @Override
    public void setFrame(ImageItem2 image) {
        if (image != null && image.bitmap != null && this.scanMode != 0) {
            currentOcrImage = image;
            runOnUiThread(() -> onCapturedImage(image));
        }
    }

    /**
     * A number counts as a duplicate if it equals the pending parcel's number or any listed
     * parcel's number, and a toast says so. TextUtils.equals treats two nulls as equal, so a null
     * number with no pending parcel counts as a duplicate.
     */
    public boolean isAlreadyScanned(String trackingNumber) {
        boolean isDuplicate = TextUtils.equals(currentScanResult != null ? currentScanResult.trackingNumber : null, trackingNumber);
        Iterator iterator = NullSafeOps.safeListIterator(scanAdapter.getItems());
        while (iterator.hasNext()) {
            ScanResultItemEntity scanResult = (ScanResultItemEntity) iterator.next();
            if(scanResult == null){
                continue;
            }
            if (TextUtils.equals(scanResult.trackingNumber, trackingNumber)) {
                isDuplicate = true;
                break;
            }
        }
        if (isDuplicate) {
            ToastUtil.showShort("已扫描，请勿重复操作");
        }
        return isDuplicate;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    private void onWaybillDialogDismissed(DialogInterface dialogInterface) {
        canHandleScan = true;
    }

    /**
     * Used after a manual capture in mode 3. If a frame exists and the waybill field still holds
     * the pending number, that parcel is committed; if the text was edited, the new text is looked
     * up through the pre-action request. Either way the preview resets for the next parcel.
     */
    private void onRescanClick(View view) {
        if (currentOcrImage != null) {
            String oldTrackingNumber = currentScanResult != null ? currentScanResult.trackingNumber : null;
            String newTrackingNumber = cameraPreView.getWaybillTop().getCurrentText();
            if (TextUtils.equals(oldTrackingNumber, newTrackingNumber)) {
                commitScanResult();
            } else {
                submitTrackingNumber(null, cameraPreView.getWaybillTop().getCurrentText());
            }
        }
        cameraPreView.setBeginCapture(false);
        NullSafeOps.safeSetImageVisibility(capturedImageView, View.GONE);
        imageContainer.setVisibility(View.GONE);
        NullSafeOps.safeSetImageVisibility(signImageButton, View.VISIBLE);
        cameraPreView.updateCaptureInput(true, false, null);
        cameraPreView.setEditState(true, true);
        cameraPreView.setTips("请对准整个面单");
    }

    /**
     * Only hides the photo preview; the pending parcel and frame stay for a later rescan tap.
     */
    private void onCloseImageClick(View view) {
        NullSafeOps.safeSetImageVisibility(capturedImageView, View.GONE);
        imageContainer.setVisibility(View.GONE);
    }

    private void onEditClick(View view) {
        // When the edit view is not selected, manual entry is refused with a toast saying capture
        // is in progress.
        if(!cameraPreView.getEditView().isSelected()){
            ToastUtil.showShort("正在拍照中，该功能已禁用");
            return;
        }
        showCodeInputDialog();
    }

    private void endCapture() {
        cameraPreView.setEndCapture(true);
    }

    /**
     * Starts capture once a lookup identifies a parcel that was not committed. Mode 1 begins and
     * ends capture at once, mode 2 ends it after captureDelay through the main handler, and mode 3
     * fills the number into the capture input, locks it and asks for a manual photo.
     */
    private void onTrackingNumberRecognized(String trackingNumber) {
        int currentMode = this.scanMode;
        if (currentMode == 1 || currentMode == 2) {
            showAutoSignTips();
            cameraPreView.setBeginCapture(true);
            if (this.scanMode == 1) {
                cameraPreView.setEndCapture(true);
            }
            if (this.scanMode == 2) {
                HandlerBuilder.getMainHandler(ThreadBiz.Tool).postDelayed("capture", () -> endCapture(), captureDelay);
            }
        } else if (currentMode == 3) {
            cameraPreView.setBeginCapture(true);
            cameraPreView.updateCaptureInput(true, true, trackingNumber);
            cameraPreView.setEditState(true, false);
            cameraPreView.setTips("运单号已识别，请手动拍照签收");
            NullSafeOps.safeSetImageVisibility(signImageButton, View.GONE);
        }
    }

    private void onSignImageClick(RuralBaseSettingResult.SignImgGraySetting graySetting, View view) {
        if (!TextUtils.isEmpty(graySetting.linkUrl)) {
            RouteNavigator.getInstance().navigateByUrl(this, graySetting.linkUrl);
        }
    }

    /**
     * Several candidate waybills open a chooser; scanning stays blocked until it is dismissed.
     */
    private void onWaybillChoose(List<ScanUploadItemEntity> waybillList) {
        WaybillChooseDialog dialog = new WaybillChooseDialog();
        dialog.setWaybills(waybillList);
        canHandleScan = false;
        dialog.setListener(new WaybillChooseDialog.OnWaybillSelectedListener() {
            @Override
            public void onWaybillSelected(ScanUploadItemEntity selected) {
                PopSignActivity.this.onWaybillSelected(dialog, selected);
            }
        });
        dialog.setOnDismissListener((dialogInterface) -> onWaybillDialogDismissed(dialogInterface));
        dialog.show(fragmentManager, null);
    }

    /**
     * The result becomes the pending parcel. With no tracking number and no candidates it is
     * dropped; several candidates open the chooser; one candidate without a tracking number is
     * looked up again. Otherwise, unless ScanUtils reports a duplicate, the parcel is committed
     * now (mode 0, a mode 3 pre-action lookup without the dialog, or a mode 1 OCR lookup) or
     * capture starts, and the code dialog is dismissed.
     */
    private void onScanResult(PopSignItemResponse response, boolean fromPreAction) {
        this.currentScanResult = response.result;
        List<ScanUploadItemEntity> waybillList = response.result.waybillList;
        if (TextUtils.isEmpty(response.result.trackingNumber) && (waybillList == null || NullSafeOps.safeListSize(waybillList) == 0)) {
            currentScanResult = null;
            return;
        }
        if (waybillList != null && NullSafeOps.safeListSize(waybillList) > 1) {
            onWaybillChoose(waybillList);
        } else if (TextUtils.isEmpty(response.result.trackingNumber)) {
            // A single candidate without a tracking number is looked up again.
            submitWaybillCode(NullSafeOps.safeListGet(waybillList, 0));
        } else {
            if (!ScanUtils.checkDuplicateScan(scanAdapter.getItems(), currentScanResult, this)) {
                if(scanMode == 0 || needsManualCapture(fromPreAction) || (scanMode == 1 && !fromPreAction)){
                    if(this.scanMode == 1){
                        showAutoSignTips();
                    }
                    commitScanResult();
                }else if(currentScanResult != null){
                    onTrackingNumberRecognized(currentScanResult.trackingNumber);
                }
            }
            if (codeInputDialog != null) {
                codeInputDialog.dismiss();
            }
        }
    }

    /**
     * A selection triggers a fresh ocr_scan lookup for that candidate and a null selection drops
     * the pending parcel; nothing happens if the pending parcel was already cleared.
     */
    private void onWaybillSelected(WaybillChooseDialog dialog, ScanUploadItemEntity waybillItem) {
        if (currentScanResult != null) {
            if (waybillItem != null) {
                submitWaybillCode(waybillItem);
            } else {
                currentScanResult = null;
            }
        }
        dialog.dismiss();
    }

    /**
     * Always goes through ocr_scan, so the reply is handled with fromPreAction false. The shipping
     * code is sent only when not empty, and the listed site order numbers go in
     * has_scan_site_order_list.
     */
    private void submitWaybillCode(ScanUploadItemEntity waybillItem) {
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", actionType);
        NullSafeOps.safeMapPut(params, "tracking_number", waybillItem.trackingNumber);
        NullSafeOps.safeMapPut(params, "recognise_mobile", false);
        if (!TextUtils.isEmpty(waybillItem.shippingCode)) {
            NullSafeOps.safeMapPut(params, "shipping_code", waybillItem.shippingCode);
        }
        List<ScanResultItemEntity> scanItems = scanAdapter.getItems();
        if (!scanItems.isEmpty()) {
            JSONArray scanSiteOrderList = new JSONArray();
            Iterator iterator = NullSafeOps.safeListIterator(scanItems);
            while (iterator.hasNext()) {
                String siteOrderSn = ((ScanResultItemEntity) iterator.next()).siteOrderSn;
                if (!TextUtils.isEmpty(siteOrderSn)) {
                    scanSiteOrderList.put(siteOrderSn);
                }
            }

            NullSafeOps.safeMapPut(params, "has_scan_site_order_list", scanSiteOrderList);
        }
        submitOcrScan(params);
    }

    /**
     * OCR results go to ocr_scan with recognise_mobile false; typed or returned numbers go to the
     * pre-action request. Both carry the listed site order numbers when the list is not empty.
     */
    private void submitTrackingNumber(ScanResult2 ocrResult, String trackingNumber) {
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", actionType);
        NullSafeOps.safeMapPut(params, "tracking_number", ocrResult != null ? ocrResult.ocrResult.waybillCode : trackingNumber);
        if (ocrResult != null) {
            NullSafeOps.safeMapPut(params, "recognise_mobile", false);
        }
        List<ScanResultItemEntity> scanItems = scanAdapter.getItems();
        if (!scanItems.isEmpty()) {
            JSONArray scanSiteOrderList = new JSONArray();
            Iterator iterator = NullSafeOps.safeListIterator(scanItems);
            while (iterator.hasNext()) {
                String siteOrderSn = ((ScanResultItemEntity) iterator.next()).siteOrderSn;
                if (!TextUtils.isEmpty(siteOrderSn)) {
                    scanSiteOrderList.put(siteOrderSn);
                }
            }

            NullSafeOps.safeMapPut(params, "has_scan_site_order_list", scanSiteOrderList);
        }
        if (ocrResult != null) {
            submitOcrScan(params);
        } else {
            requestPreAction(params);
        }
    }

    /**
     * Failures do nothing beyond the base callback, so pending state is left as it was.
     */
    private void requestPreAction(Map<String, Object> body) {
        RequestUtil.postJsonMap("/logistics/codelivery/action/pre_action/data", null, body, new JsonCallback<PopSignItemResponse>() {
            @Override
            public void onSuccess(int statusCode, PopSignItemResponse response) {
                super.onSuccess(statusCode, response);
                if (!isDestroyed() && response != null) {
                    handleScanResponse(response, true);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
            }
        });
    }

    /**
     * Shows any toast from the response, above the code dialog when visible. A type "10" toast
     * blocks scanning until pressed or dismissed, and a button with event_type 1001 continues with
     * the scan. A successful response whose toast needs no blocking is processed at once; a
     * successful one with a result and a blocking toast waits for the button; anything else
     * re-enables scanning.
     */
    private void handleScanResponse(PopSignItemResponse response, boolean fromPreAction) {
        boolean hasBlockingToast = response.toast != null && TextUtils.equals(response.toast.type, "10");
        if (hasBlockingToast) {
            canHandleScan = false;
        }
        RuralGlobalToastUtils.showGlobalToast(response, this, getDialogWindow(), new RuralGlobalToastUtils.ToastCallback<SuccessToast.Button>() {
            public void accept(SuccessToast.Button button) {
                canHandleScan = true;
                if (button == null) {
                    return;
                }
                if (button.event_type == 1001) {
                    onScanResult(response, fromPreAction);
                }
            }

            @Override
            public void onDismiss() {
                canHandleScan = true;
            }
        });
        if (response.result != null && response.success && (response.toast == null || !response.toast.need_block)) {
            onScanResult(response, fromPreAction);
        } else {
            if (response.success && response.result != null && response.toast != null) {
                return;
            }
            canHandleScan = true;
        }
    }

    /**
     * Sets ocrRequesting before posting and clears it in both callbacks, so getResult ignores
     * codes while this lookup runs.
     */
    private void submitOcrScan(Map<String, Object> body) {
        ocrRequesting = true;
        RequestUtil.postJsonMap("/logistics/codelivery/action/package/ocr_scan", null, body, new JsonCallback<PopSignItemResponse>() {
            @Override
            public void onSuccess(int statusCode, PopSignItemResponse response) {
                ocrRequesting = false;
                super.onSuccess(statusCode, response);
                if (!isDestroyed() && response != null) {
                    handleScanResponse(response, false);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                ocrRequesting = false;
            }
        });
    }

    private Context asContext() {
        return this;
    }

    /**
     * Only a non-empty cache replaces the adapter's items.
     */
    private void restoreScanList() {
        List<ScanResultItemEntity> cachedResults = ScanResultStore.getScanResults(ScanCacheManager.ScanType.POP);
        if (cachedResults != null && !cachedResults.isEmpty()) {
            scanAdapter.setResults(cachedResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanHelper.onDestroy(cameraPreView);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving on every stop lets restoreScanList bring back an unsent list when the screen is
        // created again.
        ScanResultStore.saveScanResults(ScanCacheManager.ScanType.POP, scanAdapter.getItems());
    }
}
