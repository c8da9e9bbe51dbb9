/*
 * Runs a camera screen that reads a waybill code by OCR or manual entry, checks it with the
 * server, and then photographs the package label so the frame and result can be handed on for
 * check-in (scanMode 1) or check-out (other modes); it can also return a shelf code or a light-bar
 * serial to the caller. readIntentExtras fixes the mode fields before initViews builds the views,
 * and loadScanSetting re-reads the capture settings on each onResume. CameraPreView reports
 * recognitions to getResult and captured frames to setFrame, whose UI work is posted with
 * runOnUiThread. A waybill goes through queryWaybill, a passed check reaches jumpTakePic and
 * beginCapture, and setFrame ends in onCaptureResult or, in preview modes, onRecaptureResult. The
 * preview's ocrStopping flag is the shared gate: getResult sets it when it accepts a result, and
 * each path that neither leaves the screen nor starts a query clears it so scanning resumes.
 */
package com.valdanor.station.scan_component.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.send.SendRequestUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.CaptureCheckInResponse;
import com.valdanor.station.scan_component.CaptureCheckOutResponse;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.PickupCodeAdapter;
import com.valdanor.station.scan_component.PopRepoEntity;
import com.valdanor.station.scan_component.ViewfinderView;
import com.valdanor.station.scan_component.lightbar.LightBarComponent;
import com.valdanor.station.scan_component.util.ScanUtil;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.StringResourceUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class PicScanActivity extends BaseStationActivity implements OcrListener {

    /**
     * Log tag used by every PLog and Logger call in this class.
     */
    private static final String TAG = "PicScanActivity";

    /**
     * Latest accepted scan result; replaced by an empty ScanResult2 on manual entry, and written
     * to OcrCache by onCaptureResult.
     */
    private ScanResult2 ocrResult;
    private TextView titleText;
    private ConstraintLayout titleBar;
    private TextView inputButton;
    private LinearLayout bottomBar;
    private ImageView flashlightButton;
    private RelativeLayout inputPanel;
    private View closeInputView;
    private TextView cancelButton;
    private TextView confirmInputButton;
    private EditTextWithDelete waybillEditText;
    /**
     * Shared torch state for both flash buttons; passed to the preview whenever the camera is
     * reopened after manual input.
     */
    private boolean flashlightOn = false;
    /**
     * JSON of the button's history_click from event 1006, forwarded to the check-out screen as
     * "historyClick".
     */
    private String historyClick;
    private CameraPreView cameraPreView;
    private TextView hintText;
    private ImageView topFlashButton;
    private ImageView captureButton;
    private EditText inputEditText;
    private ViewfinderView viewfinderView;
    /**
     * 0 means the user presses the shutter; 1 means beginCapture shoots by itself. Loaded in
     * loadScanSetting and forced to 0 for rescan, preview modes and multi-package pickup.
     */
    private int captureMode = 0;
    private String title;
    /**
     * 1 selects check-in endpoints and titles, 2 also carries pickup extras, and any other value
     * takes the check-out path.
     */
    private int scanMode = 0;
    private boolean scanShelf;
    /**
     * Setting value forwarded as "pop_mode" to the check-out screen; read only when scanMode is
     * not 1.
     */
    private int autoOut = 0;
    /**
     * True only when the "from" extra equals "js"; such callers are answered through
     * sendScanMessage, not through activity results.
     */
    private boolean fromJs = false;
    private boolean rescan;
    /**
     * Set once a message has been posted to a JS caller, so onDestroy does not post the 1000 error
     * on top of it.
     */
    private boolean resultSent = false;
    private boolean hideSearchWindow;
    /**
     * 0 is normal scanning, 1 shows the cached frame, 2 retakes the frame, 3 scans a light-bar
     * code and returns its serial.
     */
    private int previewMode;
    /**
     * Frame captured in preview modes 1 and 2; onDoneClick writes it to OcrCache only if it is
     * set.
     */
    private ImageItem2 captureResult;
    private ConstraintLayout framingLayout;
    private ViewGroup popInfoContainer;
    private TextView popInfoText;
    private TextView jumpSearchButton;
    private RecyclerView popRecyclerView;
    private PickupCodeAdapter popAdapter;
    /**
     * Keyword used for the package search; starts from the intent and is replaced by queryPackage
     * results.
     */
    private String contentPackage;
    /**
     * Number highlighted inside displayPackage by highlightNumber.
     */
    private int packageCount;
    private ArrayList<String> pickupList;
    /**
     * Waybill passed in with pickup information; queried in onStart and compared in queryWaybill
     * to decide whether the pickup panel still applies.
     */
    private String popWaybillCode;

    private LinearLayout recaptureLayout;
    private TextView takePicButton;
    private TextView doneButton;
    private ImageView previewImage;
    private TextView emptyPickupText;
    private LightBarComponent lightBarHelper;
    private String packageId;
    private int pageFrom;
    private RelativeLayout outboundLayout;
    private TextView editPackageButton;
    private PopRepoEntity.PackageInfoForEdit packageInfoForEdit;
    private boolean editTemporary;
    /**
     * Auto-capture delay in milliseconds, derived from a setting in seconds: 1.5 becomes 1500.
     */
    private int captureIntervalMs = 0;
    /**
     * Set by submitInput so the next beginCapture takes the delayed path with a warning toast;
     * cleared by beginCapture and when the input panel closes.
     */
    private boolean waitingCapture = false;
    /**
     * Sent as "isMultiPickUp" to the check-out screen; set only by button event 1006.
     */
    private boolean multiPickUp = false;
    /**
     * Pickup summary text from the intent; initPopRecycler shows the pickup panel only when it is
     * non-empty.
     */
    private String displayPackage;
    /**
     * Forwarded to the search page; comes from the intent and is overwritten by queryPackage.
     */
    private boolean multiUser = false;

    @Override
    public int getLayoutId() {
        return R.layout.pic_scan;
    }

    @Override
    public void initViews() {
        readIntentExtras();
        inputButton = findViewById(R.id.input_btn);
        titleBar = findViewById(R.id.title_layout);
        if (previewMode != 1) {
            titleBar.setBackground(new ColorDrawable(Color.TRANSPARENT));
            setTitleIcons(true);
        }
        titleText = titleBar.findViewById(R.id.title_text);
        ImageView backButton = titleBar.findViewById(R.id.back_btn);
        if (previewMode != 1) {
            backButton.setImageDrawable(getDrawable(R.drawable.icon_back));
        }
        updateTitle();

        hintText = findViewById(R.id.ocr_hint);
        outboundLayout = findViewById(R.id.outbound_jump_layout);
        editPackageButton = findViewById(R.id.edit_btn);
        if (editTemporary) {
            outboundLayout.setVisibility(View.VISIBLE);
        }
        // The long-press area is never used on this screen, so it is hidden up front.
        NullSafeOps.safeSetVisibility(findViewById(R.id.long_press),View.GONE);
        editPackageButton.setOnClickListener(v -> onEditPackageClick(v));
        topFlashButton = findViewById(R.id.flash_off_top);
        flashlightButton = findViewById(R.id.flash_button);
        NullSafeOps.safeSetImageVisibility(flashlightButton, View.INVISIBLE);
        cameraPreView = findViewById(R.id.camera_preview);
        inputPanel = findViewById(R.id.input_menu);
        cancelButton = findViewById(R.id.quit_input_btn);
        confirmInputButton = findViewById(R.id.confirm_btn);
        closeInputView = findViewById(R.id.close_input);
        inputEditText = findViewById(R.id.input_et);
        captureButton = findViewById(R.id.capture_btn);
        viewfinderView = findViewById(R.id.viewfinder_view);
        framingLayout = findViewById(R.id.container_framing_layout);
        waybillEditText = findViewById(R.id.input_waybill);
        bottomBar = findViewById(R.id.bottom_bar);
        NullSafeOps.safeSetImageVisibility(captureButton, View.INVISIBLE);
        // Capture controls start hidden; jumpTakePic or a preview branch reveals them once the
        // screen reaches capture.
        waybillEditText.setVisibility(View.INVISIBLE);
        inputPanel.setVisibility(View.INVISIBLE);
        NullSafeOps.safeSetVisibility(closeInputView,View.GONE);

        popInfoContainer = findViewById(R.id.ll_pop_info);
        popInfoContainer.setVisibility(View.INVISIBLE);
        jumpSearchButton = findViewById(R.id.tv_multi_pickup);
        popInfoText = findViewById(R.id.tv_pkg_info);
        previewImage = findViewById(R.id.preview_img);
        recaptureLayout = findViewById(R.id.recapture_layout);
        takePicButton = findViewById(R.id.take_pic_btn);
        doneButton = findViewById(R.id.done_btn);

        closeInputView.setOnClickListener(this::onCloseInputClick);
        doneButton.setOnClickListener(this::onDoneClick);
        takePicButton.setOnClickListener(this::onTakePicClick);
        inputButton.setOnClickListener(this::onInputClick);
        cancelButton.setOnClickListener(this::onCancelInputClick);
        confirmInputButton.setOnClickListener(this::onSubmitClick);
        captureButton.setOnClickListener(this::onCaptureClick);
        bindInputWatcher();
        popRecyclerView = findViewById(R.id.pop_recycler);
        emptyPickupText = findViewById(R.id.tv_no_recommend);
        // A JS caller gets its own title and hint texts, falling back to string resources when the
        // extras are empty.
        if (fromJs) {
            NullSafeOps.safeSetText(titleText, !TextUtils.isEmpty(title) ? title : StringResourceUtil.getString(R.string.scan_bar_code));
            Intent intent = getIntent();
            String scanTextHint = "";
            String inputTextHint = "";
            if (intent != null) {
                scanTextHint = intent.getStringExtra("scanning_text");
                inputTextHint = intent.getStringExtra("input_text");
            }
            NullSafeOps.safeSetText(hintText, TextUtils.isEmpty(scanTextHint) ? StringResourceUtil.getString(R.string.scan_code_text) : scanTextHint);
            NullSafeOps.safeSetText(inputButton, TextUtils.isEmpty(inputTextHint) ? StringResourceUtil.getString(R.string.input_code_text) : inputTextHint);
            NullSafeOps.safeSetText((TextView) inputPanel.findViewById(R.id.tv_input_hint), StringResourceUtil.getString(R.string.input_sn_code));

            if (null != cameraPreView) {
                // Aligns the preview's recognition area with the centred viewfinder frame.
                cameraPreView.setSanBoxRect(viewfinderView.getFrameCenterVertical());
            }
        } else {
            if (!TextUtils.isEmpty(title)) {
                NullSafeOps.safeSetText(titleText, title);
            }
            if (scanShelf) {
                showShelfMode();
            }
            // Rescan skips recognition: the manual shutter opens at once, the waybill field stays
            // hidden, and the early return leaves the pickup panel and scan box unset.
            if (rescan) {
                captureMode = 0;
                jumpTakePic();
                waybillEditText.setVisibility(View.INVISIBLE);
                return;
            } else if (previewMode != 0) {
                setInputMode(true);
            }

            // Mode 1 shows the frame cached in OcrCache, only if it is valid, along with the
            // retake and done buttons.
            if (previewMode == 1) {
                if (null != cameraPreView) {
                    cameraPreView.setVisibility(View.GONE);
                }
                NullSafeOps.safeSetImageVisibility(captureButton, View.INVISIBLE);
                NullSafeOps.safeSetImageVisibility(flashlightButton, View.INVISIBLE);
                waybillEditText.setVisibility(View.INVISIBLE);
                NullSafeOps.safeSetImageVisibility(previewImage, View.VISIBLE);
                if (OcrCache.getFrame() != null && OcrCache.getFrame().isValid()) {
                    previewImage.setImageBitmap(OcrCache.getFrame().bitmap);
                }
                recaptureLayout.setVisibility(View.VISIBLE);
            } else if (previewMode == 2) {
                if (null != cameraPreView) {
                    cameraPreView.setVisibility(View.VISIBLE);
                }
                if (ScanUtil.isEnabled()) {
                    flashlightButton.setImageResource(R.drawable.icon_flashlight_open);
                }
                if (null != cameraPreView) {
                    cameraPreView.setEndCapture(false);
                    cameraPreView.openCamera();
                }
                NullSafeOps.safeSetImageVisibility(captureButton, View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(flashlightButton, View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(previewImage, View.INVISIBLE);
                recaptureLayout.setVisibility(View.INVISIBLE);
                beginCapture();
            } else if (previewMode == 3) {
                hintText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(hintText, "请扫描灯条码");
                viewfinderView.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(topFlashButton, View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
            }
            initPopRecycler();
            // The scan box is aligned only while the viewfinder is shown, which input mode
            // prevents.
            if (viewfinderView.getVisibility() == View.VISIBLE) {
                if (null != cameraPreView) {
                    cameraPreView.setSanBoxRect(viewfinderView.getFrameCenterVertical());
                }
            }
        }
    }

    /**
     * Returns from a still preview to live capture when the retake button is pressed. Clearing
     * end-capture before opening the camera drops any earlier shot request, so beginCapture starts
     * fresh.
     */
    private void resumeCapture() {
        setTitleBarStyle(true);

        if (null != cameraPreView) {
            cameraPreView.setVisibility(View.VISIBLE);
        }

        if (ScanUtil.isEnabled()) {
            flashlightButton.setImageResource(R.drawable.icon_flashlight_open);
        }

        if (null != cameraPreView) {
            cameraPreView.setEndCapture(false);
            cameraPreView.openCamera();
        }

        NullSafeOps.safeSetImageVisibility(captureButton, View.VISIBLE);
        NullSafeOps.safeSetImageVisibility(flashlightButton, View.VISIBLE);
        NullSafeOps.safeSetImageVisibility(previewImage, View.INVISIBLE);
        recaptureLayout.setVisibility(View.INVISIBLE);
        beginCapture();
    }

    /**
     * Handles a typed waybill. An empty ScanResult2 with an empty OcrResult stands in for OCR
     * output, so endCapture and onCaptureClick have a result to copy the waybill into and
     * onCaptureResult has one to cache. An empty entry is still sent to queryWaybill.
     */
    private void submitInput() {
        inputPanel.setVisibility(View.INVISIBLE);
        NullSafeOps.safeSetVisibility(closeInputView,View.GONE);
        String inputWaybill = inputEditText.getText().toString();
        ocrResult = new ScanResult2();
        ocrResult.ocrResult = new OcrResult();
        queryWaybill(inputWaybill);
        hideKeyboard(confirmInputButton);
        // Read by the beginCapture that a passed check reaches through jumpTakePic, which makes
        // automatic capture wait and warn before shooting.
        waitingCapture = true;
    }

    /**
     * Preview titles are set last so they override the scan-mode title; scanMode 1 with
     * previewMode 2 ends with the retake title.
     */
    private void updateTitle() {
        titleText.setVisibility(View.VISIBLE);
        if (previewMode != 1) {
            titleText.setTextColor(Color.WHITE);
        }
        if (scanMode == 1) {
            if (scanShelf) {
                NullSafeOps.safeSetText(titleText, "扫一扫");
            } else {
                NullSafeOps.safeSetText(titleText, "拍照入库");
            }
        } else {
            NullSafeOps.safeSetText(titleText, "拍照出库");
        }
        if (previewMode == 1) {
            NullSafeOps.safeSetText(titleText, "预览底片");
        }
        if (previewMode == 2) {
            NullSafeOps.safeSetText(titleText, "重拍底单");
        }
    }

    /**
     * Returns the recognised light-bar code to the caller as "light_sn" with RESULT_OK.
     */
    private void finishWithLightSn(ScanResult2 ocrResult) {
        Intent intent = new Intent();
        intent.putExtra("light_sn", ocrResult.codeString);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Both flash buttons flip the same flashlightOn flag, but each updates only its own icon; the
     * torch follows the flag.
     */
    private void onBottomFlashClick(View v){
        if (flashlightOn) {
            flashlightOn = false;
            flashlightButton.setImageResource(R.drawable.icon_flashlight_close);
        } else {
            flashlightOn = true;
            flashlightButton.setImageResource(R.drawable.icon_flashlight_open);
        }
        if (null != cameraPreView) {
            cameraPreView.setTorch(flashlightOn);
        }
    }

    private void onTopFlashClick(View v){
        if (flashlightOn) {
            flashlightOn = false;
            topFlashButton.setImageResource(R.drawable.icon_flashlight_close);
        } else {
            flashlightOn = true;
            topFlashButton.setImageResource(R.drawable.icon_flashlight_open);
        }
        if (null != cameraPreView) {
            cameraPreView.setTorch(flashlightOn);
        }
    }

    private void onBackClick(View v){
        onBackPressed();
    }

    private void onJumpSearchClick(View v){
        jumpToSearch(contentPackage);
    }

    /**
     * Manual shutter: end-capture asks the preview for a frame, which arrives in setFrame. The
     * waybill field text is copied into the result first, so edits made in that field are what
     * onCaptureResult caches.
     */
    private void onCaptureClick(View v){
        if (null != cameraPreView) {
            cameraPreView.setEndCapture(true);
        }
        if (ocrResult != null && ocrResult.ocrResult != null) {
            ocrResult.ocrResult.waybillCode = waybillEditText.getCurrentText();
        }
    }

    private void onSubmitClick(View v){
        submitInput();
    }

    private void onCancelInputClick(View v){
        closeInput();
    }

    private void onInputClick(View v){
        toggleInput();
    }

    private void onTakePicClick(View v){
        resumeCapture();
    }

    /**
     * Accepts the previewed frame. captureResult stays null when the cached frame was only viewed,
     * so the cache is left as it was and the caller still gets RESULT_OK.
     */
    private void onDoneClick(View v){
        if (null != captureResult) {
            OcrCache.setFrame(captureResult);
        }
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void onCloseInputClick(View v){
        closeInputPanel();
    }

    private void onEditPackageClick(View v){
        ScanUtil.openPackageEdit(packageInfoForEdit, PicScanActivity.this);
    }

    /**
     * Hidden only when the "hide_search_window" extra is exactly "true".
     */
    @Override
    public boolean isFloatingEnabled() {
        return !hideSearchWindow;
    }

    /**
     * For a JS caller, manual entry is handed back as error code 1002 and the screen closes;
     * resultSent keeps onDestroy from also sending 1000. Otherwise the panel opens only while the
     * waybill field is hidden, that is, before capture has begun, and the camera is paused while
     * typing.
     */
    private void toggleInput() {
        if (fromJs) {
            resultSent = true;
            sendScanMessage(null, 1002);
            finish();
        } else if (waybillEditText.getVisibility() != View.VISIBLE) {
            if (null != cameraPreView) {
                cameraPreView.pauseCamera();
            }
            setInputMode(true);
            inputPanel.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetVisibility(closeInputView,View.VISIBLE);
        }
    }

    /**
     * Reopens the camera with the current torch state and clears waitingCapture, so a later
     * beginCapture does not delay for a cancelled entry.
     */
    private void closeInput() {
        inputPanel.setVisibility(View.INVISIBLE);
        NullSafeOps.safeSetVisibility(closeInputView,View.GONE);
        setInputMode(false);
        if (null != cameraPreView) {
            cameraPreView.setOpenLight(flashlightOn);
            cameraPreView.openCamera();
        }
        hideKeyboard(cancelButton);
        waitingCapture = false;
    }

    /**
     * Does the same steps as closeInput, for the panel's close view.
     */
    private void closeInputPanel() {
        inputPanel.setVisibility(View.INVISIBLE);
        NullSafeOps.safeSetVisibility(closeInputView,View.GONE);
        setInputMode(false);
        if (null != cameraPreView) {
            cameraPreView.setOpenLight(flashlightOn);
            cameraPreView.openCamera();
        }
        hideKeyboard(cancelButton);
        waitingCapture = false;
    }

    /**
     * Only afterTextChanged acts. In manual capture, clearing the waybill field undoes
     * jumpTakePic: overlay and top flash return, capture controls hide, and begin-capture is
     * cleared so the preview goes back to recognition.
     */
    private void bindInputWatcher() {
        waybillEditText.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the waybill in manual capture mode goes back to scanning
                if (captureMode == 0) {
                    if (TextUtils.isEmpty(s.toString())) {
                        setInputMode(false);
                        NullSafeOps.safeSetImageVisibility(topFlashButton, View.VISIBLE);
                        NullSafeOps.safeSetImageVisibility(captureButton, View.INVISIBLE);
                        NullSafeOps.safeSetImageVisibility(flashlightButton, View.INVISIBLE);
                        waybillEditText.setVisibility(View.INVISIBLE);
                        // The icon state from capture mode is dropped along with the mode.
                        flashlightOn = false;
                        if(null != cameraPreView){
                            cameraPreView.setBeginCapture(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * true styles a transparent bar for live camera, false a white bar with dark icons for a still
     * preview; each also sets the matching title.
     */
    private void setTitleBarStyle(boolean isFull) {
        if (isFull) {
            titleBar.setBackground(new ColorDrawable(Color.TRANSPARENT));
            ImageView backButton = titleBar.findViewById(R.id.back_btn);
            if (backButton != null) {
                backButton.setImageDrawable(getDrawable(R.drawable.icon_back));
            }
            setTitleIcons(true);
            titleText.setTextColor(Color.WHITE);
            NullSafeOps.safeSetText(titleText, "重拍底片");
        } else {
            titleBar.setBackground(new ColorDrawable(Color.WHITE));
            ImageView backButton = titleBar.findViewById(R.id.back_btn);
            if (backButton != null) {
                backButton.setImageDrawable(getDrawable(R.drawable.head_ic_back));
            }
            titleText.setTextColor(Color.BLACK);
            NullSafeOps.safeSetText(titleText, "预览底片");
        }
    }

    /**
     * true picks white icons for a dark background; icons missing from the layout are skipped.
     */
    private void setTitleIcons(boolean isWhiteTheme) {
        ImageView settingButton = titleBar.findViewById(R.id.setting);

        if (settingButton != null) {
            if (isWhiteTheme) {
                settingButton.setImageResource(R.drawable.setting_white);
            } else {
                settingButton.setImageResource(R.drawable.setting_new);
            }
        }

        ImageView lightButton = titleBar.findViewById(R.id.light_switch);
        if (lightButton != null) {
            if (isWhiteTheme) {
                lightButton.setImageResource(R.drawable.title_light_switch_white);
            } else {
                lightButton.setImageResource(R.drawable.title_light_switch);
            }
        }
    }

    /**
     * Every message has type 1. The code is set only when non-empty and the error code only when
     * positive, so a call with 0 reports a successful code: (code, 0) for a recognised code,
     * (null, 1002) for manual entry, (null, 1000) for closing without a result.
     */
    private void sendScanMessage(String rawText, int errorCode) {
        ScanUtil.ScanMessage scanMessage = new ScanUtil.ScanMessage();
        if (!TextUtils.isEmpty(rawText)) {
            scanMessage.code = rawText;
        }
        if (errorCode > 0) {
            scanMessage.error_code = errorCode;
        }
        scanMessage.type = 1;
        ScanUtil.postScanMessage(scanMessage);
    }

    @Override
    public void getResult(ScanResult2 scanResult) {
        if (cameraPreView != null && !cameraPreView.getOcrStopping()) {
            if (scanResult.ocrResult == null) {
                return;
            }
            cameraPreView.setOcrStopping(true);

            if (previewMode == 3) {
                if (!TextUtils.isEmpty(scanResult.codeString)) {
                    runOnUiThread(() -> finishWithLightSn(scanResult));
                } else {
                    cameraPreView.setOcrStopping(false);
                }
                return;
            }

            if (scanShelf) {
                if (!TextUtils.isEmpty(scanResult.shelfCode)) {
                    PLog.i(TAG, "getResult shelf," + scanResult.shelfCode);
                    runOnUiThread(() -> finishWithShelf(scanResult));
                } else {
                    cameraPreView.setOcrStopping(false);
                }
                return;
            }

            // A shelf code is ignored outside shelf scanning
            if (!TextUtils.isEmpty(scanResult.shelfCode)) {
                cameraPreView.setOcrStopping(false);
                return;
            }

            if(null != lightBarHelper) {
                // A positive value means the helper took the result; only 1 keeps recognition
                // stopped, and any other positive value reopens the gate.
                int lightRecognize = lightBarHelper.handleScanResult(scanResult, false);
                if (lightRecognize > 0) {
                    Logger.i(TAG, "lightBarRecognize");
                    if (lightRecognize != 1) {
                        cameraPreView.setOcrStopping(false);
                    }
                    return;
                } else if (lightBarHelper.needLightBarScan(scanResult, false)) {
                    Logger.i(TAG, "inValidLightBar");
                    cameraPreView.setOcrStopping(false);
                    return;
                }
            }

            ocrResult = scanResult;
            String waybillCode = scanResult.ocrResult.waybillCode;
            PLog.i(TAG, "getResult," + waybillCode);
            if (!TextUtils.isEmpty(waybillCode)) {
                // The gate stays closed during the query; it reopens through jumpTakePic, button
                // event 0, or the camera restart after showCheckDialog.
                runOnUiThread(() -> queryWaybillOnUi(waybillCode));
            } else {
                // With no waybill, a JS caller accepts only codeType 3 results, whose code is sent
                // back directly; others keep scanning.
                if (fromJs) {
                    if (scanResult.ocrResult.codeType == 3) {
                        resultSent = true;
                        sendScanMessage(scanResult.ocrResult.codeString, 0);
                        finish();
                    } else {
                        cameraPreView.setOcrStopping(false);
                    }
                } else {
                    cameraPreView.setOcrStopping(false);
                }
            }
        }
    }

    private void queryWaybillOnUi(String waybillCode) {
        queryWaybill(waybillCode);
    }

    /**
     * Plays the success sound through the player selected by AbUtils, then returns the shelf code
     * as "captureShelfNumber".
     */
    private void finishWithShelf(ScanResult2 scanResult) {
        if (AbUtils.useNewAudioPlayer()) {
            StationAudioPlayer.getInstance().playByName(this, "ocr_success");
        } else {
            StationAudioPlayer.getInstance().playOcrSuccess(this);
        }
        Intent intent = new Intent();
        intent.putExtra("captureShelfNumber", scanResult.shelfCode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Uses a three-column grid of pickup codes. The panel appears only when the intent supplied
     * displayPackage, and an empty or missing pickupList shows the no-recommendation text instead
     * of the grid.
     */
    private void initPopRecycler() {
        popAdapter = new PickupCodeAdapter();
        popRecyclerView.setAdapter(popAdapter);
        popRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        if (!TextUtils.isEmpty(displayPackage)) {
            NullSafeOps.safeSetText(popInfoText, highlightNumber(displayPackage, packageCount));
            if (pickupList != null && NullSafeOps.safeArrayListSize(pickupList) > 0) {
                popAdapter.setItems(pickupList);
                popAdapter.notifyDataSetChanged();
            } else {
                emptyPickupText.setVisibility(View.VISIBLE);
            }
            popInfoContainer.setVisibility(View.VISIBLE);
        }
        jumpSearchButton.setOnClickListener(v -> onJumpSearchClick(v));
    }

    /**
     * Reopens the recognition gate before leaving, so scanning continues when the user comes back
     * from the search page.
     */
    private void jumpToSearch(String keyword) {
        if (null != cameraPreView) {
            cameraPreView.setOcrStopping(false);
        }
        PLog.i(TAG, "jumpAllPackage: " + keyword);
        Bundle bundle = new Bundle();
        bundle.putString("search_key", keyword);
        bundle.putString("scene", "pop_multi");
        bundle.putBoolean("multi_user", multiUser);

        Router.build("home_search_page").with(bundle).go(this);
    }

    /**
     * Uses the input method service from the application context; the window token comes from
     * whichever view is passed in.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) NullSafeOps.safeGetSystemService(AppContextProvider.getContext(), Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Runs only while the pickup panel or the edit prompt is visible, which needs scanMode 2
     * extras or editTemporary, and only for a non-empty waybill.
     */
    private void queryPackage(String waybillCode) {
        if (popInfoContainer.getVisibility() == View.VISIBLE || outboundLayout.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(waybillCode)) {
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            NullSafeOps.safeMapPut(params, "waybill_code", waybillCode);
            RequestUtil.postForm("/api/orion/op/package/query/out", null, params, new JsonCallback<PopRepoEntity>() {
                @Override
                public void onSuccess(int httpCode, PopRepoEntity errorResponse) {
                    super.onSuccess(httpCode, errorResponse);
                    // Both panels are hidden and the edit target is dropped first; each branch
                    // below shows only what the new result supports.
                    popInfoContainer.setVisibility(View.GONE);
                    outboundLayout.setVisibility(View.GONE);
                    packageInfoForEdit = null;
                    if (null != errorResponse && null != errorResponse.getResult()) {
                        PopRepoEntity.Result result = errorResponse.getResult();
                        // A display block needs both the count text and the query content; its
                        // pickup codes fill the grid, and outBoundResultType 1 marks multiple
                        // users.
                        if (null != result.displayInfo) {
                            if (TextUtils.isEmpty(result.displayInfo.pkgCountDisplay) || TextUtils.isEmpty(result.displayInfo.queryContent)) {
                                return;
                            }
                            popInfoContainer.setVisibility(View.VISIBLE);
                            NullSafeOps.safeSetText(popInfoText, highlightNumber(result.displayInfo.pkgCountDisplay, result.displayInfo.pkgCount));
                            contentPackage = result.displayInfo.queryContent;
                            popAdapter.setItems(result.displayInfo.pickupCodeList);
                            popAdapter.notifyDataSetChanged();
                            multiUser = result.outBoundResultType == 1;
                        } else if (result.outBoundResultType == 4 || result.outBoundResultType == 5) {
                            packageInfoForEdit = result.packageInfoForEdit;
                            outboundLayout.setVisibility(View.VISIBLE);
                            TextView tip = outboundLayout.findViewById(R.id.jump_tip);
                            if (null != tip) {
                                NullSafeOps.safeSetText(tip, result.outBoundResultType == 4 ? "临时号包裹，是否修改为真实手机号" :
                                        "虚拟号包裹，是否修改为真实手机号");
                            }
                        } else {
                            // The remaining branch needs both content and display, and takes
                            // multiUser from the result.
                            if (TextUtils.isEmpty(result.content) || TextUtils.isEmpty(result.display)) {
                                return;
                            }
                            if (popInfoContainer.getVisibility() == View.VISIBLE) {
                                NullSafeOps.safeSetText(popInfoText, result.display);
                                contentPackage = result.content;
                                emptyPickupText.setVisibility(View.GONE);
                            }
                            multiUser = result.multiUser;
                        }
                    }
                }

                @Override
                public void onFailure(int httpCode, String errorResponse) {
                    super.onFailure(httpCode, errorResponse);
                }
            });
        }
    }


    /**
     * Colours the first occurrence of the number's decimal text. With content "3 packages" and
     * number 3, the span covers index 0 to 1. The match may sit inside a longer number: in "13 of
     * 3" the 3 of 13 is coloured. When there is no match, the text is returned uncoloured.
     */
    private SpannableStringBuilder highlightNumber(String content, int number) {
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        int indexOf = content.indexOf(String.valueOf(number));
        if (indexOf >= 0) {
            builder.setSpan(new ForegroundColorSpan(SafeCalls.parseColorSafely("#FF7300")), indexOf, indexOf + NullSafeOps.safeStringLength(String.valueOf(number)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Check-in reads the camera-in mode and interval; any other scanMode reads the camera-out pair
     * plus autoOut. The interval is in seconds, so 2.5 becomes 2500 ms. The whole read runs again
     * on each onResume.
     */
    private void loadScanSetting() {
        BasicSettingEntity.StationSettingDetailDTO basicSettingEntity = BasicSettingManager.getStationSettingDetail();
        if (null != basicSettingEntity) {
            if (scanMode == 1) {
                captureMode = basicSettingEntity.cameraIn;
                captureIntervalMs = (int) (UnboxGuard.unboxDouble(basicSettingEntity.cameraInInterval) * 1000);
            } else {
                captureMode = basicSettingEntity.cameraOut;
                captureIntervalMs = (int) (UnboxGuard.unboxDouble(basicSettingEntity.cameraOutInterval) * 1000);
                autoOut = basicSettingEntity.autoOut;
            }
        }
        // Rescan and preview modes always capture manually, whatever the settings say.
        if (rescan || previewMode == 1 || previewMode == 2) {
            captureMode = 0;
        }
    }

    /**
     * true hides the scanning overlay (hint, viewfinder, top flash, bottom bar, light-bar hint)
     * for typing or capture; false restores it.
     */
    private void setInputMode(boolean isInput) {
        hintText.setVisibility(isInput ? View.GONE : View.VISIBLE);
        viewfinderView.setVisibility(isInput ? View.GONE : View.VISIBLE);
        NullSafeOps.safeSetImageVisibility(topFlashButton, isInput ? View.GONE : View.VISIBLE);
        bottomBar.setVisibility(isInput ? View.GONE : View.VISIBLE);
        if (null != lightBarHelper) {
            lightBarHelper.setHintVisible(!isInput);
        }
    }

    @Override
    public boolean isCapturing() {
        // && binds tighter than ||: check-in without shelf scanning, or preview mode 1 or 2, and
        // never on a PDA. scanMode 2 with previewMode 2 on a phone gives true.
        return (scanMode == 1 && !scanShelf || previewMode == 1 || previewMode == 2) && !AppInfo.isPda();
    }

    @Override
    public boolean needCreatePhoneOcr() {
        // Rescan only takes a photo, so no phone OCR is needed.
        return !rescan;
    }

    @Override
    public boolean isFlashOn() {
        return fromJs;
    }

    @Override
    public boolean isPaused() {
        return true;
    }

    public boolean useDefaultTitleBar() {
        return false;
    }

    /**
     * Shelf scanning swaps the viewfinder for the framing layout and removes every capture
     * control, leaving only the top flash and the hint area.
     */
    private void showShelfMode() {
        viewfinderView.setVisibility(View.GONE);
        framingLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        waybillEditText.setVisibility(View.GONE);
        NullSafeOps.safeSetImageVisibility(topFlashButton, View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
        NullSafeOps.safeSetImageVisibility(flashlightButton, View.GONE);
        NullSafeOps.safeSetImageVisibility(captureButton, View.GONE);
        NullSafeOps.safeSetVisibility(findViewById(R.id.hint_area),View.VISIBLE);
    }

    /**
     * fromJs changes only when "from" is non-empty. Pickup extras are read only for scanMode 2; in
     * other modes they keep their defaults of null, 0 or false.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            scanMode = intent.getIntExtra("scanMode", 0);
            scanShelf = intent.getBooleanExtra("scanShelf", false);
            rescan = intent.getBooleanExtra("rescan", false);
            previewMode = intent.getIntExtra("previewMode", 0);
            pageFrom = intent.getIntExtra("pageFrom", 0);
            packageId = intent.getStringExtra("packageID");
            if (!TextUtils.isEmpty(intent.getStringExtra("from"))) {
                fromJs = NullSafeOps.safeStringEquals(intent.getStringExtra("from"), "js");
            }
            title = intent.getStringExtra("title");
            hideSearchWindow = NullSafeOps.safeStringEquals("true", intent.getStringExtra("hide_search_window"));
            if (scanMode == 2) {
                displayPackage = intent.getStringExtra("displayPackage");
                contentPackage = intent.getStringExtra("contentPackage");
                popWaybillCode = intent.getStringExtra("waybillCodePop");
                editTemporary = intent.getBooleanExtra("editTemporary", false);
                multiUser = intent.getBooleanExtra("multiUser", false);
                packageCount = intent.getIntExtra("packageCount", 0);
                pickupList = intent.getStringArrayListExtra("pickupList");
            }
        }
    }

    @Override
    public void beforeContentLoad() {
        findViewById(R.id.back_layout).setOnClickListener(v -> {
            onBackClick(v);
        });
        if (null != cameraPreView) {
            cameraPreView.setGetOcrResultListener(this);
            cameraPreView.setHasSaveBitmap(true);
            cameraPreView.setKeepLight(true);
            cameraPreView.setOpenLight(ScanUtil.isEnabled());
        }
        if (ScanUtil.isEnabled()) {
            topFlashButton.setImageResource(R.drawable.icon_flashlight_open);
        }
        topFlashButton.setOnClickListener(v -> {
            onTopFlashClick(v);
        });
        flashlightButton.setOnClickListener(v -> {
            onBottomFlashClick(v);
        });

        // The light-bar helper exists only for plain check-in; elsewhere lightBarHelper stays null
        // and getResult and onCaptureResult skip it.
        if (scanMode == 1 && !scanShelf && !rescan) {
            ViewGroup lightBarCardContainer = findViewById(R.id.light_card_camera);
            TextView hintTextView = findViewById(R.id.light_hint);
            lightBarHelper = new LightBarComponent(this, true, lightBarCardContainer, hintTextView, hintText, bottomBar, cameraPreView);
        }
    }

    /**
     * Switches from recognition to photo taking. A closed camera is reopened; an open one only has
     * its recognition gate cleared.
     */
    private void jumpTakePic() {
        PLog.i(TAG, "jumpTakePic");
        if (null != cameraPreView) {
            if (!cameraPreView.isCameraOpened()) {
                if (ScanUtil.isEnabled()) {
                    flashlightButton.setImageResource(R.drawable.icon_flashlight_open);
                }
                cameraPreView.openCamera();
            } else {
                cameraPreView.setOcrStopping(false);
            }
        }
        // Manual capture swaps the top flash for the shutter and bottom flash, and resets the flag
        // so the next bottom flash tap turns the torch on.
        if (captureMode == 0) {
            NullSafeOps.safeSetImageVisibility(topFlashButton, View.INVISIBLE);
            NullSafeOps.safeSetImageVisibility(captureButton, View.VISIBLE);
            NullSafeOps.safeSetImageVisibility(flashlightButton, View.VISIBLE);
            if (null != cameraPreView && cameraPreView.isTorchOn()) {
                flashlightButton.setImageResource(R.drawable.icon_flashlight_open);
            }
            flashlightOn = false;
        }

        // Input mode hides the scanning overlay while the waybill field shows the code being
        // photographed.
        setInputMode(true);
        waybillEditText.setVisibility(View.VISIBLE);
        beginCapture();
    }

    @Override
    public boolean hasImageFrame() {
        // Frames are wanted only for check-in that neither a JS caller nor light-bar mode started.
        return scanMode == 1 && !fromJs && previewMode != 3;
    }

    /**
     * Check-in posts to the query endpoint and check-out to the can-out endpoint. A passed check
     * moves to capture; a failed one shows a toast and goes through showCheckDialog.
     */
    private void queryWaybill(String waybillCode) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "waybill_code", waybillCode);
        if (scanMode == 1) {
            RequestUtil.postForm("/api/orion/op/package/query", null, params, new JsonCallback<CaptureCheckInResponse>() {
                @Override
                public void onFailure(int httpCode, String errorResponse) {
                    super.onFailure(httpCode, errorResponse);
                    ToastUtil.showTextCentered(errorResponse);
                    showCheckDialog();
                }

                @Override
                public void onSuccess(int httpCode, CaptureCheckInResponse errorResponse) {
                    super.onSuccess(httpCode, errorResponse);
                    if (errorResponse != null && errorResponse.result != null && errorResponse.result.checkResult) {
                        // The field is filled after jumpTakePic has shown it; a non-empty code
                        // leaves the watcher's clear-to-scan branch alone.
                        jumpTakePic();
                        waybillEditText.setText(waybillCode);
                    } else {
                        if (errorResponse != null) {
                            ToastUtil.showTextCentered(errorResponse.errorMsg);
                        }
                        showCheckDialog();
                    }
                }
            });
        } else {
            RequestUtil.postWithParams("/api/orion/op/package/can/out", null, params, new JsonCallback<CaptureCheckOutResponse>() {
                @Override
                public void onFailure(int httpCode, String errorResponse) {
                    super.onFailure(httpCode, errorResponse);
                    ToastUtil.showTextCentered(errorResponse);
                    showCheckDialog();
                }

                @Override
                public void onSuccess(int httpCode, CaptureCheckOutResponse errorResponse) {
                    super.onSuccess(httpCode, errorResponse);
                    if (errorResponse != null) {
                        // The toast's buttons decide further steps: 1006 continues a multi-package
                        // pickup with manual capture, and 0 resumes scanning.
                        GlobalToastUtils.showWithCallback(errorResponse, PicScanActivity.this, new ValueConsumer<SuccessToast.Button>() {
                            @Override
                            public void accept(SuccessToast.Button button) {
                                if (null == button) {
                                    return;
                                }
                                switch (button.event_type) {
                                    case 1006:
                                        // Continue with multi-package pickup: capture manually
                                        captureMode = 0;
                                        multiPickUp = true;
                                        if (button.history_click != null) {
                                            historyClick = JSONFormatUtils.toJson(button.history_click);
                                        }
                                        jumpTakePic();
                                        waybillEditText.setText(waybillCode);
                                        outboundLayout.setVisibility(View.GONE);
                                        break;
                                    case 0:
                                        if (null != cameraPreView) {
                                            cameraPreView.setOcrStopping(false);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        // The pickup panel from the intent applies only to its own waybill, so a
                        // different code hides it.
                        if (!TextUtils.equals(popWaybillCode, waybillCode)) {
                            popInfoContainer.setVisibility(View.INVISIBLE);
                        }
                        // Toast type "11" leaves the next step to the button callback, so neither
                        // capture nor the camera restart runs here.
                        if (null != errorResponse.toast && TextUtils.equals(errorResponse.toast.type, "11")) {
                            return;
                        }
                        // Capture starts only if the response reports success and a passed check.
                        if (errorResponse.result != null && errorResponse.success && errorResponse.result.checkResult) {
                            jumpTakePic();
                            outboundLayout.setVisibility(View.GONE);
                            waybillEditText.setText(waybillCode);
                            return;
                        }
                    }
                    showCheckDialog();
                }
            });
        }
    }

    /**
     * Pauses an open camera; after 2000 ms restoreInputPanel reopens it, unless the input panel
     * has been opened in the meantime.
     */
    private void showCheckDialog() {
        PLog.i(TAG, "showCheckDialog");
        if (null != cameraPreView && cameraPreView.isCameraOpened()) {
            cameraPreView.pauseCamera();
        }
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PicScanActivity#showCheckDialog", () -> restoreInputPanel(), 2000L);
    }

    /**
     * Marks the preview as capturing and hides the pickup panel. For automatic capture, a positive
     * delay or a pending manual entry schedules endCapture after captureIntervalMs with a warning
     * toast; otherwise the shot is requested at once with the waybill field hidden. With mode 1,
     * delay 0 and no pending entry, nothing is shown; with delay 1500, both toasts appear and the
     * shot follows 1500 ms later.
     */
    private void beginCapture() {
        if (null != cameraPreView) {
            cameraPreView.setBeginCapture(true);
        }
        popInfoContainer.setVisibility(View.GONE);
        // Automatic capture: shoot at once, or after the configured delay
        if (captureMode == 1) {
            if (captureIntervalMs > 0 || waitingCapture) {
                ToastUtil.showTextCentered("即将拍摄包裹面单照片，注意放正放平");
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PicScanActivity#beginCapture", () -> endCapture(), captureIntervalMs);
            } else {
                waybillEditText.setVisibility(View.INVISIBLE);
                if (null != cameraPreView) {
                    cameraPreView.setEndCapture(true);
                }
            }
        }
        // The prompt toast is skipped only for an immediate automatic shot.
        if (captureMode != 1 || captureIntervalMs > 0 || waitingCapture) {
            ToastUtil.showTextCentered("请拍摄包裹面单照片，注意放正放平");
        }
        waitingCapture = false;
    }

    @Override
    public void setFrame(ImageItem2 imageItem) {
        captureResult = null;
        if (null != imageItem && null != imageItem.bitmap) {

            if (null != cameraPreView) {
                ScanUtil.setEnabled(cameraPreView.isTorchOn());
            }
            // Preview modes pause the camera on the new frame and keep it until Done accepts it.
            if (previewMode == 1 || previewMode == 2) {
                runOnUiThread(() -> onRecaptureResult(imageItem));
                if (null != cameraPreView) {
                    cameraPreView.pauseCamera();
                }
                captureResult = imageItem;
            } else {
                runOnUiThread(() -> onCaptureResult(imageItem));
            }
        }
    }

    /**
     * The frame is cached first for whichever screen comes next. Rescan returns RESULT_OK when no
     * package id was given, and otherwise opens the check-out screen in mode 0 for that package.
     */
    private void onCaptureResult(ImageItem2 imageItem) {
        if (null != cameraPreView) {
            cameraPreView.pauseCamera();
        }
        PLog.i(TAG, "captureResult");
        OcrCache.setFrame(imageItem);
        if (rescan) {
            if (TextUtils.isEmpty(packageId)) {
                setResult(Activity.RESULT_OK, new Intent());
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("pop_mode", 0);
                bundle.putString("packageId", packageId);
                bundle.putInt("pageFrom", pageFrom);
                Router.build("capture_pop_repo").with(bundle).go(this);
            }
            finish();
        } else {
            // A light-bar code and its check timings are merged into the scan result; a failing
            // merge is only logged, so the capture still goes ahead.
            if (null != ocrResult && null != lightBarHelper) {
                ocrResult.codeString = lightBarHelper.getLightBarCode();
                ocrResult.rawText = lightBarHelper.getLightBarContent();
                try {
                    if (null != ocrResult.timings && !lightBarHelper.getLightCheckTimes().isEmpty()) {
                        ocrResult.timings.putAll(lightBarHelper.getLightCheckTimes());
                    }
                } catch (Exception e) {
                    PLog.e(TAG, "put lightCompleteTime error: " + NullSafeOps.safeExceptionMessage(e));
                }
            }
            OcrCache.setResult(ocrResult);
            // Only the check-out path calls finish here.
            if (scanMode == 1) {
                SendRequestUtils.navigateToPushRepo(this, this, true, null);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("pop_mode", autoOut);
                bundle.putBoolean("setting", true);
                bundle.putBoolean("isMultiPickUp", multiPickUp);
                if (historyClick != null) {
                    bundle.putString("historyClick", historyClick);
                }
                Router.build("capture_pop_repo").with(bundle).go(this);
                finish();
            }
        }
    }

    /**
     * Shows the new frame as a still with the retake and done buttons, in the white title style.
     */
    private void onRecaptureResult(ImageItem2 imageItem) {
        PLog.i(TAG, "recaptureResult");
        setTitleBarStyle(false);
        if (null != cameraPreView) {
            cameraPreView.setVisibility(View.GONE);
        }
        NullSafeOps.safeSetImageVisibility(captureButton, View.INVISIBLE);
        NullSafeOps.safeSetImageVisibility(flashlightButton, View.INVISIBLE);
        NullSafeOps.safeSetImageVisibility(previewImage, View.VISIBLE);
        previewImage.setImageBitmap(imageItem.bitmap);
        recaptureLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The delayed shot from beginCapture; copies the waybill field into the result as the manual
     * shutter does.
     */
    private void endCapture() {
        if (null != cameraPreView) {
            cameraPreView.setEndCapture(true);
        }
        if (ocrResult != null && ocrResult.ocrResult != null) {
            ocrResult.ocrResult.waybillCode = waybillEditText.getCurrentText();
        }
    }

    /**
     * Skipped while the input panel is open, so a user who started typing during the delay is not
     * pulled back to the camera.
     */
    private void restoreInputPanel() {
        if (inputPanel.getVisibility() != View.VISIBLE) {
            if (null != cameraPreView) {
                cameraPreView.setOpenLight(flashlightOn);
                cameraPreView.openCamera();
            }
            setInputMode(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        queryPackage(popWaybillCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadScanSetting();
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra("setting", false)) {
                BasicSettingManager.bindSettingReminder((ViewGroup) titleBar.findViewById(R.id.rl_setting),
                        scanMode == 1 ? "photo_in" : "photo_out");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fromJs && !resultSent) {
            sendScanMessage(null, 1000);
        }
    }

}
