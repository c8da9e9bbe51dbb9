/*
 * Drives a parcel screen that either returns a scanned parcel or files it as a problem parcel,
 * depending on the intent extra "pop_type" (2 or 4). beforeContentLoad builds the photo and data
 * components and registers five PopOptionClickListener instances under keys 1 to 5 in optionMap;
 * each one holds the selected value for its option row. Codes from typing, OCR or the photo
 * component land in scanInput, and in type 2 each change queries the package and forwards its
 * problem option as a type 3 selection. Every selection calls run(), which re-evaluates
 * isSubmittable against the rows that are currently visible. Submit posts to one of three
 * endpoints, chosen by popType, needCommunicate and whether the problem row is shown; success
 * resets the form and may finish the screen.
 */
package com.valdanor.station.pop_repo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.functional.AppSetup;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.pop_repo.component.FoundationComponent;
import com.valdanor.station.pop_repo.component.PhotoComponent;
import com.valdanor.station.pop_repo.dialog.OnPopItemSelectListener;
import com.valdanor.station.pop_repo.dialog.PopDialogFragment;
import com.valdanor.station.pop_repo.entity.PopReasonOption;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * apply serves option lists by type through getOptionList, and run is called by every
 * PopOptionClickListener after a selection (it casts its activity to Runnable) to refresh the
 * submit button's enabled state.
 */
