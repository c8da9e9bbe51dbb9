/*
 * Runs the waybill scan-in screen. Recognition results arrive in getResult and pass a chain of
 * gates: the PDA block, light-bar mode, shelf code, the OCR-stop check and the quick-inbound fast
 * path. A result then either goes straight to confirmScanIn or flows through handleNewOcrResult,
 * dealOcrResult and applyOcrResult into prepareService, whose response fills the waybill, courier,
 * customer and pickup-code fields. confirmScanIn sends the form to one of two endpoints, and
 * handleScanInResult prints, uploads images, resets the form and, in quick mode, schedules the
 * next round. The activity holds the form state and the in-flight flags, while the components
 * built in initPresenters wrap the widgets that initViews must bind first.
 */
package com.valdanor.station.push_repo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.audio.IntervalProvider;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.OcrMonitorEntity;
import com.valdanor.station.biztools.PartialEditableEditText;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.apm.page_time.PageTimeRecorderManager;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.location.LocationEntity;
import com.valdanor.station.location.LocationService;
import com.valdanor.station.push_repo.component.CameraScanController;
import com.valdanor.station.push_repo.component.PhoneComponent;
import com.valdanor.station.push_repo.component.PickUpComponent;
import com.valdanor.station.push_repo.component.PrinterComponent;
import com.valdanor.station.push_repo.component.PushAudioPlayer;
import com.valdanor.station.push_repo.component.ScanInController;
import com.valdanor.station.push_repo.component.WpComponent;
import com.valdanor.station.push_repo.entity.CustomerState;
import com.valdanor.station.push_repo.entity.ExtraInfo2;
import com.valdanor.station.push_repo.entity.OcrParseEntity;
import com.valdanor.station.push_repo.entity.PrepareResponse;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.helper.BillInfoCache;
import com.valdanor.station.push_repo.helper.PushRepoRuleUtil;
import com.valdanor.station.push_repo.helper.PushRepoViewUtil;
import com.valdanor.station.push_repo.helper.ScanInImageUploader;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.push_repo.service.UploadImageManager;
import com.valdanor.station.report.ReportTypes;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.ScanBottomSheetLayout;
import com.valdanor.station.scan_component.report.ScanProcessReporter;
import com.valdanor.station.scan_component.lightbar.LightBarComponent;
import com.valdanor.station.scan_component.multiOcrCode.ResultCallback;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.widgets.LabelLayout;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.DeviceRomUtil;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.station.util.StationBaseUtils;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the recognition listener, so scan and OCR results from the camera or PDA scanner
 * are delivered to getResult; the presenters built in initPresenters call back into this activity
 * through anonymous callbacks that update blockFlag and fullInfoFlag or trigger confirmScanIn and
 * resetInputs.
 */
public class PushRepoActivity extends BaseStationActivity implements View.OnClickListener, IntervalProvider, OcrListener {

    private static final String TAG = "PushRepoActivity";

    protected ScanBottomSheetLayout scanSheetLayout;
    protected PhoneComponent scanInPresenter;
    private ViewGroup scanContainer;

    private LinearLayout bottomLayout;
    private LinearLayout checkboxLayout2,checkboxLayout1;
    private TextView companyText,courierText;
    private EditTextWithDelete waybillEdit, phoneInputEdit;
    private ImageView checkboxIcon2, arrowIcon;
    private TextView submitButton, manualSubmitButton;
    private ImageView clearIcon;
    private PartialEditableEditText partialWaybillEdit;
    private StationKeyboardEditText remarkEditText, phoneEditText,keyboardEdit;
    private TextView solidPartText, sheetTagText;
    private RecyclerView customerRecycler;
    private CameraPreView cameraPreView;
    /**
     * 头部控制器
     */
    private TextView titleText, statusText;
    private FrameLayout communicateLayout;
    private LinearLayout backLayout;
    private ViewGroup rightBarGroup;
    private ImageView statusIcon;
    /**
     * 拍照入库相关
     */
    private ImageView captureImage;

    private TextView entryButton,previewText;
    private LinearLayout bottomBar;
    private TextView scanButton, ocrButton;
    private ConstraintLayout previewLayout;
    private LabelLayout labelLayout;

    private TextView lightBarText1,lightBarText2,lightBarText3;
    /**
     * 默认为是否快速入库
     */
    private boolean quickInFlag,sceneEnabled, allowPreQuery,captureMode = false, selectedTagFlag = false;

    /**
     * 入库是否被阻塞，是否是虚拟入库
     */
    private boolean blockFlag,isVirtual;

    /**
     * Receives the waybill code and mobile of each submit in confirmScanIn.
     */
    private HashMap<String, String> trackParams = new HashMap<>();

    private WpComponent wpController;
    private PrinterComponent captureController;
    private PickUpComponent pickupCodeHelper;
    private ScanInController scanInSubmitter;
    private CameraScanController scanStateHelper;
    private LightBarComponent lightBarController;

    /**
     * Waybill code returned by the last successful prepare; blur and the done action skip a new
     * prepare when the typed code still equals it, and prepareService snapshots it to detect a
     * repeated scan.
     */
    private String lastWaybillCode;
    /**
     * Result of the last finishBatchScan call. Together with quickInFlag it decides whether the
     * next recognition result is submitted at once rather than prepared.
     */
    private boolean fullInfoFlag;
    /**
     * currentOcrResult is the camera result adopted by a prepare of scanType 0 that is not
     * special; capturedOcrResult is built from the photo OCR returned under request code 1200.
     * Both feed the upload monitor data and are cleared by resetInputs.
     */
    private ScanResult2 currentOcrResult, capturedOcrResult;
    /**
     * Re-entry guards for the two network calls: a second prepareService is ignored while one is
     * pending, and getResult will not start another submit while one is in flight. Every response
     * path of each request clears its flag.
     */
    private boolean isRequestingPrePush = false, isRequestingCabinetIn = false;
    private PushAudioPlayer audioPromptHelper = new PushAudioPlayer();
    private ImageItem2 ocrCacheResult;
    /**
     * Scan mode code derived from the 1200 activity result; it goes into the ocr_ext_info report
     * of the next submit and is set back to 0 by resetInputs.
     */
    private int scanInCode;
    private StationKeyboardEditText solidEdit;

    public PushRepoActivity() {
    }

    /**
     * Public so a subclass can override it; while it returns true, printing, printer connection
     * and device-connect messages are all handled.
     */
    public boolean isPluginEnabled() {
        return true;
    }

