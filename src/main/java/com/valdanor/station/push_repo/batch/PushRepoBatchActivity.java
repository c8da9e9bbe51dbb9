/*
 * Runs a batch inbound screen: parcels are read by camera OCR on non-PDA devices or by hardware
 * scan keys on PDA devices, each is prepared on the server, and each is then added to a
 * server-side batch that is committed when the seek bar is slid to its end. A scan or a typed
 * waybill goes through getResult or the waybill field into requestPrePush, which fills courier,
 * phone, mobile and pickup fields. A complete form then goes through startScanIn and
 * requestScanIn, and the seek bar leads to scanInBatch. restartPreview clears the form between
 * parcels. The helper components built in initHelpers share this activity's views and report back
 * through callbacks that update isBlocked and cameraReadyFlag, so initViews must have assigned the
 * views before beforeContentLoad runs.
 */
package com.valdanor.station.push_repo.batch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.IntervalProvider;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.OcrMonitorEntity;
import com.valdanor.station.biztools.PartialEditableEditText;
import com.valdanor.station.biztools.PartialEditableEditTextMin;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.functional.BooleanCallback;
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
import com.valdanor.station.scan_component.lightbar.LightBarComponent;
import com.valdanor.station.scan_component.multiOcrCode.ResultCallback;
import com.valdanor.station.scan_component.report.ScanProcessReporter;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.widgets.LabelLayout;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.DeviceRomUtil;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.station.util.StationBaseUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the OCR listener for the camera preview, and as an interval provider whose answers
 * are fixed apart from the PDA check in isCapturing.
 */
public class PushRepoBatchActivity extends BaseStationActivity implements View.OnClickListener, IntervalProvider, OcrListener {

    private PrinterComponent printHelper;
    private StationKeyboardEditText customKeyboardInput;
    private ViewGroup rootView;
    private LinearLayout tipLayout;
    private EditTextWithDelete waybillInput;
    private LabelLayout waybillLabel;
    private ImageView backIcon;
    private StationKeyboardEditText mobileInput;
    private TextView cornerTipText;
    private TextView mobileSolidText;
    private StationKeyboardEditText sizeInput;
    private StationKeyboardEditText pickupCodeInput;
    private TextView courierText;

    private LinearLayout rightToggleLayout;

    private LinearLayout leftToggleLayout;

    private ImageView leftToggleIcon;

    private ImageView rightToggleIcon;
    private TextView courierNameText;
    private EditTextWithDelete phoneInput;
    private TextView cameraHintText;
    private RecyclerView batchRecycler;
    private ScanBottomSheetLayout scanBottomSheet;
    private CameraPreView cameraPreview;
    private ImageView capturePreviewImage;
    private BatchPackageListAdapter batchAdapter;
    private ConstraintLayout captureContainer;
    private TextView submitText;
    private LinearLayout submitButton;
    private TextView manualInputButton;

    /**
     * Slide-to-submit control. Its tip text shows the batch total or the failed count, and it is
     * reset after every rejected or finished submit so it can be slid again.
     */
    private BatchSeekBar batchSeekBar;

    // 是否手动输入
    private boolean manualFlag = false;
    /**
     * Set by the helpers' progress callbacks and by a scan-in toast of type "10". On PDA devices,
     * getResult drops scan results while it is true. It is cleared when an OCR result is handled
     * in dealNewOcrResult and when the back key is pressed on a PDA.
     */
    private boolean isBlocked;
    /**
     * Guards requestPrePush so only one prepare call runs at a time; every callback path of that
     * request resets it. While it is set, dealOcrResult drops new OCR results.
     */
    boolean isRequestingPrePush = false;
    /**
     * Scan-mode code taken from the review screen's result (request 1200). It is reported in
     * fillCustomerState through buildFocusReportJson and goes back to 0 in restartPreview.
     */
    private int ocrExtType;
    /**
     * OCR record of the current parcel's waybill scan, stored only after a successful prepare for
     * a camera waybill scan (ocrSource 0, not preferMobile). When it is null, startScanIn reports
     * is_manual_input as "true".
     */
    private ScanResult2 lastOcrRecord;
    /**
     * OCR record built from the phone-number review result (request 1200). It feeds the phone OCR
     * monitor data and is cleared with the form.
     */
    private ScanResult2 pendingOcrRecord;
    /**
     * Waybill code last confirmed by a prepare response. The focus and IME handlers compare the
     * field against it so the same code is not prepared twice.
     */
    private String currentWaybillCode;
    private HashMap<String, String> inputParams = new HashMap<>();
    private boolean allowPreQuery;
    /**
     * True when the form is complete and the scanner has been re-armed. While it is true, the next
     * OCR result without a light bar first submits the current parcel, and is then reused as the
     * next parcel's waybill.
     */
    private boolean cameraReadyFlag;
    private ViewGroup backButtonContainer;
    /**
     * Virtual-waybill flag from the prepare response, forwarded into the scan-in parameters and
     * cleared by restartPreview.
     */
    private boolean isVirtualWaybill;
    /**
     * Raised when startScanIn begins. getResult refuses to start another scan-in while it is set.
     */
    private boolean isLoadingScanIn = false;
    private LightBarComponent lightHelper;
    private PhoneComponent inputHelper;
    private ScanInController pushHelper;
    /**
     * Read from PushRepoRuleUtil on every resume and passed to shouldAutoFillWaybill in getResult.
     */
    private boolean quickInEnabled;
    private PickUpComponent pickupHelper;
    private WpComponent courierHelper;
    /**
     * Local copy of the server batch list. Its size is the offset for the next page in
     * loadBatchPackages, so it must only hold rows that came from the server.
     */
    private List<BatchPackageListEntity> batchList = new ArrayList<>();
    private BatchPackageRepository batchService = new BatchPackageRepository();
    /**
     * Last "has more" flag from the server, reapplied to the adapter after a local delete, which
     * carries no paging data of its own.
     */
    private boolean hasMoreBatch = false;
    /**
     * Created at field initialisation rather than in initHelpers because it is handed to
     * inputHelper.bindDependencies and to pickupHelper.applyShelfCode.
     */
    private PushAudioPlayer customerHelper = new PushAudioPlayer();

    @Override
    public void initViews() {
        // Runs first so that cameraPreview, batchSeekBar and the bottom sheet exist before
        // initHelpers and the listeners below use them.
        initScanViews();
        submitText = ((ConstraintLayout) findViewById(2131362063)).findViewById(2131363875);
        rootView = findViewById(2131361915);
        tipLayout = findViewById(R.id.ll_tips);
        submitButton = findViewById(R.id.tv_submit);
        backButtonContainer = findViewById(R.id.required_tips);
        backIcon = findViewById(R.id.iv_logout);
        waybillInput = findViewById(R.id.et_waybill);
        waybillLabel = findViewById(R.id.waybill_label);
        rightToggleLayout = findViewById(R.id.rl_hand_toggle);
        leftToggleLayout = findViewById(R.id.rl_hand_toggle_left);
        courierText = findViewById(R.id.tv_wp_name);
        phoneInput = findViewById(R.id.et_phone);
        batchRecycler = findViewById(2131363149);
        sizeInput = findViewById(R.id.et_size);
        pickupCodeInput = findViewById(R.id.et_pickup_code);
        leftToggleIcon = findViewById(R.id.iv_left);
        rightToggleIcon = findViewById(R.id.iv_right);
        cornerTipText = findViewById(R.id.tv_corner_tip);
        courierNameText = findViewById(R.id.tv_wp_hint);
        manualInputButton = findViewById(R.id.tv_manual);
        customKeyboardInput = findViewById(R.id.et_custom_keyboard);
        customKeyboardInput.setFocusable(true);
        customKeyboardInput.setFocusableInTouchMode(true);
        customKeyboardInput.setEnableCustomKeyboard(true);
        cameraHintText = findViewById(R.id.tv_hint);
        // On non-PDA devices the manual button and the toggle tip are hidden and get no listener.
        // On a PDA the button only clears the form through restartPreview.
        if (!AppInfo.isPda()) {
            manualInputButton.setVisibility(View.GONE);
            NullSafeOps.safeSetViewVisibility(findViewById(R.id.rl_hand_toggle_tip), View.GONE);
        } else {
            manualInputButton.setOnClickListener(this::onManualInputClick);
        }
        // Narrow PDA screens (display width below 500) inflate the compact mobile widget under the
        // same id. Both variants expose the editable part and the fixed solid part that
        // startScanIn joins into the full mobile text.
        if (ScreenUtil.getDisplayWidth(this) < 500 && AppInfo.isPda()) {
            PartialEditableEditTextMin partialEditText = findViewById(R.id.partial_et_mobile);
            mobileInput = partialEditText.getStationKeyboardEditText();
            mobileSolidText = partialEditText.getSolidPart();

        } else {
            PartialEditableEditText partialEditableEditText = findViewById(R.id.partial_et_mobile);
            mobileInput = partialEditableEditText.getStationKeyboardEditText();
            mobileSolidText = partialEditableEditText.getSolidPart();
        }

        // Experiment flag that tightens the corner tip's padding and text size and fixes the tip
        // row at 40dp on PDA devices only.
        if (AppInfo.isPda() && AbTest.isTrue("ab_batch_ui_opt_5090", false)) {
            cornerTipText.setPadding(ScreenUtil.dip2px(8.0f), ScreenUtil.dip2px(6.0f), ScreenUtil.dip2px(8.0f), ScreenUtil.dip2px(6.0f));
            cornerTipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            ViewGroup.LayoutParams params = tipLayout.getLayoutParams();
            params.height = ScreenUtil.dip2px(40.0f);
            tipLayout.setLayoutParams(params);
        }
    }