public class OutReturnActivity
    extends BaseStationActivity
    implements android.arch.core.util.Function, TextWatcher, View.OnClickListener, OcrListener, EditTextWithDelete.JumpScanListener, Runnable {

    private static final String TAG = "OutReturnActivity";
    private TextView submitButton;
    private View loadingView;

    /**
     * These option rows are switched between VISIBLE and GONE by type 3 selections, and that
     * visibility decides both what isSubmittable demands and which request submitReturn or
     * submitCommunicate sends.
     */
    private View statusOptionView;
    private View returnOptionView;
    private View wrongDistributeView;
    private View wrongReasonView;
    private View reasonGroupView;
    private View problemOptionView;

    /**
     * statusText shows the description chosen for option type 2, while reasonText below shows the
     * one for option type 1.
     */
    private TextView statusText;
    private TextView wrongReasonText;

    private TextView reasonText;

    /**
     * 问题件选项
     * @see R.id#wait_problem
     */
    private TextView problemMessageText;
    private TextView problemTypeText;
    private TextView problemButton;
    private EditText remarkInput;
    private ViewGroup closeView;
    private EditTextWithDelete scanInput;
    private RecyclerView recyclerView;

    /**
     * Read from "pop_type" with default -1; only 2 and 4 have branches in beforeContentLoad and
     * onClick, so any other value leaves submit logging a router error.
     */
    private int popType;
    private FoundationComponent popRepoController;
    private int pageFrom;
    /**
     * Last waybill code applied from phone OCR, kept so a repeated recognition of the same code is
     * ignored; cleared in onDestroy.
     */
    private String waybillCode;

    /**
     * Keyed by option type 1 to 5; the listeners here are the only store of selections, and
     * getOptionValue returns -1 for a missing key.
     */
    private Map<Integer, PopOptionClickListener> optionMap = new HashMap<>();
    private PhotoComponent imagePicker;
    /**
     * From intent "need_communicate"; in type 4 it sends submit to submitCommunicate instead of
     * submitReturn and adds RESULT_OK when that flow finishes.
     */
    private boolean needCommunicate = false;
    /**
     * When set, getOptionList's fallback branch keeps only status entries whose value is 301.
     */
    private boolean hideToReturn;
    /**
     * Gate for phone OCR results: cleared while one result is queued for the UI thread and set
     * again once it is applied or skipped as a duplicate, so results arriving in between are
     * dropped.
     */
    private boolean canAcceptOcr = true;

    /**
     * The scan field starts right-to-left with left gravity, which afterTextChanged keeps while
     * the field is empty and reverses once it holds text.
     */
    @Override
    public void initViews() {
        submitButton = findViewById(R.id.btn_submit);
        problemButton = findViewById(R.id.btn_wait_problem);
        problemButton.setText("发起问题件");
        closeView = findViewById(R.id.fl_close);
        scanInput = findViewById(R.id.et_input_edit);
        scanInput.getEditText().setTextDirection(View.TEXT_DIRECTION_RTL);
        scanInput.getEditText().setGravity(Gravity.LEFT);
        recyclerView = findViewById(R.id.rv_photos);
        submitButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
        returnOptionView = findViewById(R.id.rl_return_option);
        wrongDistributeView = findViewById(R.id.wrong_return);
        statusOptionView = findViewById(R.id.group_reason);
        wrongReasonView = findViewById(R.id.wrong_reason);
        problemOptionView = findViewById(R.id.wait_problem);
        reasonGroupView = findViewById(R.id.ll_reason_group);
        problemTypeText = findViewById(R.id.tv_problem_title);
        statusText = findViewById(R.id.tv_part_reason);
        reasonText = findViewById(R.id.tv_group_reason);
        wrongReasonText = findViewById(R.id.tv_wrong_reason);
        problemMessageText = findViewById(R.id.tv_wait_problem);
        remarkInput = findViewById(R.id.et_remark_input);
        loadingView = findViewById(R.id.pb_loading);
        if (AppInfo.isPda()) {
            scanInput.hideScanIcon();
        }
    }

    /**
     * initComponents must run first because it creates imagePicker and popRepoController, which
     * the rest of this method uses, and wires the row click listeners onto views bound in
     * initViews.
     */
    @Override
    public void beforeContentLoad() {
        initComponents();
        loadingView.setVisibility(View.GONE);
        problemOptionView.setVisibility(View.GONE);
        wrongReasonView.setVisibility(View.GONE);
        scanInput.setJumpScan(this);
        scanInput.addTextWatcher(this);
        // With the default -1 no switch case below matches, so no type-specific setup happens.
        popType = getIntent().getIntExtra("pop_type", -1);
        pageFrom = getIntent().getIntExtra("page_from", -1);
        needCommunicate = getIntent().getBooleanExtra("need_communicate", false);
        popRepoController.setAutoScanOut(getIntent().getBooleanExtra("scan_auto_out", true));
        Logger.i(TAG, "curPageType == " + popType);
        popRepoController.loadReturnedData();
        popRepoController.loadProblemReasons();

        // Type 2 waits for a scanned or typed code; type 4 hides the scan group and loads the
        // problem option for the package id passed in the intent.
        switch (popType) {
            case 2:
                scanInput.setHint("扫描或手动输入运单号");
                if (AppInfo.isPda()) {
                    scanInput.hideScanIcon();
                }
                // Passing false disables the submit button and clears photos, so the form starts
                // unsubmittable.
                setSubmitLoading(false);
                // The bound handler returns isNotDoneAction, which is true for every editor action
                // id except 6.
                KeyListenerBinder.bind(scanInput.getEditText(), (v, actionId, event) -> {
                    return isNotDoneAction(v, actionId, event);
                });
                scanInput.requestFocus();
                break;
            case 4:
                if (AppInfo.isPda()) {
                    scanInput.hideScanIcon();
                }
                // Hiding the reason group makes isSubmittable skip its check for a non-empty scan
                // code.
                reasonGroupView.setVisibility(View.GONE);
                hideToReturn = getIntent().getBooleanExtra("hide_to_return", false);
                String id = getIntent().getStringExtra("id");
                // Without an id there is nothing to load, so the screen closes right away.
                if (!TextUtils.isEmpty(id)) {
                    setSubmitLoading(false);
                    loadingView.setVisibility(View.VISIBLE);
                    imagePicker.clearPhotos();
                    // The can_return and can_mark_problem flags default to true; a non-null option
                    // comes back as a type 3 selection through forwardOption, which updates row
                    // visibility and then the submit button via run().
                    popRepoController.applyProblemOption(
                        id,
                        getIntent().getBooleanExtra("can_return", true),
                        getIntent().getBooleanExtra("can_mark_problem", true),
                        new ResultCallback<PopReasonOption>() {
                            @Override
                            public void accept(PopReasonOption option) {
                                if (null != option) {
                                    PopOptionClickListener listener = optionMap.get(3);
                                    if (null != listener) {
                                        listener.forwardOption(option, 3);
                                    }
                                }
                            }
                        }
                    );
                } else {
                    Logger.i(TAG, "id is null");
                    finish();
                }
                break;
        }
    }

    @Override
    public BaseStationActivity getActivity() {
        return this;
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
    public String getScanTitle() {
        return "";
    }

    /**
     * Type 2 shows a tip about waybill number or barcode; every other type mentions waybill number
     * or shelf number.
     */
    @Override
    public String getScanTips() {
        if (popType == 2) {
            return "扫描运单号或条码";
        }
        return "扫描运单号或货架号";
    }

    /**
     * The argument is cast to Integer, so anything else throws ClassCastException before
     * getOptionList runs.
     */
    @Override
    public Object apply(Object integer) {
        return getOptionList((Integer)integer);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_out_return;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        waybillCode = null;
        optionMap.clear();
    }

    /**
     * Re-synchronises the auto scan-out toggle with the intent on every resume, so it is refreshed
     * after returning from other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        popRepoController.syncAutoScanOut(popType, getIntent(), findViewById(R.id.fl_scan_auto));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSetup.setup();
    }

    /**
     * Forwarded so that photo picking or capture started by imagePicker delivers its result back
     * to it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each change puts the cursor at the end and recomputes submit enablement; in type 2 every
     * non-empty trimmed value triggers queryPackage, so typing "AB" queries "A" and then "AB".
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            scanInput.getEditText().setTextDirection(View.TEXT_DIRECTION_LTR);
            scanInput.getEditText().setGravity(Gravity.RIGHT);
        } else {
            scanInput.getEditText().setTextDirection(View.TEXT_DIRECTION_RTL);
            scanInput.getEditText().setGravity(Gravity.LEFT);
        }
        IntentSender.setSelectionSafe(scanInput.getEditText(), s.length());
        submitButton.setEnabled(isSubmittable());
        if (popType == 2) {
            String trimCode = NullSafeOps.trim(s.toString());
            if (trimCode.length() == 0) {
                return;
            }
            queryPackage(trimCode);
        }
    }

    /**
     * ClickThrottle drops rapid repeat taps; only submit and close are handled, and submit's
     * routing depends on popType and needCommunicate.
     */
    @Override
    public void onClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.btn_submit) {
            switch (popType) {
                case 2:
                    submitReturn();
                    break;
                case 4:
                    if (needCommunicate) {
                        submitCommunicate(false);
                    } else {
                        submitReturn();
                    }
                    break;
                default:
                    Logger.i(TAG, "router param error " + popType);
                    break;
            }
        } else if (viewId == R.id.fl_close) {
            finish();
        }
    }


    /**
     * updateManualFlag runs before the null and destroyed checks, so it also sees null or empty
     * results.
     */
    @Override
    public void getResult(ScanResult2 scanResult) {
        imagePicker.updateManualFlag(scanResult);
        if (null == scanResult || null == scanResult.ocrResult
            || TextUtils.isEmpty(scanResult.ocrResult.waybillCode) || isDestroyed()) {
            Logger.e(TAG, "result is null or activity is destory");
            return;
        }

        // The PDA path has no canAcceptOcr gate and goes to the UI thread through the thread pool;
        // the phone path below is gated and uses runOnUiThread.
        if (AppInfo.isPda()) {
            imagePicker.setPendingImage(scanResult.image);
            imagePicker.setBrightness(scanResult);
            Logger.i(TAG, "is pda ocr mPicInfo:" + (null != scanResult.image ? scanResult.image.toString() : ""));
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "OutReturnActivity#getResult", () -> {
                handlePdaOcrResult(scanResult);
            });
        } else {
            if (!canAcceptOcr) {
                Logger.e(TAG, "pop_RequestEnd is false");
                return;
            }
            Logger.i(TAG, "is phone ocr mPicInfo:" + (null != scanResult.image ? scanResult.image.toString() : ""));
            canAcceptOcr = false;
            runOnUiThread(() -> {
                applyPhoneOcrResult(scanResult);
            });
        }
    }

    /**
     * Example: if OCR reads "123" twice in a row, the second call sees it equals waybillCode and
     * only reopens the gate; a new code is stored, its image queued, and setText triggers
     * afterTextChanged.
     */
    private void applyPhoneOcrResult(ScanResult2 scanResult) {
        String value = scanResult.ocrResult.waybillCode;
        if (TextUtils.equals(value, waybillCode)) {
            canAcceptOcr = true;
            return;
        }
        waybillCode = value;

        // 取面单号拍图数据
        imagePicker.setPendingImage(scanResult.image);
        scanInput.setText(value);
        popRepoController.isAutoScanOut();
        canAcceptOcr = true;
    }

    /**
     * The PDA image and brightness were already given to imagePicker in getResult, so only the
     * code is passed on here.
     */
    private void handlePdaOcrResult(ScanResult2 scanResult) {
        handleScanCode(scanResult.ocrResult.waybillCode);
    }

    /**
     * A single selection callback serves all five option types and branches on type; its return
     * value tells PopOptionClickListener whether to store the option's value as the selection.
     */
    private void initComponents() {
        imagePicker = new PhotoComponent(this, recyclerView,
            new PhotoComponent.ScanListener() {
                @Override
                public void afterScan(String code) {
                    handleScanCode(code);
                }
            });
        imagePicker.releaseAdapter();
        popRepoController = new FoundationComponent(this);
        OnPopItemSelectListener listener = new OnPopItemSelectListener() {
            @Override
            public boolean onItemSelected(PopReasonOption option, int type) {
                // Type 1 value 1 reveals the type 4 row, which isSubmittable then requires and
                // submitReturn sends as add_wrong_distribute.
                if (type == 1) {
                    NullSafeOps.safeSetText(reasonText, ((PopReasonOption) option).getDesc());
                    reasonText.setTextColor(-872415232);
                    if ((1 == ((PopReasonOption)option).getValue())) {
                        wrongReasonView.setVisibility(View.VISIBLE);
                    } else {
                        wrongReasonView.setVisibility(View.GONE);
                    }
                } else if (type == 2) {
                    NullSafeOps.safeSetText(statusText, ((PopReasonOption) option).getDesc());
                    statusText.setTextColor(-872415232);
                } else if (type == 3) {
                    // Type 3 value 2 puts the form in problem mode, showing only the
                    // problem-reason row; any other value restores return mode, where the type 4
                    // row shows only if type 1 is 1.
                    if (2 == ((PopReasonOption)option).getValue()) {
                        problemOptionView.setVisibility(View.VISIBLE);
                        wrongDistributeView.setVisibility(View.GONE);
                        statusOptionView.setVisibility(View.GONE);
                        wrongReasonView.setVisibility(View.GONE);
                    } else {
                        problemOptionView.setVisibility(View.GONE);
                        wrongDistributeView.setVisibility(View.VISIBLE);
                        statusOptionView.setVisibility(View.VISIBLE);
                        if (getOptionValue(1) == 1) {
                            wrongReasonView.setVisibility(View.VISIBLE);
                        } else {
                            wrongReasonView.setVisibility(View.GONE);
                        }
                    }
                    NullSafeOps.safeSetText(problemTypeText, ((PopReasonOption) option).getDesc());
                    // A selected option is drawn in a different colour, and its String tag on the
                    // row makes PopOptionClickListener.onClick show that message (the problem type
                    // cannot be changed in this parcel state) instead of opening the picker.
                    problemTypeText.setTextColor(option.selected ? 1711276032 : -872415232);
                    returnOptionView.setTag(option.selected ? "该包裹当前状态，不支持修改问题件类型" : null);
                } else if (type == 4) {
                    // Type 4 value 1 needs confirmation: returning false leaves selectedValue
                    // untouched, and only onConfirm stores it and refreshes submit; run() still
                    // fires immediately from the wrapper.
                    if (1 == ((PopReasonOption)option).getValue()) {
                        StandardNormalDialog dialogWrong = new StandardNormalDialog();
                        dialogWrong.setContentWithSplit(null,
                            "确认将该包裹以错分原因退回，操作后该客户将无法入库？",
                            "确认", "取消",
                            true
                        );
                        dialogWrong.setListener(new StandardNormalDialog.NormalDialogListener() {
                            @Override
                            public boolean onConfirm() {
                                PopOptionClickListener listener = optionMap.get(4);
                                listener.selectedValue = ((PopReasonOption)option).getValue();
                                NullSafeOps.safeSetText(wrongReasonText, ((PopReasonOption) option).getDesc());
                                wrongReasonText.setTextColor(-872415232);
                                submitButton.setEnabled(isSubmittable());
                                return true;
                            }
                        });
                        dialogWrong.show(getSupportFragmentManager(), "pick_error");
                        return false;
                    }
                    NullSafeOps.safeSetText(wrongReasonText, ((PopReasonOption) option).getDesc());
                    wrongReasonText.setTextColor(-872415232);
                } else if (type == 5) {
                    NullSafeOps.safeSetText(problemMessageText, ((PopReasonOption) option).getDesc());
                    problemMessageText.setTextColor(-872415232);
                }
                return true;
            }
        };
        // Each type gets its own listener instance so each one keeps a separate selectedValue
        // while sharing the callback above.
        optionMap.put(1, new PopOptionClickListener(
            this,
            1,
            listener
        ));
        optionMap.put(2, new PopOptionClickListener(
            this,
            2,
            listener
        ));
        optionMap.put(3, new PopOptionClickListener(
            this,
            3,
            listener
        ));
        optionMap.put(4, new PopOptionClickListener(
            this,
            4,
            listener
        ));
        optionMap.put(5, new PopOptionClickListener(
            this,
            5,
            listener
        ));
        // Row to type wiring: statusOptionView opens type 1, wrongDistributeView type 2,
        // returnOptionView type 3, wrongReasonView type 4, problemOptionView type 5.
        statusOptionView.setOnClickListener(optionMap.get(1));
        wrongDistributeView.setOnClickListener(optionMap.get(2));
        returnOptionView.setOnClickListener(optionMap.get(3));
        wrongReasonView.setOnClickListener(optionMap.get(4));
        problemOptionView.setOnClickListener(optionMap.get(5));
    }

    /**
     * A returned option is applied as a type 3 selection; a null result changes no selection, and
     * both success and error hide the loading view.
     */
    private void queryPackage(final String text) {
        popRepoController.checkWaybillProblem(text, new ResultCallback<PopReasonOption>() {
            @Override
            public void accept(PopReasonOption reason) {
                if (null != reason) {
                    PopOptionClickListener listener = optionMap.get(3);
                    if (null != listener) {
                        listener.forwardOption(reason, 3);
                    }
                }
                loadingView.setVisibility(View.GONE);
            }
        }, new ResultCallback<String>() {
            @Override
            public void accept(String errorMsg) {
                ToastUtil.showShort(errorMsg);
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens a PopDialogFragment for one option type and owns that type's current selection, with
     * -1 meaning nothing chosen.
     */
    private static class PopOptionClickListener implements View.OnClickListener {
        private OnPopItemSelectListener pickerListener;
        private FragmentActivity activity;
        private int optionType;

        public int selectedValue = -1;
        /**
         * Stores the value only when the shared callback accepts the option, then always calls
         * run() on the activity, which must implement Runnable or the cast throws.
         */
        private final OnPopItemSelectListener selectionListener = new OnPopItemSelectListener() {
            @Override
            public boolean onItemSelected(PopReasonOption option, int type) {
                if (pickerListener.onItemSelected(option, type)) {
                    selectedValue = option.getValue();
                }
                ((Runnable)activity).run();
                return true;
            }
        };

        PopOptionClickListener(FragmentActivity fragment, int type, OnPopItemSelectListener listener) {
            activity = fragment;
            optionType = type;
            pickerListener = listener;
        }

        /**
         * Lets code apply an option, such as one loaded from the server, through the same path as
         * a choice made in the dialog.
         */
        public void forwardOption(final PopReasonOption reason, int type) {
            selectionListener.onItemSelected(reason, type);
        }

        /**
         * The dialog gets the option type and the current selection; an exception from show is
         * logged rather than thrown.
         */
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof String) {
                ToastUtil.showShort(v.getTag().toString());
                return;
            }
            PopDialogFragment dialog = new PopDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", optionType);
            bundle.putInt("curValue", selectedValue);
            dialog.setListener(selectionListener);
            dialog.setArguments(bundle);

            try {
                dialog.show(activity.getSupportFragmentManager(), null);
            } catch (Throwable throwable) {
                Logger.e(TAG, throwable);
            }
        }
    }

    /**
     * When the problem row is visible the request goes to submitProblem instead; unchosen options
     * go out as -1, and add_wrong_distribute is sent only when the type 1 value is 1.
     */
    private void submitReturn() {
        if (problemOptionView.getVisibility() == View.VISIBLE) {
            submitProblem();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("package_id", popRepoController.packageId);
        String message = remarkInput.getText().toString();
        if (!TextUtils.isEmpty(message)) {
            params.put("returned_message", message);
        }
        params.put("returned_reason", getOptionValue(1));
        params.put("returned_status", getOptionValue(2));

        String[] paths = imagePicker.getPhotoPaths();
        if (paths.length > 0) {
            params.put("returned_images", paths);
        }
        if (getOptionValue(1) == 1) {
            params.put("add_wrong_distribute", getOptionValue(4) == 1);
        }
        // 设备信息
        params.put("device", DeviceUtil2.getDeviceInfo());
        // The mask shown here is removed by hideMask in both the success and failure callbacks.
        showMessageWithFlag("", true);
        RequestUtil.postJsonMap(
            "/api/orion/op/cabinet/out/return",
            null,
            params,
            new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onFailure(final int errorCode, String errorMsg) {
                    hideMask();
                    ToastUtil.showTextCentered(errorMsg);
                }

                @Override
                public void onSuccess(int code, StationBaseHttpEntity response) {
                    hideMask();
                    if (response == null) {
                        return;
                    }
                    GlobalToastUtils.show(response, OutReturnActivity.this);
                    // On a failed response with a message, submit is disabled and photos cleared,
                    // but the form is not reset.
                    if (!response.success) {
                        if (!TextUtils.isEmpty(response.errorMsg)) {
                            setSubmitLoading(false);
                        }
                        return;
                    }
                    // 处理成功后需要的操作
                    resetForm();
                    setSubmitLoading(false);
                    // In type 4 a successful return closes the screen with RESULT_OK; type 2 stays
                    // open for the next scan.
                    if (popType == 4) {
                        ((FragmentActivity)getActivityContext()).setResult(Activity.RESULT_OK, new Intent());
                        ((FragmentActivity)getActivityContext()).finish();
                    }
                }
            }
        );
    }

    /**
     * problem_message is sent even when empty, and success is taken from the presence of
     * "mark_result" in the result rather than from a success flag.
     */
    private void submitProblem() {
        Map<String, Object> params = new HashMap<>();
        params.put("package_id", popRepoController.packageId);
        params.put("problem_reason", getOptionValue(5));
        params.put("problem_message", remarkInput.getText().toString());

        String[] paths = imagePicker.getPhotoPaths();
        if (paths.length > 0) {
            params.put("problem_images", paths);
        }
        showMessageWithFlag("", true);
        RequestUtil.postJsonMap("/api/orion/op/mark/problem", null, params, new JsonCallback<JsonResultEntity>() {
            @Override
            public void onFailure(int errorCode, String reason) {
                hideMask();
                ToastUtil.showTextCentered(reason);
            }

            @Override
            public void onSuccess(int code, JsonResultEntity response) {
                hideMask();
                if (null == response || isFinishing()) {
                    return;
                }
                GlobalToastUtils.show(response, OutReturnActivity.this);
                if (JsonHelper.containsKey(response.result, "mark_result")) {
                    // 处理成功后需要的操作
                    resetForm();
                    setSubmitLoading(false);
                    if (popType == 4) {
                        ((FragmentActivity)getActivityContext()).setResult(Activity.RESULT_OK, new Intent());
                        ((FragmentActivity)getActivityContext()).finish();
                    }
                } else {
                    if (!TextUtils.isEmpty(response.errorMsg)) {
                        setSubmitLoading(false);
                    }
                }
            }
        });
    }

    private Context getActivityContext() {
        return this;
    }

    /**
     * Every visible row must have a selection of at least 0; hidden rows are ignored. Example: in
     * problem mode with the reason group hidden, only types 3 and 5 are checked.
     */
    private boolean isSubmittable() {
        if (reasonGroupView.getVisibility() == View.VISIBLE
            && TextUtils.isEmpty(NullSafeOps.trim(scanInput.getCurrentText()))) {
            return false;
        }
        if (returnOptionView.getVisibility() == View.VISIBLE && getOptionValue(3) < 0) {
            return false;
        }
        if (wrongDistributeView.getVisibility() == View.VISIBLE && getOptionValue(2) < 0) {
            return false;
        }
        if (statusOptionView.getVisibility() == View.VISIBLE && getOptionValue(1) < 0) {
            return false;
        }
        if (wrongReasonView.getVisibility() == View.VISIBLE && getOptionValue(4) < 0) {
            return false;
        }
        return !(problemOptionView.getVisibility() == View.VISIBLE && getOptionValue(5) < 0);
    }

    /**
     * Sends type 3 to the communicate endpoint; dialogConfirmed adds confirm_send, and the toast
     * callback below re-invokes this method with true to resend after the user confirms.
     */
    private void submitCommunicate(boolean dialogConfirmed) {
        if (problemOptionView.getVisibility() == View.VISIBLE) {
            submitProblem();
            return;
        }
        String message = remarkInput.getText().toString();
        Map<String, Object> params = new HashMap<>();
        params.put("package_id", popRepoController.packageId);
        if (!TextUtils.isEmpty(message)) {
            params.put("returned_message", message);
        }
        if (getOptionValue(1) == 1) {
            params.put("add_wrong_distribute", getOptionValue(4) == 1);
        }

        // 设备信息
        params.put("device", DeviceUtil2.getDeviceInfo());
        params.put("type", 3);

        if (dialogConfirmed) {
            params.put("confirm_send", "true");
        }

        String[] paths = imagePicker.getPhotoPaths();
        if (paths.length > 0) {
            params.put("returned_images", paths);
        }
        params.put("returned_status", getOptionValue(2));
        params.put("returned_reason", getOptionValue(1));


        showMessageWithFlag("", true);
        RequestUtil.postJsonMap(
            "/api/orion/op/communicated/in",
            null,
            params,
            new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onFailure(int errorCode, String reason) {
                    hideMask();
                    ToastUtil.showTextCentered(reason);
                }

                @Override
                public void onSuccess(int code, final StationBaseHttpEntity response) {
                    hideMask();
                    if (null == response || isFinishing()) {
                        return;
                    }
                    GlobalToastUtils.showWithCallback(response, ((FragmentActivity)getActivityContext()), new ValueConsumer<Object>() {
                        @Override
                        public void accept(Object param) {
                            submitCommunicate(true);
                        }
                    });
                    // Result 500 is set first; without a toast the form resets and the screen
                    // finishes, with RESULT_OK replacing 500 when needCommunicate is set. Toast
                    // type "3" finishes after 1500 ms, and other toast types leave the screen open
                    // with the form intact.
                    boolean responeData = response.success;
                    Logger.i(TAG, "response.result == " + responeData);
                    if (responeData) {
                        // 处理成功后需要的操作
                        setResult(500, new Intent());
                        if (null == response.toast) {
                            resetForm();
                            setSubmitLoading(false);
                            if (needCommunicate) {
                                ((FragmentActivity)getActivityContext()).setResult(Activity.RESULT_OK, new Intent());
                            }
                            ((FragmentActivity)getActivityContext()).finish();
                            return;
                        }
                        if (TextUtils.equals(response.toast.type, "3")) {
                            resetForm();
                            setSubmitLoading(false);
                            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool,"OutReturnActivity#needContactPop", () -> {
                                finishIfAlive();
                            }, 1500L);
                        }
                    }
                }

                // Skips the delayed finish if the screen is already finishing within those 1500
                // ms.
                private void finishIfAlive() {
                    if (((FragmentActivity)getActivityContext()).isFinishing()) {
                        return;
                    }
                    if (needCommunicate) {
                        ((FragmentActivity)getActivityContext()).setResult(Activity.RESULT_OK, new Intent());
                    }
                    ((FragmentActivity)getActivityContext()).finish();
                }
            }
        );
    }

    /**
     * Clearing scanInput triggers afterTextChanged, which recomputes submit and skips the query in
     * type 2 because the text is empty.
     */
    private void resetForm() {
        scanInput.setText("");
        NullSafeOps.safeSetText(reasonText, "请选择");
        reasonText.setTextColor(getResources().getColor(R.color.station_black_24));
        // 包裹状态选项
        NullSafeOps.safeSetText(statusText, "请选择");
        statusText.setTextColor(getResources().getColor(R.color.station_black_24));
        // 问题件类型选项
        NullSafeOps.safeSetText(problemMessageText, "请选择");
        problemMessageText.setTextColor(getResources().getColor(R.color.station_black_24));
        // 错分原因
        NullSafeOps.safeSetText(wrongReasonText, "请选择");
        wrongReasonText.setTextColor(getResources().getColor(R.color.station_black_24));
        // 问题件类型
        NullSafeOps.safeSetText(problemTypeText, "请选择");
        problemTypeText.setTextColor(getResources().getColor(R.color.station_black_24));

        remarkInput.setText("");
        for (PopOptionClickListener listeners : optionMap.values()) {
            listeners.selectedValue = -1;
        }
        // packageId "-1" replaces the last package's id, so a later submit does not reuse it.
        popRepoController.packageId = "-1";
        imagePicker.setPendingImage(null);
        imagePicker.setManualUpload(true);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The button's enabled state follows the argument, and every call also clears the collected
     * photos.
     */
    private void setSubmitLoading(boolean isLoading) {
        submitButton.setEnabled(isLoading);
        imagePicker.clearPhotos();
    }

    /**
     * Both branches set the scanned text, which runs afterTextChanged; for types other than 2
     * isAutoScanOut is called afterwards as well.
     */
    private void handleScanCode(final String code) {
        Logger.i(TAG, "扫码运单号成功！ code:" + code + ", curPageType:" + popType);
        if (popType == 2) {
            scanInput.setText(code);
            return;
        }
        scanInput.setText(code);
        popRepoController.isAutoScanOut();
    }

    private static boolean isNotDoneAction(TextView v, int actionId, KeyEvent event) {
        return actionId != 6;
    }

    /**
     * Types 1, 3, 4 and 5 map to their own lists; every other value, including 2, falls through to
     * the returned statuses, and with hideToReturn only non-null entries with value 301 are kept.
     */
    public List<PopReasonOption> getOptionList(Integer item) {
        if (UnboxGuard.unbox(item) == 1) {
            return popRepoController.getReturnedReasons();
        }
        if(UnboxGuard.unbox(item) == 3) {
            return popRepoController.getProblemOptions();
        }
        if(UnboxGuard.unbox(item) == 4) {
            return popRepoController.getAddOptions();
        }
        if(UnboxGuard.unbox(item) == 5) {
            return popRepoController.getProblemReasons();
        }
        if (hideToReturn) {
            List<PopReasonOption> list = popRepoController.getReturnedStatuses();
            List<PopReasonOption> wrongList = new ArrayList<>();
            Iterator iterator = NullSafeOps.iterator(list);
            while (iterator.hasNext()) {
                PopReasonOption pot = (PopReasonOption) iterator.next();
                if (null != pot && 301 == pot.getValue()) {
                    wrongList.add(pot);
                }
            }
            return wrongList;
        }
        return popRepoController.getReturnedStatuses();
    }

    /**
     * Returns -1 when no listener exists for the type, for example after onDestroy has cleared the
     * map.
     */
    private int getOptionValue(int type) {
        PopOptionClickListener listener = optionMap.get(type);
        return null != listener ? listener.selectedValue : -1;
    }

    @Override
    public void run() {
        submitButton.setEnabled(isSubmittable());
    }
}
