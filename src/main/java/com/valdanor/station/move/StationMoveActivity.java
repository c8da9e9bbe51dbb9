/*
 * Drives the scan-to-move screen for relocating parcels to a new shelf, in either a single mode or
 * a batch mode chosen by the "allowBatch" intent extra. In single mode, a waybill lookup fills in
 * the parcel's details. The user then enters a new shelf and an optional new mobile number and
 * submits one transfer. When it succeeds, the returned label data is printed. In batch mode,
 * scanned parcels collect in packageList, capped at maxBatchSize and cached as JSON in a key-value
 * store; one batch transfer then removes the parcels that succeeded and writes each failure's
 * message onto its row. Input arrives from text fields, Done and Enter keys, camera OCR callbacks
 * or scanner activity results, and all of it meets in queryPackageInfo, queryAndAddPackage and
 * handleScanResult. setupMoveView must run before any listener is bound, because in batch mode it
 * repoints the input and button fields at the batch views.
 */
package com.valdanor.station.move;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.common.StringResultEntity;
import com.valdanor.station.entity.packages.BasePackageInfo;
import com.valdanor.station.entity.packages.BasePackageInfoResponse;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.network.packageapi.PackageApi;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.util.ScanUtil;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.widgets.ItemSpaceDecoration;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 扫码移库页面
 */