    @Override
    public String getPageSn() {
        return "110563";
    }

    @Override
    public void beforeContentLoad() {
        // Must run before the lines below, which use courierHelper and printHelper, both created
        // there.
        initHelpers();
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(this);
        submitText.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(submitText, "批量入库");
        backButtonContainer.setVisibility(View.VISIBLE);
        backButtonContainer.setOnClickListener(this);
        NullSafeOps.safeSetImageVisibility(backIcon, View.VISIBLE);
        backIcon.setImageResource(R.drawable.icon_error);
        // The views of inputHelper are bound in its constructor (initHelpers); nothing holds a
        // separate view init.
        findViewById(R.id.btn_camera_close).setOnClickListener(this);
        leftToggleLayout.setOnClickListener(this);
        rightToggleLayout.setOnClickListener(this);
        // Starts with the left toggle selected, which matches manualFlag being false. onClick
        // keeps the left icon at !manualFlag and the right icon at manualFlag.
        leftToggleIcon.setSelected(true);
        setupKeyboard(waybillInput.getEditText());
        // Drops any frame left in OcrCache, so the capture preview and image upload never pick up
        // a frame from before this screen opened.
        OcrCache.clearFrame();
        findViewById(R.id.tv_hand_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                courierHelper.showCourierList(getSupportFragmentManager());
            }
        });
        // Routes the IME done action to a prepare request for a newly entered waybill. The
        // focus-loss path is wired separately in setupKeyboard.
        KeyListenerBinder.bind(waybillInput.getEditText(), this::onWaybillEditorAction);
        // Starts the printer component with this page's tracking parameters. printHelper was
        // created in initHelpers just above.
        printHelper.startPrinting(getPageParams(), getSupportFragmentManager());
    }

    private void initHelpers() {
        // The callbacks reset the form and rescan on cancel, mirror progress visibility into
        // isBlocked, and forward scan-in requests from the dialog to startScanIn.
        pushHelper = new ScanInController(this, rootView, waybillInput, waybillLabel, false, true, false, new ScanInController.ScanInCallback() {
            @Override
            public void onCancelled() {
                restartPreview(true);
            }

            @Override
            public void onProgressChanged(boolean visible) {
                isBlocked = visible;
            }

            @Override
            public void onScanInResult(ExtraInfo2 extraInfo, ScanResult2 ocrResult,
                                       boolean isBatchMode, boolean isPrePush) {
                startScanIn(extraInfo, ocrResult, isBatchMode, isPrePush);
            }
        });
        // getStationId answers with the phone field's text. getOperatorId answers with
        // inputHelper's last four mobile digits, or "" because inputHelper is only created further
        // down and may not exist yet when the callback fires.
        pickupHelper = new PickUpComponent(this, pickupCodeInput, null,
                mobileInput, waybillInput, mobileSolidText, new PickUpComponent.PickUpListener() {
            @Override
            public String getStationId() {
                return phoneInput.getCurrentText();
            }

            @Override
            public String getOperatorId() {
                return inputHelper != null ? inputHelper.getMobileLastFour() : "";
            }

            @Override
            public void onPickUpFinished() {
                cameraReadyFlag = restartCameraIfReady(false);
            }
        }, false);
        // When arrears handling reports show, a scan-in starts with showCancel as the batch-mode
        // flag. When it reports close, the form is cleared and the camera rescans.
        courierHelper = new WpComponent(this, courierText, courierNameText,
                waybillInput, new WpComponent.WpComponentCallback() {
            @Override
            public void onWpChanged() {
                cameraReadyFlag = restartCameraIfReady(false);
            }

            @Override
            public void onArrearsSet(boolean show, boolean close, boolean showCancel) {
                if (show) {
                    startScanIn(new ExtraInfo2(), null, showCancel, false);
                } else if (close) {
                    restartPreview(true);
                }
            }
        }, false);
        printHelper = new PrinterComponent(this, backIcon);
        // Built after the pickup and courier helpers and before the light bar, but it only
        // receives them in bindDependencies below, once all four exist.
        inputHelper = new PhoneComponent(this, rootView, waybillInput, phoneInput, customKeyboardInput, sizeInput, cornerTipText, pickupCodeInput,
                tipLayout, null, batchRecycler, cameraPreview, false);
        ImageView lightbarLoading = findViewById(R.id.iv_lightbar_loading);
        LinearLayout tipsContainer = findViewById(R.id.ll_batch_sub_tips);
        lightHelper = new LightBarComponent(this, rootView,
                lightbarLoading, tipsContainer, null, null,
                cameraHintText, cameraPreview, findViewById(R.id.rl_push_container), false);
        // The callback gives inputHelper the current waybill OCR record, lets it block PDA scans,
        // and re-arms the camera when customer data changes.
        inputHelper.bindDependencies(customerHelper, courierHelper, pickupHelper, lightHelper, new PhoneComponent.ResultCallback() {
            @Override
            public ScanResult2 getOcrResult() {
                return lastOcrRecord;
            }

            @Override
            public void setLayerVisible(boolean block) {
                isBlocked = block;
            }

            @Override
            public void onCustomerUpdated() {
                cameraReadyFlag = restartCameraIfReady(false);
            }
        });
    }

    private void initScanViews() {
        cameraPreview = findViewById(R.id.cp_push_repo);
        // Only non-PDA devices show the camera. They register this activity for OCR results, keep
        // the light on, and save bitmaps so captured frames can be shown and uploaded.
        if (!AppInfo.isPda()) {
            cameraPreview.setVisibility(View.VISIBLE);
            cameraPreview.setGetOcrResultListener(this);
            cameraPreview.setEventTrackMap(getPageParams());
            cameraPreview.setHasSaveBitmap(true);
            cameraPreview.setKeepLight(true);
            cameraPreview.setUseCapture(true);
        } else {
            cameraPreview.setVisibility(View.GONE);
        }
        findViewById(R.id.view_scan_line).setOnClickListener(view -> onCameraButtonClick(view));
        captureContainer = findViewById(R.id.cl_push_preview);
        captureContainer.setOnClickListener(this);
        capturePreviewImage = findViewById(R.id.iv_capture_image);
        batchSeekBar = findViewById(R.id.seekBar);
        scanBottomSheet = findViewById(R.id.bottom_sheet);
        // On PDA devices the bottom sheet loses its behaviour and sits at a fixed 48dp top margin.
        // Elsewhere it is draggable between content height minus 40dp and 60% of display height.
        // For example, with content height 1800px, 40dp=120px and display height 2000px, the range
        // is 1680px down to 1200px.
        if (AppInfo.isPda()) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) scanBottomSheet.getLayoutParams();
            layoutParams.setBehavior(null);
            layoutParams.topMargin = ScreenUtil.dip2px(48.0f);
            scanBottomSheet.setLayoutParams(layoutParams);
        } else {
            int screenHeight = getContentHeight();
            int dragHeight = screenHeight - ScreenUtil.dip2px(40.0f);
            int minHeight = (int) (ScreenUtil.getDisplayHeightV2(this) * 0.6);
            scanBottomSheet.initBottomSheet(dragHeight, minHeight, cameraPreview);
        }
        View sheetInfo;
        // Uses the same narrow-PDA test as initViews to pick the compact session layout.
        if (ScreenUtil.getDisplayWidth(this) < 500 && AppInfo.isPda()) {
            sheetInfo = LayoutInflater.from(this).inflate(R.layout.batch_scan_in_session_min, scanBottomSheet, false);
        } else {
            sheetInfo = LayoutInflater.from(this).inflate(R.layout.batch_scan_in_session, scanBottomSheet, false);
        }

        scanBottomSheet.setSheetInfo(sheetInfo);
        // initSheet() has no holder in ScanBottomSheetLayout: setSheetInfo already places the
        // content, and setContainerVisibility shows the list once packages come in.

        batchAdapter = new BatchPackageListAdapter();
        // Each load-more request fetches the page that starts after the rows already in batchList.
        batchAdapter.setOnLoadMoreListener(new LoadMoreAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadBatchPackages();
            }
        });
        batchAdapter.registerItemAdapter(BatchPackageListEntity.class, new BatchBottomAdapter(new BatchBottomAdapter.BatchActionListener() {
            @Override
            public void onDelete(BatchPackageListEntity entity) {
                if (entity != null) {
                    // The row is removed locally only after the server confirms the delete. The
                    // returned total replaces the seek bar tip, and the sheet container hides once
                    // no rows remain.
                    batchService.deletePackage(PushRepoBatchActivity.this, entity.packageId, entity.lightSn, new BooleanCallback<BatchPackageDeleteResponse.DeleteResult>() {
                        @Override
                        public void onCallback(BatchPackageDeleteResponse.DeleteResult result) {
                            batchList.remove(entity);
                            if (batchAdapter != null) {
                                batchAdapter.setPackageList(batchList);
                            }
                            batchAdapter.setLoadComplete(true);
                            batchAdapter.setLoadMoreEnabled(hasMoreBatch);
                            batchSeekBar.setTextTips(result.total);
                            scanBottomSheet.setContainerVisibility(!batchList.isEmpty());
                        }
                    });
                }
            }

            @Override
            public void onDetail(BatchPackageListEntity batchPackageListEntity) {
                // Shows the package images through pushHelper, which also gets the repository to
                // fetch them.
                pushHelper.showBatchImage(batchPackageListEntity, batchService);
            }
        }));
        scanBottomSheet.setAdapter(batchAdapter);
        batchAdapter.setBottomSheet(scanBottomSheet);
        //设置入库滑动回调
        batchSeekBar.setSeekBarListener(new BatchSeekBar.CompleteListener() {
            @Override
            public void onComplete() {
                if (NullSafeOps.safeListSize(batchList) == 0 && TextUtils.isEmpty(waybillInput.getCurrentText())) {
                    ToastUtil.showShort("请输入运单号");
                    batchSeekBar.resetSeekBar();
                } else {
                    if (!TextUtils.isEmpty(waybillInput.getCurrentText())) {
                        startScanIn(new ExtraInfo2(), null, true, false);
                    } else {
                        scanInBatch(false);
                    }
                }
            }
        });

    }

    private void loadBatchPackages() {
        // The offset is the current row count. For example, after 20 rows the next request starts
        // at 20, and the new rows are appended rather than replacing the list.
        batchService.fetchCandidatePackages(this, NullSafeOps.safeListSize(batchList),
                new BooleanCallback<BatchPackageListResponse.BatchPackageListResult>() {
                    @Override
                    public void onCallback(BatchPackageListResponse.BatchPackageListResult result) {
                        // A missing result or list leaves batchList unchanged and only reports the
                        // load as incomplete to the adapter.
                        if (result != null && result.batchList != null) {
                            batchList.addAll(result.batchList);
                            batchAdapter.setPackageList(batchList);
                            batchAdapter.setLoadComplete(true);
                            batchAdapter.setLoadMoreEnabled(result.hasMore);
                            hasMoreBatch = result.hasMore;
                            batchSeekBar.setTextTips(result.total);
                            scanBottomSheet.setContainerVisibility(NullSafeOps.safeListSize(batchList) > 0);
                        } else {
                            batchAdapter.setLoadComplete(false);
                        }
                    }
                });
    }

    /**
     * Clears the form and light-bar state before committing, so a half-filled parcel is not mixed
     * into the batch. isCancel is passed to the server and to the report.
     */
    private void scanInBatch(boolean isCancel) {
        restartPreview(true);
        lightHelper.clearData();
        showMessageWithFlag("入库中", true, ProgressStyle.MESSAGE.label);
        batchService.batchScanIn(this, isCancel, new BooleanCallback<BatchScanInResponse>() {
            @Override
            public void onCallback(BatchScanInResponse response) {
                hideMask();
                batchSeekBar.resetSeekBar();
                BatchScanInResponse.BatchResult result = response != null ? response.result : null;
                if (result != null) {
                    // While the server still has remaining items, the mask shows progress, for
                    // example 3 succeeded of 10 gives "入库中（3/10）", and the list is left untouched.
                    if (result.hasRemain) {
                        showMessageWithFlag(SafeCalls.formatSafely("入库中（%d/%d）", result.success_number, result.total), true, ProgressStyle.MESSAGE.label);
                    } else {
                        hideMask();
                    }
                }
                pushHelper.reportBatchInboundApi(isCancel, response);
                if (result != null && batchAdapter != null && !result.hasRemain) {
                    // Result codes below 2 replace the list: 0 empties it and 1 refills it with
                    // the failed packages. The success sound plays for both. Any other code keeps
                    // the current rows.
                    if (result.result < 2) {
                        batchList.clear();
                        if (result.result == 1 && result.batchFailList != null) {
                            batchList.addAll(result.batchFailList);
                        }
                        if (batchAdapter != null) {
                            batchAdapter.setPackageList(batchList);
                            batchAdapter.setLoadComplete(true);
                            batchAdapter.setLoadMoreEnabled(result.hasMore);
                            hasMoreBatch = result.hasMore;
                            scanBottomSheet.setContainerVisibility(!batchList.isEmpty());
                        }
                        if (AbUtils.isAudioPlayOpt()) {
                            AudioManager2.getInstance().playByName(PushRepoBatchActivity.this, "push_success");
                        } else {
                            StationAudioPlayer.getInstance().playPushSuccess(PushRepoBatchActivity.this);
                        }
                    }
                    // After a finished commit the seek bar tip shows the failed count instead of
                    // the batch total.
                    batchSeekBar.setTextTips(result.failed_number);
                } else if (batchAdapter != null) {
                    batchAdapter.setLoadComplete(false);
                }
            }
        }, null);
    }

    /**
     * On focus loss, a non-empty waybill that differs from the last prepared one triggers a
     * prepare. The camera is re-armed either way, which only succeeds when every field is filled.
     */
    private void onWaybillFocusChanged(StationKeyboardEditText editText, View v, boolean hasFocus) {
        editText.setCursorVisible(hasFocus);
        waybillInput.setFocused(hasFocus);
        if (!hasFocus) {
            String waybillCode = waybillInput.getCurrentText();
            if (!TextUtils.isEmpty(waybillCode) && !NullSafeOps.safeStringEquals(waybillCode, currentWaybillCode)) {
                requestPrePush(waybillCode, null, true, 0, false);
            }
            cameraReadyFlag = restartCameraIfReady(false);
        }
    }

    /**
     * Only the done action triggers a prepare, and only for a new non-empty code. It returns false
     * for done and true for every other action.
     */
    private boolean onWaybillEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String waybillCode = waybillInput.getCurrentText();
            if (!TextUtils.isEmpty(waybillCode) && !NullSafeOps.safeStringEquals(waybillCode, currentWaybillCode)) {
                requestPrePush(waybillCode, null, true, 0, false);
            }
            return false;
        }
        return true;
    }

    private void onManualInputClick(View view) {
        restartPreview(true);
    }

    private void onCameraButtonClick(View view) {
        restartPreview(true);
    }

    /**
     * Null-tolerant, so a waybill widget without an inner edit text leaves focus handling unbound.
     */
    public void setupKeyboard(StationKeyboardEditText waybillEditText) {
        if (waybillEditText != null) {
            waybillEditText.setCustomFocusChangeListener((v, hasFocus) ->
                    onWaybillFocusChanged(waybillEditText, v, hasFocus));
        }
    }

    /**
     * Runs on every resume, so settings changed on other screens are applied here. The precheck
     * block is skipped when no precheck result has been loaded yet.
     */
    private void refreshSettings() {
        ViewGroup settingsReminderContainer = findViewById(R.id.ll_msg_container);
        if (settingsReminderContainer != null) {
            BasicSettingManager.bindSettingReminder(settingsReminderContainer, "batch_in");
        }
        BasicSettingEntity.PreCheckResultDTO preCheckDto = BasicSettingManager.getPreCheckResult();
        if (preCheckDto != null) {
            pickupHelper.applyPreCheckResult(preCheckDto, false);
            allowPreQuery = preCheckDto.allowPreQuery;
            inputHelper.loadTemporaryMobileSetting();
            pushHelper.refreshSelected();
            lightHelper.updateViewVisibility();
            lightHelper.updateScanState(false, isInputComplete());
            // With the light bar enabled, a typed waybill but no light-bar code, the form is
            // cleared and the camera rescans.
            if (lightHelper.isLightBarEnabled() && TextUtils.isEmpty(lightHelper.getLightBarCode()) && !TextUtils.isEmpty(waybillInput.getCurrentText())) {
                restartPreview(true);
            }
        }
        quickInEnabled = PushRepoRuleUtil.isQuickinMobileBlocked();
    }


    /**
     * Clears phone and courier state ahead of a prepare request, so values from the previous
     * parcel cannot mix with the new response.
     */
    public void clearPrePushState() {
        inputHelper.reset();
        courierHelper.reset();
    }

    /**
     * Fills the upload state for the parcel's image: manual parcels are marked special, tags and
     * retry data come from both OCR records, and the monitor entity carries customer and mobile
     * data from inputHelper.
     */
    private void fillCustomerState(CustomerState customerState, String waybillCode, String phone, String imageName) {
        customerState.special = pushHelper.isManual();
        customerState.temporary = true;
        customerState.tags = UploadImageManager.getInstance().buildMonitorParams(lastOcrRecord, pendingOcrRecord, waybillCode, phone);
        customerState.extra = UploadImageManager.getInstance().buildRetryData(false, lastOcrRecord);
        // lastOcrRecord is null for typed waybills, so the timing merge sits in a try block that
        // logs the exception and goes on.
        try {
            if (lastOcrRecord.timings != null && !lightHelper.getLightCheckTimes().isEmpty()) {
                lastOcrRecord.timings.putAll(lightHelper.getLightCheckTimes());
            }
        } catch (Exception e1) {
            PLog.e("PushRepoBatchActivity", "put lightCompleteTime error: " + NullSafeOps.safeExceptionMessage(e1));
        }
        customerState.monitor = UploadImageManager.getInstance().buildOcrMonitorEntity(lastOcrRecord, inputHelper.getCustomerExtendInfo(), inputHelper.getAdditionalInfo(), inputHelper.getMobileList(), customerState.tags, false, pushHelper.getCabinetStartTime());
        // The phone OCR monitor entry is added only on non-PDA devices, under the only-mobile-scan
        // rule, and when a phone OCR record exists.
        if (!AppInfo.isPda() && PushRepoRuleUtil.isOnlyMobileScanRecognize() && pendingOcrRecord != null) {
            customerState.monitor.mobile_recognize_ocr_save = UploadImageManager.getInstance().buildPhoneOcrMonitorEntity(pendingOcrRecord, inputHelper.getCustomerExtendInfo(), inputHelper.getBatchAdditionalInfo(), inputHelper.getBatchMobileList(), customerState.tags);
        }
        customerState.monitor.ocr_ext_info = PushRepoRuleUtil.buildFocusReportJson(ocrExtType, DeviceRomUtil.getRomVersion());
        // Resets the cabinet start time right after it has been read into the monitor entity, so
        // the next parcel starts timing afresh.
        pushHelper.resetCabinetStartTime();
        customerState.monitor.inbound_entry = 12;
        customerState.handler = new ScanInImageUploader();
        customerState.handler.setImageName(imageName);
        // Scanning pauses for non-manual parcels until the upload callback runs onImageUploaded,
        // which resumes it.
        if (!customerState.special) {
            pushHelper.pauseScan();
        }
        UploadImageManager.getInstance().bindUploadCallbacks(customerState, () -> onImageUploaded());
    }

    private void onImageUploaded() {
        pushHelper.resumeScan();
    }

    /**
     * Validates the form before building the request. An empty waybill always aborts. A missing
     * courier company, phone or mobile shows the incomplete dialog and aborts only for a pre-push
     * submit; other modes clear the loading flag and carry on.
     */
    private void startScanIn(ExtraInfo2 extraInfo, ScanResult2 ocrResult, boolean isBatchMode,
                             boolean isPrePush) {
        isLoadingScanIn = true;
        String waybillNumber = waybillInput.getCurrentText();
        if (TextUtils.isEmpty(waybillNumber)) {
            runOnUiThread(this::showWaybillError);
            isLoadingScanIn = false;
            return;
        }
        OcrMonitorEntity ocrMonitorEntity = new OcrMonitorEntity();
        ocrMonitorEntity.setCommit_waybill_code(waybillNumber);

        String courierCompany = courierText.getText().toString();
        // The company field counts as empty while it still shows the "请选择快递公司" prompt. The courier
        // list is opened so the user can pick one.
        if (TextUtils.isEmpty(courierCompany) || TextUtils.equals("请选择快递公司", courierCompany)) {
            courierHelper.showWpList(getSupportFragmentManager());
            pushHelper.showIncompleteDialogOnUi(waybillNumber, isPrePush, batchSeekBar);
            isLoadingScanIn = false;
            if (isPrePush) {
                return;
            }
        }

        String phoneNumber = phoneInput.getCurrentText();
        if (TextUtils.isEmpty(phoneNumber)) {
            pushHelper.showIncompleteDialogOnUi(waybillNumber, isPrePush, batchSeekBar);
            isLoadingScanIn = false;
            if (isPrePush) {
                return;
            }
        }
        ocrMonitorEntity.setCommit_mobile(phoneNumber);

        Editable mobileText = mobileInput.getText();
        String mobileInputText = mobileText == null ? "" : mobileInput.getText().toString();
        String solidText = mobileSolidText.getText().toString();
        if (TextUtils.isEmpty(mobileInputText)) {
            pushHelper.showIncompleteDialogOnUi(waybillNumber, isPrePush, batchSeekBar);
            isLoadingScanIn = false;
            if (isPrePush) {
                return;
            }
        }

        // Stops camera OCR while the request is built and sent, so no new frame can start another
        // scan-in in the meantime.
        if (!AppInfo.isPda() && cameraPreview != null) {
            cameraPreview.setOcrStopping(true);
        }
        NullSafeOps.safeHashMapPut(inputParams, "waybill_code", waybillNumber);
        NullSafeOps.safeHashMapPut(inputParams, "mobile", phoneNumber);
        String pickupCode = pickupCodeInput.getText() != null ? pickupCodeInput.getText().toString() : "";
        // The mobile sent is the fixed solid part followed by the typed part, for example "138"
        // plus "1234" gives "1381234".
        Map<String, String> scanInParams = pushHelper.buildScanInParams(printHelper,
                phoneNumber, waybillNumber, isVirtualWaybill, pickupCode, solidText + mobileInputText,
                sizeInput.getText().toString(), courierCompany, extraInfo, manualFlag, courierHelper, inputHelper,
                pickupHelper, lightHelper, false);
        NullSafeOps.safeMapPut(scanInParams, "is_manual_input", String.valueOf(lastOcrRecord == null));
        if (!TextUtils.isEmpty(lightHelper.getLightBarCode())) {
            NullSafeOps.safeMapPut(scanInParams, "light_sn", lightHelper.getLightBarCode());
        }
        inputHelper.putScanParams(scanInParams);
        // When experiment flag ab_push_params_opt_5200 is on (its default), extras overwrite built
        // parameters. When it is off, existing keys win. For example, with "mobile"=A built and
        // extra mobile=B, the request sends B with the flag on and A with it off.
        if (extraInfo.extras != null) {
            for (Map.Entry<String, Object> item : extraInfo.extras.entrySet()) {
                if (scanInParams.containsKey(item.getKey()) && !AbTest.isTrue("ab_push_params_opt_5200", true)) {
                    continue;
                }
                NullSafeOps.safeMapPut(scanInParams, item.getKey(), String.valueOf(item.getValue()));
            }
        }
        if (isBatchMode) {
            showMessageWithFlag("入库中", true, ProgressStyle.MESSAGE.label);
        }
        requestScanIn(extraInfo, ocrResult, isBatchMode, isPrePush, phoneNumber,
                scanInParams);

    }

    private void requestScanIn(ExtraInfo2 extraInfo, ScanResult2 ocrResult, boolean isBatchMode,
                               boolean isPrePush, String phoneNumber, Map<String, String> scanInParams) {
        // Start time for CameraScanController.getRemainingQuickDelay, which sets how long to wait
        // before the camera rescans after the response.
        long scanStartTime = SystemClock.elapsedRealtime();
        final CustomerState uploadState = new CustomerState();
        batchService.scanIn(scanInParams, new JsonCallback<BatchPreScanInResponse>() {
            @Override
            public void onSuccess(int statusCode, BatchPreScanInResponse response) {
                super.onSuccess(statusCode, response);
                hideMask();
                // A response arriving after the activity is destroyed only clears the loading flag
                // and touches no views.
                if (isDestroyed()) {
                    isLoadingScanIn = false;
                    return;
                }
                pushHelper.reportInboundApi(ReportTypes.StationFlow.BATCH_PRE.value, NullSafeOps.safeMapGet(scanInParams, "confirm_flag"), NullSafeOps.safeMapGet(scanInParams, "in_cabinet_type"), NullSafeOps.safeMapGet(scanInParams, "receiver_type_confirm"), NullSafeOps.safeMapGet(scanInParams, "printer"), response);
                if (response != null) {
                    // A toast of type "10" blocks further PDA scan results until a handled OCR
                    // result or the back key clears isBlocked.
                    if (response.toast != null && NullSafeOps.safeStringEquals("10", response.toast.type)) {
                        isBlocked = true;
                    }
                    pushHelper.showScanInResultDialog(response, extraInfo, ocrResult, isBatchMode, isPrePush, courierHelper);
                    // On a rejected scan-in, courier errors are handled and the scanner stays
                    // armed if the form is still complete. The camera rescans after the remaining
                    // quick delay only when no toast was shown.
                    if (!response.success) {
                        PLog.e("PushRepoBatchActivity", "requestScanIn unSuc. errCode:" + response.errorCode + ", errMsg:" + response.errorMsg);
                        courierHelper.handleScanError(response.errorCode, response.errorMsg, isBatchMode,
                                getSupportFragmentManager());
                        cameraReadyFlag = isInputComplete();
                        if (cameraReadyFlag && response.toast == null && !AppInfo.isPda() && cameraPreview != null) {
                            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PushRepoBatchActivity#preScanIn", new Runnable() {
                                @Override
                                public void run() {
                                    if (cameraPreview != null) {
                                        cameraPreview.rescan();
                                    }
                                }
                            }, CameraScanController.getRemainingQuickDelay(scanStartTime));
                        }
                        isLoadingScanIn = false;
                        batchSeekBar.resetSeekBar();
                        return;
                    }
                    // From here the scan-in was accepted: the captured image is hidden, the label
                    // printed, and the image upload started with the server-given image name.
                    showCapturedImage(null, false);
                    String waybillForUpload = waybillInput != null ? waybillInput.getCurrentText() : "";
                    PLog.i("PushRepoBatchActivity", "requestScanIn suc");
                    pushHelper.setToggleSelected(false);
                    if (response.result != null && response.result.packageData != null) {
                        printHelper.printText(response.result.packageData.printData);
                        fillCustomerState(uploadState, waybillForUpload, phoneNumber, response.result.packageData.imageName);
                        UploadImageManager.getInstance().retryUpload(uploadState, response.result.packageData.imageName, null);
                    }
                    // A pre-push submit ends by backing out of the page, so none of the list or
                    // re-arm steps below run for it.
                    if (isPrePush) {
                        onBackPressed();
                        return;
                    }
                    isLoadingScanIn = false;
                    if (batchAdapter != null) {
                        if (response.result != null && response.result.batchList != null) {
                            // In batch mode the list is not replaced here, because scanInBatch
                            // runs at the end of this callback and refreshes it.
                            if (!isBatchMode) {
                                batchList.clear();
                                batchList.addAll(response.result.batchList);
                                batchAdapter.setPackageList(batchList);
                                batchAdapter.setLoadComplete(true);
                                batchAdapter.setLoadMoreEnabled(response.result.hasMore);
                                hasMoreBatch = response.result.hasMore;
                                batchSeekBar.setTextTips(response.result.total);
                                scanBottomSheet.setContainerVisibility(!batchList.isEmpty());
                            }
                        }
                    }

                    // A toast of type "9" clears the form, disarms the scanner and drops the
                    // pending light-bar code. In batch mode it resets the bar without committing
                    // the batch.
                    if (response.toast != null && NullSafeOps.safeStringEquals("9", response.toast.type)) {
                        restartPreview(true);
                        cameraReadyFlag = false;
                        lightHelper.clearPendingCode();
                        if (isBatchMode) {
                            batchSeekBar.resetSeekBar();
                        }
                    } else {
                        lightHelper.clearData();
                        if (manualFlag || TextUtils.equals(extraInfo.sourceTag, "2")) {
                            if (AbUtils.isAudioPlayOpt()) {
                                AudioManager2.getInstance().playByName(PushRepoBatchActivity.this, "send_home");
                            } else {
                                StationAudioPlayer.getInstance().playSendHome(PushRepoBatchActivity.this);
                            }
                        }
                        // Clears the form without forcing a rescan, because the OCR result that
                        // triggered this scan-in is reused below as the next parcel.
                        restartPreview(false);
                        ThreadBiz biz = ThreadBiz.Tool;

                        // When the scan-in came from a camera result, that same result continues
                        // after the quick delay (0 on PDA): with the light bar it queries the
                        // light bar for its code, otherwise it is processed as the next waybill in
                        // batch mode.
                        if (ocrResult != null) {
                            if (lightHelper.isLightBarEnabled()) {
                                ThreadPool.getInstance().uiTaskDelay(biz, "PushRepoBatchActivity#preScanIn2", new Runnable() {
                                    @Override
                                    public void run() {
                                        PLog.i("PushRepoBatchActivity", "scan in end and deal light");
                                        if (!AppInfo.isPda() && cameraPreview != null) {
                                            cameraPreview.rescan();
                                        }
                                        lightHelper.queryLightBar(ocrResult.codeString, null);
                                    }
                                }, !AppInfo.isPda() ? CameraScanController.getRemainingQuickDelay(scanStartTime) : 0L);
                            } else {
                                pushHelper.markCabinetStart(ocrResult);
                                ThreadPool.getInstance().uiTaskDelay(biz, "PushRepoBatchActivity#preScanIn2", new Runnable() {
                                    @Override
                                    public void run() {
                                        PLog.i("PushRepoBatchActivity", "scan in end and deal ocr");
                                        dealNewOcrResult(ocrResult, true);
                                    }
                                }, !AppInfo.isPda() ? CameraScanController.getRemainingQuickDelay(scanStartTime) : 0L);
                            }
                        }
                        // A batch-mode submit commits the whole batch only after the current
                        // parcel was accepted, which links the seek bar path to scanInBatch.
                        if (isBatchMode) {
                            scanInBatch(false);
                        }
                    }
                }
                isLoadingScanIn = false;
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                super.onFailure(errCode, errMsg);
                hideMask();
                PLog.e("PushRepoBatchActivity", "requestScanIn failed");
                ToastUtil.showInActivity(PushRepoBatchActivity.this, errMsg);
                if (!AppInfo.isPda() && cameraPreview != null) {
                    cameraPreview.rescan();
                }
                if (isBatchMode) {
                    batchSeekBar.resetSeekBar();
                }
                isLoadingScanIn = false;
                if (batchAdapter != null) {
                    batchAdapter.setLoadComplete(false);
                }
            }
        });

    }

    /**
     * Used after a prepare when the batch list is empty. It schedules one rescan after 1000ms,
     * checks completeness again before rescanning, and returns true when scheduled so the caller
     * can arm cameraReadyFlag.
     */
    private boolean restartCameraAfterDelay() {
        if (isInputComplete() && cameraPreview != null) {
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PushRepoBatchActivity#restartCameraFirst",
                    new Runnable() {
                        @Override
                        public void run() {
                            if (isInputComplete()) {
                                cameraPreview.rescan();
                            }
                        }
                    }, 1000L);
            return true;
        }
        return false;
    }

    /**
     * Returns the new cameraReadyFlag value. With a complete form on non-PDA it rescans, at once
     * or after 1000ms when preferLightBar is true, and returns true. With a complete form on PDA
     * it returns true without a camera. With an incomplete form it returns false.
     */
    private boolean restartCameraIfReady(boolean preferLightBar) {
        if (isInputComplete()) {
            if (!AppInfo.isPda() && cameraPreview != null) {
                if (preferLightBar) {
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PushRepoBatchActivity#restartCameraFirst",
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (cameraPreview != null) {
                                        cameraPreview.rescan();
                                    }
                                }
                            }, 1000L);
                } else {
                    cameraPreview.rescan();
                }
                return true;
            }
            return AppInfo.isPda();
        }
        return false;
    }

    /**
     * Complete means mobile, waybill, pickup code and phone are non-empty, and neither courier
     * field still shows its selection prompt.
     */
    private boolean isInputComplete() {
        String mobileText = mobileInput.getText() == null ? "" : mobileInput.getText().toString();
        String waybillCode = waybillInput.getCurrentText();
        String pickupText = pickupCodeInput.getText() != null ? pickupCodeInput.getText().toString() : "";
        String phoneText = phoneInput.getCurrentText();
        String courierName = courierNameText.getText().toString();
        String courierCompanyText = courierText.getText().toString();
        return !TextUtils.isEmpty(mobileText) && !TextUtils.isEmpty(waybillCode)
                && !TextUtils.isEmpty(pickupText) && !TextUtils.isEmpty(phoneText)
                && !TextUtils.equals(courierName, "请选择快递员")
                && !TextUtils.equals(courierCompanyText, "请选择快递公司");
    }

    /**
     * Also resets the seek bar, since a batch slide can be what reached the empty-waybill check.
     */
    private void showWaybillError() {
        ToastUtil.showInActivity(this, getString(R.string.station_scan_in_err_waybill));
        batchSeekBar.resetSeekBar();
    }

    /**
     * preferMobile is sent as 1 or 0 and also enables pushHelper's scanning. ocrSource is 0 for
     * waybill scans and typed codes, and 1 for the phone review result. useCameraScan picks the
     * immediate or delayed camera re-arm when rows exist.
     */
    private void requestPrePush(String waybillCode, ScanResult2 ocrData, boolean preferMobile,
                                int ocrSource, boolean useCameraScan) {
        // A second call while one is in flight is dropped and logged, not queued, so that waybill
        // needs another scan or edit.
        if (isRequestingPrePush) {
            PLog.i("PushRepoBatchActivity", "prepareService isRequestingPrePush && waybillCode: " + waybillCode);
            return;
        }
        isRequestingPrePush = true;
        String oldPickUpCode = pickupCodeInput.getText() == null ? "" : pickupCodeInput.getText().toString();
        OcrResult ocrResult = ocrData == null ? null : ocrData.ocrResult;
        inputHelper.dismissResultLayer();
        pushHelper.dismissMultiCodeLayer();
        BillInfoCache.CachedBillInfo cache = new BillInfoCache.CachedBillInfo();
        cache.waybillCode = currentWaybillCode;
        cache.phone = phoneInput.getCurrentText();
        cache.wpName = courierText.getText().toString();
        cache.shelfNum = oldPickUpCode;
        // Clears phone and courier state before the request, so the response fills a clean form.
        clearPrePushState();
        boolean isScale = ocrData != null ? ocrData.flag : false;
        long startTime = System.currentTimeMillis();
        pushHelper.setScanEnabled(preferMobile);
        HashMap<String, Object> modData = new HashMap<>();
        // The light-bar code, when present, and the light bar's current scan mode go with the
        // prepare request.
        if (!TextUtils.isEmpty(lightHelper.getLightBarCode())) {
            NullSafeOps.safeMapPut(modData, "light_sn", lightHelper.getLightBarCode());
        }
        NullSafeOps.safeMapPut(modData, "new_package_type", String.valueOf(lightHelper.getScanMode()));
        PushRequestService.prepareCabinetIn(modData, oldPickUpCode, waybillCode, ocrResult, isScale, preferMobile ? 1 : 0, ocrSource, new JsonCallback<PrepareResponse>() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                super.onFailure(errCode, errMsg);
                isRequestingPrePush = false;
            }

            @Override
            public void onSuccess(int statusCode, PrepareResponse response) {
                super.onSuccess(statusCode, response);
                hideMask();
                pushHelper.showPrepareDialog(response);
                pushHelper.reportPrepareApi(ocrResult, preferMobile, response);
                // An unsuccessful or empty response releases the guard and clears the temporary
                // mobile digits, leaving the other fields empty.
                if (response == null || response.result == null || !response.success) {
                    PLog.e("PushRepoBatchActivity", "prePush body null. waybillCode: " + waybillCode);
                    isRequestingPrePush = false;
                    inputHelper.setTempMobileLastFour(null);
                    return;
                }
                if (AppInfo.isPda()) {
                    cornerTipText.setVisibility(View.GONE);
                }
                if (ocrData != null) {
                    showCapturedImage(ocrData.bitmap, true);
                }
                // A missing allowPreQuery counts as false, and the value is also written back into
                // the cached precheck settings.
                allowPreQuery = response.result.allowPreQuery != null ? UnboxGuard.unboxBoolean(response.result.allowPreQuery) : false;
                if (BasicSettingManager.getPreCheckResult() != null) {
                    BasicSettingManager.getPreCheckResult().allowPreQuery = allowPreQuery;
                }
                inputHelper.setTempMobileLastFour(response.result.tempMobileLastFour);
                inputHelper.onPrepareResult(response.result);
                inputHelper.setAdditionalInfo(ocrSource, response.result);
                pushHelper.recordPrepareTime(ocrData, startTime);
                // Only camera waybill scans replace lastOcrRecord, so a phone review result
                // (ocrSource 1) cannot overwrite the waybill's OCR data.
                if (!preferMobile && ocrSource == 0) {
                    lastOcrRecord = ocrData;
                }
                PrepareResponse.PrepareResult prepareResult = response.result;
                pushHelper.setLastInputText(prepareResult.waybill_code);
                inputHelper.setDisplayType(prepareResult.platformDelivery);
                // The field takes the server's waybill code, and currentWaybillCode is updated to
                // match, so the focus and IME handlers treat it as already prepared.
                waybillInput.setText(prepareResult.waybill_code);
                isVirtualWaybill = prepareResult.isVirtual;
                currentWaybillCode = prepareResult.waybill_code;
                // The courier is selected only when the response carries both its name and its
                // code.
                if (!TextUtils.isEmpty(prepareResult.wp_name) && !TextUtils.isEmpty(prepareResult.wp_code)) {
                    courierHelper.onWpSelected(new WpEntity(prepareResult.wp_name, prepareResult.wp_code, true));
                }
                String pickupNumber = prepareResult.pickup_code;
                int pickupLength = prepareResult.fixed_length;
                pickupHelper.showPickUpNumber(pickupNumber, pickupLength);
                BasicSettingEntity.StationSettingDetailDTO settingDto = BasicSettingManager.getStationSettingDetail();
                List<OcrParseEntity> customerList = prepareResult.customerList;
                // Audio prompts play when no station settings are cached or when wpAudioPrompt
                // equals 1.
                customerHelper.playOcrAudio(PushRepoBatchActivity.this, customerList, ocrResult, prepareResult,
                        settingDto == null || settingDto.wpAudioPrompt == 1, ocrSource);
                pushHelper.setToggleSelected(prepareResult.isFresh());
                PushRepoViewUtil.renderWaybillTypeTags(response.result.waybillTypeTagList, waybillInput, waybillLabel);
                // When inputHelper takes over the response (it returns true), the scanner is not
                // re-armed here.
                if (inputHelper.prePush(customerList, ocrSource, ocrData, response, lastOcrRecord, pendingOcrRecord, cameraPreview)) {
                    isRequestingPrePush = false;
                    return;
                }
                isRequestingPrePush = false;
                // With rows already in the batch the camera re-arms through restartCameraIfReady;
                // for the first parcel it waits one second through restartCameraAfterDelay.
                if (NullSafeOps.safeListSize(batchList) > 0) {
                    cameraReadyFlag = restartCameraIfReady(useCameraScan);
                } else {
                    cameraReadyFlag = restartCameraAfterDelay();
                }
            }
        });
    }

    /**
     * Clears every per-parcel value and helper state so the next scan starts clean. forceCamera
     * only matters on non-PDA devices, where it restarts the camera scan.
     */
    private void restartPreview(boolean forceCamera) {
        isVirtualWaybill = false;
        waybillInput.setText("");
        PushRepoViewUtil.renderWaybillTypeTags(null, waybillInput, waybillLabel);
        courierHelper.reset();
        pickupHelper.resetInput();
        inputHelper.reset();
        cameraReadyFlag = false;
        currentWaybillCode = "";
        lastOcrRecord = null;
        pendingOcrRecord = null;
        ocrExtType = 0;
        pushHelper.resetState(false);
        lightHelper.resetBigContinueView();
        if (!AppInfo.isPda() && cameraPreview != null && forceCamera) {
            cameraPreview.rescan();
        }
        showCapturedImage(null, false);
        OcrCache.clearFrame();
    }

    @Override
    public void getResult(final ScanResult2 ocrResult) {
        // Called before any filtering, so even results that are then dropped reach pushHelper.
        pushHelper.judgeIsManual(ocrResult);
        // Results are dropped after destroy, when null, or when the bottom sheet reports it cannot
        // scan.
        if (isDestroyed() || ocrResult == null || !scanBottomSheet.canScan()) {
            PLog.e("PushRepoBatchActivity", "getOcrResult null");
            return;
        }
        if (AppInfo.isPda() && isBlocked) {
            PLog.e("PushRepoBatchActivity", "push repo is block");
            return;
        }
        // 先判断是否是门店设备的条形码，再去判断是不是取件码
        int lightBarResult = lightHelper.handleScanResult(ocrResult, cameraReadyFlag);
        // A light-bar result above 0 is consumed here. Code 2 also submits the current parcel with
        // this result, unless a scan-in is already loading.
        if (lightBarResult > 0) {
            Logger.i("PushRepoBatchActivity", "lightBarRecognize");
            if (lightBarResult == 2) {
                if (isLoadingScanIn) {
                    PLog.i("PushRepoBatchActivity", "isLoading scanIn");
                    return;
                }
                startScanIn(new ExtraInfo2(), ocrResult, false, false);
                cameraReadyFlag = false;
            }
            return;
        } else if (lightHelper.needLightBarScan(ocrResult, cameraReadyFlag)) {
            Logger.i("PushRepoBatchActivity", "inValidLightBar");
            return;
        }
        String pickupCode = ocrResult.shelfCode;
        // A shelf code fills the pickup field and ends handling; it is never treated as a waybill.
        if (pickupHelper.applyShelfCode(pickupCode, customerHelper)) {
            Logger.i("PushRepoBatchActivity", "getResult shelfCode." + pickupCode);
            return;
        }
        if (!AppInfo.isPda() && cameraPreview != null) {
            cameraPreview.setOcrStopping(true);
        }
        // 已开启快入模式且 ocr 跳转了
        if (PushRepoRuleUtil.shouldAutoFillWaybill(quickInEnabled, ocrResult.ocrResult, waybillInput, phoneInput, pickupCodeInput, mobileInput, courierText)) {
            Logger.i("PushRepoBatchActivity", "quickInBlockOcr");
            return;
        }
        // With the scanner armed and no light bar, this scan first submits the filled parcel;
        // requestScanIn later reuses it as the next waybill. Otherwise it starts a new parcel.
        if (cameraReadyFlag && !lightHelper.isLightBarEnabled()) {
            if (isLoadingScanIn) {
                PLog.i("PushRepoBatchActivity", "isLoading scanIn");
                return;
            }
            customerHelper.playOcrSuccess(PushRepoBatchActivity.this, false);
            if (ocrResult.timings != null) {
                NullSafeOps.safeMapPut(ocrResult.timings, "start_cabinet", System.currentTimeMillis());
            }
            startScanIn(new ExtraInfo2(), ocrResult, false, false);
            cameraReadyFlag = false;
        } else {
            dealNewOcrResult(ocrResult, false);
        }
    }

    /**
     * pushHelper resolves multi-code scans. Result 1 with a code replaces the waybill code, result
     * 2 discards the scan, and any other result goes on unchanged.
     */
    private void dealNewOcrResult(ScanResult2 ocrResult, boolean isBatchMode) {
        PLog.i("PushRepoBatchActivity", "newDealOcrResult");
        pushHelper.handleOcrResult(rootView, ocrResult, new ResultCallback() {
            @Override
            public void onResult(int result, String waybillCode) {
                PLog.i("PushRepoBatchActivity", "situation code: " + result + ", newCode code: " + waybillCode);
                isBlocked = false;
                if (result == 1 && !TextUtils.isEmpty(waybillCode)) {
                    ocrResult.ocrResult.waybillCode = waybillCode;
                } else if (result == 2) {
                    return;
                }
                dealOcrResult(ocrResult, isBatchMode);
            }
        });
    }

    /**
     * Scans arriving while a prepare is in flight are dropped. Form updates are posted to the UI
     * thread because this can run from the OCR callback.
     */
    private void dealOcrResult(final ScanResult2 ocrResult, boolean isBatchMode) {
        OcrResult ocrData = ocrResult == null ? null : ocrResult.ocrResult;
        if (ocrData != null) {
            PLog.i("PushRepoBatchActivity", "dealOcrResult, waybillCode = " + ocrData.waybillCode);
        } else {
            PLog.i("PushRepoBatchActivity", "dealOcrResult ocrResult == null");
            return;
        }

        if (isRequestingPrePush) {
            PLog.i("PushRepoBatchActivity", "dealOcrResult isRequestingPrePush");
            return;
        }
        runOnUiThread(() -> applyOcrResult(ocrData, isBatchMode, ocrResult));
    }

    /**
     * Fresh camera scans (not batch mode) show the cropped frame on the preview and later pick the
     * immediate camera re-arm. Reused scans skip both.
     */
    private void applyOcrResult(OcrResult ocrResult, boolean isBatchMode, ScanResult2 scanResult) {
        pushHelper.setLastInputText(ocrResult.waybillCode);
        pushHelper.setTextModified(false);
        waybillInput.setText(ocrResult.waybillCode);
        if (!AppInfo.isPda() && cameraPreview != null && !isBatchMode) {
            cameraPreview.showResult(true, ImageUtils.cropBitmap(scanResult.bitmap, cameraPreview.getHeight(), cameraPreview.getWidth(), false));
        }
        requestPrePush(ocrResult.waybillCode, scanResult, false, 0, !isBatchMode);
    }

    /**
     * Only non-PDA devices show the capture. The bitmap, even when unusable, replaces the one in
     * the cached OcrCache frame, which is created if absent; the capture screen (request 700)
     * reads it from there.
     */
    private void showCapturedImage(Bitmap bitmap, boolean show) {
        if (show && !AppInfo.isPda()) {
            captureContainer.setVisibility(View.VISIBLE);
            if (ImageUtils.isBitmapUsable(bitmap)) {
                capturePreviewImage.setImageBitmap(bitmap);
            }
            ImageItem2 savedFrame = OcrCache.getFrame();
            if (savedFrame == null) {
                savedFrame = new ImageItem2();
            }
            savedFrame.bitmap = bitmap;
            OcrCache.setFrame(savedFrame);
        } else {
            captureContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fixed answers for the interval provider: disabled, capturing only on non-PDA devices, and a
     * zero interval.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isCapturing() {
        return !AppInfo.isPda();
    }

    @Override
    public long getIntervalMs() {
        return 0L;
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_scan_in_batch;
    }

    @Override
    public boolean hasImageFrame() {
        return true;
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the capture screen (request 700) attaches the cached frame to the current
        // OCR record. With the watermark experiment on, non-PDA devices attach it only when the
        // frame carries data.
        if (resultCode == RESULT_OK && requestCode == 700 &&
                data != null && !isDestroyed() && OcrCache.getFrame() != null) {
            if (lastOcrRecord != null) {
                ImageItem2 tempImageItem = OcrCache.getFrame();
                if (AbTest.isTrue("ab_ocr_add_water_mark_3250", false) && !AppInfo.isPda()) {
                    if (tempImageItem.data != null) {
                        lastOcrRecord.image = tempImageItem;
                    }
                } else {
                    lastOcrRecord.image = tempImageItem;
                }
                showCapturedImage(OcrCache.getFrame().bitmap, true);
            }
        }
        // Review result (request 1200). A returned OCR JSON becomes the pending phone OCR record
        // and triggers a prepare with ocrSource 1. Without it, the scan-mode flags are stored and
        // the phone field may take edit focus.
        if (requestCode == 1200 && data != null && !isDestroyed()) {
            String reviewedCode = data.getStringExtra("ocr_result");
            if (!TextUtils.isEmpty(reviewedCode)) {
                PLog.i("PushRepoBatchActivity", "onActivityResult ocrResult." + reviewedCode);
                String waybillNumber = waybillInput.getCurrentText();
                if (!TextUtils.isEmpty(waybillNumber)) {
                    if (pendingOcrRecord == null) {
                        pendingOcrRecord = new ScanResult2();
                    }
                    pendingOcrRecord.codes = data.getIntegerArrayListExtra("bitmap_params");
                    pendingOcrRecord.bitmap = OcrCache.getBitmap();
                    pendingOcrRecord.ocrResult = JsonUtil.fromJson(reviewedCode, OcrResult.class);
                    requestPrePush(waybillNumber, pendingOcrRecord, pushHelper.isManual(), 1, false);
                }
            } else {
                ocrExtType = PushRepoRuleUtil.getScanModeCode(data.getBooleanExtra("is_manual", false), data.getBooleanExtra("over_time_flag", false));
                boolean shouldEdit = data.getBooleanExtra("jump_edit", false);
                if (shouldEdit) {
                    phoneInput.requestEditFocus(true);
                    phoneInput.getEditText().showKeyboard(this);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Open result or multi-code layers close first; only when neither was showing does back
        // leave the page.
        if (inputHelper.dismissResultLayer() || pushHelper.dismissMultiCodeLayer()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Throttled clicks are dropped before the view id is read, so rapid taps cannot submit
        // twice.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = v.getId();
        // Submit with a waybill sends it as a pre-push batch scan-in, which leaves the page on
        // success. With an empty waybill it just goes back.
        if (id == R.id.tv_submit) {
            if (!TextUtils.isEmpty(waybillInput.getCurrentText())) {
                startScanIn(new ExtraInfo2(), null, true, true);
            } else {
                onBackPressed();
            }
        } else if (id == R.id.required_tips) {
            printHelper.showPrinterListDialog();
            EventTracker.track("6366140", getPageParams(), null, false);
        } else if (id == R.id.rl_hand_toggle) {
            manualFlag = !manualFlag;
            leftToggleIcon.setSelected(!manualFlag);
            rightToggleIcon.setSelected(manualFlag);
        } else if (id == R.id.rl_hand_toggle_left) {
            manualFlag = !manualFlag;
            leftToggleIcon.setSelected(!manualFlag);
            rightToggleIcon.setSelected(manualFlag);
        } else if (id == R.id.btn_camera_close) {
            courierHelper.showWpList(getSupportFragmentManager());
        } else if (id == R.id.cl_push_preview) {
            Bundle bundle = new Bundle();
            bundle.putInt("previewMode", 1);
            Router.build("scan_capture")
                    .with(bundle)
                    .requestCode(700).go(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the first page of batch packages; the offset is 0 because batchList starts
        // empty.
        loadBatchPackages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keeps the current shelf code for later sessions and shows the printer list dialog as the
        // page goes away.
        pickupHelper.saveShelfCode();
        printHelper.showPrinterListDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (StationBaseUtils.isScanKeyEnabled()) {
            pushHelper.onPdaKeyDown(keyCode, event);
        }
        // On PDA devices the back key also lifts a scan block set by a toast or progress layer.
        if (AppInfo.isPda() && keyCode == KeyEvent.KEYCODE_BACK) {
            isBlocked = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (StationBaseUtils.isScanKeyEnabled()) {
            pushHelper.handlePdaKeyCode(keyCode);
        }
        PLog.i("PushRepoBatchActivity", "onKeyUp: " + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onReceive(JsonMessage info) {
        super.onReceive(info);
        try {
            // Printer connection messages are passed on with a flag telling whether this page is
            // on top. Any exception is logged rather than thrown.
            printHelper.onDeviceConnectChanged(info, PageStackManager.getInstance().getTopActivity() == this);
        } catch (Exception e1) {
            PLog.e("PushRepoBatchActivity", "onReceive error: " + NullSafeOps.safeExceptionMessage(e1));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshSettings();
        printHelper.resumeAfterReconnect();
        // With the location experiment on (its default) and on non-PDA devices, location is
        // checked. Positioning starts when permission is granted but either coordinate is still 0.
        if (AbTest.isTrue("ab_check_location_permission_50270", true) && !AppInfo.isPda()) {
            LocationService.getInstance().checkLocationEnabled();
            if (PermissionUtils.hasLocationPermission() && (LocationEntity.latitude == 0 || LocationEntity.longitude == 0)) {
                LocationService.getInstance().startLocation();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The printer connection and scan reporter open here and are closed or reported in onStop,
        // so each visible period is reported once.
        printHelper.connectPrinter();
        pushHelper.initScanReporter();
    }

    @Override
    public void onStop() {
        super.onStop();
        printHelper.disconnectPrinter();
        // Reports the scan results gathered since onStart under the batch source.
        pushHelper.reportScanResult(ScanProcessReporter.ScanSource.BATCH);
    }
}
