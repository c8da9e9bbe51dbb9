/*
 * Runs the screen where a station operator raises a problem or return case for an outgoing parcel.
 * The operator picks the operation options on a separate dialog page. A waybill is then typed or
 * scanned by camera OCR, and the code looks it up on the server, which may fill in the message,
 * photos, reason and status. The form is then submitted either as a problem mark or as a return.
 * The chosen options are shared fields: lastStatus and lastReason keep the operator's own picks
 * while server values stand in for them, fundation.packageId carries the looked-up package into
 * either submit call, and beforeContentLoad relies on initViews having run first because it uses
 * piclist and the option rows.
 */
package com.valdanor.station.pop_repo;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.image.ImageFileManager;
import com.valdanor.station.biztools.image.ImageItem;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.config.FeatureGate;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.pop_repo.component.FoundationComponent;
import com.valdanor.station.pop_repo.component.PhotoComponent;
import com.valdanor.station.pop_repo.entity.PopReasonOption;
import com.valdanor.station.pop_repo.entity.PopReturnEntity2;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.ScanBottomSheetLayout;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Locale;

public class OutReturnOperateActivity extends BaseStationActivity implements View.OnClickListener,
        TextWatcher, OcrListener, FeatureGate {
    /**
     * Must be non-null before a scanned waybill is accepted; it is sent to the option dialog and
     * is never changed by a lookup.
     */
    private PopReasonOption questionOpt;
    /**
     * Its value is sent as problem_op_type on lookup and as returned_status on a return submit; a
     * lookup that marks the parcel as to be returned replaces it with statusAb.
     */
    private PopReasonOption statusOpt;
    private PopReasonOption reasonOpt;
    /**
     * When set, its row is visible, and that visibility alone sends submitReturn to the
     * problem-mark endpoint instead of the return endpoint.
     */
    private PopReasonOption problemReason;
    /**
     * Sent only with a return reason whose value is 1, and cleared and hidden whenever a lookup
     * reports the parcel as to be returned.
     */
    private PopReasonOption pickError;
    /**
     * Holds the operator's status from before a server substitution so that resetForm can put it
     * back; null means nothing is currently overridden.
     */
    private PopReasonOption lastStatus;
    /**
     * Same role as lastStatus for reasonOpt, restored and nulled by resetForm.
     */
    private PopReasonOption lastReason;
    /**
     * Used only as the denominator in the note counter; nothing here caps the length of the input.
     */
    private String maxLengthText = "200";
    private FoundationComponent fundation;
    private PhotoComponent picsController;
    /**
     * Read once when the activity is built; it decides only whether the status label follows a
     * substitution, since statusOpt itself is replaced either way.
     */
    private boolean changeStatusAbTest = AbTest.isTrue("ab_station_out_return_32500", true);
    private NestedScrollView scrollView;
    /**
     * Stays 0 on a PDA or until the phone layout is measured, and then adjustScrollBottomMargin
     * falls back to content height minus 140dp.
     */
    private int scrollViewHeight = 0;
    private CameraPreView cameraPreView;
    private ScanBottomSheetLayout scanBottomSheetLayout;
    private ViewGroup bottomSheetRootView;
    private EditText messageInput;
    private EditText waybillInput;
    private TextView textView;
    private TextView resetButton;
    private TextView submitButton;
    private RecyclerView piclist;
    private TextView tipsTextView;
    private TextView editButton;
    private View questionLayout;
    private TextView questionTv;
    private View statusLayout;
    private TextView statusTv;
    private View reasonLayout;
    private TextView reasonTv;
    private View problemTypeLayout;
    private TextView problemTypeTv;
    private View mutiLayout;
    private TextView mutiTv;
    private TextView textTitle;
    /**
     * Latest accepted OCR result; addScannedImage saves its bitmap once the lookup for that scan
     * succeeds.
     */
    private ScanResult2 scanResult2;

    @Override
    public int getLayoutId() {
        return R.layout.activity_station_out_return_operate;
    }

    /**
     * A PDA has no camera preview, so its sheet is pinned 40dp below the top with a plain scan tip
     * shown; a phone gets a draggable bottom sheet sized from the content height.
     */
    private void initScanLayout() {
        cameraPreView = findViewById(R.id.cameraPreview);
        if (AppInfo.isPda()) {
            cameraPreView.setVisibility(View.GONE);
        } else {
            cameraPreView.setVisibility(View.VISIBLE);
            cameraPreView.setGetOcrResultListener(this);
            cameraPreView.setHasSaveBitmap(true);
            cameraPreView.setUseCapture(true);
            cameraPreView.setRescanVisible(false);
            cameraPreView.setTitle("请扫描运单号");
        }
        scanBottomSheetLayout = findViewById(R.id.bottom_sheet);
        View sheetInfoView = LayoutInflater.from(this).inflate(R.layout.sheet_out_return_operate,
                scanBottomSheetLayout, false);
        scanBottomSheetLayout.setSheetInfo(sheetInfoView);
        scrollView = findViewById(R.id.sv_files_content);
        bottomSheetRootView = findViewById(R.id.outer);
        if (AppInfo.isPda()) {
            CoordinatorLayout.LayoutParams layoutParams2 = (CoordinatorLayout.LayoutParams) scanBottomSheetLayout.getLayoutParams();
            // Dropping the behavior stops the sheet from being dragged, so it stays where the top
            // margin puts it.
            layoutParams2.setBehavior(null);
            layoutParams2.topMargin = ScreenUtil.dip2px(40);
            scanBottomSheetLayout.setLayoutParams(layoutParams2);
            scanTipView = findViewById(R.id.tv_scan_tip);
            scanTipView.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(scanTipView, "请扫描运单号");
        } else {
            // Example at density 3 with a 1800px content height: 40dp is 120px, so the sheet is
            // 1680px, the second size is 1680 − 720 = 960px, and the scroll view gets 1680 − 300 =
            // 1380px.
            int sheetHeight = getContentHeight() - ScreenUtil.dip2px(40);
            scanBottomSheetLayout.initBottomSheet(sheetHeight, sheetHeight - ScreenUtil.dip2px(240), cameraPreView);
            if (scrollView != null) {
                ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
                layoutParams.height = sheetHeight - ScreenUtil.dip2px(100);
                // Kept so later resizes in adjustScrollBottomMargin start from this height rather
                // than re-measuring.
                scrollViewHeight = layoutParams.height;
                scrollView.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void initViews() {
        initScanLayout();
        View backButton = findViewById(R.id.rl_back);
        backButton.setOnClickListener(this);
        ConstraintLayout titleBarContainer = findViewById(R.id.cl_title_bar);
        textTitle = titleBarContainer.findViewById(R.id.tv_title);
        if (textTitle != null) {
            NullSafeOps.safeSetText(textTitle, "发起问题件");
        }
        textView = findViewById(R.id.f8_tips);
        NullSafeOps.safeSetText(textView, "0" + "/" + maxLengthText);
        messageInput = findViewById(R.id.et_report_note);
        // Removing before adding means a repeat call of initViews cannot register the same watcher
        // twice.
        messageInput.removeTextChangedListener(textWatcher);
        messageInput.addTextChangedListener(textWatcher);
        waybillInput = findViewById(R.id.et_report_wave_order);
        // The activity is the waybill watcher, so every edit of this field goes to
        // afterTextChanged below and may start a lookup.
        waybillInput.removeTextChangedListener(this);
        waybillInput.addTextChangedListener(this);
        questionLayout = findViewById(R.id.ll_question);
        questionTv = findViewById(R.id.tv_question);
        statusLayout = findViewById(R.id.ll_status);
        statusTv = findViewById(R.id.tv_status);
        reasonLayout = findViewById(R.id.ll_reason);
        reasonTv = findViewById(R.id.tv_reason);
        problemTypeLayout = findViewById(R.id.ll_problem);
        problemTypeTv = findViewById(R.id.tv_problem);
        mutiLayout = findViewById(R.id.ll_muti_goods);
        mutiTv = findViewById(R.id.tv_muti_goods);

        setBoldText((TextView) findViewById(R.id.tv_question_title));
        setBoldText((TextView) findViewById(R.id.tv_report_note_title));
        editButton = findViewById(R.id.tv_return_order_edit);
        editButton.setOnClickListener(this);
        resetButton = findViewById(R.id.tv_reset);
        resetButton.setOnClickListener(this);
        submitButton = findViewById(R.id.tv_submit);
        submitButton.setOnClickListener(this);
        // Both buttons stay off until a lookup succeeds, because submits need the packageId it
        // stores.
        submitButton.setEnabled(false);
        resetButton.setEnabled(false);
        tipsTextView = findViewById(R.id.tv_tips_content);
        piclist = findViewById(R.id.rv_pics);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Blank or whitespace-only text is ignored, so the reset that empties this field sends no
        // request.
        String nu = NullSafeOps.safeStringTrim(s.toString());
        if (NullSafeOps.safeStringLength(nu) == 0) {
            return;
        }
        // Each edit with content sends its own lookup, so typing AB12 one key at a time posts four
        // requests; false means no scan image is added and the field is not rewritten.
        uploadWaybill(nu, false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeContentLoad() {
        // Fills the options from the launch intent, the same way the dialog result fills them
        // later.
        loadReturnData(getIntent());
        // The scan callback of the photo component is left empty, so photos here come only from
        // photo mode, lookups and camera scans.
        picsController = new PhotoComponent(this, piclist, new PhotoComponent.ScanListener() {
            @Override
            public void afterScan(String result) {

            }
        });
        picsController.startPhotoMode();
        fundation = new FoundationComponent(this);
    }

    /**
     * Returns false while the camera preview is open and true when there is no preview or it is
     * closed.
     */
    @Override
    public boolean isEnabled3() {
        if (cameraPreView != null) {
            return !cameraPreView.isCameraOpened();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Opens the operation type editor right away
        editButton.performClick();
    }

    @Override
    public void onResume() {
        // OCR is resumed here and paused in onPause, so frames are not processed while the screen
        // is in the background.
        super.onResume();
        if (cameraPreView != null) {
            cameraPreView.setOcrStopping(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraPreView != null) {
            cameraPreView.setOcrStopping(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The photo component gets every result first so it can handle its own requests; request code
     * 1 is the option dialog started from onClick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        picsController.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            loadReturnData(data);
            tipsTextView.setVisibility(View.GONE);
            adjustScrollBottomMargin(false);
            // Clearing the saved originals makes the new dialog picks the baseline, so a later
            // reset will not bring back picks made before the dialog.
            lastStatus = null;
            lastReason = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_back) {
            onBackPressed();
        } else if (id == R.id.tv_return_order_edit) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("for_result", true);
            bundle.putSerializable("question", questionOpt);
            // When a lookup has swapped in the return status, the dialog is given the operator's
            // own earlier status instead of the substituted one.
            bundle.putSerializable("status", lastStatus == null ? this.statusOpt : lastStatus);
            bundle.putSerializable("reason", reasonOpt);
            bundle.putSerializable("problem", problemReason);
            bundle.putSerializable("pick_error", pickError);
            // The request code 1 here must match the check in onActivityResult.
            RouteNavigator.getInstance().navigateForResult(getFragActivity(), "out_return_dialog_page", bundle, 1);
        } else if (id == R.id.tv_reset) {
            resetForm();
        } else if (id == R.id.tv_submit) {
            submitReturn();
        }
    }

    /**
     * Every option is overwritten, so an extra missing from the intent sets that option to null
     * and hides its row; statusAb is stored but never shown.
     */
    private void loadReturnData(Intent intent) {
        if (intent == null) {
            return;
        }
        questionOpt = (PopReasonOption) intent.getSerializableExtra("question");
        statusOpt = (PopReasonOption) intent.getSerializableExtra("status");
        // Held back as the status to use when a lookup reports the parcel must be returned.
        statusAb = (PopReasonOption) intent.getSerializableExtra("status_return");
        reasonOpt = (PopReasonOption) intent.getSerializableExtra("reason");
        problemReason = (PopReasonOption) intent.getSerializableExtra("problem");
        pickError = (PopReasonOption) intent.getSerializableExtra("pick_error");

        if (questionOpt != null) {
            NullSafeOps.safeSetVisibility(questionLayout, View.VISIBLE);
            NullSafeOps.safeSetText(questionTv, questionOpt.getDesc());
        } else {
            NullSafeOps.safeSetVisibility(questionLayout, View.GONE);
        }

        if (statusOpt != null) {
            NullSafeOps.safeSetVisibility(statusLayout, View.VISIBLE);
            NullSafeOps.safeSetText(statusTv, statusOpt.getDesc());
        } else {
            NullSafeOps.safeSetVisibility(statusLayout, View.GONE);
        }

        if (reasonOpt != null) {
            NullSafeOps.safeSetVisibility(reasonLayout, View.VISIBLE);
            NullSafeOps.safeSetText(reasonTv, reasonOpt.getDesc());
        } else {
            NullSafeOps.safeSetVisibility(reasonLayout, View.GONE);
        }

        if (pickError != null) {
            NullSafeOps.safeSetVisibility(mutiLayout, View.VISIBLE);
            NullSafeOps.safeSetText(mutiTv, pickError.getDesc());
        } else {
            NullSafeOps.safeSetVisibility(mutiLayout, View.GONE);
        }

        if (problemReason != null) {
            NullSafeOps.safeSetVisibility(problemTypeLayout, View.VISIBLE);
            NullSafeOps.safeSetText(problemTypeTv, problemReason.getDesc());
        } else {
            NullSafeOps.safeSetVisibility(problemTypeLayout, View.GONE);
        }
    }

    /**
     * Updates the note counter on every change, for example 15 characters show as 15/200.
     */
    private final android.text.TextWatcher textWatcher = new android.text.TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // 实时监听输入字数变化，更新字数提示
            NullSafeOps.safeSetText(
                textView,
                SafeCalls.formatLocaleSafely(
                    Locale.getDefault(),
                    "%d/%s",
                    s.length(),
                    maxLengthText
                )
            );
        }
    };

    /**
     * Status from the status_return extra, which replaces statusOpt after a to-be-returned lookup.
     */
    private PopReasonOption statusAb;
    /**
     * Time of the last accepted scan, used by getResult to drop results that come within one
     * second.
     */
    private long lastScanTime = 0;
    private TextView scanTipView;

    /**
     * Looks up a waybill and, on success, stores the package id, turns on submit and may fill the
     * form from server data; set is true only for camera scans.
     */
    private void uploadWaybill(String waybill, boolean set) {
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeHashMapPut(map, "waybill_code", waybill);
        // problem_op_type comes from the status value, or is 1 when only a problem reason is
        // chosen, and is left out when neither is set.
        if (statusOpt != null) {
            NullSafeOps.safeHashMapPut(map, "problem_op_type", "" + statusOpt.getValue());
        } else if (problemReason != null) {
            NullSafeOps.safeHashMapPut(map, "problem_op_type", "1");
        }
        tipsTextView.setVisibility(View.GONE);
        adjustScrollBottomMargin(false);
        RequestUtil.postWithParams("/api/orion/op/package/wb/problem", null, map, new JsonCallback<PopReturnEntity2>() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                super.onFailure(errCode, errMsg);
                ToastUtil.showTextCentered(errMsg);
                // A failed lookup restarts the camera so the operator can scan again.
                setCameraScanning(false);
            }

            @Override
            public void onSuccess(int resultCode, PopReturnEntity2 result) {
                PopReturnEntity2 entity = (PopReturnEntity2) result;
                GlobalToastUtils.show(entity, getFragActivity());
                // A reply that is unsuccessful or has no result also restarts scanning and leaves
                // the submit buttons as they were.
                if (!entity.success || entity.result == null) {
                    setCameraScanning(false);
                    return;
                }
                setCameraScanning(true);
                // Both submit paths send this id, so it must be set before submit is enabled
                // below.
                fundation.packageId = entity.result.packageId;
                if (entity.result.toReturned) {
                    if (statusAb != null) {
                        // The original is saved only once, so repeated to-be-returned lookups
                        // still restore the operator's first status.
                        if (lastStatus == null) {
                            lastStatus = statusOpt;
                        }
                        statusOpt = statusAb;
                        if (changeStatusAbTest) {
                            NullSafeOps.safeSetText(statusTv, statusOpt.getDesc());
                        }
                    } else {
                        Logger.e("OutReturnOperateActivity", "statusReturnedEntity null!");
                    }
                    String tipText = entity.result.toReturnedTips;
                    if (!TextUtils.isEmpty(tipText)) {
                        NullSafeOps.safeSetText(tipsTextView, tipText);
                        tipsTextView.setVisibility(View.VISIBLE);
                        adjustScrollBottomMargin(true);
                    }
                    String messageText = entity.result.returnedMessage;
                    if (!TextUtils.isEmpty(messageText)) {
                        messageInput.setText(messageText);
                        IntentSender.setSelectionSafe(messageInput, NullSafeOps.safeStringLength(messageText));
                    }
                    if (entity.result.returnedImages != null) {
                        // Walks the list from the last index down to 0, so three URLs are inserted
                        // at indices 2, 1 and then 0, and empty entries are skipped.
                        for(int i = NullSafeOps.safeListSize(entity.result.returnedImages)-1; i > -1; i--) {
                            String url = NullSafeOps.safeListGet(entity.result.returnedImages, i);
                            if (!TextUtils.isEmpty(url)) {
                                ImageItem imageItem = new ImageItem("");
                                imageItem.setPath(url);
                                picsController.insertPhoto(imageItem);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(entity.result.returnedReasonDesc)) {
                        // As with status, only the first original reason is kept for resetForm to
                        // restore.
                        if (lastReason == null) {
                            lastReason = reasonOpt;
                        }
                        // The server reason replaces the chosen one and is what a return submit
                        // will send.
                        reasonOpt = new PopReasonOption(entity.result.returnedReason, entity.result.returnedReasonDesc);
                        NullSafeOps.safeSetVisibility(reasonLayout, View.VISIBLE);
                        NullSafeOps.safeSetText(reasonTv, reasonOpt.getDesc());
                    }
                    // A to-be-returned parcel drops any pick-error choice, so add_wrong_distribute
                    // is not sent for it.
                    NullSafeOps.safeSetVisibility(mutiLayout, View.GONE);
                    pickError = null;
                }
                submitButton.setEnabled(true);
                resetButton.setEnabled(true);
                if (set) {
                    addScannedImage();
                    // The watcher is taken off while the scanned code is written in, so that
                    // setText does not start a second lookup.
                    waybillInput.removeTextChangedListener(OutReturnOperateActivity.this);
                    waybillInput.setText(waybill);
                    waybillInput.addTextChangedListener(OutReturnOperateActivity.this);
                }
            }
        });
    }

    /**
     * Resizes the scroll area so the tips text does not cover the form; it does nothing when the
     * ab_scan_sheet_opt_5100 flag is off.
     */
    private void adjustScrollBottomMargin(boolean hasTips) {
        if (!AbTest.isTrue("ab_scan_sheet_opt_5100", true)) {
            return;
        }
        // Posted against tipsTextView so it runs as a task tied to that view, reading the tips
        // height and sheet height when it runs rather than when called.
        ThreadPool.getInstance().postTaskWithView(tipsTextView, ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                try {
                    if (scrollView != null) {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                                scrollView.getLayoutParams();
                        if (AppInfo.isPda()) {
                            // On a PDA the bottom margin clears the sheet root, and is at least
                            // 60dp.
                            layoutParams.bottomMargin = Math.max(bottomSheetRootView.getHeight(),
                                    ScreenUtil.dip2px(60));
                        } else {
                            // Example: with scrollViewHeight 1380 and a 90px tips view shown, the
                            // height becomes 1290; without tips it goes back to 1380.
                            layoutParams.height = (scrollViewHeight > 0 ? scrollViewHeight :
                                    getContentHeight() - ScreenUtil.dip2px(140)) -
                                    (hasTips ? tipsTextView.getHeight() : 0);
                        }
                        scrollView.setLayoutParams(layoutParams);
                    }
                } catch (Exception e) {
                    Logger.e("OutReturnOperateActivity", "adjustScrollViewBottomMargin error:"
                            + NullSafeOps.safeExceptionMessage(e));
                }
            }
        });
    }

    private void submitReturn() {
        // A visible problem row means the options describe a problem case, so the problem-mark
        // request is sent instead.
        if (problemTypeLayout.getVisibility() == View.VISIBLE) {
            submitProblemMark();
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", fundation.packageId);
        String message = messageInput.getText().toString();
        if (!TextUtils.isEmpty(message)) {
            NullSafeOps.safeMapPut(params, "returned_message", message);
        }
        if (reasonOpt != null) {
            NullSafeOps.safeMapPut(params, "returned_reason", reasonOpt.getValue());
            // The pick-error flag is sent only for return reason value 1, and is true only when
            // the pick-error value is 1.
            if (1 == reasonOpt.getValue() && pickError != null) {
                NullSafeOps.safeMapPut(params, "add_wrong_distribute", pickError.getValue() == 1);
            }
        }
        if (statusOpt != null) {
            NullSafeOps.safeMapPut(params, "returned_status", statusOpt.getValue());
        }
        String[] datas = picsController.getUploadedPhotoPaths();
        // Images are sent only when the photo component reports uploaded paths, and the key is
        // left out for an empty array.
        if (datas.length > 0) {
            NullSafeOps.safeMapPut(params, "returned_images", datas);
        }
        NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDeviceId());

        // Shows a mask for the request, and both callbacks call hideMask.
        showMessageWithFlag("", true);
        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/return", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                hideMask();
                ToastUtil.showTextCentered(errMsg);
            }

            @Override
            public void onSuccess(int resultCode, StationBaseHttpEntity result) {
                StationBaseHttpEntity response = (StationBaseHttpEntity) result;
                handleSubmitResult(resultCode, response);
            }

            public void handleSubmitResult(int resultCode, StationBaseHttpEntity response) {
                hideMask();
                if (response == null) {
                    return;
                }
                GlobalToastUtils.show(response, getFragActivity());
                // Only a successful reply clears the form, so after a failure the operator can
                // correct it and submit again.
                if (response.success) {
                    resetForm();
                    disableSubmit();
                }
            }
        });
    }

    /**
     * Sends the package as a problem case with the chosen reason, note and photos; its reply is
     * judged by a flag in the result body.
     */
    private void submitProblemMark() {
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", fundation.packageId);
        if (problemReason != null) {
            NullSafeOps.safeMapPut(params, "problem_reason", problemReason.getValue());
        }
        String message = messageInput.getText().toString();
        if (!TextUtils.isEmpty(message)) {
            NullSafeOps.safeMapPut(params, "problem_message", message);
        }
        String[] datas = picsController.getUploadedPhotoPaths();
        if (datas.length > 0) {
            NullSafeOps.safeMapPut(params, "problem_images", datas);
        }

        showMessageWithFlag("", true);
        RequestUtil.postJsonMap("/api/orion/op/mark/problem", null, params, new JsonCallback<JsonResultEntity>() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                hideMask();
                ToastUtil.showTextCentered(errMsg);
            }

            @Override
            public void onSuccess(int resultCode, JsonResultEntity result) {
                JsonResultEntity response = (JsonResultEntity) result;
                handleMarkResult(resultCode, response);
            }

            public void handleMarkResult(int resultCode, JsonResultEntity response) {
                hideMask();
                // A reply that comes after the screen has started finishing is dropped without
                // touching the views.
                if (response == null || isFinishing()) {
                    return;
                }
                GlobalToastUtils.show(response, getFragActivity());
                // Success here depends on mark_result in the result JSON, not on a top-level
                // success flag.
                if (JsonHelper.getBooleanSafe(response.result, "mark_result")) {
                    resetForm();
                    disableSubmit();
                }
            }
        });
    }

    /**
     * Saves the bitmap of the last accepted scan as a photo, doing the file write as an IO task
     * and the add on the UI thread.
     */
    private void addScannedImage() {
        ScanResult2 result = scanResult2;
        if (result != null && result.image != null &&
                result.image.bitmap != null && picsController.canAddPhoto()) {
            ThreadPool.getInstance().ioTask(ThreadBiz.ACT, "", new Runnable() {
                @Override
                public void run() {
                    String path = ImageFileManager.saveToPhotosDir(result.image.bitmap);
                    ThreadPool.getInstance().uiTask(ThreadBiz.ACT, "", new Runnable() {
                        @Override
                        public void run() {
                            if (picsController.canAddPhoto()) {
                                picsController.addPhoto(new ImageItem(path));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Draws the text thicker by stroking its glyphs with width 0.8, not by changing the typeface.
     */
    private void setBoldText(TextView textView) {
        textView.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        textView.getPaint().setStrokeWidth(0.8f);
    }

    /**
     * true calls finishCapture to stop the capture after a hit; false calls rescan so the operator
     * can scan the next waybill.
     */
    private void setCameraScanning(boolean scanning) {
        if (cameraPreView != null) {
            if (scanning) {
                cameraPreView.finishCapture();
            } else {
                cameraPreView.rescan();
            }
        }
    }

    @Override
    public void getResult(ScanResult2 result) {
        // Drops results with no waybill code, results while finishing, and results within 1000ms
        // of the last accepted one: after one at 5000ms, one at 5600ms is ignored and one at
        // 6100ms is taken.
        if (result.ocrResult == null || TextUtils.isEmpty(result.ocrResult.waybillCode)
                || isFinishing() || System.currentTimeMillis() - lastScanTime < 1000) {
            Logger.e("OutReturnOperateActivity", "ignore getResult");
            return;
        }
        if (!scanBottomSheetLayout.canScan()) {
            return;
        }
        // The time is set before the option check, so a scan refused for missing options still
        // starts the one-second wait.
        lastScanTime = System.currentTimeMillis();
        if (questionOpt == null) {
            ToastUtil.showTextCentered("请编辑问题件操作类型");
            return;
        }
        // Kept so a successful lookup can add this frame as a photo.
        scanResult2 = result;
        setCameraScanning(true);
        if (cameraPreView != null) {
            cameraPreView.showResult(true, ImageUtils.cropBitmap(result.bitmap,
                cameraPreView.getHeight(), cameraPreView.getWidth(), false));
        }
        // The lookup is queued as a UI-thread task so it and its callbacks work with the views
        // from the UI thread.
        ThreadPool.getInstance().uiTask(ThreadBiz.ACT, "", new Runnable() {
            @Override
            public void run() {
                uploadWaybill(result.ocrResult.waybillCode, true);
            }
        });
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    private FragmentActivity getFragActivity() {
        return this;
    }

    /**
     * Clears the waybill, note, photos and tips, turns the buttons off and restarts scanning, and
     * brings back any options that a lookup replaced.
     */
    private void resetForm() {
        // Emptying the waybill calls afterTextChanged, which returns early on the blank text, so
        // no lookup is sent.
        waybillInput.setText("");
        tipsTextView.setVisibility(View.GONE);
        adjustScrollBottomMargin(false);
        picsController.clearPhotos();
        messageInput.setText("");
        submitButton.setEnabled(false);
        resetButton.setEnabled(false);
        setCameraScanning(false);
        if (lastReason != null) {
            reasonOpt = lastReason;
            NullSafeOps.safeSetText(reasonTv, lastReason.getDesc());
            lastReason = null;
        }
        if (lastStatus != null) {
            statusOpt = lastStatus;
            // statusOpt is always restored, but the label is updated only when the flag allows it,
            // matching how the substitution was shown.
            if (changeStatusAbTest) {
                NullSafeOps.safeSetText(statusTv, lastStatus.getDesc());
            }
            lastStatus = null;
        }
    }

    /**
     * Called after resetForm on a successful submit, so the buttons are turned off and the photos
     * cleared again after the reset.
     */
    private void disableSubmit() {
        submitButton.setEnabled(false);
        resetButton.setEnabled(false);
        picsController.clearPhotos();
    }
}