    /**
     * Builds the helper components in dependency order. scanStateHelper comes first because its
     * camera view is passed to the light-bar and phone components, and wpController,
     * pickupCodeHelper and lightBarController must exist before scanInPresenter.bindDependencies
     * receives them. Every view field used here must already be bound by initViews, and
     * captureMode must already be parsed.
     */
    private void initPresenters() {
        scanStateHelper = new CameraScanController(this, cameraPreView, captureMode);

        // The submitter gets captureMode at construction time; later changes to the field do not
        // reach this constructor argument.
        scanInSubmitter = new ScanInController(this, scanContainer, waybillEdit, labelLayout, captureMode, false, isEmbedded(),new ScanInController.ScanInCallback() {
            @Override
            public void onCancelled() {
                resetInputs(true);
            }

            @Override
            public void onProgressChanged(boolean block) {
                blockFlag = block;
            }

            // Ignores the two boolean flags and always submits with the given extras and OCR
            // result.
            @Override
            public void onScanInResult(ExtraInfo2 extraInfo, ScanResult2 ocrResult, boolean flag, boolean dealOcr) {
                confirmScanIn(extraInfo, ocrResult);

            }


        });

        // Supplies the current phone text as the station id and the presenter's mobile tail as the
        // operator id; when the pickup code is finished, fullInfoFlag is recomputed so quick mode
        // can pick up the next scan.
        pickupCodeHelper = new PickUpComponent(this, phoneEditText, clearIcon, solidEdit, waybillEdit, solidPartText, new PickUpComponent.PickUpListener() {
            @Override
            public String getStationId() {
                return phoneInputEdit.getCurrentText();
            }

            @Override
            public String getOperatorId() {
                return scanInPresenter.getMobileLastFour();
            }

            // Reads lightBarController, which is assigned further down in this method; the
            // callback is only safe once initPresenters has returned.
            @Override
            public void onPickUpFinished() {
                fullInfoFlag = scanStateHelper.finishBatchScan(isInputComplete(), false, quickInFlag, lightBarController.getLightBarCode());
            }
        }, isEmbedded());

        wpController = new WpComponent(this, courierText, companyText, waybillEdit, new WpComponent.WpComponentCallback() {
            @Override
            public void onWpChanged() {
                fullInfoFlag = scanStateHelper.finishBatchScan(isInputComplete(), false, quickInFlag, lightBarController.getLightBarCode());
            }

            // An auto-cabinet request submits immediately with empty extras and no OCR result;
            // otherwise a forced reset clears the form and the preview.
            @Override
            public void onArrearsSet(boolean autoCabinet, boolean forceReset, boolean d) {
                if (autoCabinet) {
                    confirmScanIn(new ExtraInfo2(), null);
                } else if (forceReset) {
                    resetInputs(true);
                }
            }
        }, isEmbedded());

        ImageView lightBarIcon = findViewById(R.id.iv_light);
        LinearLayout lightBarLayout = findViewById(R.id.mQRLightLayout);

        // Constructed after scanStateHelper so it can share the same camera view for light-bar
        // scanning.
        lightBarController = new LightBarComponent(this, scanContainer, lightBarIcon, lightBarLayout, lightBarText2, lightBarText3, lightBarText1, scanStateHelper.getCameraView(), findViewById(R.id.view_display_right), isEmbedded());

        captureController = new PrinterComponent(this, statusIcon);

        // Owns the phone, customer list, remark and bottom-sheet widgets and is the centre of the
        // prepare and communicate flow.
        scanInPresenter = new PhoneComponent(this, scanContainer, waybillEdit, phoneInputEdit, keyboardEdit, remarkEditText, sheetTagText, phoneEditText, bottomLayout, manualSubmitButton, customerRecycler, scanStateHelper.getCameraView(), isEmbedded());
        // The callback lets the presenter read currentOcrResult lazily at call time, so it sees
        // whatever the latest prepare adopted.
        scanInPresenter.bindDependencies(audioPromptHelper, wpController, pickupCodeHelper, lightBarController, new PhoneComponent.ResultCallback() {
            @Override
            public ScanResult2 getOcrResult() {
                return currentOcrResult;
            }

            @Override
            public void setLayerVisible(boolean b) {
                blockFlag = b;
            }

            @Override
            public void onCustomerUpdated() {
                fullInfoFlag = scanStateHelper.finishBatchScan(isInputComplete(), false, quickInFlag, lightBarController.getLightBarCode());
            }
        });



    }

