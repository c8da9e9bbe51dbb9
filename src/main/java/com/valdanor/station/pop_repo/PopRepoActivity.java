/*
 * Drives a parcel-station screen that takes packages out, in one of four modes set by the
 * launching intent's "pop_type" extra. Codes come from typing, from a camera OCR preview on
 * phones, from a scanner result on PDA devices, or from the photo component. Each path ends in
 * handleCode or onOcrResultUi, which fill the code input and pass the work to the PopComponent
 * flow controller. PhotoComponent holds captured images, and FoundationComponent holds the reason
 * lists and the auto-scan-out switch. beforeContentLoad relies on views found in initViews, and
 * the flow controller's canScan flag lets only one phone OCR result be processed at a time.
 */
package com.valdanor.station.pop_repo;

import android.arch.core.util.Function;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.AppSetup;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.pop_repo.component.FoundationComponent;
import com.valdanor.station.pop_repo.component.PhotoComponent;
import com.valdanor.station.pop_repo.component.PopComponent;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.util.ScanUtil;

import java.util.List;

/**
 * Implementing Function lets the activity hand out reason lists by key through apply. The text,
 * click, OCR and jump-scan callbacks all act on the same fields below.
 */
public class PopRepoActivity extends BaseStationActivity implements Function, TextWatcher, View.OnClickListener, OcrListener, EditTextWithDelete.JumpScanListener {
    private TextView confirmButton;
    private TextView tipView;
    private ViewGroup backLayout;
    private TextView submitButton;
    private View resultLayout;
    private EditTextWithDelete codeInput;
    private CameraPreView cameraPreView;
    private RecyclerView recyclerView;
    /**
     * 1 is scan-out by code, 2 is a returned-package lookup by waybill, and 3 and 4 act on a
     * package id taken from the intent. It is -1 when the extra is absent, which onClick logs as a
     * route error.
     */
    private int pageType;
    private LinearLayout cameraContainer;
    private TextView secondaryButton;
    private LinearLayout scanToggleLayout;
    private TextView scanToggleText;
    private LinearLayout scanContent;
    private ImageView scanToggleIcon;
    /**
     * Created only when the pickup task is shown. Otherwise it stays null and is passed to
     * PopComponent as null.
     */
    private PopTaskHolder scanPresenter;
    private RelativeLayout hintLayout;
    private TextView scanButton;
    /**
     * Starts true in the constructor and is flipped by the scan toggle. getResult drops every OCR
     * result while it is false.
     */
    private boolean scanExpanded;
    private int pageFrom;
    /**
     * Boxed so that null can mean the intent extra has not been read yet.
     */
    private Boolean showPickupTask;
    /**
     * Waybill last handled by onOcrResultUi, so a repeat of the same code is skipped. It is
     * cleared in onDestroy.
     */
    private String lastWaybillCode;
    private PhotoComponent imageOcrHelper;
    private FoundationComponent dataManager;
    private PopComponent flowController;
    /**
     * Read only in mode 4, where it picks the communicate confirmation over a direct return.
     */
    private boolean needCommunicate;

    public PopRepoActivity() {
        // An installed hot patch may take over any method that starts with this check
        if (EfixPatchProxy.intercept(this, 1103).intercepted) {
            return;
        }
        this.scanExpanded = true;
        this.needCommunicate = false;
    }

    private void initComponents() {
        if (EfixPatchProxy.intercept(this, 1119).intercepted) {
            return;
        }
        // Codes recognised by the photo component come back through onCodeResult into handleCode.
        this.imageOcrHelper = new PhotoComponent(this, this.recyclerView, code -> onCodeResult(code));
        this.dataManager = new FoundationComponent(this);
        // Takes views that must already be set by initViews. scanPresenter is null here when the
        // pickup task is not shown.
        this.flowController = new PopComponent(this, this.scanPresenter, this.confirmButton, this.tipView, this.hintLayout, this.codeInput, this.resultLayout);
    }

    private List<com.valdanor.station.pop_repo.entity.PopReasonOption> getPendingList() {
        PatchResult patchResult = EfixPatchProxy.intercept(this, 1124);
        if (patchResult.intercepted) {
            return (List) patchResult.value;
        }
        return this.dataManager.getReturnedReasons();
    }