public class StationMoveActivity extends BaseStationActivity implements View.OnClickListener, OcrListener,
        EditTextWithDelete.JumpScanListener {

    private static final String TAG = "StationMoveActivity";

    /**
     * Created only in batch mode, so it stays null in single mode, and every cache read or write
     * checks it first. The "packageList" key holds the JSON of the pending batch.
     */
    private KvStore cacheStore;
    /**
     * Read from the "moveSetting" intent extra. Its only use in this screen is choosing the shelf
     * hint text in getShelfHint.
     */
    private static int moveSetting; // 1：生成取件码

    private LinearLayout backLayout;
    private TextView titleText;
    private TextView wpNameView;

    private EditTextWithDelete mobileInput;

    private TextView pickupCodeView;
    private TextView oldShelfView;
    private EditTextWithDelete shelfInput;
    private EditTextWithDelete waybillInput;
    private TextView confirmButton;
    /**
     * Set while a batch lookup is in flight and for one second after a good response. Non-PDA
     * camera results are dropped while it is true.
     */
    private boolean requesting;
    /**
     * Selects batch mode. It decides which layout setupMoveView shows and whether lookups go to
     * queryAndAddPackage or queryPackageInfo.
     */
    private boolean allowBatch = false;
    /**
     * Read only by setupMoveView, which shows a toast when it is false. It does not block any
     * action.
     */
    private boolean sequenceRule = false;
    private ConstraintLayout singleLayout;
    private ConstraintLayout batchLayout;
    private LinearLayout cameraContainer;
    private CameraPreView cameraPreView;
    private RecyclerView packageListView;
    private TextView scannedCountView;
    private PackageAdapter packageAdapter;
    /**
     * Upper limit for packageList in queryAndAddPackage. With the default of 0 (extra missing),
     * the check size < 0 fails even for an empty list, so every scan gets the over-limit toast and
     * nothing is added.
     */
    private int maxBatchSize = 0;
    private String sequenceRuleErrorMsg;
    /**
     * Kept in scan order, oldest first; the adapter shows a reversed copy. In batch mode
     * setupMoveView may replace this list with the one restored from the cache.
     */
    private List<BasePackageInfo> packageList = new ArrayList<>();
    /**
     * True once a parcel has been looked up or added. In single mode the confirm button is enabled
     * only when this and hasShelfInput are both true.
     */
    boolean hasPackage = false;
    /**
     * Tracks whether the shelf field holds text, so that a later successful lookup can enable
     * confirm without rechecking the field.
     */
    boolean hasShelfInput = false;

    /**
     * 0 when the waybill field last gained focus and 1 for the shelf field. It is set only on PDA
     * devices, and onShelfScanned uses it to route hardware scan results.
     */
    private int inputMode = 0;
    private int clickTarget;
    /**
     * Package id from the last successful single-mode lookup, sent as the parcel to move by the
     * single transfer request.
     */
    private String currentPackageId;
    /**
     * Mobile number returned by the lookup. The confirm handler compares the edited field against
     * it to decide whether a new number is being submitted.
     */
    private String originalMobile;

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Row delete callback. The position is the adapter's display position, which counts from the
     * newest parcel because the adapter reverses the list.
     */
    public interface OnItemDeleteListener {
        void onItemDelete(int position);
    }

    /**
     * Both mode layouts start hidden, and setupMoveView later reveals one. Only non-PDA devices
     * inflate the camera preview and register this activity for OCR results, so on PDA devices
     * cameraPreView stays null and the later uses of it are guarded by null checks.
     */
    @Override
    public void initViews() {
        backLayout = findViewById(R.id.back_layout);
        titleText = findViewById(R.id.tv_title);
        wpNameView = findViewById(R.id.tv_wp_name);
        mobileInput = findViewById(R.id.et_phone_number);
        pickupCodeView = findViewById(R.id.tv_p_code);
        oldShelfView = findViewById(R.id.tv_old_shelf_number);
        shelfInput = findViewById(R.id.et_shelf_number);
        waybillInput = findViewById(R.id.et_waybill_code);
        confirmButton = findViewById(R.id.tv_confirm_click);
        singleLayout = findViewById(R.id.cl_single_layout);
        batchLayout = findViewById(R.id.cl_batch_layout);
        cameraContainer = findViewById(R.id.cl_container);
        packageListView = findViewById(R.id.rv_packages);
        scannedCountView = findViewById(R.id.tv_scanned_count);

        singleLayout.setVisibility(View.GONE);
        batchLayout.setVisibility(View.GONE);
        if (AppInfo.isPda()) {
            cameraContainer.setVisibility(View.GONE);
        } else {
            cameraContainer.setVisibility(View.VISIBLE);
            View view = LayoutInflater.from(this).inflate(R.layout.camera_preview, null);
            cameraContainer.addView(view);
            cameraPreView = findViewById(R.id.cp_preview);
            cameraPreView.setVisibility(View.VISIBLE);
            cameraPreView.setGetOcrResultListener(this);
        }
        // Uses whatever moveSetting holds at this point; setupMoveView queues refreshShelfHint so
        // the hint is set again after the intent extras are read.
        shelfInput.setHint(getShelfHint());
    }

    @Override
    public void beforeContentLoad() {
        Intent intentExtra = getIntent();
        if (intentExtra != null) {
            allowBatch = intentExtra.getBooleanExtra("allowBatch", false);
            sequenceRule = intentExtra.getBooleanExtra("sequenceRule", false);
            moveSetting = intentExtra.getIntExtra("moveSetting", 0);
            maxBatchSize = intentExtra.getIntExtra("maxSizeBatch", 0);
            sequenceRuleErrorMsg = intentExtra.getStringExtra("sequenceRuleErrorMsg");
        }
        // In batch mode the camera preview is asked to keep its light on, for the continuous
        // scanning that batch collection relies on.
        if (allowBatch && cameraPreView != null) {
            cameraPreView.setKeepLight(true);
        }

        // Must come before the listener setup below, because in batch mode it swaps waybillInput,
        // shelfInput and confirmButton to the batch views; binding first would attach the
        // listeners to the hidden single-mode views.
        setupMoveView();
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);
        titleText.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(titleText, "移库");

        confirmButton.setOnClickListener(this);

        // On PDA devices the scan icons are hidden and focus changes record which field is active,
        // since hardware scans arrive through getResult rather than a scan button.
        if (AppInfo.isPda()) {
            waybillInput.hideScanIcon();
            waybillInput.setOnEditFocusChangeListener((v, hasFocus) -> onWaybillFocusChanged(v, hasFocus));
            shelfInput.hideScanIcon();
            shelfInput.setOnEditFocusChangeListener((v, hasFocus) -> onShelfFocusChanged(v, hasFocus));
        }

        waybillInput.setJumpScan(this);
        // In single mode, each text change runs a lookup, and clearing the field runs
        // queryPackageInfo with an empty code, which blanks the detail views.
        waybillInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Batch lookups are started only by Done, Enter or a scan. Without this return,
                // the setText("") that queryAndAddPackage runs after each add would trigger a
                // lookup here.
                if (allowBatch) {
                    return;
                }
                String waybillCode = s.toString();
                queryPackageInfo(waybillCode);
            }
        });

        // Done on the waybill keyboard runs the lookup for the current mode.
        KeyListenerBinder.bind(waybillInput.getEditText(), (v, actionId, event) ->
            onWaybillEditorAction(v, actionId, event));

        shelfInput.setJumpScan(this);

        shelfInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Keeps hasShelfInput in step with the field, and in single mode greys out confirm while
        // the shelf is empty. Confirm is enabled only if a parcel has already been looked up.
        shelfInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    if (allowBatch) {
                        //批量模式下不做置灰按钮的处理
                    } else {
                        confirmButton.setEnabled(false);
                    }
                    hasShelfInput = false;
                } else {
                    if (hasPackage) {
                        confirmButton.setEnabled(true);
                    }
                    hasShelfInput = true;
                }
            }
        });
        shelfInput.getEditText().setRawInputType(Configuration.KEYBOARD_QWERTY);
        shelfInput.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        shelfInput.getEditText().setOnEditorActionListener((v, actionId, event) -> onShelfEditorAction(v, actionId, event));
    }

    /**
     * Mode 1 tells the user that entering a shelf also produces a new pickup code; any other value
     * gives the plain prompt.
     */
    private String getShelfHint() {
        return moveSetting == 1 ? "扫描或手动输入货架，以生成新取件码" : "扫描或手动输入货架";
    }

    private void refreshShelfHint() {
        shelfInput.setHint(getShelfHint());
    }

    /**
     * Runs the same enable/disable logic as the shelf text watcher when Done is pressed. It
     * returns true to consume any other IME action, and false after Done so default handling
     * continues.
     */
    private boolean onShelfEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        if (TextUtils.isEmpty(shelfInput.getCurrentText())) {
            if (allowBatch) {
                //批量模式下不做置灰按钮的处理
            } else {
                confirmButton.setEnabled(false);
            }
            hasShelfInput = false;
        } else {
            if (hasPackage) {
                confirmButton.setEnabled(true);
            }
            hasShelfInput = true;
        }
        return false;
    }

    /**
     * For Done it runs a batch add or a single lookup depending on the mode, then returns false.
     * Any other IME action is consumed by returning true.
     */
    private boolean onWaybillEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        String waybillCode = waybillInput.getCurrentText();
        if (allowBatch) {
            queryAndAddPackage(waybillCode);
        } else {
            queryPackageInfo(waybillCode);
        }
        return false;
    }

    /**
     * Only gaining focus changes inputMode; losing focus keeps the previous value.
     */
    private void onShelfFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            inputMode = 1;
        }
        PLog.e(TAG, "etShelfNumberNew:" + hasFocus);
    }

    private void onWaybillFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            inputMode = 0;
        }
        PLog.e(TAG, "etWaybillCode:" + hasFocus);
    }

    /**
     * Back asks to save only when a batch holds parcels; otherwise it is throttled to avoid
     * repeated back presses. Single confirm checks inputs in order (waybill, shelf, same-shelf,
     * mobile) and stops at the first failure with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_layout) {
            if (allowBatch && packageList != null && NullSafeOps.safeListSize(packageList) > 0) {
                showExitDialog();
            } else if (!ClickThrottle.isThrottled()) {
                onBackPressed();
            }
        } else if (v.getId() == R.id.tv_confirm_click) {
            String waybillCode0 = waybillInput.getCurrentText();
            if (TextUtils.isEmpty(waybillCode0)) {
                ToastUtil.showInActivity(this, "请扫码或输入运单号");
                return;
            }

            String shelfNumber = shelfInput.getCurrentText();
            if (TextUtils.isEmpty(shelfNumber)) {
                ToastUtil.showInActivity(this, "请扫码或输入货架码");
                return;
            }

            // Compares against the old shelf shown after lookup; for example "A01" entered when
            // the view shows "A01" is rejected before any request.
            if (shelfNumber.contentEquals(oldShelfView.getText())) {
                ToastUtil.showInActivity(this, "新货架码与旧货架码一致");
                return;
            }

            // An unchanged number is sent as null, so the empty and format checks apply only to a
            // number the user actually edited.
            String newMobile = mobileInput.getCurrentText();
            if (TextUtils.equals(newMobile, originalMobile)) {
                newMobile = null;
            } else if (TextUtils.isEmpty(newMobile)) {
                ToastUtil.showInActivity(this, "请输入手机号");
                return;
            } else if (!MobileValidator.isValid(newMobile)) {
                ToastUtil.showInActivity(this, "手机号格式不正确");
                return;
            }
            //发起网络请求
            showMessageWithFlag("move_confirm", true);

            // The printer name stays empty unless a device is known and its socket is connected.
            BluetoothDevice device = PrinterSocketManager.getInstance().getDevice();
            String printerName = "";
            if (device != null && PrinterSocketManager.getInstance().isConnected()) {
                printerName = device.getName();
            }
            // hideMask in both callbacks closes the loading mask opened just above with
            // showMessageWithFlag.
            RequestService.transferPackage(newMobile, shelfNumber, currentPackageId, printerName, new JsonCallback<StringResultEntity>() {
                @Override
                public void onSuccess(int code, StringResultEntity response) {
                    super.onSuccess(code, response);
                    hideMask();
                    if (response == null) {
                        Logger.e(TAG, "doConfirmMove response null.");
                        return;
                    }
                    GlobalToastUtils.show(response, StationMoveActivity.this);
                    if (!response.success) {
                        Logger.e(TAG, "doConfirmMove unSuc, errCode:" + response.errorCode + ", errMsg:" + response.errorMsg);
                        return;
                    }
                    if (AppInfo.isPda()) {
                        waybillInput.requestEditFocus(true);
                    }
                    Logger.e(TAG, "doConfirmMove suc! result:" + response.result);
                    // The result string is passed to the printer as hex label data through the
                    // print queue.
                    printData(response.result);
                    // resetInputs does not clear the shelf field, so the same shelf and
                    // hasShelfInput carry over to the next parcel. The next successful lookup then
                    // enables confirm immediately.
                    resetInputs();
                }

                @Override
                public void onFailure(int error, String errorMsg) {
                    super.onFailure(error, errorMsg);
                    hideMask();
                    Logger.e(TAG, "failed: doConfirmMove");
                    ToastUtil.showInActivity(StationMoveActivity.this, errorMsg);
                }
            });
        } else if (v.getId() == R.id.tv_confirm_click_batch) {
            confirmBatchMove();
        }
    }

    /**
     * One row of the batch list. The extra name line is used to show a per-parcel error after a
     * batch move and is hidden by default.
     */
    class PackageViewHolder extends RecyclerView.ViewHolder {
        private final TextView deleteButton;
        private final TextView mobileView;
        private final TextView waybillCodeView;
        private final TextView customerNameView;
        private final TextView unSensitiveNameView;
        private final TextView wpNameView;

        private PackageViewHolder(View itemView) {
            super(itemView);
            deleteButton = itemView.findViewById(R.id.tv_move_list_item_delete);
            mobileView = itemView.findViewById(R.id.tv_mobile);
            waybillCodeView = itemView.findViewById(R.id.tv_waybill_code);
            customerNameView = itemView.findViewById(R.id.tv_customer_name);
            unSensitiveNameView = itemView.findViewById(R.id.tv_unsensitive_name);
            unSensitiveNameView.setVisibility(View.GONE);
            wpNameView = itemView.findViewById(R.id.tv_item_wp_name);
        }

        private void onDeleteClick(OnItemDeleteListener listener, int position, View v) {
            listener.onItemDelete(position);
        }

        /**
         * Null entries are skipped without rebinding. The delete click captures the position at
         * bind time, which stays correct because every list change calls notifyDataSetChanged
         * through setPackages.
         */
        void bindData(BasePackageInfo packageInfo, OnItemDeleteListener listener, final int position) {
            if (packageInfo == null) {
                return;
            }
            NullSafeOps.safeSetText(mobileView, packageInfo.mobile);
            NullSafeOps.safeSetText(customerNameView, packageInfo.customerName);
            NullSafeOps.safeSetText(waybillCodeView, packageInfo.waybillCode);
            NullSafeOps.safeSetText(wpNameView, packageInfo.wpName);
            deleteButton.setOnClickListener(v -> onDeleteClick(listener, position, v));
            // Shown only when text is present, so rows without a failure message keep the line
            // hidden.
            if (!TextUtils.isEmpty(packageInfo.unSensitiveName)) {
                unSensitiveNameView.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(unSensitiveNameView, packageInfo.unSensitiveName);
            } else {
                unSensitiveNameView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps its own copy of the parcels in reversed order. The delete listener maps display
     * positions back to packageList.
     */
    public class PackageAdapter extends RecyclerView.Adapter {
        private List<BasePackageInfo> packages = new ArrayList<>();
        private OnItemDeleteListener listener;

        public PackageAdapter(OnItemDeleteListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(packages);
        }

        /**
         * Returning the position gives each row its own view type, so RecyclerView reuses a holder
         * only for the same position.
         */
        @Override
        public int getItemViewType(final int position) {
            return position;
        }

        /**
         * Clears and refills its own list before reversing, so passing packageList itself leaves
         * the caller's order untouched. For example, scans A, B and C are displayed as C, B, A.
         */
        void setPackages(List<BasePackageInfo> newPackages) {
            packages.clear();
            packages.addAll(newPackages);
            Collections.reverse(packages);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                          final int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                final int position) {
            bindItemHolder((StationMoveActivity.PackageViewHolder) holder, position);
        }

        public StationMoveActivity.PackageViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new StationMoveActivity.PackageViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.station_move_list_item,
                            parent, false));
        }

        public void bindItemHolder(StationMoveActivity.PackageViewHolder holder, int position) {
            holder.bindData(NullSafeOps.safeListGet(packages, position), listener, position);
        }
    }

    /**
     * Single-mode lookup. On success it fills the detail views and records the package id and
     * original mobile, then moves focus to the shelf field. Any failure disables confirm.
     */
    private void queryPackageInfo(final String waybillCodeInput) {
        // An empty code clears the details without a request. This happens whenever the waybill
        // field is emptied, including by resetInputs.
        if (TextUtils.isEmpty(waybillCodeInput)) {
            mobileInput.setText("");
            NullSafeOps.safeSetText(pickupCodeView, "");
            NullSafeOps.safeSetText(wpNameView, "");
            NullSafeOps.safeSetText(oldShelfView, "");
            return;
        }

        //显示加载中
        showMessageWithFlag("doQueryPckInfo", true);
        PackageApi.queryWaybill(waybillCodeInput, new JsonCallback<BasePackageInfoResponse>() {
            @Override
            public void onSuccess(int code, BasePackageInfoResponse response) {
                super.onSuccess(code, response);
                hideMask();
                if (response != null) {
                    if (!response.success) {
                        Logger.i(TAG, "doQueryPckInfo unSuc, errCode:" + response.errorCode + ", errMsg:" + response.errorMsg);
                        confirmButton.setEnabled(false);
                        ToastUtil.showInActivity(StationMoveActivity.this, response.errorMsg);
                        return;
                    }
                    BasePackageInfo result = response.result;
                    if (result != null) {
                        Logger.i(TAG, "doQueryPckInfo suc! " + result.toString());
                        currentPackageId = result.id;
                        mobileInput.setText(result.mobile);
                        originalMobile = result.mobile;
                        NullSafeOps.safeSetText(pickupCodeView, result.pickupCode);
                        NullSafeOps.safeSetText(wpNameView, result.wpName);
                        NullSafeOps.safeSetText(oldShelfView, result.shelfNumber);
                        // Focus moves on so the next scan or typing lands in the shelf field.
                        shelfInput.requestEditFocus(true);
                        // The shelf may already hold text carried over from the previous move, in
                        // which case confirm can be enabled straight away.
                        if (hasShelfInput) {
                            confirmButton.setEnabled(true);
                        }
                        hasPackage = true;
                    } else {
                        confirmButton.setEnabled(false);
                        Logger.e(TAG, "doQueryPckInfo result null.");
                    }
                } else {
                    confirmButton.setEnabled(false);
                    Logger.e(TAG, "doQueryPckInfo response null.");
                }

            }

            @Override
            public void onFailure(int error, String errorMsg) {
                super.onFailure(error, errorMsg);
                hideMask();
                ToastUtil.showInActivity(StationMoveActivity.this, getResources().getString(R.string.station_net_error_toast));
            }
        });
    }

    /**
     * Batch lookup. It adds the parcel to packageList unless it is a duplicate or the cap is
     * reached, then refreshes the list, cache and counter. The waybill field is cleared after
     * every non-null response.
     */
    private void queryAndAddPackage(final String waybillCodeInput) {
        if (TextUtils.isEmpty(waybillCodeInput)) {
            return;
        }

        requesting = true;
        PackageApi.queryWaybill(waybillCodeInput, new JsonCallback<BasePackageInfoResponse>() {
            @Override
            public void onSuccess(int code, BasePackageInfoResponse response) {
                super.onSuccess(code, response);
                // A null or unsuccessful response releases the flag at once; a successful one
                // keeps it set until the delayed reset below.
                if (response == null || !response.success) {
                    resetRequesting();
                }
                if (response != null) {
                    if (!response.success) {
                        ToastUtil.showInActivity(StationMoveActivity.this, response.errorMsg);
                        return;
                    }
                    BasePackageInfo info = response.result;
                    // Duplicates are detected by package id across the whole list, not by the
                    // scanned text, so two codes that resolve to the same package count as one.
                    if (info != null && packageList != null) {
                        boolean containsItem = false;
                        Iterator iterator = NullSafeOps.safeListIterator(packageList);
                        while (iterator.hasNext()) {
                            BasePackageInfo pkTemp = (BasePackageInfo) iterator.next();
                            if (pkTemp != null && TextUtils.equals(pkTemp.id, info.id)) {
                                containsItem = true;
                            }
                        }
                        // The cap is checked before the duplicate flag, so once the list is full a
                        // repeated scan shows the over-limit toast rather than the duplicate one.
                        if (NullSafeOps.safeListSize(packageList) < maxBatchSize) {
                            if (!containsItem) {
                                packageList.add(info);
                            } else {
                                ToastUtil.showInActivity(StationMoveActivity.this, "运单号重复");
                            }
                        } else {
                            ToastUtil.showInActivity(StationMoveActivity.this, "运单数超上限");
                        }
                        // The list, cache and counter are refreshed even when nothing was added,
                        // which keeps the cache in step with the list.
                        if (packageAdapter != null) {
                            packageAdapter.setPackages(packageList);
                        }
                        if (cacheStore != null) {
                            cacheStore.putString("packageList", JsonUtil.toJson(packageList));
                        }
                        NullSafeOps.safeSetText(scannedCountView, "已扫描数量：" + NullSafeOps.safeListSize(packageList));
                    }
                    waybillInput.setText("");
                    // Confirm is enabled whenever a package came back, even if it was rejected as
                    // a duplicate or over the cap.
                    if (info != null) {
                        confirmButton.setEnabled(true);
                        hasPackage = true;
                    }
                    // This flag is set when the query starts and held for one second after a
                    // successful response. Meanwhile getResult ignores camera scans on non-PDA
                    // devices, so the continuous preview does not fire several lookups for the
                    // same waybill. A failed query clears the flag at once, so it does not block
                    // the next scan.
                    requesting = true;
                    // 解决多个请求同时出现的问题
                    ThreadPool.getInstance().uiTaskDelay(
                            ThreadBiz.Tool, "StationMoveActivity#requestPackageInfo", () -> resetRequesting(), 1000L);
                }
            }

            @Override
            public void onFailure(int error, String errorMsg) {
                super.onFailure(error, errorMsg);
                resetRequesting();
                ToastUtil.showInActivity(StationMoveActivity.this, getResources().getString(R.string.station_net_error_toast));
            }

            // Clears the flag that gates camera results; it is called from both the failure paths
            // and the delayed task.
            private void resetRequesting() {
                requesting = false;
            }
        });


    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_station_move;
    }

    /**
     * Starts a printer scan only if no printer socket is connected yet; onStop stops the scan
     * again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PrinterSocketManager.getInstance().isConnected()) {
            PrinterManager.getInstance().startScan();
        }
    }

    @Override
    public BaseStationActivity getActivity() {
        return StationMoveActivity.this;
    }

    @Override
    public String getScanTitle() {
        return "扫码移库";
    }

    /**
     * In batch mode it records the preview's torch state through ScanUtil.setEnabled before the
     * scan tips are shown. onStart reads that value back to set the light.
     */
    @Override
    public String getScanTips() {
        if (allowBatch && cameraPreView != null) {
            ScanUtil.setEnabled(cameraPreView.isTorchOn());
        }
        return "扫描货架条码";
    }

    /**
     * Request code 1 means waybill and 2 means shelf, matching the codes that handleScanResult
     * switches on.
     */
    @Override
    public int getScanRequestCode(View v) {
        return v.getId() == R.id.et_waybill_code ? 1 : 2;
    }

    @Override
    public void setClickVew(View v) {
        // Stores the same 1/2 waybill-or-shelf mapping as getScanRequestCode.
        clickTarget = (v.getId() == R.id.et_waybill_code) ? 1 : 2;
    }

    /**
     * May be called off the UI thread, so each handler is posted with runOnUiThread.
     */
    @Override
    public void getResult(ScanResult2 result) {
        if (AppInfo.isPda()) {
            // On PDA devices a scan with no decoded text is dropped. Otherwise inputMode decides
            // whether the text goes to the waybill or the shelf field.
            if (result.ocrResult == null || TextUtils.isEmpty(result.ocrResult.waybillCode)) {
                PLog.i(TAG, "scan failed");
                return;
            }
            runOnUiThread(() -> onShelfScanned(result));
        } else {
            // On camera devices results stop once the activity is destroyed, and they are ignored
            // while a batch lookup holds the requesting flag.
            if (result == null || result.ocrResult == null || isDestroyed()) {
                PLog.e(TAG, "result is null or activity is destroy");
                return;
            }
            if (!TextUtils.isEmpty(result.ocrResult.waybillCode) && !requesting) {
                runOnUiThread(() -> onWaybillScanned(result));
            }
        }
    }

    /**
     * Fills the waybill field and adds the parcel. In batch mode the text watcher ignores the
     * setText, so only this call triggers a lookup.
     */
    private void onWaybillScanned(ScanResult2 result) {
        String waybillCode = result.ocrResult.waybillCode;
        PLog.e(TAG, "waybillCode is, " + waybillCode);
        waybillInput.setText(waybillCode);
        queryAndAddPackage(waybillCode);
    }

    /**
     * Maps inputMode 0 to code 1 (waybill) and 1 to code 2 (shelf), so the scanned text goes to
     * the focused field.
     */
    private void onShelfScanned(ScanResult2 result) {
        handleScanResult(result.ocrResult.waybillCode, inputMode == 0 ? 1 : 2);
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    /**
     * An Enter or centre-key press with a non-empty waybill field is consumed here to run the
     * lookup for the current mode. All other keys, and Enter on an empty field, go to default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // KEYCODE_DPAD_CENTER --- 23
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
            String waybillCode = waybillInput.getCurrentText();
            if (!TextUtils.isEmpty(waybillCode)) {
                if (allowBatch) {
                    queryAndAddPackage(waybillCode);
                } else {
                    queryPackageInfo(waybillCode);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Asks the printer manager to check the connection. In batch mode the camera light is set from
     * the state stored in ScanUtil.
     */
    @Override
    public void onStart() {
        super.onStart();
        PrinterManager.getInstance().scheduleCheckConnect(null);
        if (allowBatch && cameraPreView != null) {
            cameraPreView.setOpenLight(ScanUtil.isEnabled());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        PrinterManager.getInstance().stopScan();
    }

    /**
     * Wraps the current printer socket in a channel and writes the hex string as label data.
     */
    private static void printLabel(final String hex) {
        PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeHex(hex);
    }

    /**
     * Queues the print so that labels are written through PrinterTaskQueue rather than from the
     * caller directly.
     */
    private void printData(final String result) {
        PrinterTaskQueue.getInstance().post(() -> printLabel(result));
    }

    /**
     * Only RESULT_OK with data is handled. The request code (1 or 2 from getScanRequestCode) says
     * which field the scanned text belongs to.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode && data != null) {
            String result = data.getStringExtra("result");
            handleScanResult(result, requestCode);
        }
    }

    /**
     * An empty result shows a retry toast. Any code other than 1 or 2 is ignored.
     */
    private void handleScanResult(String result, int code) {
        if (TextUtils.isEmpty(result)) {
            ToastUtil.showInActivity(StationMoveActivity.this, "扫码失败，请重试");
            Logger.e(TAG, "扫码结果为空");
            return;
        }
        if (code == 1) {
            Logger.i(TAG, "扫码运单号成功！ code:" + result);
            waybillInput.setText(result);
            // In single mode the waybill text watcher already runs the lookup on setText, so only
            // batch mode needs this explicit add.
            if (allowBatch) {
                queryAndAddPackage(result);
            }
        } else if (code == 2) {
            Logger.i(TAG, "扫码货架号成功！ code:" + result);
            // Filling the shelf field fires its text watcher, which updates hasShelfInput and the
            // confirm button.
            shelfInput.setText(result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PLog.e(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        PLog.e(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears the parcel details and disables confirm but keeps the shelf number. In batch mode the
     * fields point at the batch views, so the batch waybill field and confirm button are the ones
     * affected.
     */
    private void resetInputs() {
        waybillInput.setText("");
        NullSafeOps.safeSetText(oldShelfView, "");
        mobileInput.setText("");
        originalMobile = null;
        NullSafeOps.safeSetText(wpNameView, "");
        hasPackage = false;
        NullSafeOps.safeSetText(pickupCodeView, "");
        confirmButton.setEnabled(false);
    }

    /**
     * In batch mode it hides the single-mode views and repoints the input fields at the batch
     * views. It then builds the adapter, restores any cached list and sets up the RecyclerView;
     * single mode only swaps the layout visibility.
     */
    private void setupMoveView() {
        if (allowBatch) {
            cacheStore = KvStoreFactory.getStore("moveRepo", false);
            singleLayout.setVisibility(View.GONE);
            batchLayout.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.tv_confirm_click), View.GONE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.et_waybill_code), View.GONE);
            NullSafeOps.safeSetVisibility(findViewById(R.id.et_shelf_number), View.GONE);

            // Repoints the fields at the batch views; all later listener setup in
            // beforeContentLoad and all later handlers use these views.
            shelfInput = findViewById(R.id.et_shelf_number_batch);
            waybillInput = findViewById(R.id.et_waybill_code_batch);
            confirmButton = findViewById(R.id.tv_confirm_click_batch);
            packageAdapter = new PackageAdapter(new OnItemDeleteListener() {
                @Override
                public void onItemDelete(int position) {
                    if (packageList == null) {
                        return;
                    }
                    // 判断position的合法性
                    if (position >= 0 && position < NullSafeOps.safeListSize(packageList)) {
                        // Converts the display position back to a packageList index because the
                        // adapter shows the list reversed. For example, with 3 parcels, display
                        // position 0 removes index 3 - 1 = 2, the newest.
                        packageList.remove(NullSafeOps.safeListSize(packageList) - (position + 1));
                    }
                    // An empty list disables confirm and clears hasPackage.
                    if (NullSafeOps.safeListSize(packageList) <= 0) {
                        confirmButton.setEnabled(false);
                        hasPackage = false;
                    }
                    packageAdapter.setPackages(packageList);
                    if (cacheStore != null) {
                        cacheStore.putString("packageList", JsonUtil.toJson(packageList));
                    }
                    NullSafeOps.safeSetText(scannedCountView, "已扫描数量：" + NullSafeOps.safeListSize(packageList));
                }
            });

            // An empty string, as written by the discard choice in the exit dialog, counts as no
            // cache and keeps the new empty list.
            if (cacheStore != null) {
                // load package list from cache store
                String jsonPackageList = cacheStore.getString("packageList");
                if (!TextUtils.isEmpty(jsonPackageList)) {
                    packageList = JsonUtil.fromJson(jsonPackageList, new TypeToken<List<BasePackageInfo>>() {
                    }.getType());
                }
            }
            // packageList starts as a non-null empty list, so this branch runs unless JSON parsing
            // returns null. The else branch restores a non-null list in that case.
            if (packageList != null) {
                packageAdapter.setPackages(packageList);
                NullSafeOps.safeSetText(scannedCountView, "已扫描数量：" + NullSafeOps.safeListSize(packageList));
                confirmButton.setEnabled(true);
                hasPackage = true;
            } else {
                packageList = new ArrayList<>();
            }
            packageListView.setAdapter(packageAdapter);
            packageListView.addItemDecoration(new ItemSpaceDecoration());
            packageListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                    false));

            // Shows a warning toast only; batch scanning and moving stay available.
            if (!sequenceRule) {
                if (TextUtils.isEmpty(sequenceRuleErrorMsg)) {
                    ToastUtil.showInActivity(StationMoveActivity.this, "取件码模式不支持移库操作");
                } else {
                    ToastUtil.showInActivity(StationMoveActivity.this, sequenceRuleErrorMsg);
                }
            }
        } else {
            singleLayout.setVisibility(View.VISIBLE);
            batchLayout.setVisibility(View.GONE);
        }
        // Posted as a UI task so the shelf hint is set again using the moveSetting just read from
        // the intent.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "StationMoveActivity#getMoveSetting", () -> refreshShelfHint());
    }

    /**
     * Confirm keeps the cached list, which is already written after every change, so the batch
     * comes back on the next visit. Cancel writes an empty string so the next visit starts empty.
     */
    private void showExitDialog() {
        StandardNormalDialog normalDialog = new StandardNormalDialog();
        normalDialog.setContent("退出时是否保存已有待移库运单", null, "保存并退出", "直接退出");
        normalDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
            @Override
            public boolean onConfirm() {
                finish();
                return true;
            }

            @Override
            public boolean onCancel() {
                // 直接退出，并删除缓存
                if (cacheStore != null) {
                    cacheStore.putString("packageList", "");
                }
                finish();
                return true;
            }
        });
        normalDialog.show(getSupportFragmentManager(), "StationMoveDialog");
    }

    private void confirmBatchMove() {
        // 校验货架号
        String shelfNum = shelfInput.getCurrentText();
        if (TextUtils.isEmpty(shelfNum)) {
            ToastUtil.showInActivity(StationMoveActivity.this, "请扫码或输入货架码");
            return;
        }

        // 校验包裹
        if (packageList == null || NullSafeOps.safeListSize(packageList) == 0) {
            // Both checks run before any request; a missing shelf is reported before an empty
            // list.
            ToastUtil.showInActivity(StationMoveActivity.this, "请扫描或输入运单号");
            return;
        }
        // 获取打印机
        BluetoothDevice device = PrinterSocketManager.getInstance().getDevice();
        String printerName = "";
        if (device != null && PrinterSocketManager.getInstance().isConnected()) {
            printerName = device.getName();
        }

        // 组装包裹ID
        RequestService.PackageParams packageParams = new RequestService.PackageParams();
        // Only non-null entries with a non-empty id are sent, so the request may hold fewer items
        // than packageList.
        packageParams.list = new ArrayList<>();
        Iterator packageIterator = NullSafeOps.safeListIterator(packageList);
        while (packageIterator.hasNext()) {
            BasePackageInfo basePackageInfo = (BasePackageInfo) packageIterator.next();
            if (basePackageInfo != null && !TextUtils.isEmpty(basePackageInfo.id)) {
                RequestService.PackageParams.PackageIDEntity packageID = new RequestService.PackageParams.PackageIDEntity();
                packageID.package_id = basePackageInfo.id;
                packageParams.list.add(packageID);
            }
        }
        // api调用
        RequestService.transferBatch(shelfNum, packageParams, printerName, new JsonCallback<RequestService.MoveBatchEntity>() {
            // Successful parcels are removed from packageList and their label data printed. Failed
            // parcels stay, with the server's message written into unSensitiveName so their rows
            // show why.
            @Override
            public void onSuccess(int code, RequestService.MoveBatchEntity response) {
                super.onSuccess(code, response);
                hideMask();
                if (response == null) {
                    Logger.e(TAG, "doConfirmMove response null.");
                    return;
                }
                GlobalToastUtils.show(response, StationMoveActivity.this);
                if (!response.success) {
                    Logger.e(TAG, "doConfirmMove unSuc, errCode:" + response.errorCode + ", errMsg:" + response.errorMsg);
                    return;
                }
                if (AppInfo.isPda()) {
                    waybillInput.requestEditFocus(true);
                }
                Logger.e(TAG, "doConfirmMove suc! result:" + response.toString());

                // Each success is matched to a list entry by package id. If an id matches more
                // than one entry, the last match is the one removed.
                if (response.result != null && response.result.successList != null) {
                    Iterator successIterator = NullSafeOps.safeListIterator(response.result.successList);
                    while (successIterator.hasNext()) {
                        RequestService.MoveBatchEntity.MoveSuccessEntity successEntity =
                                (RequestService.MoveBatchEntity.MoveSuccessEntity) successIterator.next();
                        if (packageList != null && successEntity != null) {
                            BasePackageInfo matchInfo = null;
                            Iterator infoIterator = NullSafeOps.safeListIterator(packageList);
                            while (infoIterator.hasNext()) {
                                BasePackageInfo basePackageInfo = (BasePackageInfo) infoIterator.next();
                                if (basePackageInfo != null && TextUtils.equals(basePackageInfo.id, successEntity.packageId)) {
                                    matchInfo = basePackageInfo;
                                }
                            }
                            if (matchInfo != null) {
                                packageList.remove(matchInfo);
                            }
                        }
                        // Printing is driven by the success entry's own data, whether or not a
                        // matching list entry was found.
                        if (!TextUtils.isEmpty(successEntity.printData)) {
                            printData(successEntity.printData);
                        }
                    }
                }
                // The message lands in unSensitiveName, which bindData shows whenever it is
                // non-empty.
                if (response.result != null && response.result.failList != null) {
                    Iterator failIterator = NullSafeOps.safeListIterator(response.result.failList);
                    while (failIterator.hasNext()) {
                        RequestService.MoveBatchEntity.MoveFailEntity failEntity =
                                (RequestService.MoveBatchEntity.MoveFailEntity) failIterator.next();
                        if (packageList != null && failEntity != null) {
                            Iterator infoIterator = NullSafeOps.safeListIterator(packageList);
                            while (infoIterator.hasNext()) {
                                BasePackageInfo basePackageInfo = (BasePackageInfo) infoIterator.next();
                                if (basePackageInfo != null && TextUtils.equals(basePackageInfo.id, failEntity.packageId)) {
                                    basePackageInfo.unSensitiveName = failEntity.errorMsg;
                                }
                            }
                        }
                    }
                }

                // resetInputs disables confirm, and the block below enables it again while failed
                // parcels remain. The cache is rewritten so only the remaining parcels are
                // restored later.
                resetInputs();
                if (packageList != null) {
                    NullSafeOps.safeSetText(scannedCountView, "已扫描数量：" + NullSafeOps.safeListSize(packageList));
                    if (packageAdapter != null) {
                        packageAdapter.setPackages(packageList);
                    }
                    if (cacheStore != null) {
                        cacheStore.putString("packageList", JsonUtil.toJson(packageList));
                    }
                    if (NullSafeOps.safeListSize(packageList) > 0) {
                        confirmButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void onFailure(int error, String errorMsg) {
                super.onFailure(error, errorMsg);
                hideMask();
                Logger.e(TAG, "failed: doConfirmMove");
                ToastUtil.showInActivity(StationMoveActivity.this, errorMsg);
            }
        });
    }
}