    /**
     * On a PDA the sheet loses its coordinator behaviour and sits 40dp below the top; on other
     * devices it becomes a draggable bottom sheet.
     */
    private void initScanSheet() {
        scanSheetLayout = findViewById(R.id.bottom_scan_layout);
        cameraPreView = findViewById(R.id.camera_view);
        if (AppInfo.isPda()) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) scanSheetLayout.getLayoutParams();
            lp.setBehavior(null);
            lp.topMargin = ScreenUtil.dip2px(40f);
            scanSheetLayout.setLayoutParams(lp);
        } else {
            // Example: a 700dp content area gives an expanded height of 660dp and a collapse
            // offset of 660 - 240 = 420dp, leaving 240dp visible when collapsed.
            final int DESIGN_COLLAPSE_HEIGHT = ScreenUtil.dip2px(240f);
            final int DESIGN_EXPAND_HEIGHT = getContentHeight() - ScreenUtil.dip2px(40f);
            scanSheetLayout.initBottomSheet(DESIGN_EXPAND_HEIGHT, DESIGN_EXPAND_HEIGHT - DESIGN_COLLAPSE_HEIGHT,cameraPreView);
        }

        // Inflated with the sheet as parent but not attached, so the sheet's setSheetInfo decides
        // where the content goes.
        View sceneView = LayoutInflater.from(this).inflate(R.layout.scan_in_session, scanSheetLayout, false);
        //填充内容
        scanSheetLayout.setSheetInfo(sceneView);
    }

    /**
     * Completes the per-submit state that the upload manager uses after a successful scan-in: the
     * manual flag, capture mode, monitor tags, retry data and OCR monitor entity. It also creates
     * an image uploader and binds the upload callbacks that later resume scanning.
     */
    private void fillScanInRequest(CustomerState state, String waybillCode, String phoneNumber, String cameraImageName) {
        state.special = scanInSubmitter.isManual();
        state.primary = captureMode;
        state.tags = UploadImageManager.getInstance().buildMonitorParams(currentOcrResult, capturedOcrResult, waybillCode, phoneNumber);
        state.extra = UploadImageManager.getInstance().buildRetryData(scanInSubmitter.isPreviewShowing(), currentOcrResult);
        //更新灯带相关时间值
        try {
            if (currentOcrResult.timings != null && !lightBarController.getLightCheckTimes().isEmpty()) {
                currentOcrResult.timings.putAll(lightBarController.getLightCheckTimes());
            }
        } catch (Exception e) {
            PLog.e(TAG, "put lightCompleteTime error: " + e.getMessage());
        }
        // Reads the cabinet start time before resetCabinetStartTime below clears it; swapping the
        // two lines would record a reset value.
        state.monitor = UploadImageManager.getInstance().buildOcrMonitorEntity(currentOcrResult, scanInPresenter.getCustomerExtendInfo(), scanInPresenter.getAdditionalInfo(), scanInPresenter.getMobileList(), state.tags, scanInSubmitter.isPreviewShowing(), scanInSubmitter.getCabinetStartTime());
        // The separate phone-OCR monitor is only attached on non-PDA devices when phone-only
        // recognition is configured and a photo OCR result exists.
        if ((!AppInfo.isPda() && PushRepoRuleUtil.isOnlyMobileScanRecognize()) && (capturedOcrResult != null)) {
            state.monitor.mobile_recognize_ocr_save = UploadImageManager.getInstance().buildPhoneOcrMonitorEntity(capturedOcrResult, scanInPresenter.getCustomerExtendInfo(), scanInPresenter.getBatchAdditionalInfo(), scanInPresenter.getBatchMobileList(), state.tags);
        }
        state.monitor.ocr_ext_info = PushRepoRuleUtil.buildFocusReportJson(scanInCode, DeviceRomUtil.getRomVersion());
        scanInSubmitter.resetCabinetStartTime();

        // upload handler
        state.handler = new ScanInImageUploader();
        // In capture mode the image comes from the cached frame handed to retryUpload, so the
        // server image name is only set on the uploader for camera scans.
        if (!captureMode) {
            state.handler.setImageName(cameraImageName);
        }
        // Camera-driven submits pause scanning here; onPushTaskFinished, bound as the upload
        // callback below, resumes it.
        if (!state.special) {
            scanInSubmitter.pauseScan();
        }
        UploadImageManager.getInstance().bindUploadCallbacks(state, this::onPushTaskFinished);
    }

    /**
     * Handles the response from either submit endpoint. It always reports the call first, then
     * stops on a null body, handles a failed body by showing the error and scheduling a clear, or
     * on success prints, starts the image upload, resets the form and in quick mode schedules the
     * next round. isRequestingCabinetIn is cleared on every return path.
     */
    private void handleScanInResult(Map<String, String> params, ScanInResultResponse body, CustomerState state,
                                    long submitStampMs, ExtraInfo2 extraInfo, ScanResult2 ocrResult,
                                    boolean isCabinetIn, String waybillCode, String phoneNumber) {
        String stage = isCabinetIn ? ReportTypes.StationFlow.CABINET.value : ReportTypes.StationFlow.COMMUNICATE.value;
        scanInSubmitter.reportInboundApi(stage,
                params.get("confirm_flag"),
                params.get("in_cabinet_type"),
                params.get("receiver_type_confirm"),
                params.get("printer"), body);
        if (body == null) {
            PLog.e(TAG, "afterScanIn response null");
            isRequestingCabinetIn = false;
            return;
        }
        // A toast of type "10" blocks further PDA scans through blockFlag until it is cleared.
        if (body.toast != null && "10".equals(body.toast.type)) {
            blockFlag = true;
        }
        // The result dialog is shown for both success and failure bodies, before the success check
        // below.
        scanInSubmitter.showScanInResultDialog(body, extraInfo, ocrResult, false, false, wpController);
        // On failure the form is kept so the operator can correct it; fullInfoFlag is recomputed
        // from the remaining inputs and any pending light-bar code is dropped.
        if (!body.success) {
            PLog.e(TAG, "afterScanIn body unSuc, errCode:" + body.errorCode + ", errMsg:" + body.errorMsg);
            wpController.handleScanError(body.errorCode, body.errorMsg, false, getSupportFragmentManager());
            fullInfoFlag = isInputComplete();
            scanStateHelper.scheduleClearAfterScanIn(quickInFlag, fullInfoFlag, body, submitStampMs);
            isRequestingCabinetIn = false;
            lightBarController.clearPendingCode();
            return;
        }
        scanInSubmitter.clearPreview();
        audioPromptHelper.playPushResult(this, isCabinetIn, selectedTagFlag, extraInfo);
        if (body.result != null) {
            if (isPluginEnabled()) {
                captureController.printText(body.result.printData);
            }
            // The server image name from the result names the camera image in fillScanInRequest;
            // in capture mode the cached frame is passed as the upload source.
            fillScanInRequest(state, waybillCode, phoneNumber, body.result.imageName);
            UploadImageManager.getInstance().retryUpload(state, body.result.imageName,
                    captureMode ? ocrCacheResult : null);
        }
        // The preview is cleared only for manual submits; when a recognition result drove the
        // submit, the preview stays for the quick continuation below.
        resetInputs(ocrResult == null);
        lightBarController.clearData();
        // Quick mode re-processes the same recognition result once the remaining quick delay since
        // submitStampMs has passed (no delay on a PDA): with light bar enabled it queries the
        // light bar, otherwise it feeds the result back through handleNewOcrResult with
        // waybill-change checking on.
        if (ocrResult != null) {
            if (quickInFlag) {
                if (lightBarController.isLightBarEnabled()) {
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PushRepoActivity#confirmScanIn2", () -> scanInEndDealLight(ocrResult), AppInfo.isPda() ? 0 : CameraScanController.getRemainingQuickDelay(submitStampMs));
                } else {//非灯带模式
                    scanInSubmitter.recordInboundInterfaceCost(ocrResult);
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PushRepoActivity#confirmScanIn2", () -> scanInEndDealOcr(ocrResult), AppInfo.isPda() ? 0 : CameraScanController.getRemainingQuickDelay(submitStampMs));
                }
            }
        }
        isRequestingCabinetIn = false;
    }

    /*
提交入库
 */
    private void confirmScanIn(ExtraInfo2 extraInfo, ScanResult2 ocrResult) {
        // Submits the current form. It marks a submit as in flight, validates the inputs and
        // aborts when checkInputValid returns true, and builds the parameter map from the widgets
        // and components. It then sends the map either to the communicate endpoint or to the
        // cabinet-in endpoint, and both routes end in handleScanInResult. extraInfo must not be
        // null because its extras are read; ocrResult is null for manual or auto-triggered
        // submits.
        PLog.i(TAG, "confirmScanIn");
        isRequestingCabinetIn = true;
        final String waybillCode = waybillEdit.getCurrentText();
        final String dispatchCompany = courierText.getText().toString();

        final String phoneNumber = phoneInputEdit.getCurrentText(), mobileLastFoure = (phoneEditText.getText() != null) ? phoneEditText.getText().toString() : "";
        //参数校验
        if (scanInSubmitter.checkInputValid(waybillCode, dispatchCompany, phoneNumber, mobileLastFoure)) {
            isRequestingCabinetIn = false;
            return;
        }
        PLog.i(TAG, "commit waybillCode." + waybillCode + ", commit phoneNumber." + phoneNumber);
        OcrMonitorEntity monitor = new OcrMonitorEntity();
        monitor.setCommit_waybill_code(waybillCode);
        monitor.setCommit_mobile(phoneNumber);

        // The partial editor shows a fixed prefix and an editable tail; the submit sends them
        // joined, so a prefix "A-" with tail "12" is sent as "A-12".
        final String editedFare = solidEdit.getText().toString(), solidFare = solidPartText.getText().toString();

        //恢复拍照界面控制
        scanStateHelper.resumePreview(quickInFlag);
        NullSafeOps.safeHashMapPut(trackParams, "waybill_code", waybillCode);
        NullSafeOps.safeHashMapPut(trackParams, "mobile", phoneNumber);

        CustomerState state = new CustomerState();
        Map<String, String> params = scanInSubmitter.buildScanInParams(captureController, phoneNumber, waybillCode, isVirtual,
                mobileLastFoure, solidFare + editedFare,
                remarkEditText.getText().toString(), dispatchCompany, extraInfo,
                selectedTagFlag, wpController, scanInPresenter, pickupCodeHelper, lightBarController,
                captureMode);
        // An active light-bar code is sent as light_sn so the server can tie the package to that
        // light.
        if (!TextUtils.isEmpty(lightBarController.getLightBarCode())) {
            NullSafeOps.safeMapPut(params, "light_sn", lightBarController.getLightBarCode());
        }
        // Extras from the caller are written as strings. When the experiment switch reports true
        // they overwrite keys already in params; otherwise keys already present are kept.
        if (extraInfo.extras != null) {
            for (Map.Entry<String, Object> entry : extraInfo.extras.entrySet()) {
                if (params.containsKey(entry.getKey()) && !AbTest.isTrue("ab_push_params_opt_5200", true)) {
                    continue;
                }
                NullSafeOps.safeMapPut(params, entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // Uses a monotonic clock because the stamp is later used to compute the remaining
        // quick-mode delay, which must not jump with wall-clock changes.
        final long submitStampMs = SystemClock.elapsedRealtime();
        if (AbTest.isTrue("ab_pda_push_opt_5070", false) && AppInfo.isPda() && !quickInFlag) {
            showMessageWithStyle("", ProgressStyle.BLACK);
        }
        // The communicate route is taken when the presenter needs customer communication and the
        // display type is not 1; that route reports as a non-cabinet stage.
        if (scanInPresenter.isNeedCommunicate() && scanInPresenter.getDisplayType() != 1) {
            PushRequestService.createCommunicatedNew(params, new JsonCallback<ScanInResultResponse>() {
                @Override
                public void onFailure(int errorCode, String desc) {
                    super.onFailure(errorCode, desc);
                    hideMask();
                    PLog.e(TAG, "requestJoinCommunicate failed: " + desc);
                    showScanInError(desc);
                }

                @Override
                public void onSuccess(int httpCode, ScanInResultResponse body) {
                    super.onSuccess(httpCode, body);
                    hideMask();
                    handleScanInResult(params, body, state, submitStampMs, extraInfo, ocrResult,
                            false, waybillCode, phoneNumber);
                }
            });
        } else {
            //人力入库标志位
            if (!captureMode) {
                // Manual input is flagged when no camera result was adopted by a prepare; capture
                // mode does not send this flag.
                NullSafeOps.safeMapPut(params, "is_manual_input", String.valueOf(currentOcrResult == null));
            }
            // Only the cabinet route receives the presenter's extra scan parameters.
            scanInPresenter.putScanParams(params);

            PushRequestService.createCabinetInNew(params, new JsonCallback<ScanInResultResponse>() {

                @Override
                public void onFailure(int errorCode, String desc) {
                    super.onFailure(errorCode, desc);
                    hideMask();
                    PLog.e(TAG, "requestScanIn failed: " + desc);
                    showScanInError(desc);
                }

                @Override
                public void onSuccess(int httpCode, ScanInResultResponse body) {
                    super.onSuccess(httpCode, body);
                    hideMask();
                    handleScanInResult(params, body, state, submitStampMs, extraInfo, ocrResult,
                            true, waybillCode, phoneNumber);
                }
            });
        }
    }

    /**
     * Handles a failed submit request: shows the message, clears the camera preview and releases
     * the in-flight flag so the next scan can submit.
     */
    private void showScanInError(String message) {
        ToastUtil.showInActivity(this, message);
        scanStateHelper.clearPreview(quickInFlag);
        isRequestingCabinetIn = false;
    }

    /**
     * Returns the form and every per-waybill field to the empty state, including lastWaybillCode,
     * both OCR results, scanInCode and the cached frame, so the next prepare is not skipped as a
     * repeat. clearPreview decides whether the camera preview is cleared too.
     */
    private void resetInputs(boolean clearPreview) {
        // Also refreshes the pending-communication count shown in the header whenever
        // shouldClearOnStart is true.
        if (shouldClearOnStart()) {
            PushRepoRuleUtil.requestNeedCommunicatedCount(statusText);
        }
        isVirtual = false;
        waybillEdit.setText("");
        wpController.reset();
        pickupCodeHelper.resetInput();
        PushRepoViewUtil.renderWaybillTypeTags(null, waybillEdit, labelLayout);
        scanInPresenter.reset();
        fullInfoFlag = false;
        lastWaybillCode = "";
        currentOcrResult = null;
        capturedOcrResult = null;
        scanInCode = 0;
        ocrCacheResult = null;
        scanInSubmitter.resetState(captureMode);
        lightBarController.resetBigContinueView();
        scanStateHelper.clearPreviewIfNeeded(quickInFlag, clearPreview);
    }




    /**
     * Asks the server to pre-resolve a waybill before submit. specialFlag marks manual entry,
     * scanType 0 is a camera scan and 1 is the photo OCR path, and continueFlag is passed on to
     * finishBatchScan. A successful response fills the form, adopts the recognition result and may
     * submit at once; only one prepare runs at a time.
     */
    private void prepareService(final String waybillCode, final ScanResult2 ocrResult, final boolean specialFlag, int scanType, final boolean continueFlag) {
        if (isRequestingPrePush) {
            PLog.i(TAG, "prepareService isRequestingPrePush && waybillCode: " + waybillCode);
            return;
        }
        isRequestingPrePush = true;
        final String mobileLastFour = (phoneEditText.getText() == null) ? "" : phoneEditText.getText().toString();
        final OcrResult rawOcr = (ocrResult == null) ? null : ocrResult.ocrResult;
        scanInPresenter.dismissResultLayer();
        scanInSubmitter.dismissMultiCodeLayer();
        //优化快速入库时重复操作的情况
        final BillInfoCache.CachedBillInfo phoneCache = new BillInfoCache.CachedBillInfo();
        phoneCache.waybillCode = lastWaybillCode;
        phoneCache.phone = phoneInputEdit.getCurrentText();
        phoneCache.wpName = courierText.getText().toString();
        phoneCache.shelfNum = phoneEditText.getText() == null ? "" : phoneEditText.getText().toString();
        stopPowerMonitor();

        // Wall-clock start time used by the OCR-cost and prepare-cost reports.
        final long startTime = System.currentTimeMillis();
        scanInSubmitter.recordOcrCost(ocrResult, startTime, specialFlag);
        scanInSubmitter.setScanEnabled(specialFlag);
        boolean highQuality = (ocrResult != null) && ocrResult.flag;

        // Example: capture mode with a result that has no bitmap gives 1; otherwise a manual entry
        // gives 1 and a camera scan gives 0.
        int newPackageType = (captureMode && ((ocrResult != null) && (ocrResult.bitmap == null))) ? 1 : (specialFlag ? 1 : 0);

        HashMap<String, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(lightBarController.getLightBarCode())) {
            NullSafeOps.safeMapPut(params, "light_sn", lightBarController.getLightBarCode());
        }
        // The scan mode sent as new_package_type comes from the light-bar component, not from
        // newPackageType, which travels as its own argument.
        NullSafeOps.safeMapPut(params, "new_package_type", String.valueOf(lightBarController.getScanMode()));
        PushRequestService.prepareCabinetIn(params, mobileLastFour, waybillCode, rawOcr,
                highQuality, newPackageType, scanType, new JsonCallback<PrepareResponse>() {
                    @Override
                    public void onFailure(int errorCode, String desc) {
                        super.onFailure(errorCode, desc);
                        submitButton.setEnabled(true);
                        isRequestingPrePush = false;
                    }

                    @Override
                    public void onSuccess(int httpCode, PrepareResponse body) {
                        super.onSuccess(httpCode, body);
                        submitButton.setEnabled(true);
                        scanInSubmitter.showPrepareDialog(body);
                        scanInSubmitter.reportPrepareApi(rawOcr, specialFlag, body);
                        // Only a non-null successful body with a result updates the form; any
                        // other body clears the temporary mobile tail and releases the guard.
                        if ((body != null) && (body.result != null) && body.success) {
                            // A null allowPreQuery in the response counts as false, and the cached
                            // pre-check settings are updated to match.
                            allowPreQuery = (body.result.allowPreQuery != null) ? UnboxGuard.unboxBoolean(body.result.allowPreQuery) : false;
                            if (BasicSettingManager.getPreCheckResult() != null) {
                                BasicSettingManager.getPreCheckResult().allowPreQuery = allowPreQuery;
                            }
                            scanInPresenter.setTempMobileLastFour(body.result.tempMobileLastFour);
                            if (body.result.showFloatingLayer == false) {
                                scanInPresenter.onPrepareResult(body.result);
                            }
                            scanInPresenter.setAdditionalInfo(scanType, body.result);
                            scanInSubmitter.reportPrepareCost(ocrResult, specialFlag, startTime, captureMode,
                                    quickInFlag,lightBarController.getLightCheckTimes());
                            // Only camera scans that are not manual replace currentOcrResult, so a
                            // typed waybill or a photo OCR keeps the earlier camera result for
                            // monitoring.
                            if (!specialFlag && (scanType == 0)) {
                                currentOcrResult = ocrResult;
                            }
                            // The waybill text is replaced with the server's code, which can
                            // differ from the recognised one; lastWaybillCode records it so blur
                            // or done with the same text will not prepare again.
                            scanInSubmitter.updatePreview(currentOcrResult, ocrResult);
                            PrepareResponse.PrepareResult result = body.result;
                            scanInSubmitter.setLastInputText(result.waybill_code);
                            waybillEdit.setText(result.waybill_code);
                            submitButton.setEnabled(true);
                            isVirtual = result.isVirtual;
                            scanInPresenter.setDisplayType(result.platformDelivery);
                            lastWaybillCode = result.waybill_code;
                            // A courier is selected only when the response carries both its name
                            // and its code.
                            if (!TextUtils.isEmpty(result.wp_name) && !TextUtils.isEmpty(result.wp_code)) {
                                wpController.onWpSelected(new WpEntity(result.wp_name, result.wp_code, true));
                            }

                            String pickupCode = result.pickup_code;
                            int codeLength = result.fixed_length;
                            // The pickup code is shown with the fixed length sent by the server.
                            pickupCodeHelper.showPickUpNumber(pickupCode, codeLength);
                            BasicSettingEntity.StationSettingDetailDTO settings = BasicSettingManager.getStationSettingDetail();
                            List<OcrParseEntity> orderDetails = result.customerList;
                            // Courier audio plays when no station settings are cached or when
                            // wpAudioPrompt equals 1.
                            audioPromptHelper.playOcrAudio(PushRepoActivity.this, orderDetails, rawOcr, result, settings == null || settings.wpAudioPrompt == 1, scanType);
                            scanInSubmitter.setToggleSelected(result.isFresh());
                            // 展示是否为托运标签
                            PushRepoViewUtil.renderWaybillTypeTags(body.result.waybillTypeTagList, waybillEdit, labelLayout);
                            // When the presenter takes over (for example with a customer choice or
                            // a floating layer), the guard is released and the rest of the flow
                            // stops here.
                            if (scanInPresenter.prePush(orderDetails, scanType, ocrResult, body, currentOcrResult, capturedOcrResult, scanStateHelper.getCameraView())) {
                                isRequestingPrePush = false;
                                return;
                            }
                            // A PDA not in quick mode submits at once when a camera result repeats
                            // the same bill info as the snapshot, so scanning the same parcel
                            // twice confirms it.
                            if (!quickInFlag && AppInfo.isPda() && ocrResult != null && BillInfoCache.isSameBillInfo(result, phoneCache, phoneEditText.getText() == null ? "" : phoneEditText.getText().toString())) {
                                PLog.i(TAG, "double scan in && waybillCode: " + waybillCode);
                                confirmScanIn(new ExtraInfo2(), null);
                            }
                            isRequestingPrePush = false;
                            fullInfoFlag = scanStateHelper.finishBatchScan(isInputComplete(), continueFlag, quickInFlag, lightBarController.getLightBarCode());
                        } else {
                            PLog.e(TAG, "prePush body null. waybillCode: " + waybillCode);
                            isRequestingPrePush = false;
                            scanInPresenter.setTempMobileLastFour(null);
                        }
                    }
                });
    }

    /**
     * Lets the submitter resolve a result first (for example by letting the operator pick among
     * several codes). Code 1 with a non-empty code rewrites the recognised waybill, code 2
     * abandons the result, and any other code proceeds unchanged to dealOcrResult. blockFlag is
     * cleared on every callback.
     */
    private void handleNewOcrResult(ScanResult2 ocrResult, boolean enableCheck) {
        PLog.i(TAG, "newDealOcrResult");
        scanInSubmitter.handleOcrResult(scanContainer, ocrResult, new ResultCallback() {
            @Override
            public void onResult(int code, String waybillCode) {
                PLog.i(TAG, "situation code: " + code + ", newCode code: " + waybillCode);
                blockFlag = false;
                if ((code == 1) && !TextUtils.isEmpty(waybillCode)) {//更新单号后再进行入库
                    ocrResult.ocrResult.waybillCode = waybillCode;
                } else if (code == 2) {
                    return;
                }
                dealOcrResult(ocrResult, enableCheck);
            }
        });
    }

    /**
     * 处理ocr结果
     */
    private void dealOcrResult(ScanResult2 ocrResult, boolean checkWaybillChange) {
        // Drops results without a raw OCR payload and results that arrive while a prepare is
        // pending. Otherwise it moves to the UI thread, because applyOcrResult writes to views and
        // the callback thread is not fixed.
        final OcrResult rawOcr = (ocrResult == null) ? null : ocrResult.ocrResult;
        if (rawOcr != null) {
            if (isRequestingPrePush) {
                PLog.i(TAG, "dealOcrResult isRequestingPrePush");
                return;
            }
            runOnUiThread(() -> applyOcrResult(rawOcr, checkWaybillChange, ocrResult));
        } else {
            PLog.i(TAG, "dealOcrResult ocrResult == null");
        }
    }

    /**
     * The form counts as complete only when the editable pickup-code tail, waybill, shelf and
     * phone fields are non-empty and neither courier label still shows its placeholder prompt.
     */
    private boolean isInputComplete() {
        final String solidEditPart = (solidEdit.getText() == null) ? "" : solidEdit.getText().toString();
        final String partialEditPart = waybillEdit.getCurrentText(), nameDescription = (phoneEditText.getText() == null) ? "" : phoneEditText.getText().toString();
        final String contactDescription = phoneInputEdit.getCurrentText(), wpCompanyDescription = companyText.getText().toString(), wpNameDescription = courierText.getText().toString();
        return !TextUtils.isEmpty(solidEditPart) &&
                !TextUtils.isEmpty(partialEditPart) &&
                !TextUtils.isEmpty(nameDescription) &&
                !TextUtils.isEmpty(contactDescription) &&
                !TextUtils.equals(wpCompanyDescription, "请选择快递员") &&
                !TextUtils.equals(wpNameDescription, "请选择快递公司");
    }

    /**
     * The last-input text is set and the modified flag cleared before the waybill text changes, so
     * the submitter can tell the recognised text from a later manual edit. The result is prepared
     * as a camera scan that is not manual, with continueFlag being the inverse of
     * checkWaybillChange.
     */
    private void applyOcrResult(OcrResult ocrResult, boolean checkWaybillChange, ScanResult2 scanResult) {
        // set text
        scanInSubmitter.setLastInputText(ocrResult.waybillCode);
        scanInSubmitter.setTextModified(false);
        waybillEdit.setText(ocrResult.waybillCode);
        // enable submit button
        submitButton.setEnabled(true);
        scanStateHelper.drawOcrResult(checkWaybillChange, scanResult);
        prepareService(ocrResult.waybillCode, scanResult, false, 0, !checkWaybillChange);
    }

    /**
     * 入库完成后继续处理识别结果
     */
    private void scanInEndDealOcr(ScanResult2 scanResult) {
        // Used as the delayed quick-mode continuation; checkWaybillChange is true here, so
        // prepareService receives continueFlag false.
        PLog.i(TAG, "scan in end and deal ocr");
        handleNewOcrResult(scanResult, true);
    }

    /**
     * 入库完成后查询灯带
     */
    private void scanInEndDealLight(ScanResult2 scanResult) {
        // Marks the batch as complete before asking the light bar to resolve the code that was
        // just stored.
        PLog.i(TAG, "scan in end and deal light");
        scanStateHelper.finishBatchScan(true, false, quickInFlag, lightBarController.getLightBarCode());
        lightBarController.queryLightBar(scanResult.codeString, null);
    }

    /**
     * Upload callback bound in fillScanInRequest; it resumes the scanning that fillScanInRequest
     * paused.
     */
    private void onPushTaskFinished() {
        scanInSubmitter.resumeScan();

    }

    /**
     * On blur a new waybill triggers a manual prepare and fullInfoFlag is recomputed; on PDAs with
     * a preview showing, the preview label is hidden while editing and shown again after.
     */
    private void onInputFocusChanged(StationKeyboardEditText editText, View view, boolean hasFocus) {
        editText.setCursorVisible(hasFocus);
        waybillEdit.setFocused(hasFocus);
        if (!hasFocus) {
            final String waybillCode = waybillEdit.getCurrentText();
            if (!TextUtils.isEmpty(waybillCode) && !NullSafeOps.safeStringEquals(waybillCode, lastWaybillCode)) {
                prepareService(waybillCode, null, true, 0, false);
            }
            fullInfoFlag = scanStateHelper.finishBatchScan(isInputComplete(), false, quickInFlag, lightBarController.getLightBarCode());
            if (previewText.getVisibility() == View.INVISIBLE && scanInSubmitter.isPreviewShowing() && AppInfo.isPda()) {
                previewText.setVisibility(View.VISIBLE);
            }
        } else if (scanInSubmitter.isPreviewShowing() && AppInfo.isPda()) {
            previewText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Wired to the waybill editor's key listener. A value equal to IME_ACTION_DONE prepares a
     * changed waybill, moves focus to the phone field when a preview shows, and returns false so
     * default handling continues; every other value returns true.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            final String waybillCode = waybillEdit.getCurrentText();
            if (!TextUtils.isEmpty(waybillCode) && !NullSafeOps.safeStringEquals(waybillCode, lastWaybillCode)) {
                prepareService(waybillCode, null, true, 0, false);
            }
            if (scanInSubmitter.isPreviewShowing()) {
                phoneInputEdit.requestFocus();
                if (AppInfo.isPda() && previewText.getVisibility() == View.INVISIBLE) {
                    previewText.setVisibility(View.VISIBLE);
                }
            }
            return false;
        } else {
            return true;
        }
    }

    private void onRefreshClick(View view) {
        wpController.showCourierList(getSupportFragmentManager());
    }

    /**
     * Opens the capture page in rescan mode; the result returns through onActivityResult with
     * request code 700.
     */
    private void openScanCapture(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("scanMode", 1);
        bundle.putBoolean("rescan", true);
        Router.build("scan_capture").with(bundle).requestCode(700).go(this);
    }

    /**
     * Opens the detail sheet and hides the bottom bar. Tag 1 on sheetTagText, set when the close
     * listener hid a visible tag, brings the tag back.
     */
    private void showDetailPanel(View view) {
        NullSafeOps.safeSetViewVisibility(findViewById(R.id.view_detail), View.VISIBLE);
        LinearLayout linearLayout = this.bottomLayout;
        if (linearLayout != null)
            linearLayout.setVisibility(View.VISIBLE);
        boolean tagTTFlag = sheetTagText.getTag() instanceof Integer && UnboxGuard.unboxInteger((Integer) (sheetTagText.getTag())) == 1;
        sheetTagText.setVisibility(tagTTFlag ? View.VISIBLE : View.GONE);
        scanSheetLayout.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        // The close listener leaves these tips INVISIBLE only when the light bar was enabled, so
        // INVISIBLE here means light-bar mode: the tips return and the entry button stays hidden.
        if (lightBarText3.getVisibility() == View.INVISIBLE) {

            entryButton.setVisibility(View.GONE);
            lightBarText3.setVisibility(View.VISIBLE);
            lightBarText2.setVisibility(View.VISIBLE);
        } else {
            entryButton.setVisibility(View.VISIBLE);
            lightBarText3.setVisibility(View.GONE);
            lightBarText2.setVisibility(View.GONE);
        }
    }

    /**
     * captureMode must be set here before initPresenters passes it into the component
     * constructors. In capture mode a valid cached frame is shown and kept as the upload source.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            captureMode = intent.getBooleanExtra("captureMode", false);
        }
        PLog.i(TAG, "isCaptureMode: " + captureMode);
        if (captureMode) {
            ImageItem2 imageItem = OcrCache.getFrame();
            if (imageItem != null && imageItem.isValid()) {
                ImageUtils.setImageSafely(captureImage, imageItem.bitmap);
                ocrCacheResult = imageItem;
            }
            entryButton.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetImageVisibility(captureImage, View.VISIBLE);
        }

    }


    /**
     * 拍照入库等跨页面得ocr结果，需要处理一下
     */
    private void loadOcrCache() {
        // Runs on each resume; in capture mode with an empty waybill the cached recognition result
        // is replayed through getResult, and the cached frame becomes the upload source.
        if (captureMode && TextUtils.isEmpty(waybillEdit.getCurrentText())) {
            getResult(OcrCache.getResult());
            ocrCacheResult = OcrCache.getFrame();
        }
    }


    /**
     * 初始化所有view
     */
    @Override
    public void initViews() {
        // Binds every view field and calls parseIntent; the fields must be set before
        // beforeContentLoad calls initPresenters.
        scanContainer = findViewById(R.id.rl_container);
        initScanSheet();
        bottomLayout = findViewById(R.id.ll_navigation_bot);
        backLayout = findViewById(R.id.ll_back_bar);
        titleText = findViewById(R.id.mTitleLayout).findViewById(R.id.mTitleView);

        rightBarGroup = findViewById(R.id.rl_right_bar);
        statusIcon = findViewById(R.id.iv_logo_status);
        communicateLayout = findViewById(R.id.fl_communicate);
        statusText = findViewById(R.id.tv_communicate_status);

        waybillEdit = findViewById(R.id.et_waybill);
        labelLayout = findViewById(R.id.ll_label_layout);
        checkboxLayout1 = findViewById(R.id.iv_check_bot1);
        checkboxLayout2 = findViewById(R.id.iv_check_bot2);
        courierText = findViewById(R.id.tv_select_michan_name);
        //底部弹窗
        phoneInputEdit = findViewById(R.id.et_phone_input);
        customerRecycler = findViewById(R.id.customerRecyclerView);
        remarkEditText = findViewById(R.id.remark_editText1);
        phoneEditText = findViewById(R.id.phone_editText);
        partialWaybillEdit = findViewById(R.id.delete_partial_editText);
        arrowIcon = findViewById(R.id.iv_arrow);
        checkboxIcon2 = findViewById(R.id.iv_check_bot2_icon);
        sheetTagText = findViewById(R.id.tv_tag_text);
        submitButton = findViewById(R.id.confirm_check);
        manualSubmitButton = findViewById(R.id.confirm_SwipeButton);
        companyText = findViewById(R.id.tv_select_michan_guogang);
        clearIcon = findViewById(R.id.iv_clear);
        // The fixed prefix and the editable tail of the partial editor are stored separately;
        // isInputComplete reads the tail, and confirmScanIn joins prefix and tail.
        solidEdit = partialWaybillEdit.getStationKeyboardEditText();
        solidPartText = partialWaybillEdit.getSolidPart();
        keyboardEdit = findViewById(R.id.phone_layout);
        captureImage = findViewById(R.id.iv_rectangle3);

        entryButton = findViewById(R.id.setting_capture);
        bottomBar = findViewById(R.id.bottom_bar_layout);
        scanButton = findViewById(R.id.btn_scan_bar);

        ocrButton = findViewById(R.id.btn_ocr_bar);
        previewLayout = findViewById(R.id.cl_capture_preview);
        previewText = findViewById(R.id.iv_rectangle2);
        previewText.setOnClickListener(this);
        lightBarText1 = findViewById(R.id.continue_scan_tip1);
        lightBarText2 = findViewById(R.id.continue_scan_tip2);
        lightBarText3 = findViewById(R.id.setting_capture1);
        keyboardEdit.setFocusable(true);
        keyboardEdit.setFocusableInTouchMode(true);
        keyboardEdit.setEnableCustomKeyboard(true);
        parseIntent();
        // Closes the detail sheet and shows the bottom bar. A visible tag is remembered as tag 1,
        // and the light-bar tips are set to INVISIBLE in light-bar mode or GONE otherwise, which
        // showDetailPanel later reads back as state.
        View.OnClickListener detailCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NullSafeOps.safeSetViewVisibility(findViewById(R.id.view_detail), View.INVISIBLE);
                if (bottomLayout != null)
                    bottomLayout.setVisibility(View.INVISIBLE);
                if (sheetTagText.getVisibility() == View.VISIBLE) {
                    sheetTagText.setTag(1);
                }
                sheetTagText.setVisibility(View.GONE);
                scanSheetLayout.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                entryButton.setVisibility(View.INVISIBLE);
                if (lightBarController.isLightBarEnabled()) {

                    lightBarText3.setVisibility(View.INVISIBLE);
                    lightBarText2.setVisibility(View.INVISIBLE);
                } else {

                    lightBarText3.setVisibility(View.GONE);
                    lightBarText2.setVisibility(View.GONE);
                }
            }
        };
        entryButton.setOnClickListener(detailCloseListener);
        lightBarText3.setOnClickListener(detailCloseListener);
        ocrButton.setOnClickListener(view -> showDetailPanel(view));
        scanButton.setOnClickListener(view -> openScanCapture(view));
    }

    /**
     * Page identifier reported with page tracking.
     */
    @Override
    public String getPageSn() {
        return "110563";
    }

    /**
     * Builds the presenters before anything below uses them, then wires click, focus and key
     * listeners, starts printing and calls the onPostInit hook last.
     */
    @Override
    public void beforeContentLoad() {
        initPresenters();
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);

        titleText.setVisibility(View.VISIBLE);
        // The default title depends on capture mode; refreshSettings may later replace it with the
        // quick-inbound title.
        if (captureMode) {
            NullSafeOps.safeSetText(titleText, "拍照入库");
        } else {
            NullSafeOps.safeSetText(titleText, "入库");
        }
        rightBarGroup.setVisibility(View.VISIBLE);
        rightBarGroup.setOnClickListener(this);
        NullSafeOps.safeSetImageVisibility(statusIcon, View.VISIBLE);
        statusIcon.setImageResource(R.drawable.icon_error);

        scanInPresenter.clearTipView();
        findViewById(R.id.rl_select_wp).setOnClickListener(this);
        submitButton.setOnClickListener(this);
        manualSubmitButton.setOnClickListener(this);
        checkboxLayout1.setOnClickListener(this);
        checkboxLayout2.setOnClickListener(this);
        arrowIcon.setSelected(true);
        communicateLayout.setOnClickListener(this);
        previewLayout.setOnClickListener(this);
        bindFocusListener(waybillEdit.getEditText());
        findViewById(R.id.iv_refresh).setOnClickListener(view -> onRefreshClick(view));
        // Key events on the waybill editor go to onEditorAction.
        KeyListenerBinder.bindKeyListener(waybillEdit.getEditText(), (view, keyCode, event) -> onEditorAction(view, keyCode, event));
        if (isPluginEnabled()) {
            captureController.startPrinting(getPageParams(), getSupportFragmentManager());
        }
        if(ApmPageUtils.isApmReportEnabled()){
            PageTimeRecorderManager.getRecorder(this).observeDrawEnd(manualSubmitButton);
        }
        onPostInit();
    }

    /**
     * Public hook; returning true makes onStart and resetInputs refresh the pending-communication
     * count.
     */
    public boolean shouldClearOnStart(){
        return true;
    }

    /**
     * Public hook; returning true skips the settings reminder and the title change in
     * refreshSettings.
     */
    public boolean isSubPage(){
        return false;
    }

    /**
     * Public hook passed to several components at construction time.
     */
    public boolean isEmbedded(){
        return false;
    }

    /**
     * Public hook called at the end of beforeContentLoad; empty here.
     */
    public void onPostInit(){

    }

    /**
     * Returns 0 as the interval to any IntervalProvider caller.
     */
    @Override
    public long getIntervalMs() {
        return 0;
    }

    /**
     * Called on each resume. It applies the cached pre-check settings: outside capture mode quick
     * inbound, pre-query and the title follow the settings. It refreshes the light-bar views and
     * resets the form when light-bar mode is on and a waybill is present without a light code.
     */
    public void refreshSettings() {
        final ViewGroup container = findViewById(R.id.ll_setting_bar);
        if (container != null && !isSubPage()) {
            if (captureMode) {
                BasicSettingManager.bindSettingReminder(container, "photo_in");
            } else {
                BasicSettingManager.bindSettingReminder(container, "scan_in");
            }

        }
        scanInPresenter.setSecondaryMode(captureMode);
        final BasicSettingEntity.PreCheckResultDTO settings = BasicSettingManager.getPreCheckResult();
        if (settings != null) {
            pickupCodeHelper.applyPreCheckResult(settings, captureMode);
            if (!captureMode) {
                quickInFlag = settings.allowQuicklyInbound;
                allowPreQuery = settings.allowPreQuery;
                if (!isSubPage()) {
                    if (quickInFlag) {
                        NullSafeOps.safeSetText(titleText, "极速入库");
                    } else {
                        NullSafeOps.safeSetText(titleText, "入库");
                    }
                }
                scanInPresenter.setScanNextOrder(quickInFlag);
            }
            scanInPresenter.loadTemporaryMobileSetting();
            scanInSubmitter.refreshSelected();
            lightBarController.updateViewVisibility();
            lightBarController.updateScanState(quickInFlag, isInputComplete());
            if(lightBarController.isLightBarEnabled() && TextUtils.isEmpty(lightBarController.getLightBarCode()) && !TextUtils.isEmpty(waybillEdit.getCurrentText())){
                resetInputs(true);
            }
            PLog.i(TAG, "mQuickIn" + quickInFlag + " ,allowPreQuery: " + allowPreQuery);
        }
        // Read on every refresh, including when no pre-check settings are cached.
        sceneEnabled = PushRepoRuleUtil.isQuickinMobileBlocked();
    }

    /**
     * A null editor is ignored; otherwise focus changes route to onInputFocusChanged.
     */
    public void bindFocusListener(StationKeyboardEditText editText) {
        if (editText != null) {
            editText.setCustomFocusChangeListener((v, hasFocus) -> onInputFocusChanged(editText,v,hasFocus));
        }
    }

    /**
     * Clears the presenter inputs and resets the courier hints; prepareService calls it after
     * taking its snapshot of the old values.
     */
    public void stopPowerMonitor() {
        scanInPresenter.clearInputs();
        wpController.resetHints();
    }

    @Override
    public boolean enablePageTime() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_scan_in_fragment;
    }

    /**
     * Entry point for every recognition result. Each gate may stop the result: a destroyed page, a
     * null result, a sheet that cannot scan, a PDA block, light-bar handling, shelf codes, the
     * OCR-stop check and auto-fill. Quick mode with a complete form submits directly; everything
     * else goes through handleNewOcrResult.
     */
    @Override
    public void getResult(ScanResult2 resultModel) {
        // Runs before the null check, so the manual judgement sees every call, null results
        // included.
        scanInSubmitter.judgeIsManual(resultModel);
        if (!isDestroyed() && resultModel != null && scanSheetLayout.canScan()) {
            if (AppInfo.isPda() && blockFlag) {//上一单入库未完成
                PLog.e(TAG, "push repo is block");
                return;
            }
            // Fast scan means quick inbound with a complete form.
            boolean fastScanMode = quickInFlag && fullInfoFlag;
            // Capture mode skips light-bar handling and counts as mode 0. A positive mode means
            // the light bar consumed the result; only mode 2 goes on to submit.
            int lightBarScanMode = captureMode ? 0 : lightBarController.handleScanResult(resultModel, fastScanMode);
            if (lightBarScanMode > 0) {
                PLog.i(TAG, "lightBarRecognize");
                if (lightBarScanMode == 2) {
                    if (isRequestingCabinetIn) {
                        PLog.i(TAG, "isRequestingCabinetIn");
                        return;
                    }
                    confirmScanIn(new ExtraInfo2(), resultModel);
                    scanStateHelper.resetOcrStopping(isRequestingCabinetIn);
                    fullInfoFlag = false;
                }
                return;
            } else if (!captureMode && lightBarController.needLightBarScan(resultModel, fastScanMode)) {//非拍照入库 要求是灯带条码
                PLog.i(TAG, "inValidLightBar");
                return;
            }
            if (captureMode){
                lightBarController.bindLightBar(resultModel.codeString, resultModel.rawText, entryButton);
            }
            String shelfNumber = resultModel.shelfCode;
            // A shelf code is taken by the pickup helper and goes no further.
            if (pickupCodeHelper.applyShelfCode(shelfNumber, audioPromptHelper)) {
                PLog.i(TAG, "quickInBlockOcr");
                return;
            }
            if (scanStateHelper.beginOcrStop(submitButton)) {
                PLog.i(TAG, "quickInBlockOcr");
                return;
            }
            final OcrResult rawOcr = resultModel.ocrResult;
            // In quick mode with scene blocking, the rule helper may auto-fill the form from the
            // OCR, and that result is not prepared.
            boolean autoCabinetFlag = PushRepoRuleUtil.shouldAutoFillWaybill(sceneEnabled && quickInFlag, rawOcr, waybillEdit, phoneInputEdit, phoneEditText, solidEdit, courierText);
            if (autoCabinetFlag) {
                PLog.i(TAG, "quickInBlockOcr");
                return;
            }
            // The fast path applies only without light-bar mode; it plays the success sound,
            // records the cabinet start and submits directly, skipping prepare, unless a submit is
            // already in flight.
            PLog.i(TAG, "FullInfo: " + fullInfoFlag + " QuickIn: " + quickInFlag);
            //不开启灯带模式 才需要考虑快速入库
            if (fastScanMode && !lightBarController.isLightBarEnabled()) {
                if (isRequestingCabinetIn) {
                    PLog.i(TAG, "isRequestingCabinetIn");
                    return;
                }
                audioPromptHelper.playOcrSuccess(this, false);
                scanInSubmitter.recordStartCabinet(resultModel);
                confirmScanIn(new ExtraInfo2(), resultModel);
                scanStateHelper.resetOcrStopping(isRequestingCabinetIn);
                fullInfoFlag = false;
                return;
            }
            // Under this experiment, a PDA not in quick mode ignores results while a submit is in
            // flight.
            if (AbTest.isTrue("ab_pda_push_opt_5070", false) && AppInfo.isPda() && isRequestingCabinetIn && !quickInFlag) {
                PLog.e(TAG, "ban deal ocr result");
                return;
            }
            //处理ocr结果。入库 字段干预  入库结果弹窗展示等事宜
            handleNewOcrResult(resultModel, false);
        } else {
            PLog.e(TAG, "getOcrResult null");
        }
    }


    @Override
    public String getName() {
        return "in_stock";
    }


    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    /**
     * Handles results from pages opened by this screen: 600 delivers a shelf number, 700 returns
     * from the scan_capture page, and 1200 carries either a photo OCR or the scan-mode flags.
     * Non-OK results and destroyed pages are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            //回调选择货架号
            if (requestCode == 600 && data != null && !isDestroyed()) {
                // The pickup helper applies the returned shelf number.
                String shelfNumber = data.getStringExtra("captureShelfNumber");
                pickupCodeHelper.onShelfCodeReceived(shelfNumber);
            }
            //回调拍照结果
            if (requestCode == 700 && data != null && !isDestroyed()) {
                // A newer cached frame replaces the upload source in capture mode before the
                // preview image is refreshed.
                if (captureMode && OcrCache.getFrame() != null) {
                    ocrCacheResult = OcrCache.getFrame();
                }
                scanInSubmitter.updateImage(captureMode,captureImage,currentOcrResult);
            }
            if (requestCode == 1200 && data != null && !isDestroyed()) {
                String ocrResult = data.getStringExtra("ocr_result");
                if (!TextUtils.isEmpty(ocrResult)) {
                    PLog.i(TAG, "onActivityResult ocrResult." + ocrResult);
                    final String partialEditPart = waybillEdit.getCurrentText();
                    if (!TextUtils.isEmpty(partialEditPart)) {
                        // The photo OCR is only prepared when a waybill is already typed, using
                        // that waybill and scanType 1; capturedOcrResult is reused across returns
                        // and its fields overwritten.
                        if (capturedOcrResult == null) {
                            capturedOcrResult = new ScanResult2();
                        }
                       capturedOcrResult.codes =  data.getIntegerArrayListExtra("bitmap_params");
                        capturedOcrResult.bitmap = OcrCache.getBitmap();
                        capturedOcrResult.ocrResult = JsonUtil.fromJson(ocrResult,OcrResult.class);
                        prepareService(partialEditPart, capturedOcrResult, scanInSubmitter.isManual(), 1,false);
                    }
                } else {
                    // Without an OCR result, the manual and overtime flags become scanInCode for
                    // the next submit, and jump_edit moves focus and the keyboard to the phone
                    // field.
                    scanInCode = PushRepoRuleUtil.getScanModeCode(data.getBooleanExtra("is_manual",false),data.getBooleanExtra("over_time_flag",false));
                    if (data.getBooleanExtra("jump_edit", false)) {
                        phoneInputEdit.requestEditFocus(true);
                        phoneInputEdit.getEditText().showKeyboard(this);
                    }
                }

            }
        }
    }

    /**
     * Back first closes the presenter's result layer or the multi-code layer; the page only closes
     * when neither was open.
     */
    @Override
    public void onBackPressed() {
        if (scanInPresenter.dismissResultLayer() || scanInSubmitter.dismissMultiCodeLayer()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Every click is throttled first, so rapid taps are dropped before any branch runs.
     */
    @Override
    public void onClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.ll_back_bar) {
            onBackPressed();
        } else if (id == R.id.rl_right_bar) {
            captureController.showPrinterListDialog();
            EventTracker.track("6366140", getPageParams(), null, false);
        } else if (id == R.id.iv_check_bot1 || id == R.id.iv_check_bot2) {
            // The two checkbox rows share one toggle; the arrow shows the opposite state of the
            // checkbox icon.
            selectedTagFlag = !selectedTagFlag;
            arrowIcon.setSelected(!selectedTagFlag);
            checkboxIcon2.setSelected(selectedTagFlag);
        } else if (id == R.id.confirm_check) {
            // The clear button disables itself, resets the whole form and forgets the last courier
            // audio code; a successful prepare enables it again.
            submitButton.setEnabled(false);
            resetInputs(true);
            audioPromptHelper.clearLastWpCode();
            EventTracker.track("6366147", getPageParams(), null, true);
        } else if (id == R.id.confirm_SwipeButton) {
            PLog.i(TAG, "manual confirm");
            confirmScanIn(new ExtraInfo2(), null);
            EventTracker.track("6366146", getPageParams(), null, true);
        } else if (id == R.id.cl_capture_preview || id == R.id.iv_rectangle2) {
            Bundle bundle = new Bundle();
            bundle.putInt("previewMode", 1);
            Router.build("scan_capture").with(bundle).requestCode(700).go(this);
        } else if (id == R.id.rl_select_wp) {
            wpController.showWpList(getSupportFragmentManager());
        } else if (id == R.id.fl_communicate) {
            Bundle bundle = new Bundle();
            Router.build("station_communicated").with(bundle).go(this);
            EventTracker.track("6366144", getPageParams(), null, true);
        }
    }

    /**
     * Releases the cached bitmap, stores the shelf code, hides the camera and unregisters the
     * printer listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OcrCache.clearBitmap();
        pickupCodeHelper.saveShelfCode();
        scanStateHelper.hideCamera();
        captureController.unregisterPrinterListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (StationBaseUtils.isScanKeyEnabled()) {
            scanInSubmitter.onPdaKeyDown(keyCode, event);
        }
        // On a PDA the back key clears blockFlag, which is how the operator unblocks scanning
        // after a blocking result.
        if (AppInfo.isPda() && keyCode == KeyEvent.KEYCODE_BACK) {
            blockFlag = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hardware scan keys are forwarded to the submitter before normal key handling when scan keys
     * are enabled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (StationBaseUtils.isScanKeyEnabled()) {
            scanInSubmitter.handlePdaKeyCode(keyCode);
        }
        PLog.i(TAG, "onKeyUp: " + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Device connection messages go to the printer component along with whether this page is on
     * top; errors are logged and ignored.
     */
    @Override
    public void onReceive(JsonMessage message) {
        super.onReceive(message);
        if (!isPluginEnabled()) {
            return;
        }
        try {
            captureController.onDeviceConnectChanged(message, PageStackManager.getInstance().getTopActivity() == this);
        } catch (Exception e) {
            PLog.i(TAG, "onReceive error: " + e.getMessage());
        }
    }

    /**
     * Settings are refreshed before loadOcrCache so a replayed capture result meets current quick
     * and light-bar settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshSettings();
        loadOcrCache();
        if (isPluginEnabled()) {
            captureController.resumeAfterReconnect();
        }
        if (AbTest.isTrue("ab_check_location_permission_50270", true) && !AppInfo.isPda()) {
            LocationService.getInstance().checkLocationEnabled();
            // Location starts when permission is held and either coordinate is still 0.
            if (PermissionUtils.hasLocationPermission() && (LocationEntity.latitude == 0 || LocationEntity.longitude == 0)) {
                LocationService.getInstance().startLocation();
            }
        }
    }

    /**
     * Connects the printer and starts the scan reporter each time the page becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(shouldClearOnStart()) {
            PushRepoRuleUtil.requestNeedCommunicatedCount(statusText);
        }
        if (isPluginEnabled()) {
            captureController.connectPrinter();
        }
        scanInSubmitter.initScanReporter();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isPluginEnabled()) {
            captureController.disconnectPrinter();
        }
        // Reports the session source with capture mode first, then quick mode, then plain scan.
        scanInSubmitter.reportScanResult(captureMode ? ScanProcessReporter.ScanSource.CAPTURE : quickInFlag ? ScanProcessReporter.ScanSource.QUICK : ScanProcessReporter.ScanSource.SCAN);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Camera capture is reported for every device except a PDA.
     */
    @Override
    public boolean isCapturing() {
        return !AppInfo.isPda();
    }

    @Override
    public boolean hasImageFrame() {
        return true;
    }


}