    private List<com.valdanor.station.pop_repo.entity.PopReasonOption> getOtherList() {
        PatchResult patchResult = EfixPatchProxy.intercept(this, 1127);
        if (patchResult.intercepted) {
            return (List) patchResult.value;
        }
        return this.dataManager.getReturnedStatuses();
    }

    /**
     * Hides the camera, result and tip views and clears collected photos. The argument only
     * controls whether the confirm button is enabled.
     */
    private void resetUi(boolean confirmEnabled) {
        if (EfixPatchProxy.interceptWithArg(confirmEnabled ? (byte) 1 : (byte) 0, this, 1161).intercepted) {
            return;
        }
        // Stays null on PDA devices, because initViews returns before creating the preview there.
        CameraPreView cameraPreView = this.cameraPreView;
        if (cameraPreView != null) {
            LinearLayout linearLayout = this.cameraContainer;
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            }
            cameraPreView.setVisibility(View.GONE);
        }
        NullSafeOps.setVisibility(this.resultLayout, View.GONE);
        this.tipView.setVisibility(View.GONE);
        this.confirmButton.setEnabled(confirmEnabled);
        this.imageOcrHelper.clearPhotos();
    }

    private void handleCode(String code) {
        if (EfixPatchProxy.interceptWithArg(code, this, 1231).intercepted) {
            return;
        }
        Logger.i("PopRepoActivity", "code:" + code + ", curPageType:" + this.pageType);
        // In mode 1 the confirm button is enabled only for a non-empty code, and control then
        // falls through to the shared out-scan tail below.
        int i = this.pageType;
        if (i == 1) {
            this.codeInput.setText(code);
            this.confirmButton.setEnabled(!TextUtils.isEmpty(code));
        } else if (i == 2) {
            // Mode 2 clears any earlier package id to -1 so that the lookup treats the code as
            // new. It returns before the out-scan tail.
            this.flowController.setPackageId(-1L);
            this.codeInput.setText(code);
            this.flowController.checkReturned();
            return;
        }
        this.codeInput.setText(code);
        // With "scan_auto_out" absent from the intent, the switch defaults to true, so a code goes
        // straight to submitOutScan(null, null) instead of the pre-check.
        if (this.dataManager.isAutoScanOut()) {
            this.flowController.submitOutScan(null, null);
        } else {
            this.flowController.preOutPackage();
        }
    }

    private boolean isShowPickupTask() {
        PatchResult patchResult = EfixPatchProxy.intercept(this, 1262);
        if (patchResult.intercepted) {
            return ((Boolean) patchResult.value).booleanValue();
        }
        // The flag is read once from the "show_pickup_task" extra (default false) and cached. This
        // keeps getLayoutId and initViews in agreement about which layout and which views exist.
        if (this.showPickupTask == null) {
            this.showPickupTask = Boolean.valueOf(getIntent().getBooleanExtra("show_pickup_task", false));
        }
        return UnboxGuard.unboxBoolean(this.showPickupTask);
    }

    private void onCodeResult(String code) {
        if (EfixPatchProxy.interceptWithArg(code, this, 1266).intercepted) {
            return;
        }
        // This is the callback given to PhotoComponent, and it only forwards to handleCode.
        handleCode(code);
    }

    /**
     * Any action other than EditorInfo.IME_ACTION_DONE returns true, so the event is consumed and
     * ignored. On DONE, a package id of 0 or less means no package has been found yet, so it is
     * looked up first and returned only on a later DONE.
     */
    private boolean onSearchAction(TextView textView, int actionId, KeyEvent keyEvent) {
        PatchResult patchResult = EfixPatchProxy.interceptWithThreeArgs(textView, actionId, keyEvent, this, 1274);
        if (patchResult.intercepted) {
            return ((Boolean) patchResult.value).booleanValue();
        }
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        if (this.flowController.getPackageId() <= 0) {
            this.flowController.checkReturned();
            return false;
        }
        this.flowController.returnPackage();
        return false;
    }

    /**
     * Mode 1 editor action. Only DONE pre-checks the typed code, and the result panel is
     * hidden while that request runs.
     */
    private boolean onSubmitAction(TextView textView, int actionId, KeyEvent keyEvent) {
        PatchResult patchResult = EfixPatchProxy.interceptWithThreeArgs(textView, actionId, keyEvent, this, 1285);
        if (patchResult.intercepted) {
            return ((Boolean) patchResult.value).booleanValue();
        }
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        this.flowController.preOutPackage();
        NullSafeOps.setVisibility(this.resultLayout, View.GONE);
        return false;
    }

    private void onEnableChanged(boolean enabled) {
        if (EfixPatchProxy.interceptWithArg(enabled ? (byte) 1 : (byte) 0, this, 1292).intercepted) {
            return;
        }
        // Given to the flow controller in setDependencies. Whatever flag it reports becomes the
        // confirm button's state after the UI reset.
        resetUi(enabled);
    }

    private void onOcrResultUi(ScanResult2 scanResult2) {
        if (EfixPatchProxy.interceptWithArg(scanResult2, this, 1294).intercepted) {
            return;
        }
        String waybillCode = scanResult2.ocrResult.waybillCode;
        // Example: if waybill X was just handled and X is read again, the repeat only reopens the
        // scan gate. A different code must arrive before X is handled again.
        if (TextUtils.equals(waybillCode, this.lastWaybillCode)) {
            this.flowController.setCanScan(true);
            return;
        }
        this.lastWaybillCode = waybillCode;
        // With the flag on, the manual flag and the pending image are updated only after the
        // duplicate check, so a repeated frame does not replace the saved image.
        if (AbTest.isTrue("ab_pop_image_opt_3000", true)) {
            this.imageOcrHelper.updateManualFlag(scanResult2);
        }
        if (AbTest.isTrue("ab_pop_image_opt_3000", true)) {
            this.imageOcrHelper.setPendingImage(scanResult2.image);
        }
        if (this.pageType == 2) {
            handleCode(waybillCode);
            // The returned-package lookup never reopens the scan gate, so it is reopened here.
            this.flowController.setCanScan(true);
            return;
        }
        // For modes other than 2, this repeats handleCode's shared tail without its mode-1
        // confirm-button step.
        this.codeInput.setText(waybillCode);
        if (this.dataManager.isAutoScanOut()) {
            this.flowController.submitOutScan(null, null);
        } else {
            this.flowController.preOutPackage();
        }
    }

    private void onPdaOcrResult(ScanResult2 scanResult2) {
        if (EfixPatchProxy.interceptWithArg(scanResult2, this, 1297).intercepted) {
            return;
        }
        // The PDA path skips both the duplicate check and the scan gate, and goes straight into
        // handleCode.
        handleCode(scanResult2.ocrResult.waybillCode);
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.intercept(this, 1106).intercepted) {
            return;
        }
        // The toggle views exist only in the v2 layout, which getLayoutId picks under the same
        // flag.
        if (isShowPickupTask()) {
            this.scanToggleLayout = (LinearLayout) findViewById(R.id.ll_scan_toggle);
            this.scanToggleIcon = (ImageView) findViewById(R.id.iv_scan_toggle_icon);
            this.scanToggleText = (TextView) findViewById(R.id.tv_scan_toggle);
            this.scanContent = (LinearLayout) findViewById(R.id.ll_scan_content);
            this.scanPresenter = new PopTaskHolder(this);
            this.scanPresenter.setTrackParams(getPageParams());
            this.scanToggleLayout.setOnClickListener(this);
        }
        this.secondaryButton = (TextView) findViewById(R.id.tv_back_secondary);
        this.secondaryButton.setOnClickListener(this);
        this.scanButton = (TextView) findViewById(R.id.tv_scan_repo);
        this.scanButton.setOnClickListener(this);
        this.hintLayout = (RelativeLayout) findViewById(R.id.rl_code_hint);
        NullSafeOps.setText((TextView) findViewById(R.id.tv_code_info_hint), "取件码");
        this.hintLayout.setVisibility(View.GONE);
        this.confirmButton = (TextView) findViewById(R.id.tv_back);
        this.tipView = (TextView) findViewById(R.id.tv_return_tip);
        this.submitButton = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.tv_jump_all).setOnClickListener(this);
        NullSafeOps.setText(this.submitButton, "出库");
        this.resultLayout = findViewById(R.id.ll_result);
        this.backLayout = (ViewGroup) findViewById(R.id.rl_back);
        this.codeInput = (EditTextWithDelete) findViewById(R.id.scan_result);
        this.recyclerView = (RecyclerView) findViewById(R.id.rv_images);
        this.cameraContainer = (LinearLayout) findViewById(R.id.camera_container);
        this.confirmButton.setOnClickListener(this);
        this.backLayout.setOnClickListener(this);
        // On PDA devices the scan icon and camera area are hidden, and no preview is created, so
        // cameraPreView stays null for the life of the activity.
        if (AppInfo.isPda()) {
            this.codeInput.hideScanIcon();
            this.cameraContainer.setVisibility(View.GONE);
            return;
        }
        this.cameraContainer.setVisibility(View.VISIBLE);
        // The preview layout is inflated for the container (so its root keeps its 240dp height);
        // its root is the preview itself.
        View inflate = LayoutInflater.from(this).inflate(R.layout.camera_preview, this.cameraContainer, false);
        this.cameraContainer.addView(inflate);
        this.cameraPreView = (CameraPreView) inflate;
        this.cameraPreView.setVisibility(View.VISIBLE);
        // The preview delivers its recognition results to getResult through OcrListener.
        this.cameraPreView.setGetOcrResultListener(this);
        this.cameraPreView.setHasSaveBitmap(true);
        this.cameraPreView.setKeepLight(true);
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.intercept(this, 1111).intercepted) {
            return;
        }
        // Must come first, because flowController and dataManager are used in the following steps.
        initComponents();
        this.codeInput.setJumpScan(this);
        this.codeInput.addTextWatcher(this);
        // Both extras default to -1 when absent. pageType must be read before setDependencies,
        // which receives it.
        this.pageType = getIntent().getIntExtra("pop_type", -1);
        this.pageFrom = getIntent().getIntExtra("page_from", -1);
        this.needCommunicate = getIntent().getBooleanExtra("need_communicate", false);
        this.flowController.setDependencies(this.imageOcrHelper, this.dataManager, enabled -> onEnableChanged(enabled), this.pageType, this.pageFrom);
        // The auto-scan-out switch defaults to true when the extra is missing.
        this.dataManager.setAutoScanOut(getIntent().getBooleanExtra("scan_auto_out", true));
        Logger.i("PopRepoActivity", "curPageType == " + this.pageType);
        this.dataManager.loadReturnedData();
        int i = this.pageType;
        if (i == 1) {
            if (isShowPickupTask()) {
                NullSafeOps.setText(this.submitButton, "出库");
            } else {
                NullSafeOps.setText(this.submitButton, "扫码出库");
            }
            this.codeInput.hideScanIcon();
            NullSafeOps.setVisibility(this.resultLayout, View.GONE);
            // In mode 1, the keyboard's DONE action runs onSubmitAction.
            KeyListenerBinder.bind(this.codeInput.getEditText(), (textView, actionId, keyEvent) -> onSubmitAction(textView, actionId, keyEvent));
            this.codeInput.requestFocus();
            // The fixed page sn and a page id built from the same sn plus a generated track id go
            // into the page params, which onClick later sends with its click event.
            NullSafeOps.put(getPageParams(), "page_sn", "114424");
            NullSafeOps.put(getPageParams(), "page_id", "114424" + com.melvetor.android.common.stat.EventTracker.generateTrackId());
            return;
        }
        if (i == 2) {
            this.codeInput.setHint("扫描或手动输入运单号");
            NullSafeOps.setText(this.submitButton, "退件出库");
            if (AppInfo.isPda()) {
                this.codeInput.hideScanIcon();
            }
            // The lookup screen starts with the confirm button disabled and the result, tip and
            // camera views hidden.
            resetUi(false);
            KeyListenerBinder.bind(this.codeInput.getEditText(), (textView, actionId, keyEvent) -> onSearchAction(textView, actionId, keyEvent));
            this.codeInput.requestFocus();
            return;
        }
        if (i == 3 || i == 4) {
            NullSafeOps.setText(this.submitButton, "退件出库");
            if (AppInfo.isPda()) {
                this.codeInput.hideScanIcon();
            }
            this.confirmButton.setEnabled(true);
            this.codeInput.setVisibility(View.GONE);
            this.flowController.setPackageCode(getIntent().getStringExtra("id"));
            // An absent or empty "id" extra ends the activity at once, since modes 3 and 4 have
            // nothing to act on without it.
            if (TextUtils.isEmpty(this.flowController.getPackageCode())) {
                PLog.i("PopRepoActivity", "id is null");
                finish();
                return;
            }
            // resetUi hides the result layout, so it is shown again right after.
            resetUi(true);
            NullSafeOps.setVisibility(this.resultLayout, View.VISIBLE);
            this.tipView.setVisibility(View.GONE);
            this.imageOcrHelper.clearPhotos();
        }
    }

    @Override
    public BaseStationActivity getActivity() {
        return this;
    }

    @Override
    public String getScanTitle() {
        return "扫码出库";
    }

    @Override
    public String getScanTips() {
        // Only the returned-package lookup asks for a waybill or barcode. Every other mode
        // mentions a shelf number instead.
        return this.pageType == 2 ? "扫描运单号或条码" : "扫描运单号或货架号";
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public Object apply(Object obj) {
        // The argument is cast to Integer, so a value of any other type throws ClassCastException.
        return queryList((Integer) obj);
    }

    public List<com.valdanor.station.pop_repo.entity.PopReasonOption> queryList(Integer num) {
        PatchResult patchResult = EfixPatchProxy.interceptWithArg(num, this, 1130);
        if (patchResult.intercepted) {
            return (List) patchResult.value;
        }
        // A key of 1 gives the returned reasons, and any other key gives the returned statuses.
        if (UnboxGuard.unboxInt(num) == 1) {
            return getPendingList();
        }
        return getOtherList();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public int getLayoutId() {
        PatchResult patchResult = EfixPatchProxy.intercept(this, 1104);
        if (patchResult.intercepted) {
            return ((Integer) patchResult.value).intValue();
        }
        return isShowPickupTask() ? R.layout.fragment_pop_repo_v2 : R.layout.fragment_pop_repo;
    }

    @Override
    public void getResult(ScanResult2 scanResult2) {
        if (EfixPatchProxy.interceptWithArg(scanResult2, this, 1108).intercepted) {
            return;
        }
        // A result is handled only when it has a non-empty waybill, the activity is alive and the
        // scan section is expanded.
        if (scanResult2 != null && scanResult2.ocrResult != null && !TextUtils.isEmpty(scanResult2.ocrResult.waybillCode) && !isDestroyed() && this.scanExpanded) {
            String picInfoText = "";
            // PDA results skip the canScan gate. They are posted to the UI thread through the
            // thread pool, then handled by onPdaOcrResult.
            if (AppInfo.isPda()) {
                this.imageOcrHelper.updateManualFlag(scanResult2);
                this.dataManager.startTiming(scanResult2);
                this.imageOcrHelper.setPendingImage(scanResult2.image);
                this.imageOcrHelper.setBrightness(scanResult2);
                StringBuilder sb = new StringBuilder();
                sb.append("is pda ocr mPicInfo:");
                Object picInfo = scanResult2.image;
                if (picInfo != null) {
                    picInfoText = picInfo.toString();
                }
                sb.append(picInfoText);
                PLog.i("PopRepoActivity", sb.toString());
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PopRepoActivity#getResult", new Runnable() {
                    @Override
                    public final void run() {
                        PopRepoActivity.this.onPdaOcrResult(scanResult2);
                    }
                });
                return;
            }
            // With the flag off, the manual flag is updated for every phone result, even ones the
            // gate then drops. With it on, the update waits until onOcrResultUi has done its
            // duplicate check.
            if (!AbTest.isTrue("ab_pop_image_opt_3000", true)) {
                this.imageOcrHelper.updateManualFlag(scanResult2);
            }
            if (!this.flowController.getCanScan()) {
                PLog.e("PopRepoActivity", "pop_RequestEnd is false");
                return;
            }
            this.dataManager.startTiming(scanResult2);
            if (!AbTest.isTrue("ab_pop_image_opt_3000", true)) {
                this.imageOcrHelper.setPendingImage(scanResult2.image);
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append("is phone ocr mPicInfo:");
            Object picInfo2 = scanResult2.image;
            if (picInfo2 != null) {
                picInfoText = picInfo2.toString();
            }
            sb2.append(picInfoText);
            PLog.i("PopRepoActivity", sb2.toString());
            // The gate closes before the UI work is posted, so frames that arrive in the meantime
            // are dropped at the canScan check above.
            this.flowController.setCanScan(false);
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    PopRepoActivity.this.onOcrResultUi(scanResult2);
                }
            });
            return;
        }
        PLog.e("PopRepoActivity", "result is null or activity is destroy");
        this.imageOcrHelper.updateManualFlag(scanResult2);
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (EfixPatchProxy.interceptWithThreeArgs(requestCode, resultCode, intent, this, 1227).intercepted) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded after the base handling so that PhotoComponent receives every activity result.
        this.imageOcrHelper.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        // Clicks that ClickThrottle reports as too quick are ignored, along with patched calls.
        if (EfixPatchProxy.interceptWithArg(view, this, 1146).intercepted || ClickThrottle.isThrottled()) {
            return;
        }
        int id = view.getId();
        // Both confirm buttons run the same action, which depends on the page mode.
        if (id == R.id.tv_back || id == R.id.tv_back_secondary) {
            int i = this.pageType;
            if (i == 1) {
                this.flowController.submitOutScan(null, null);
                NullSafeOps.setVisibility(this.resultLayout, View.GONE);
                EventTracker.trackClick("6705447", getPageParams(), null, true);
                return;
            } else if (i == 2) {
                // Like DONE in onSearchAction, the first press looks the package up, and a press
                // after a package id is known returns it.
                if (this.flowController.getPackageId() <= 0) {
                    this.flowController.checkReturned();
                    return;
                } else {
                    this.flowController.returnPackage();
                    return;
                }
            } else if (i == 3) {
                this.flowController.confirmCommunicated(false, false);
                return;
            } else if (i == 4) {
                // Mode 4 asks for the communicate confirmation only when the intent set
                // "need_communicate". Otherwise it returns by package code directly.
                if (this.needCommunicate) {
                    this.flowController.confirmCommunicated(false, true);
                    return;
                } else {
                    this.flowController.returnPackageCode();
                    return;
                }
            } else {
                Logger.i("PopRepoActivity", "router param error " + this.pageType);
                return;
            }
        }
        if (id == R.id.rl_back) {
            finish();
        } else if (id == R.id.tv_jump_all) {
            this.flowController.jumpAllPackage();
        } else if (id == R.id.ll_scan_toggle) {
            // Collapsing hides the scan content and sets scanExpanded to false, which also makes
            // getResult ignore camera results until the section is expanded again.
            if (this.scanExpanded) {
                this.scanExpanded = false;
                this.scanContent.setVisibility(View.GONE);
                this.scanToggleIcon.setImageResource(R.drawable.down);
                NullSafeOps.setText(this.scanToggleText, "展开扫描出库");
            } else {
                this.scanExpanded = true;
                this.scanContent.setVisibility(View.VISIBLE);
                this.scanToggleIcon.setImageResource(R.drawable.up);
                NullSafeOps.setText(this.scanToggleText, "收起扫描出库");
            }
        } else if (id == R.id.tv_scan_repo) {
            ScanUtil.openPackageEdit(this.flowController.getPackageInfoForEdit(), this);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        if (EfixPatchProxy.interceptWithArg(bundle, this, 1105).intercepted) {
            return;
        }
        super.onCreate(bundle);
        // Setup runs after the base onCreate.
        AppSetup.init();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.intercept(this, 1137).intercepted) {
            return;
        }
        super.onDestroy();
        // Cleared so the duplicate check holds nothing once the screen is gone. The camera views
        // go to the photo component for reset, and cameraPreView is null on PDA devices.
        this.lastWaybillCode = null;
        this.imageOcrHelper.resetCameraView(this.cameraPreView, this.cameraContainer);
    }

    @Override
    public void onPause() {
        if (EfixPatchProxy.intercept(this, 1132).intercepted) {
            return;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.intercept(this, 1134).intercepted) {
            return;
        }
        super.onResume();
        // Each time the screen returns to the foreground, the auto-scan-out switch is synced again
        // and packages awaiting out-scan are queried again.
        this.dataManager.syncAutoScanOut(this.pageType, getIntent(), (ViewGroup) findViewById(R.id.ll_out_switch));
        this.flowController.queryPackageForOut();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (EfixPatchProxy.interceptWithFourArgs(charSequence, start, before, count, this, 1140).intercepted) {
            return;
        }
        // Any edit hides the tip and the code hint.
        this.tipView.setVisibility(View.GONE);
        this.hintLayout.setVisibility(View.GONE);
        int pageType = this.pageType;
        if (pageType == 1) {
            this.confirmButton.setEnabled(!TextUtils.isEmpty(charSequence));
        } else if (pageType == 2) {
            // In mode 2, each text change clears the package id and runs the lookup again. A later
            // DONE or confirm press then returns only a package found for the current text.
            this.flowController.setPackageId(-1L);
            this.flowController.checkReturned();
        }
    }
}
