/*
 * Runs the mobile-number part of an intake screen. It attaches listeners to input views that the
 * caller creates, asks the server for customer data when a valid mobile is typed, and applies
 * customer records that OCR recognised. prePush takes the OCR candidate list. A single candidate
 * passes through handleTempMobileSetting and is then applied. When the server asks for a floating
 * layer, the list goes to a MultiResultLayer, and that layer reports the chosen entry back through
 * onResultSelected. Network callbacks, text watchers and the apply methods all read and write the
 * same flags: needCommunicate, temporaryMobileStatus, mobileType, skipNextWatch and the
 * name/mobile edit markers. bindDependencies must run before the first lookup or OCR apply. reset
 * clears this state between parcels.
 */
package com.valdanor.station.push_repo.component;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.push_repo.R;
import com.valdanor.station.push_repo.batch.PushRepoBatchActivity;
import com.valdanor.station.push_repo.entity.CustomerResponse;
import com.valdanor.station.push_repo.entity.OcrParseEntity;
import com.valdanor.station.push_repo.entity.PrepareResponse;
import com.valdanor.station.push_repo.helper.PushRepoRuleUtil;
import com.valdanor.station.push_repo.helper.PushRepoViewUtil;
import com.valdanor.station.push_repo.helper.TemporaryMobileDialogManager;
import com.valdanor.station.push_repo.multi_result.MultiResultData;
import com.valdanor.station.push_repo.multi_result.MultiResultLayer;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.PhoneCardAdapter;
import com.valdanor.station.scan_component.PhoneMatchPopup;
import com.valdanor.station.scan_component.entity.CustomerInfoResponse;
import com.valdanor.station.scan_component.lightbar.LightBarComponent;
import com.valdanor.station.scan_component.util.SettingUpdater;
import com.valdanor.station.uikit.LineFeedLayoutManager;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.keyboard.FastSelect;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.widgets.tag.TagAdapter;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener of its own MultiResultLayer, so picks from the layer arrive in
 * onResultSelected and the manual-entry choice arrives in onManualInput.
 */
public class PhoneComponent implements MultiResultLayer.ResultSelectedListener {

    private static final String TAG = "PhoneComponent";

    /**
     * Set by the phone watcher when the text differs from lastMobile. Cleared by the OCR fill
     * paths, clearInputs, onManualInput and reset. The host reads it through isMobileEdited.
     */
    private boolean mobileEdited;
    /**
     * Loaded from the gray config in loadTemporaryMobileSetting and false until then. While false,
     * showTempMobileDialog does nothing, and the apply methods and onManualInput do not open the
     * keyboard.
     */
    private boolean desensitizeEnabled;

    /**
     * Hooks into the host screen. setLayerVisible follows the multi-result layer,
     * onCustomerUpdated fires after customer data changes, and getOcrResult supplies the last OCR
     * result when the scan button starts a phone scan.
     */
    public interface ResultCallback {

        void setLayerVisible(boolean visible);

        void onCustomerUpdated();

        ScanResult2 getOcrResult();
    }

    private Context context;
    private ViewGroup rootView;
    private EditTextWithDelete scanInput;
    private EditTextWithDelete phoneInput;
    private StationKeyboardEditText tailNumberInput;

    private StationKeyboardEditText customerNameInput;
    /**
     * Raised only by the name watcher. Each code path that fills the name clears it and sets
     * customerName before calling setText, so the watcher then sees equal text and leaves the flag
     * false.
     */
    private boolean customerNameEdited;

    /**
     * The mobile that code last wrote into the phone field. The phone watcher compares against it
     * to decide whether the user edited the number.
     */
    private String lastMobile = "";
    private String customerName = "";

    private TextView tipView;

    private LinearLayout hintLayout;
    private TextView confirmButton;

    private StationKeyboardEditText pickupCodeInput;
    private RecyclerView customerTagList;
    private LinearLayout tagContainer;
    private NestedScrollView scrollView;
    private TagAdapter tagAdapter;
    private CameraPreView cameraPreView;

    /**
     * Non-empty mobiles from the last non-batch prePush. batchMobileList holds the same for batch
     * runs. The getters return copies.
     */
    private ArrayList<String> mobileList;
    private ArrayList<String> batchMobileList;
    private String customerExtendInfo;
    private String additionalInfo;
    private String batchAdditionalInfo;
    /**
     * When non-null, sent as temp_mobile_last_four in every customer query.
     */
    private String tempMobileLastFour;

    private ImageView scanButton;

    private PushAudioPlayer customerInfoBinder;
    private WpComponent wpCodeProvider;
    private PickUpComponent pickupCodeHandler;
    private LightBarComponent lightScanInfo;
    private ResultCallback callback;

    /**
     * scanNextOrder and secondaryMode only feed getScanType; scanNextOrder also sets the camera
     * title.
     */
    private boolean scanNextOrder;
    private boolean secondaryMode;
    /**
     * When true, the next phone text change skips the customer query and then resets this flag.
     * OCR fill paths set it before writing a number whose customer data they already hold.
     */
    private boolean skipNextWatch;
    private boolean newCustomer;
    private boolean temporaryMobileStatus;
    /**
     * Chooses the confirm button label and the hint visibility in updateTipView. Each data source
     * recomputes it, and several rules can then force it to true.
     */
    private boolean needCommunicate;
    private String mobileType;

    private int nameSource;
    private int customerType;
    private int receiverType;
    private int displayType;
    /**
     * When true, the code hides the scan button and suppresses the 4-digit match popup, the
     * automatic OCR relaunch, both temporary-mobile dialogs and fast-select mode 2.
     */
    private boolean disableScan;

    /**
     * Created on the first showMultiResultLayer call and reused after that. Whether it currently
     * has a parent is how other methods tell if it is showing.
     */
    private MultiResultLayer multiResultLayer;

    /**
     * Stores the views and attaches every listener. The collaborators are not available yet; they
     * arrive through bindDependencies.
     */
    public PhoneComponent(Context context, ViewGroup rootView,
            EditTextWithDelete scanInput,
            EditTextWithDelete phoneInput,
            StationKeyboardEditText tailNumberInput,
            StationKeyboardEditText customerNameInput,
            TextView tipView,
            StationKeyboardEditText pickupCodeInput,
            LinearLayout hintLayout,
            TextView confirmButton,
            RecyclerView customerTagList,
            CameraPreView cameraPreView,
            boolean disableScan) {
        // When EfixPatchProxy.proxy reports the call as supported, the constructor returns before
        // it stores any field or attaches any listener. Every other method with this check skips
        // its body the same way.
        if (EfixPatchProxy.proxy(new Object[] { context, rootView, scanInput, phoneInput, tailNumberInput,
                        customerNameInput, tipView, pickupCodeInput, hintLayout, confirmButton, customerTagList,
                        cameraPreView, disableScan ? (byte) 1 : (byte) 0 }, this, 1410).isSupported) {
            return;
        }
        this.context = context;
        this.rootView = rootView;
        this.scanInput = scanInput;
        this.phoneInput = phoneInput;
        this.tailNumberInput = tailNumberInput;
        this.customerNameInput = customerNameInput;
        this.tipView = tipView;
        this.hintLayout = hintLayout;
        this.confirmButton = confirmButton;
        this.pickupCodeInput = pickupCodeInput;
        this.customerTagList = customerTagList;
        this.cameraPreView = cameraPreView;
        this.disableScan = disableScan;

        this.scanButton = phoneInput.getScan();
        this.tagContainer = rootView.findViewById(R.id.ll_tag_container);
        this.scrollView = rootView.findViewById(R.id.nested_scrollview);

        // The scan button is visible only when the mobile-only scan rule holds, the device is not
        // a PDA and scanning is not disabled.
        boolean isScanRecognize = PushRepoRuleUtil.isOnlyMobileScanRecognize()
                && !AppInfo.isPda()
                && !disableScan;
        NullSafeOps.safeSetImageVisibility(scanButton, isScanRecognize ? View.VISIBLE : View.GONE);
        // The click listener is attached even when the button is hidden, so onScanClick checks
        // disableScan again.
        scanButton.setOnClickListener(view -> onScanClick(scanInput, context, phoneInput, view));
        KeyListenerBinder.bind(tailNumberInput,
                (view, actionId, event) -> onPickupCodeAction(scanInput, pickupCodeInput, phoneInput, view, actionId, event));
        tailNumberInput.setSingleLine(false);
        // This watcher only ever raises customerNameEdited. Lowering it is left to the code paths
        // that fill the name.
        customerNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newName = s.toString();
                if (!TextUtils.equals(newName, customerName)) {
                    customerNameEdited = true;
                }
            }
        });
        // The inner EditText can be absent. In that case the margin tweak and the editor-action
        // hook are skipped. The cast assumes the EditText sits in a ConstraintLayout.
        if (phoneInput.getEditText() != null) {
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) phoneInput.getEditText().getLayoutParams();
            layoutParams.setMarginEnd(ScreenUtil.dip2px(2));
            phoneInput
                    .getEditText()
                    .setLayoutParams(layoutParams);
            // Editor actions go to onEditorAction, which handles the fast-select events.
            phoneInput.getEditText().setOnEditorActionListener((view, actionId, event)
                    -> onEditorAction(view, actionId, event));
        }
        // Main path for typed or programmatic mobile changes. It may open a match popup, clears
        // stale tags, resets mobileType and, for a valid number, starts the customer query.
        phoneInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (EfixPatchProxy.proxy(s, this, 1343).isSupported) {
                    return;
                }
                String mobile = s.toString();
                if (!TextUtils.equals(mobile, lastMobile)) {
                    mobileEdited = true;
                }
                // Exactly four characters (for example "1234") with scanning enabled opens a popup
                // of matching customers. Picking a card writes the full number back into this
                // field, which runs this watcher again.
                if (s.length() == 4 && !disableScan) {
                    PhoneMatchPopup.show(null, mobile, (Activity) context,
                            new PhoneCardAdapter.OnCardClickListener() {
                                @Override
                                public void onCardClick(
                                        CustomerInfoResponse.CustomerInfoResult.CustomerDetail customerDetail) {
                                    if (EfixPatchProxy.proxy(customerDetail, this, 1342)
                                            .isSupported) {
                                        return;
                                    }
                                    // A null card is ignored, so the current field state stays as
                                    // it is.
                                    if (customerDetail == null) {
                                        return;
                                    }
                                    // mobileType "1" marks a temporary mobile, and "2" also
                                    // switches the input layout.
                                    temporaryMobileStatus = NullSafeOps.safeStringEquals(
                                            "1",
                                            customerDetail.mobileType);
                                    mobileType = customerDetail.mobileType;
                                    boolean isVmsPrivacyMobile = NullSafeOps.safeStringEquals(
                                            "2",
                                            customerDetail.mobileType);
                                    // skipNextWatch is cleared before setText, so the re-entered
                                    // watcher queries the customer for the full number the popup
                                    // supplied.
                                    skipNextWatch = false;
                                    phoneInput.setText(customerDetail.mobile);
                                    // customerName is assigned before setText so the name watcher
                                    // sees equal text and customerNameEdited stays false.
                                    customerNameEdited = false;
                                    nameSource = customerDetail.nameSource;
                                    customerName = customerDetail.customerName;
                                    customerNameInput.setText(customerDetail.customerName);
                                    newCustomer = customerDetail.newCustomer;
                                    customerType = customerDetail.customerType;
                                    // True for a new customer, or for customerType 1 with
                                    // receiverType 0; isNormalCustomer also forces it. Example:
                                    // newCustomer false, customerType 1, receiverType 0 gives
                                    // true.
                                    needCommunicate = customerDetail.newCustomer
                                            || (customerDetail.customerType == 1
                                                    && customerDetail.receiverType == 0);
                                    receiverType = customerDetail.receiverType;
                                    if (customerDetail.isNormalCustomer()) {
                                        needCommunicate = true;
                                    }
                                    PushRepoViewUtil.updateMobileInputLayout(rootView,
                                            tailNumberInput,
                                            customerNameInput, temporaryMobileStatus
                                                    || isVmsPrivacyMobile);
                                    updateTipView(customerDetail.tip);
                                }
                            }, phoneInput.getEditText());
                }
                // Any change while tags are showing clears the tags and the temporary status and
                // restores the normal layout, so data for the previous number does not stay next
                // to a new one.
                if (customerTagList.getVisibility() == View.VISIBLE) {
                    clearCustomerTags();
                    temporaryMobileStatus = false;
                    PushRepoViewUtil.updateMobileInputLayout(rootView, tailNumberInput,
                            customerNameInput, false);
                }
                // Every change resets mobileType to "0". The OCR apply methods assign mobileType
                // after their setText, so their value is the one kept.
                mobileType = "0";
                // A non-empty number that MobileValidator accepts triggers a lookup with the
                // current waybill and pickup-code text. The host is notified at once, and again on
                // success when the AB flag is on.
                if (!TextUtils.isEmpty(mobile) && MobileValidator.isMobile(mobile)
                        && !skipNextWatch) {
                    String waybillCode = scanInput.getCurrentText();
                    String pickupCode = pickupCodeInput.getText() == null ? ""
                            : pickupCodeInput.getText().toString();
                    queryCustomerInfo(mobile, waybillCode, pickupCode);
                    if (callback != null) {
                        callback.onCustomerUpdated();
                    }
                } else {
                    // Reached both for invalid input and for a swallowed change, so skipNextWatch
                    // suppresses at most one change.
                    skipNextWatch = false;
                }
            }
        });
        // The name field shows its cursor only while it has focus.
        customerNameInput.setCustomFocusChangeListener(
                (view, hasFocus) -> setCursorFocus(customerNameInput, view, hasFocus));
        tagAdapter = new TagAdapter();
        LineFeedLayoutManager layoutManager = new LineFeedLayoutManager();
        // When the line-feed layout manager wraps tags onto a new line, the container height is
        // raised after a short delay.
        layoutManager.setOnChangeLineListener(() -> {
            scheduleTagLayoutExpand();
        });
        customerTagList.setLayoutManager(layoutManager);
        customerTagList.setAdapter(tagAdapter);
    }

    /**
     * Does nothing unless desensitizeEnabled is set. OCR is paused while the dialog is open and
     * resumed in the callback whether or not a mobile was chosen.
     */
    private void showTempMobileDialog() {
        if (!desensitizeEnabled) {
            return;
        }
        if (cameraPreView != null) {
            cameraPreView.setOcrStopping(true);
        }
        TemporaryMobileDialogManager.showTemporaryMobileDialog((FragmentActivity) context, true,
                new com.valdanor.station.functional.ResultCallback<String>() {
                    @Override
                    public void accept(String tempMobile) {
                        if (EfixPatchProxy.proxy(tempMobile, this, 1339)
                                .isSupported) {
                            return;
                        }
                        // A non-empty choice is written to the phone field and selected in
                        // fast-select mode 1. An empty choice leaves the field unchanged.
                        if (!TextUtils.isEmpty(tempMobile)) {
                            phoneInput.setText(tempMobile);
                            phoneInput.getEditText()
                                    .setFastSelect(1, tempMobile);
                        }
                        // 需要恢复扫描
                        if (cameraPreView != null) {
                            cameraPreView.setOcrStopping(false);
                        }
                    }
                });
    }

    /**
     * Must run after needCommunicate has reached its final value, which is why the callers invoke
     * it near their end. The tip shows only for non-empty text. The hint and the button label both
     * follow the condition "needCommunicate and displayType is not 1".
     */
    private void updateTipView(String tipContent) {
        boolean containTips = !TextUtils.isEmpty(tipContent);
        tipView.setVisibility(containTips ? View.VISIBLE : View.GONE);
        // Example: needCommunicate true and displayType 0 hides the hint and picks the first
        // label. displayType 1 always shows the hint.
        if (!needCommunicate || displayType == 1) {
            hintLayout.setVisibility(View.VISIBLE);
        } else {
            hintLayout.setVisibility(View.GONE);
        }
        // Text is written only when the tip is non-empty, so a hidden tip keeps its old text.
        if (containTips) {
            NullSafeOps.safeSetText(tipView, tipContent);
        }
        // PDA only, behind an AB flag. The scroll view's bottom margin is resized inside a posted
        // task, so the tip height is read when the task runs, not inline.
        if (AppInfo.isPda() && AbTest.isTrue("ab_scan_sheet_opt_5100", true)) {
            ThreadPool.getInstance()
                    .postTaskWithView(tipView, ThreadBiz.Tool, "", new Runnable() {
                        @Override
                        public void run() {
                            if (EfixPatchProxy.proxy(this, 1340).isSupported) {
                                return;
                            }
                            try {
                                int tipHeight = tipView.getHeight();
                                if (scrollView != null) {
                                    ViewGroup.MarginLayoutParams params =
                                            (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
                                    // Example: a tip 60 px tall on a screen where 80 dp is 240 px
                                    // gives a bottom margin of 300 px. With no tip the margin is
                                    // 240 px.
                                    if (containTips) {
                                        params.bottomMargin = ScreenUtil.dip2px(80) + tipHeight;
                                    } else {
                                        params.bottomMargin = ScreenUtil.dip2px(80);
                                    }
                                    scrollView.setLayoutParams(params);
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "updateNewCustomerUI error:" + NullSafeOps.safeExceptionMessage(e));
                            }
                        }
                    });
        }
        // confirmButton may be null. addMultiResultLayer also uses that to pick where the layer is
        // attached.
        if (confirmButton != null) {
            NullSafeOps.safeSetText(confirmButton,
                    (needCommunicate && displayType != 1) ? "加入待电联" : "确认");
        }
    }

    /**
     * Must run before any lookup or OCR apply. queryCustomerInfo calls wpCodeProvider, and the
     * apply paths call pickupCodeHandler and customerInfoBinder, without null checks. Only
     * lightScanInfo and callback are checked.
     */
    public void bindDependencies(PushAudioPlayer customerInfoBinder,
            WpComponent wpCodeProvider,
            PickUpComponent pickupCodeHandler,
            LightBarComponent lightScanInfo,
            ResultCallback callback) {
        this.customerInfoBinder = customerInfoBinder;
        this.wpCodeProvider = wpCodeProvider;
        this.pickupCodeHandler = pickupCodeHandler;
        this.lightScanInfo = lightScanInfo;
        this.callback = callback;
    }

    /**
     * Returns true only when the candidate list is null or empty, after clearing the matching
     * stored list. Otherwise it starts applying one candidate or shows the chooser, then records
     * the candidates' mobiles and returns false.
     */
    public boolean prePush(List<OcrParseEntity> customerList,
            int batchFlag,
            ScanResult2 ocrResult,
            PrepareResponse response,
            ScanResult2 originalOcrResult,
            ScanResult2 matchedScanResult,
            CameraPreView cameraView) {
        PatchResult patchResult = EfixPatchProxy.proxy(new Object[] { customerList, batchFlag, ocrResult,
                response, originalOcrResult, matchedScanResult, cameraView }, this, 1429);
        if (patchResult.isSupported) {
            // The replacement result is cast straight to Boolean.
            return (Boolean) patchResult.result;
        }
        if (customerList == null || NullSafeOps.safeListSize(customerList) == 0) {
            PLog.e(TAG, "prePush customerList null.");
            // The batch case needs batchFlag 1, the mobile-only rule and a non-PDA device.
            // setAdditionalInfo and the list rebuild below use the same three-part test.
            boolean isBatch = batchFlag == 1;
            if (isBatch && PushRepoRuleUtil.isOnlyMobileScanRecognize() && !AppInfo.isPda()) {
                if (batchMobileList != null) {
                    batchMobileList.clear();
                }
            } else if (mobileList != null) {
                mobileList.clear();
            }
            // Only in single mode, with the server's mobileRecognize set to 1 and scanning
            // allowed, is the phone OCR scan started again for the current waybill. The false
            // argument marks this as not started by a button click.
            if (response.result != null
                    && response.result.mobileRecognize == 1
                    && !isBatch
                    && PushRepoRuleUtil.isOnlyMobileScanRecognize()
                    && !AppInfo.isPda()
                    && !disableScan) {
                PushRepoRuleUtil.launchOcrPhoneScan(scanInput.getCurrentText(),
                        originalOcrResult, context, false,
                        getScanType());
                phoneInput.getEditText().hideKeyboard(context);
            }
            return true;
        }

        // Exactly one candidate and no floating layer requested: the temporary-mobile settings are
        // applied first, and only on completion does applyBatchEntity run. That method keeps the
        // existing mobile and name when the candidate's are empty.
        if (NullSafeOps.safeListSize(customerList) == 1 && response.result != null
                && !response.result.showFloatingLayer) {
            OcrParseEntity ocrParseEntity = NullSafeOps.safeListGet(customerList, 0);
            handleTempMobileSetting(ocrParseEntity, () -> onBatchEntityReady(ocrParseEntity));
        } else if (response.result.showFloatingLayer) {
            MultiResultData multiResultData = new MultiResultData();
            multiResultData.customerList = customerList;
            multiResultData.ocr_mobile_sub_title = response.result.ocr_mobile_sub_title;
            multiResultData.phonePositionList = response.result.mobilePositionList;
            multiResultData.positionDegreeList = response.result.positionDegreeList;
            if (ocrResult != null) {
                multiResultData.bitmap = ocrResult.bitmap;
            }
            showMultiResultLayer(multiResultData, response, (batchFlag == 1), cameraView,
                    originalOcrResult, matchedScanResult);
            if (callback != null) {
                callback.setLayerVisible(true);
            }
        }
        // A fresh list of non-empty mobiles replaces the old one. Example: candidates with mobiles
        // "A", "" and "B" store two entries.
        if (batchFlag == 1 && PushRepoRuleUtil.isOnlyMobileScanRecognize() && !AppInfo.isPda()) {
            this.batchMobileList = new ArrayList<>();
            Iterator iterator = NullSafeOps.safeListIterator(customerList);
            while (iterator.hasNext()) {
                OcrParseEntity ocrParseEntity = (OcrParseEntity) iterator.next();
                if (!TextUtils.isEmpty(ocrParseEntity.mobile)) {
                    this.batchMobileList.add(ocrParseEntity.mobile);
                }
            }
        } else {
            this.mobileList = new ArrayList<>();
            Iterator iterator = NullSafeOps.safeListIterator(customerList);
            while (iterator.hasNext()) {
                OcrParseEntity ocrParseEntity = (OcrParseEntity) iterator.next();
                if (!TextUtils.isEmpty(ocrParseEntity.mobile)) {
                    this.mobileList.add(ocrParseEntity.mobile);
                }
            }
        }
        return false;
    }

    /**
     * In batch mode OCR is paused until the layer is dismissed. Attaching the layer is handed to
     * ConsumerUtil.acceptOnUiThread.
     */
    private void showMultiResultLayer(MultiResultData data,
            StationBaseHttpEntity response,
            boolean isBatch,
            CameraPreView cameraView,
            ScanResult2 ocrResult,
            ScanResult2 matchedScanResult) {
        if (EfixPatchProxy.proxy(new Object[] { data, response, isBatch ? (byte) 1 : (byte) 0, cameraView,
                        ocrResult, matchedScanResult }, this, 1446).isSupported) {
            return;
        }
        PLog.i(TAG, "customer list size = "
                + (data.customerList != null ? NullSafeOps.safeListSize(data.customerList) : 0)
                + " , show multiResult layer");
        if (isBatch && cameraView != null) {
            cameraView.setOcrStopping(true);
        }
        // The layer is created once and this object is registered as its listener. Later calls
        // reuse it.
        if (multiResultLayer == null) {
            multiResultLayer = new MultiResultLayer(context);
            multiResultLayer.setResultSelectedListener(this);
        }
        ConsumerUtil.acceptOnUiThread(multiResultLayer,
                multiResultLayer -> addMultiResultLayer(isBatch, ocrResult, matchedScanResult, data,
                        cameraView, response, multiResultLayer));
    }

    /**
     * Re-attaches the shared layer with fresh data and a dismiss callback that captures this
     * call's batch flag, camera view, response and OCR result.
     */
    private void addMultiResultLayer(boolean isBatch,
            ScanResult2 ocrResult,
            ScanResult2 matchedScanResult,
            MultiResultData data,
            CameraPreView cameraView,
            StationBaseHttpEntity response,
            MultiResultLayer multiResultLayer) {
        if (EfixPatchProxy.proxy(new Object[] { isBatch ? (byte) 1 : (byte) 0, ocrResult, matchedScanResult,
                        data, cameraView, response, multiResultLayer }, this, 1453).isSupported) {
            return;
        }
        // The layer is detached from any earlier parent first, because Android refuses to add a
        // view that already has a parent.
        if (multiResultLayer.getParent() != null) {
            ((ViewGroup) multiResultLayer.getParent()).removeView(this.multiResultLayer);
        }
        boolean isPda = AppInfo.isPda();
        // Camera parameters are set on non-PDA devices only: single mode uses the codes from
        // ocrResult, batch mode the codes from the matched scan result.
        if (!isPda) {
            if (!isBatch) {
                if (ocrResult != null) {
                    this.multiResultLayer.setCameraParams(ocrResult.codes);
                }
            }
            if (isBatch && matchedScanResult != null) {
                this.multiResultLayer.setCameraParams(matchedScanResult.codes);
            }
        }
        this.multiResultLayer.setData(data);
        this.multiResultLayer.setDismissCallback(() -> {
            onMultiResultDismiss(isBatch, cameraView, response, ocrResult);
        });
        // If a confirm button exists the layer goes into rootView; otherwise it goes into the
        // activity's content view, which assumes the context is a FragmentActivity.
        if (confirmButton != null) {
            if (rootView != null) {
                rootView.addView(multiResultLayer);
                multiResultLayer.setVisibility(View.VISIBLE);
            }
        } else {
            View contentView = ((FragmentActivity) context).findViewById(android.R.id.content);
            if (contentView instanceof ViewGroup) {
                ((ViewGroup) contentView).addView(multiResultLayer);
                multiResultLayer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Undoes showMultiResultLayer: resumes OCR in batch mode, tells the host the layer is hidden,
     * shows the prepare response's toast and stores the close time in the OCR timings.
     */
    private void onMultiResultDismiss(boolean isBatch,
            CameraPreView cameraView,
            StationBaseHttpEntity response,
            ScanResult2 ocrResult) {
        if (EfixPatchProxy.proxy(isBatch ? (byte) 1 : (byte) 0, cameraView, response, ocrResult, this, 1459)
                .isSupported) {
            return;
        }
        if (isBatch && cameraView != null) {
            cameraView.setOcrStopping(false);
        }
        if (callback != null) {
            callback.setLayerVisible(false);
        }
        GlobalToastUtils.show(response, (FragmentActivity) context);
        if (ocrResult != null && ocrResult.timings != null) {
            NullSafeOps.safeMapPut(ocrResult.timings, "t_close_floating_prepare",
                    System.currentTimeMillis());
        }
    }

    /**
     * Sends the mobile together with the pickup code and waybill as they were at call time. The
     * light-bar code is sent only when non-empty; the scan mode is sent whenever a light-bar
     * component is bound.
     */
    private void queryCustomerInfo(String mobile, String waybillCode, String pickupCode) {
        HashMap<String, String> querys = new HashMap<>();
        NullSafeOps.safeMapPut(querys, "mobile", mobile);
        NullSafeOps.safeMapPut(querys, "shelf_number", pickupCode);
        NullSafeOps.safeMapPut(querys, "waybill_code", waybillCode);
        NullSafeOps.safeMapPut(querys, "wp_code", wpCodeProvider.getWpCode());
        if (tempMobileLastFour != null) {
            NullSafeOps.safeMapPut(querys, "temp_mobile_last_four", tempMobileLastFour);
        }
        if (lightScanInfo != null) {
            if (!TextUtils.isEmpty(lightScanInfo.getLightBarCode())) {
                NullSafeOps.safeMapPut(querys, "light_sn", lightScanInfo.getLightBarCode());
            }
            NullSafeOps.safeMapPut(querys, "new_package_type",
                    String.valueOf(lightScanInfo.getScanMode()));
        }
        PushRequestService.queryCustomerByMobile(querys, new JsonCallback<CustomerResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (EfixPatchProxy.proxy(errorCode, errorMsg, this, 1349)
                        .isSupported) {
                    return;
                }
                // On failure the error message is shown and the temporary status is cleared; every
                // other field keeps its value.
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity((Activity) context, errorMsg);
                temporaryMobileStatus = false;
            }

            @Override
            public void onSuccess(int httpCode, CustomerResponse response) {
                if (EfixPatchProxy.proxy(httpCode, response, this, 1348)
                        .isSupported) {
                    return;
                }
                // Hides the host's mask, which assumes the context is a BaseStationActivity.
                super.onSuccess(httpCode, response);
                ((BaseStationActivity) context).hideMask();
                if (response == null) {
                    PLog.e(TAG, "queryUserInfo response null.");
                    return;
                }
                GlobalToastUtils.show(response, (FragmentActivity) context);
                CustomerResponse.CustomerEntity customerEntity = response.result;
                // A response that is not successful or has no result is only logged and changes no
                // field.
                if (customerEntity != null && response.success) {
                    nameSource = customerEntity.nameSource;
                    // The name is always overwritten, with the server's name or with empty text.
                    // The flag is cleared and customerName is set before setText so the name
                    // watcher leaves the flag false.
                    if (!TextUtils.isEmpty(customerEntity.customerName)) {
                        customerNameEdited = false;
                        customerName = customerEntity.customerName;
                        customerNameInput.setText(customerEntity.customerName);
                    } else {
                        customerNameEdited = false;
                        customerName = "";
                        customerNameInput.setText("");
                    }
                    String customerPickupCode = customerEntity.pickupCode;
                    int fixedLength = customerEntity.fixedLength;
                    pickupCodeHandler.showPickUpNumber(customerPickupCode, fixedLength);
                    newCustomer = customerEntity.newCustomer;
                    temporaryMobileStatus =
                            NullSafeOps.safeStringEquals("1", customerEntity.mobileType);
                    mobileType = customerEntity.mobileType;
                    boolean isVmsPrivacyMobile =
                            NullSafeOps.safeStringEquals("2", customerEntity.mobileType);
                    customerType = customerEntity.getCustomerType();
                    // needCommunicate starts from the entity's value. It is forced to true for
                    // recommended customers, and further down for customerType 1 with receiverType
                    // 0.
                    needCommunicate = customerEntity.needCommunicate();
                    receiverType = customerEntity.receiverType;
                    // Audio is chosen from the values before those forced overrides, so it does
                    // not depend on needCommunicate.
                    customerInfoBinder.playCustomerTypeAudio(context, newCustomer,
                            temporaryMobileStatus, customerEntity.isRecommend(),
                            customerType == 1);
                    if (customerEntity.isRecommend()) {
                        needCommunicate = true;
                    }
                    // The layout update runs before the visibility check, so the server's last
                    // four digits are filled only when this response made the tail-number field
                    // visible.
                    PushRepoViewUtil.updateMobileInputLayout(rootView, tailNumberInput,
                            customerNameInput, temporaryMobileStatus || isVmsPrivacyMobile);
                    if (tailNumberInput.getVisibility() == View.VISIBLE
                            && !TextUtils.isEmpty(customerEntity.tempMobileLastFour)) {
                        tailNumberInput.setText(customerEntity.tempMobileLastFour);
                    }
                    if (customerType == 1 && receiverType == 0) {
                        needCommunicate = true;
                    }
                    // The tip and tags are updated after the last needCommunicate adjustment, so
                    // the label and hint match the final value.
                    updateTipView(customerEntity.tip);
                    updateCustomerTags(customerEntity.customerTags);
                    if (callback != null) {
                        if (AbTest.isTrue("ab_station_phone_quick_scan_2250", true)) {
                            callback.onCustomerUpdated();
                        }
                    }
                    // The pickup and waybill values used here are the ones captured when the query
                    // started; the mobile and last four are read at this moment.
                    if (!TextUtils.isEmpty(pickupCode) && !TextUtils.isEmpty(waybillCode)
                            && pickupCodeHandler != null) {
                        pickupCodeHandler.requestPickUp(pickupCode, waybillCode,
                                phoneInput.getCurrentText(), getMobileLastFour());
                    }
                } else {
                    PLog.e(TAG, "queryUserInfo unSuc, errCode:" + response.errorCode + ", errMsg:"
                            + response.errorMsg);
                }
            }
        });
    }

    /**
     * Always resets the container to 48 dp, which undoes any 72 dp expansion. A null or empty list
     * leaves the adapter contents and list visibility unchanged.
     */
    private void updateCustomerTags(List<BannerStyleEntity> tags) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tagContainer.getLayoutParams();
        layoutParams.height = ScreenUtil.dip2px(48);
        tagContainer.setLayoutParams(layoutParams);
        if (tags != null && NullSafeOps.safeListSize(tags) > 0) {
            tagAdapter.setTags(tags);
            tagAdapter.notifyDataSetChanged();
            customerTagList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties the adapter, hides the list and sets the container back to 48 dp.
     */
    private void clearCustomerTags() {
        tagAdapter.setTags(null);
        tagAdapter.notifyDataSetChanged();
        customerTagList.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tagContainer.getLayoutParams();
        layoutParams.height = ScreenUtil.dip2px(48);
        tagContainer.setLayoutParams(layoutParams);
    }

    /**
     * Runs onComplete at once when nothing needs enabling. Otherwise it asks the server to switch
     * the required settings on and runs onComplete only after a successful response, so a failed
     * request never applies the candidate.
     */
    private void handleTempMobileSetting(OcrParseEntity ocrEntity, Runnable onComplete) {
        if (EfixPatchProxy.proxy(ocrEntity, onComplete, this, 1420).isSupported) {
            return;
        }
        boolean needOpenTempMobile = ocrEntity.needOpenTempMobile != null
                && UnboxGuard.unboxInteger(ocrEntity.needOpenTempMobile)
                        == OcrParseEntity.TempMobileOpenType.FORCE_OPEN.getValue();
        // The SMS proxy is needed when its value is FORCE_OPEN, or when it is RECOMMEND_OPEN and
        // smsProxyChecked is null or true. Example: RECOMMEND_OPEN with smsProxyChecked false
        // gives false.
        boolean needOpenSmsProxy = ocrEntity.needOpenSmsProxy != null
                && (UnboxGuard.unboxInteger(ocrEntity.needOpenSmsProxy) == OcrParseEntity.SmsProxyOpenType.FORCE_OPEN
                        .getValue()
                        || (UnboxGuard.unboxInteger(ocrEntity.needOpenSmsProxy)
                                == OcrParseEntity.SmsProxyOpenType.RECOMMEND_OPEN.getValue()
                                && (ocrEntity.smsProxyChecked == null
                                        || UnboxGuard.unboxBoolean(ocrEntity.smsProxyChecked))));

        if (!needOpenTempMobile && !needOpenSmsProxy) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        // A status left null means that setting is not part of the request.
        String tempMobile = null;
        Integer finalTempMobileStatus = null;
        Integer finalSmsProxyStatus = null;

        if (needOpenTempMobile) {
            // When the candidate has no mobile, a fixed literal is sent as the temporary mobile.
            tempMobile = TextUtils.isEmpty(ocrEntity.mobile) ? "00000000000" : ocrEntity.mobile;
            finalTempMobileStatus = OcrParseEntity.SwitchStatus.ON.getValue();
        }

        if (needOpenSmsProxy) {
            finalSmsProxyStatus = OcrParseEntity.SwitchStatus.ON.getValue();
        }

        PLog.i(TAG, "handleTempPhoneSetting, needOpenTempMobile=" + needOpenTempMobile
                + ", needOpenSmsProxy=" + needOpenSmsProxy);
        SettingUpdater.updateTemporaryMobile(tempMobile, finalTempMobileStatus, finalSmsProxyStatus,
                new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        if (EfixPatchProxy.proxy(errorCode, errorMsg, this, 1346)
                                .isSupported) {
                            return;
                        }
                        super.onFailure(errorCode, errorMsg);
                        PLog.i(TAG, "requestTempPhoneSetting onFailure: " + errorMsg);
                        // The user is asked to scan again, because this candidate's data is not
                        // applied after a failure.
                        if (context instanceof android.app.Activity) {
                            ToastUtil.showInActivity((android.app.Activity) context, "设置未完成，请重新扫描");
                        }
                    }

                    @Override
                    public void onSuccess(int httpCode, StationBaseHttpEntity response) {
                        if (EfixPatchProxy
                                .proxy(httpCode, response, this, 1345)
                                .isSupported) {
                            return;
                        }
                        super.onSuccess(httpCode, response);
                        if (response == null) {
                            return;
                        }
                        GlobalToastUtils.show(response, (FragmentActivity) context);
                        // An unsuccessful response only logs its message, and onComplete is not
                        // run.
                        if (response.success) {
                            PLog.i(TAG, "requestTempPhoneSetting success");
                            if (onComplete != null) {
                                onComplete.run();
                            }
                        } else {
                            PLog.i(TAG, "requestTempPhoneSetting fail: " + response.errorMsg);
                        }
                    }
                });
    }

    /**
     * Returns true only when the layer is attached; dismissLayer then runs the dismiss callback
     * logic set in addMultiResultLayer.
     */
    public boolean dismissResultLayer() {
        if (multiResultLayer != null && multiResultLayer.getParent() != null) {
            multiResultLayer.dismissLayer();
            return true;
        }
        return false;
    }

    /**
     * Checked in order: a batch activity beats secondaryMode, which beats scanNextOrder. Example:
     * secondaryMode and scanNextOrder both true outside the batch activity gives 3.
     */
    private int getScanType() {
        // 2: 批量扫描，3: secondaryMode，1: 扫描下一单即可入库本单，0：其他
        if (context instanceof PushRepoBatchActivity) {
            return 2;
        } else if (secondaryMode) {
            return 3;
        } else if (scanNextOrder) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Clears customer state before clearTipView, so the hint shows and the default label returns.
     * setText("") fires the watcher with an invalid mobile, so no query is sent. nameSource,
     * skipNextWatch and the mode flags are not reset here.
     */
    public void reset() {
        mobileEdited = false;
        customerNameEdited = false;
        lastMobile = "";
        customerName = "";
        customerType = 0;
        mobileType = null;
        receiverType = 0;
        displayType = 0;
        newCustomer = false;
        temporaryMobileStatus = false;
        needCommunicate = false;
        mobileList = null;
        batchMobileList = null;
        customerExtendInfo = null;
        additionalInfo = null;
        batchAdditionalInfo = null;
        tempMobileLastFour = null;
        clearTipView();
        phoneInput.setText("");
        phoneInput.setFocusable(true);
        if (phoneInput.getEditText() != null) {
            phoneInput.getEditText().setCursorVisible(true);
        }
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.requestFocus();
        customerNameInput.setText("");

        PushRepoViewUtil.updateMobileInputLayout(rootView, tailNumberInput, customerNameInput,
                false);

        clearCustomerTags();
    }

    /**
     * Does nothing when scanning is disabled. Otherwise, if the server asks and the AB flag
     * allows, OCR is paused and the prepared dialog is shown; onTempMobileSelected resumes OCR.
     */
    public void onPrepareResult(PrepareResponse.PrepareResult prepareResult) {
        if (EfixPatchProxy.proxy(prepareResult, this, 1416).isSupported) {
            return;
        }
        if (disableScan) {
            return;
        }
        if (prepareResult.showTempMobileWindow && AbTest.isTrue("ab_temp_mobile_3210", true)) {
            if (cameraPreView != null) {
                cameraPreView.setOcrStopping(true);
            }
            TemporaryMobileDialogManager.showPreparedTemporaryMobileDialog(
                    (FragmentActivity) context,
                    prepareResult, true, tempMobile -> onTempMobileSelected(prepareResult,
                            tempMobile));
        }
    }

    /**
     * Mode 1 when the station has an active temporary mobile (status 1 and non-empty). Otherwise
     * mode 2 if desensitizeEnabled, else 0. disableScan turns mode 2 into 0. Example: status 0,
     * desensitize on, scan enabled gives 2.
     */
    public void loadTemporaryMobileSetting() {
        if (EfixPatchProxy.proxy(this, 1418).isSupported) {
            return;
        }
        BasicSettingEntity.StationSettingDetailDTO stationSettingDetail =
                BasicSettingManager.getStationSettingDetail();
        boolean temporaryMobileStatusEnable = stationSettingDetail != null
                && stationSettingDetail.temporaryMobileStatus == 1
                && !TextUtils.isEmpty(stationSettingDetail.temporaryMobile);
        String temporaryMobile = stationSettingDetail == null ? ""
                : stationSettingDetail.temporaryMobile;
        int fastSelect = 1;
        BasicSettingEntity.GrayConfigDTO grayConfig = BasicSettingManager.getGrayConfig();
        // Without a gray config, desensitizeEnabled keeps its earlier value.
        if (grayConfig != null) {
            desensitizeEnabled = grayConfig.desensitizeCustomerOptimized;
        }

        if (desensitizeEnabled && !temporaryMobileStatusEnable) {
            fastSelect = 2;
        } else if (!temporaryMobileStatusEnable) {
            fastSelect = 0;
        }
        if (disableScan && fastSelect == 2) {
            fastSelect = 0;
        }
        phoneInput.getEditText().setFastSelect(fastSelect, temporaryMobile);
        Logger.i(TAG, "temporaryMobileStatus:" + temporaryMobileStatusEnable
                + ", temporaryMobile:" + temporaryMobile + " ab: " + desensitizeEnabled);
    }

    /**
     * Also updates the camera title; the flag itself only affects getScanType.
     */
    public void setScanNextOrder(boolean val) {
        scanNextOrder = val;
        if (cameraPreView != null) {
            if (scanNextOrder) {
                cameraPreView.setTitle("扫描下一单即可入库本单");
            } else {
                cameraPreView.setTitle("请扫描运单");
            }
        }
    }

    public void setSecondaryMode(boolean secondaryMode) {
        this.secondaryMode = secondaryMode;
    }

    public boolean isNeedCommunicate() {
        return needCommunicate;
    }

    public String getCustomerExtendInfo() {
        return customerExtendInfo;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getBatchAdditionalInfo() {
        return batchAdditionalInfo;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    /**
     * Always returns a new list, empty when nothing is stored, so callers cannot change the stored
     * list.
     */
    public ArrayList<String> getMobileList() {
        return mobileList != null ? new ArrayList<>(mobileList) : new ArrayList<>();
    }

    public ArrayList<String> getBatchMobileList() {
        return batchMobileList != null ? new ArrayList<>(batchMobileList) : new ArrayList<>();
    }

    public int getNameSource() {
        return nameSource;
    }

    public int getCustomerType() {
        return customerType;
    }

    public int getReceiverType() {
        return receiverType;
    }

    public boolean isCustomerNameEdited() {
        return customerNameEdited;
    }

    public boolean isMobileEdited() {
        return mobileEdited;
    }

    /**
     * temporaryMobileStatus is sent as "true" or "false". mobile_last_four can be null when the
     * tail input has no text, and mobile_type is added only when set.
     */
    public void putScanParams(Map<String, String> params) {
        NullSafeOps.safeMapPut(params, "temporary_mobile_status",
                String.valueOf(temporaryMobileStatus));
        NullSafeOps.safeMapPut(params, "mobile_last_four", getMobileLastFour());
        if (!TextUtils.isEmpty(mobileType)) {
            NullSafeOps.safeMapPut(params, "mobile_type", mobileType);
        }
    }

    /**
     * Reads the tail-number field whether or not it is visible.
     */
    public String getMobileLastFour() {
        return tailNumberInput.getText() != null ? tailNumberInput.getText().toString() : null;
    }

    public void clearTipView() {
        updateTipView(null);
    }

    /**
     * lastMobile and customerName are blanked before setText, so the triggered watchers compare
     * equal and leave both edit flags false.
     */
    public void clearInputs() {
        lastMobile = "";
        mobileEdited = false;
        phoneInput.setText("");
        customerNameEdited = false;
        customerName = "";
        customerNameInput.setText("");
    }

    /**
     * The continuation for candidates picked in the floating layer, run by
     * handleTempMobileSetting.
     */
    private void onEntityReady(OcrParseEntity ocrParseEntity) {
        if (EfixPatchProxy.proxy(ocrParseEntity, this, 1467).isSupported) {
            return;
        }
        applyOcrEntity(ocrParseEntity);
    }

    /**
     * The continuation for the single-candidate path in prePush.
     */
    private void onBatchEntityReady(OcrParseEntity ocrParseEntity) {
        if (EfixPatchProxy.proxy(ocrParseEntity, this, 1463).isSupported) {
            return;
        }
        applyBatchEntity(ocrParseEntity);
    }

    /**
     * Overwrites every customer field from the candidate, even with null or empty values.
     * skipNextWatch is set before setText so the phone watcher does not query a customer whose
     * data is being applied here.
     */
    private void applyOcrEntity(OcrParseEntity ocrEntity) {
        if (EfixPatchProxy.proxy(ocrEntity, this, 1426).isSupported) {
            return;
        }
        skipNextWatch = true;
        mobileEdited = false;
        if (callback != null) {
            callback.setLayerVisible(false);
        }
        customerNameEdited = false;
        lastMobile = ocrEntity.mobile;
        // This setText runs the phone watcher, which resets mobileType and may clear visible tags;
        // the assignments below then set the final values.
        phoneInput.setText(ocrEntity.mobile);
        customerName = ocrEntity.customerName;
        customerNameInput.setText(ocrEntity.customerName);
        needCommunicate = ocrEntity.needCommunicate();
        newCustomer = ocrEntity.newCustomer;
        temporaryMobileStatus = NullSafeOps.safeStringEquals("1", ocrEntity.mobileType);
        nameSource = ocrEntity.nameSource;
        mobileType = ocrEntity.mobileType;
        if (!TextUtils.isEmpty(ocrEntity.customerExtendInfo)) {
            customerExtendInfo = ocrEntity.customerExtendInfo;
        }
        String pickupCode = ocrEntity.pickup_code;
        int fixedLength = ocrEntity.fixedLength;
        pickupCodeHandler.showPickUpNumber(pickupCode, fixedLength);
        customerInfoBinder.playCustomerTags(context, ocrEntity, temporaryMobileStatus);
        boolean isTempOrPriv = temporaryMobileStatus
                || NullSafeOps.safeStringEquals("2", ocrEntity.mobileType);
        PushRepoViewUtil.updateMobileInputLayout(rootView, tailNumberInput, customerNameInput,
                isTempOrPriv);
        tailNumberInput.setText(ocrEntity.mobileLastFour);
        // After the entity's own value, needCommunicate is forced to true for recommended
        // customers and for customerType 1 with receiverType 0.
        if (ocrEntity.isRecommend()) {
            needCommunicate = true;
        }
        customerType = ocrEntity.customerType;
        receiverType = ocrEntity.receiverType;
        if (ocrEntity.customerType == 1 && ocrEntity.receiverType == 0) {
            needCommunicate = true;
        }
        updateTipView(ocrEntity.tip);
        updateCustomerTags(ocrEntity.customerTags);
        if (callback != null) {
            callback.onCustomerUpdated();
        }
        // Desensitized numbers focus the phone field and open the keyboard, but only when the
        // desensitize config is on.
        if (ocrEntity.desensitization && desensitizeEnabled) {
            phoneInput.requestEditFocus(true);
            phoneInput.getEditText().showKeyboard(context);
        }
        // The candidate's light toast is wrapped in an empty response entity so GlobalToastUtils
        // can show it.
        if (ocrEntity.lightToast != null) {
            StationBaseHttpEntity response = new StationBaseHttpEntity();
            response.toast = ocrEntity.lightToast;
            GlobalToastUtils.show(response, (android.support.v4.app.FragmentActivity) context);
        }
    }

    /**
     * Differs from applyOcrEntity: the mobile and name change only when the candidate has them,
     * the layer and callback are not touched, and isSpecialCustomer replaces the customerType 1
     * check.
     */
    private void applyBatchEntity(OcrParseEntity ocrEntity) {
        if (EfixPatchProxy.proxy(ocrEntity, this, 1440).isSupported) {
            return;
        }
        if (!TextUtils.isEmpty(ocrEntity.customerExtendInfo)) {
            customerExtendInfo = ocrEntity.customerExtendInfo;
        }
        // skipNextWatch is set only when a mobile is written. Without one, the flag is left as it
        // was and the watcher does not fire here.
        if (!TextUtils.isEmpty(ocrEntity.mobile)) {
            skipNextWatch = true;
            mobileEdited = false;
            lastMobile = ocrEntity.mobile;
            phoneInput.setText(ocrEntity.mobile);
        }
        String pickupCode = ocrEntity.pickup_code;
        int fixedLength = ocrEntity.fixedLength;
        pickupCodeHandler.showPickUpNumber(pickupCode, fixedLength);
        if (!TextUtils.isEmpty(ocrEntity.customerName)) {
            customerNameEdited = false;
            customerName = ocrEntity.customerName;
            customerNameInput.setText(ocrEntity.customerName);
        }
        needCommunicate = ocrEntity.needCommunicate();
        customerType = ocrEntity.customerType;
        nameSource = ocrEntity.nameSource;
        newCustomer = ocrEntity.newCustomer;
        temporaryMobileStatus = NullSafeOps.safeStringEquals("1", ocrEntity.mobileType);
        mobileType = ocrEntity.mobileType;
        receiverType = ocrEntity.receiverType;
        // Example: a special customer with receiverType 0 needs a call; the same customer with
        // receiverType 1 keeps the entity's value, unless it is recommended.
        if (ocrEntity.isSpecialCustomer() && receiverType == 0) {
            needCommunicate = true;
        }
        if (ocrEntity.isRecommend()) {
            needCommunicate = true;
        }
        customerInfoBinder.playCustomerTags(context, ocrEntity, temporaryMobileStatus);
        boolean isTempOrPriv = temporaryMobileStatus
                || NullSafeOps.safeStringEquals("2", ocrEntity.mobileType);
        PushRepoViewUtil.updateMobileInputLayout(rootView, tailNumberInput, customerNameInput,
                isTempOrPriv);
        tailNumberInput.setText(ocrEntity.mobileLastFour);
        updateTipView(ocrEntity.tip);
        updateCustomerTags(ocrEntity.customerTags);
        if (ocrEntity.desensitization && desensitizeEnabled) {
            phoneInput.requestEditFocus(true);
            phoneInput.getEditText().showKeyboard(context);
        }
        if (ocrEntity.lightToast != null) {
            StationBaseHttpEntity response = new StationBaseHttpEntity();
            response.toast = ocrEntity.lightToast;
            GlobalToastUtils.show(response, (android.support.v4.app.FragmentActivity) context);
        }
    }

    /**
     * A pick from the floating layer applies the temporary-mobile settings first, then
     * applyOcrEntity.
     */
    @Override
    public void onResultSelected(OcrParseEntity ocrParseEntity) {
        if (EfixPatchProxy.proxy(ocrParseEntity, this, 1424).isSupported) {
            return;
        }
        PLog.i(TAG, "ocrParseEntity.customerName:" + ocrParseEntity.customerName);
        handleTempMobileSetting(ocrParseEntity, () -> onEntityReady(ocrParseEntity));
    }

    /**
     * OCR is always resumed. On a cancelled or empty choice, the keyboard opens on the phone field
     * only when the floating layer is not showing.
     */
    private void onTempMobileSelected(PrepareResponse.PrepareResult prepareResult,
            String selectedMobile) {
        if (EfixPatchProxy.proxy(prepareResult, selectedMobile, this, 1469)
                .isSupported) {
            return;
        }
        if (!TextUtils.isEmpty(selectedMobile)) {
            phoneInput.setText(selectedMobile);
            phoneInput.getEditText()
                    .setFastSelect(1, selectedMobile);
        } else {
            if (!TextUtils.isEmpty(prepareResult.tempMobileCancelToastMsg)) {
                ToastUtil.showInActivity((Activity) context, prepareResult.tempMobileCancelToastMsg);
            }
            if (multiResultLayer == null || multiResultLayer.getParent() == null) {
                phoneInput.requestEditFocus(true);
                phoneInput.getEditText().showKeyboard(context);
            }
        }
        if (cameraPreView != null) {
            cameraPreView.setOcrStopping(false);
        }
    }

    /**
     * Hides the layer, empties the phone field and tags, and focuses the phone field. The keyboard
     * opens only with desensitizeEnabled.
     */
    @Override
    public void onManualInput() {
        PLog.i(TAG, "manualInput");
        if (callback != null) {
            callback.setLayerVisible(false);
        }
        lastMobile = "";
        mobileEdited = false;
        phoneInput.setText("");
        clearCustomerTags();
        phoneInput.requestFocus();
        if (desensitizeEnabled) {
            phoneInput.requestEditFocus(true);
            phoneInput.getEditText().showKeyboard(context);
        }
    }

    public void setTempMobileLastFour(String lastFour) {
        this.tempMobileLastFour = lastFour;
    }

    /**
     * The slot for the current mode and customerExtendInfo are cleared first, so empty prepared
     * info leaves them null. Example: a batch run with info "x" fills only batchAdditionalInfo.
     */
    public void setAdditionalInfo(int batchFlag, PrepareResponse.PrepareResult prepareResult) {
        if (batchFlag == 1 && PushRepoRuleUtil.isOnlyMobileScanRecognize() && !AppInfo.isPda()) {
            batchAdditionalInfo = null;
        } else {
            additionalInfo = null;
        }
        customerExtendInfo = null;
        if (!TextUtils.isEmpty(prepareResult.additionalInfo)) {
            if (batchFlag == 1 && PushRepoRuleUtil.isOnlyMobileScanRecognize()
                    && !AppInfo.isPda()) {
                batchAdditionalInfo = prepareResult.additionalInfo;
            } else {
                additionalInfo = prepareResult.additionalInfo;
            }
        }
    }

    /**
     * Runs expandTagLayout after 50 ms under the token "tagLayout".
     */
    private void scheduleTagLayoutExpand() {
        HandlerBuilder.getMainHandler(ThreadBiz.Tool)
                .postDelayed("tagLayout", () -> expandTagLayout(), 50);
    }

    /**
     * Raises the container to 72 dp. The next tag update or clear brings it back to 48 dp.
     */
    private void expandTagLayout() {
        if (tagContainer != null) {
            ConstraintLayout.LayoutParams tagContainerParams =
                    (ConstraintLayout.LayoutParams) tagContainer.getLayoutParams();
            tagContainerParams.height = ScreenUtil.dip2px(72);
            tagContainer.setLayoutParams(tagContainerParams);
        }
    }

    private static void setCursorFocus(StationKeyboardEditText editText, View view, boolean hasFocus) {
        editText.setCursorVisible(hasFocus);
    }

    /**
     * For action id 6, a FastSelect event marks the mobile as type "1", and position 2 opens the
     * temporary-mobile dialog. The method returns false for id 6, so default handling continues;
     * any other action is consumed by returning true.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        PatchResult patchResult = EfixPatchProxy.proxy(view, actionId, event, this, 1473);
        if (patchResult.isSupported) {
            return (Boolean) patchResult.result;
        }
        if (actionId == 6) {
            if (event instanceof FastSelect) {
                mobileType = "1";
                if (((FastSelect) event).position == 2
                        && !disableScan) {
                    showTempMobileDialog();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * For action id 6, requests a pickup code only when a waybill has been entered and a handler
     * is bound. Other actions are consumed.
     */
    private boolean onPickupCodeAction(EditTextWithDelete waybillInput,
            StationKeyboardEditText pickupInput, EditTextWithDelete mobileInput, TextView view,
            int actionId, KeyEvent event) {
        if (actionId == 6) {
            if (!TextUtils.isEmpty(waybillInput.getCurrentText()) && pickupCodeHandler != null) {
                String pickupCode = pickupInput.getText() == null ? ""
                        : pickupInput.getText().toString();
                pickupCodeHandler.requestPickUp(pickupCode, waybillInput.getCurrentText(),
                        mobileInput.getCurrentText(), getMobileLastFour());
            }
            return false;
        }
        return true;
    }

    /**
     * Needs a bound callback to supply the OCR result. Otherwise the click only logs. The true
     * argument marks the scan as started by a click.
     */
    private void onScanClick(EditTextWithDelete waybillInput, Context context,
            EditTextWithDelete mobileInput, View view) {
        if (EfixPatchProxy.proxy(waybillInput, context, mobileInput, view, this, 1477)
                .isSupported) {
            return;
        }
        PLog.i(TAG, "phoneScan.");
        if (disableScan) {
            return;
        }
        if (callback != null) {
            PushRepoRuleUtil.launchOcrPhoneScan(waybillInput.getCurrentText(), callback.getOcrResult(),
                    context, true, getScanType());
            mobileInput.getEditText().hideKeyboard(context);
        }
    }
}
